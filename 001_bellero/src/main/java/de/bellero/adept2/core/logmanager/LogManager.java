package de.bellero.adept2.core.logmanager;

import de.bellero.adept2.base.service.ADEPT2Service;

/**
 * The service keeping the logs of the engine, e.g. the execution histories of the process instances. Other services
 * hand out its URIs ({@link #getURIs()}) to name the log that belongs to their data.
 */
public interface LogManager extends ADEPT2Service
{
}
