package de.bellero.adept2.core.worklistmanager;

import de.bellero.adept2.base.service.ADEPT2Service;

/**
 * The worklist manager (component type {@code WorklistManager}): it keeps the worklists of the
 * agents with the work items the engine offers them, administers them and keeps the worklists of
 * the clients up to date.
 */
public interface WorklistManager
extends ADEPT2Service, WorklistAdministration, WorklistUpdateManager {
}
