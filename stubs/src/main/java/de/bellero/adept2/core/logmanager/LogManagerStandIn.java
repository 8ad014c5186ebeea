/*
 * Stand-in: the engine's log manager (execution histories and other logs), which this repository does not contain.
 * The data manager requires it and hands out its URIs as those of the log of the data.
 */
package de.bellero.adept2.core.logmanager;

import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.Registry;

import org.apache.commons.configuration2.Configuration;

/**
 * Stands in for the engine's log manager (type {@code LogManager}), which the data manager requires.
 * A log manager that its registry creates, starts and shuts down and that keeps no logs; it offers its URIs only.
 */
public class LogManagerStandIn
extends AbstractADEPT2Service
implements LogManager {

	/**
	 * @param configuration the configuration of the service
	 * @param registry the registry as seen by this service
	 */
	public LogManagerStandIn(final Configuration configuration, final Registry registry) {
		super(configuration, registry, LogManager.class);
	}
}
