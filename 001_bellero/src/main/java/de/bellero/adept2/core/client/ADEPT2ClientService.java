package de.bellero.adept2.core.client;

import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.checks.processmodel.ProcessCheckService;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.executionmanager.InstanceChanging;
import de.bellero.adept2.core.executionmanager.InstanceControl;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.processimagerenderer.ProcessImageRenderer;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.graphical.GraphicalModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;

/**
 * Service facade for the ADEPT2 functionality. It provides methods for getting factories of various model elements and service objects that provide common ADEPT2
 * functionality. It also provides the logged-in agent and the session token for the connection to the ADEPT2 kernel on the server.
 * 
 */
@Deprecated
public interface ADEPT2ClientService extends ServiceAccess, ActivityManagerService, AdministrationService, ExecutionClientService, ModellingClientService, RemoteExecutionClientService
{
    /**
     * Returns the factory for process model instances.
     * 
     */
    @Override
    ProcessModelFactory getProcessModelFactory();

    /**
     * Returns the factory for the creation of activity-related model elements, e.g., activity templates.
     * 
     */
    @Override
    ActivityModelFactory getActivityModelFactory();

    /**
     * Returns the factory for the creation of filters for application data.
     * 
     */
    @Override
    FilterFactory getFilterFactory();

    /**
     * Returns the factory for the creation of graphical model elements, e.g., coordinates or colors.
     * 
     */
    GraphicalModelFactory getGraphicalModelFactory();

    /**
     * Returns the active agent for the current execution.
     * 
     */
    @Override
    RichAgent getActiveAgent();

    /**
     * Returns a list of all currently authenticated agents.
     * 
     */
    @Override
    RichAgent[] getAuthenticatedAgents();

    /**
     * Returns the session token of the client for the connection to the ADEPT kernel.
     * 
     */
    @Override
    SessionToken getSessionToken();

    /**
     * Returns a reference to the instance control on the server, see {@link de.bellero.adept2.core.client.AdministrationService#getInstanceControl()}.
     * 
     */
    @Override
    InstanceControl getInstanceControl();

    /**
     * Returns a reference to the instance changing on the server.
     * 
     */
    InstanceChanging getInstanceChanging();

    /**
     * Returns a reference to the update manager on the server, see {@link de.bellero.adept2.core.client.AdministrationService#getUpdateManager()}.
     * 
     */
    @Override
    UpdateManager getUpdateManager();

    /**
     * Returns a reference to the process manager on the server, see {@link de.bellero.adept2.core.client.AdministrationService#getProcessManager()}.
     * 
     */
    @Override
    ProcessManager getProcessManager();

    /**
     * Returns a reference to the process image renderer on the server, see {@link de.bellero.adept2.core.client.ExecutionClientService#getProcessImageRenderer()}.
     * 
     */
    @Override
    ProcessImageRenderer getProcessImageRenderer();

    /**
     * Returns a reference to the org model manager on the server, see {@link de.bellero.adept2.core.client.AdministrationService#getOrgModelManager()}.
     * 
     */
    @Override
    OrgModelManager getOrgModelManager();

    /**
     * Returns a reference to the activity repository on the server, see {@link de.bellero.adept2.core.client.ActivityManagerService#getActivityRepository()}.
     * 
     */
    @Override
    ActivityRepository getActivityRepository();

    /**
     * Returns a reference to the execution manager on the server, see {@link de.bellero.adept2.core.client.AdministrationService#getExecutionManager()}.
     * 
     */
    @Override
    ExecutionManager getExecutionManager();

    /**
     * Returns a reference to the process check service on the server, see {@link de.bellero.adept2.core.client.ModellingClientService#getProcessChecks()}.
     * 
     */
    @Override
    ProcessCheckService getProcessChecks();

    /**
     * Returns the class of the specified model viewer.
     * 
     * @param modelViewerName
     *            The name (e.g., ID) of the model viewer.
     * 
     */
    @Override
    Class<?> getModelViewerClass(String modelViewerName);
}
