package de.bellero.adept2.model.runtimeenvironment.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.model.runtimeenvironment.GUIContext;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironment;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;

/**
 * The session context of an activity executed in a runtime environment of this process.
 */
public class DefaultSessionContext
implements SessionContext {

	private final ClientSessionFactory sessionFactory;

	private final EBPInstanceReference ebpInstanceReference;

	private final DataContext dataContext;

	private final ExecutionMode executionMode;

	private final Enquiry currentEnquiry;

	private final GUIContext guiContext;

	private final RuntimeEnvironment runtimeEnvironment;

	/**
	 * @param sessionFactory the sessions of the executing agent
	 * @param ebpInstanceReference the executed activity
	 * @param dataContext its data
	 * @param executionMode how it is executed
	 * @param currentEnquiry the open enquiry, or {@code null}
	 * @param guiContext the user interface, or {@code null}
	 * @param runtimeEnvironment the runtime environment, or {@code null}
	 */
	public DefaultSessionContext(final ClientSessionFactory sessionFactory, final EBPInstanceReference ebpInstanceReference,
		final DataContext dataContext, final ExecutionMode executionMode, final Enquiry currentEnquiry, final GUIContext guiContext,
		final RuntimeEnvironment runtimeEnvironment) {
		this.sessionFactory = sessionFactory;
		this.ebpInstanceReference = ebpInstanceReference;
		this.dataContext = dataContext;
		this.executionMode = executionMode;
		this.currentEnquiry = currentEnquiry;
		this.guiContext = guiContext;
		this.runtimeEnvironment = runtimeEnvironment;
	}

	@Override
	public ClientSessionFactory getClientSessionFactory() {
		return this.sessionFactory;
	}

	@Override
	public EBPInstanceReference getEBPInstanceReference() {
		return this.ebpInstanceReference;
	}

	@Override
	public DataContext getDataContext() {
		return this.dataContext;
	}

	@Override
	public Enquiry getCurrentEnquiry() {
		return this.currentEnquiry;
	}

	@Override
	public boolean isViewOnly() {
		return this.executionMode == ExecutionMode.VIEW_ONLY;
	}

	@Override
	public GUIContext getGUIContext() {
		return this.guiContext;
	}

	@Override
	public RuntimeEnvironment getRuntimeEnvironment() {
		return this.runtimeEnvironment;
	}
}
