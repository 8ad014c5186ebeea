package de.bellero.adept2.core.client;

import de.bellero.adept2.core.checks.processmodel.ProcessCheckService;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;

/**
 * Returns services for the creation/modification of process types or process templates.
 * 
 */
public interface ModellingClientService extends ClientService
{
    /**
     * Returns a reference to the process model factory.
     * 
     */
    public ProcessModelFactory getProcessModelFactory();

    /**
     * Returns a reference to the update manager service.
     * 
     */
    public UpdateManager getUpdateManager();

    /**
     * Returns a reference to the process check service.
     * 
     */
    public ProcessCheckService getProcessChecks();

    /**
     * Returns a reference to the process manager service.
     * 
     */
    public ProcessManager getProcessManager();
}
