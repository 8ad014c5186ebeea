package de.bellero.adept2.model.runtimeenvironment.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.GUIContext;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironment;
import de.bellero.adept2.model.runtimeenvironment.SerialisableDataContext;
import de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A session context that can be sent to another process. It has no session factory, user
 * interface or runtime environment.
 */
public class DefaultSimpleSessionContext
implements SimpleSessionContext, Serializable {

	private static final long serialVersionUID = 1L;

	private final String sessionID;

	private final String savepoint;

	private final EBPInstanceReference ebpInstanceReference;

	private final SerialisableDataContext dataContext;

	private final ActivityInstance activityInstance;

	private final ExecutionMode executionMode;

	private final Enquiry currentEnquiry;

	private final Enquiry repliedEnquiry;

	private final HashMap<String, String> userAttributes = new HashMap<>();

	/**
	 * @param sessionID the ID of the session
	 * @param savepoint the savepoint to resume from, or {@code null}
	 * @param ebpInstanceReference the executed activity
	 * @param dataContext its data
	 * @param activityInstance the activity with its parameters
	 * @param executionMode how it is executed
	 * @param currentEnquiry the open enquiry, or {@code null}
	 * @param repliedEnquiry the replied enquiry, or {@code null}
	 * @param userAttributes the user attributes, copied; may be {@code null}
	 */
	public DefaultSimpleSessionContext(final String sessionID, final String savepoint,
		final EBPInstanceReference ebpInstanceReference, final SerialisableDataContext dataContext,
		final ActivityInstance activityInstance, final ExecutionMode executionMode, final Enquiry currentEnquiry,
		final Enquiry repliedEnquiry, final Map<String, String> userAttributes) {
		this.sessionID = sessionID;
		this.savepoint = savepoint;
		this.ebpInstanceReference = ebpInstanceReference;
		this.dataContext = dataContext;
		this.activityInstance = activityInstance;
		this.executionMode = executionMode;
		this.currentEnquiry = currentEnquiry;
		this.repliedEnquiry = repliedEnquiry;
		if (userAttributes != null) {
			this.userAttributes.putAll(userAttributes);
		}
	}

	@Override
	public String getSessionID() {
		return this.sessionID;
	}

	@Override
	public String getSavepoint() {
		return this.savepoint;
	}

	@Override
	public boolean isResumed() {
		return this.savepoint != null;
	}

	@Override
	public boolean isTestMode() {
		return this.executionMode == ExecutionMode.COMPONENT_TEST;
	}

	@Override
	public boolean isViewOnly() {
		return this.executionMode == ExecutionMode.VIEW_ONLY;
	}

	@Override
	public EBPInstanceReference getEBPInstanceReference() {
		return this.ebpInstanceReference;
	}

	@Override
	public SerialisableDataContext getDataContext() {
		return this.dataContext;
	}

	@Override
	public ActivityInstance getActivityInstance() {
		return this.activityInstance;
	}

	@Override
	public Enquiry getCurrentEnquiry() {
		return this.currentEnquiry;
	}

	@Override
	public Enquiry getRepliedEnquiry() {
		return this.repliedEnquiry;
	}

	@Override
	public Map<String, String> getUserAttributes() {
		return this.userAttributes;
	}

	/** @return {@code null}: the sessions stay with the process that sends this context */
	@Override
	public ClientSessionFactory getClientSessionFactory() {
		return null;
	}

	/** @return {@code null}: the receiving side supplies the user interface */
	@Override
	public GUIContext getGUIContext() {
		return null;
	}

	/** @return {@code null}: the receiving side supplies the runtime environment */
	@Override
	public RuntimeEnvironment getRuntimeEnvironment() {
		return null;
	}
}
