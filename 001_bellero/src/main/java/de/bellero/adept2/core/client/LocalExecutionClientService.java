package de.bellero.adept2.core.client;

import de.bellero.adept2.core.executionmanager.ActivityStarting;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.core.processimagerenderer.ProcessImageRenderer;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.runtimemanager.ExecutionControlManager;
import de.bellero.adept2.core.runtimemanager.SynchronousActivityStarting;
import de.bellero.adept2.core.runtimemanager.gui.GUIManager;
import de.bellero.adept2.core.runtimeservice.RuntimeService;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironmentFactory;

import java.net.URI;
import java.util.UUID;

/**
 * Returns services from the ADEPT kernel for interacting with the execution of ADEPT processes on a client computer. That client typically is either a user executing
 * activities or, more generally, an automatic execution service.
 * 
 */
public interface LocalExecutionClientService extends ClientService
{
    /**
     * Returns a reference to the process model factory.
     * 
     */
    public ProcessModelFactory getProcessModelFactory();

    /**
     * Returns a reference to the runtime environment factory.
     * 
     */
    public RuntimeEnvironmentFactory getRuntimeEnvironmentFactory();

    /**
     * Returns a reference to the execution control manager for the passed instance.
     * 
     * @param instRef The EBP instance for execution control.
     *            
     */
    public ExecutionControlManager getExecutionControlManager(EBPInstanceReference instRef);

    /**
     * Returns the URIs of all available local run-time managers.
     * 
     */
    public URI[] getAutoStartRuntimeManager();

    /**
     * Returns a reference to the execution manager of an activity within an instance.
     * 
     * @param instRef The instance reference for the instance the current activity belongs to.
     *            
     */
    public ExecutionManager getExecutionManagerForActivity(EBPInstanceReference instRef);

    /**
     * Returns a reference to the process manager for the instance with the specified instance id.
     * 
     * @param eid The id of the instance for the correct execution of an activity.
     *            
     */
    @Deprecated
    public ProcessManager getProcessManagerForInstanceId(UUID eid);

    /**
     * Returns a reference to the process manager for the instance with the specified instance id.
     * 
     * @param servers
     *            The URIs of the servers to ask for candidate instances. If <code>null</code>, all connected servers are asked.
     * @param instID
     *            The instance id of the instance for the correct execution of an activity.
     *            
     */
    public ProcessManager getProcessManagerForInstanceId(URI[] servers, UUID instID);

    /**
     * Returns a reference to the process manager for the instance with the specified instance log id.
     * 
     * @param servers
     *            The URIs of the servers to ask for candidate instances. If <code>null</code>, all connected servers are asked.
     * @param lid
     *            The instanceLog id of the instance for the correct execution of an activity.
     *            
     */
    public ProcessManager getProcessManagerForInstanceLogId(URI[] servers, UUID lid);

    /**
     * Returns a reference to the execution history. For process instances on a server, the server's log manager or log repository will be used; for local process
     * instances of the kernel it is the kernel's log manager.
     * 
     */
    public ExecutionHistory getExecutionHistory();

    /**
     * Returns a reference to the service for starting an activity.
     * 
     * @param instRef The instance reference for the instance with the activity to start.
     *            
     */
    public ActivityStarting getActivityStarting(EBPInstanceReference instRef);

    /**
     * Returns a reference to the service for starting an activity.
     * 
     * @param instRef The instance reference for the instance with the activity to start.
     *            
     */
    public SynchronousActivityStarting getSynchronousActivityStarting(EBPInstanceReference instRef);
    
    /**
     * Returns a reference to the GUI manager service.
     * 
     */
    public GUIManager getGUIManager();

    /**
     * Returns a reference to the runtime service for interacting with the ADEPT kernel.
     * 
     */
    public RuntimeService getRuntimeService();

    /**
     * Returns a reference to the process image renderer.
     * 
     */
    public ProcessImageRenderer getProcessImageRenderer();

}
