package de.bellero.adept2.core.client;

import de.bellero.adept2.core.executionmanager.ActivityExecutionControl;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.executionmanager.InstanceControl;
import de.bellero.adept2.core.inittab.InitTabManager;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.processimagerenderer.ProcessImageRenderer;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.processrepository.ProcessRepository;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.inittab.InitTabFactory;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;

import java.util.UUID;

/**
 * Returns services for administrative operations on the ADEPT kernel, as well as a factory for process models to create new model elements, e.g., process templates or
 * activity templates.
 * 
 */
public interface AdministrationService extends ClientService
{
    /**
     * Returns a reference to the process model factory.
     * 
     */
    public ProcessModelFactory getProcessModelFactory();

    /**
     * Returns a reference to the initial table factory.
     * 
     */
    public InitTabFactory getInitTabFactory();

    /**
     * Returns a reference to the instance control service.
     * 
     */
    public InstanceControl getInstanceControl();

    /**
     * Returns a reference to the update manager service.
     * 
     */
    public UpdateManager getUpdateManager();

    /**
     * Returns a reference to the process manager service.
     * 
     */
    public ProcessManager getProcessManager();

    /**
     * Returns a reference to the org model manager service.
     * 
     */
    public OrgModelManager getOrgModelManager();

    /**
     * Returns a reference to the execution manager service.
     * 
     */
    public ExecutionManager getExecutionManager();

    /**
     * Returns a reference to the activity execution control service.
     * 
     * @param ebpInstanceReference A reference to the EBP instance for activity execution control.
     *            
     */
    public ActivityExecutionControl getActivityExecutionControl(EBPInstanceReference ebpInstanceReference);

    /**
     * Returns a reference to the process repository from within an ADEPT remote service client.
     * 
     */
    public ProcessRepository getProcessRepository();

    /**
     * Returns a reference to the initial table manager service.
     * 
     */
    public InitTabManager getInitTabManager();

    /**
     * Returns a reference to the process manager service associated with the passed process type id.
     * 
     * @param processTypeId The process type id.
     * 
     */
    public ProcessManager getProcessManager(UUID processTypeId);

    /**
     * Returns a reference to the process image renderer.
     * 
     */
    public ProcessImageRenderer getProcessImageRenderer();

}
