package de.bellero.adept2.model.runtimeenvironment;

import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.Enquiry;

/**
 * A session context in a form that can be sent to another process: the session ID, the savepoint
 * to resume from, the activity, its data and the mode of execution. It has no session factory, user
 * interface or runtime environment; the receiving side adds them by wrapping it.
 */
public interface SimpleSessionContext
extends SessionContext, UserAttributeContainer {

	/** @return the ID of the session */
	String getSessionID();

	/** @return the savepoint to resume from, or {@code null} */
	String getSavepoint();

	/** @return whether an interrupted execution is resumed from a savepoint */
	boolean isResumed();

	/** @return whether the activity is executed as a test of its component */
	boolean isTestMode();

	@Override
	SerialisableDataContext getDataContext();

	/** @return the executed activity with its parameters */
	ActivityInstance getActivityInstance();

	/** @return the replied enquiry, or {@code null} */
	Enquiry getRepliedEnquiry();
}
