package de.bellero.adept2.model.runtimeenvironment;

import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;

/**
 * The context of one execution of an activity by an application: its session, data and
 * environment.
 */
public interface SessionContext {

	/** @return the sessions of the agent executing the activity, {@code null} if there are none here */
	ClientSessionFactory getClientSessionFactory();

	/** @return the executed activity */
	EBPInstanceReference getEBPInstanceReference();

	/** @return the data of the activity */
	DataContext getDataContext();

	/** @return the open enquiry about the activity, or {@code null} */
	Enquiry getCurrentEnquiry();

	/** @return whether the activity is only shown, not executed */
	boolean isViewOnly();

	/** @return the user interface the activity is executed in, or {@code null} */
	GUIContext getGUIContext();

	/** @return the environment the application runs in, or {@code null} */
	RuntimeEnvironment getRuntimeEnvironment();
}
