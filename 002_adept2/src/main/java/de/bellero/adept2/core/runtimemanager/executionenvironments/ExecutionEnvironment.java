package de.bellero.adept2.core.runtimemanager.executionenvironments;

import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.runtimeenvironment.ActivityData;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;
import de.bellero.adept2.util.LoggerTools;

import java.util.logging.Logger;

/**
 * Base of every executable component: the application that executes one activity instance. The
 * runtime creates it for the activity instance, calls {@link #init(SessionContext)} and then
 * {@link #run()} on a thread of its own; while it runs, the runtime's requests reach it through
 * {@link #suspend()}, {@link #close()}, {@link #reset()} and {@link #kill()}.
 */
public abstract class ExecutionEnvironment
implements Runnable {

	/** The logger of the component's class. */
	protected final Logger logger;

	/** The activity instance the component executes. */
	protected final ActivityInstance activityInstance;

	/**
	 * The activity instance as it is shown to the agent of the session, set by {@link #init(SessionContext)}; the
	 * models of this repository hold one text per name, so it is the activity instance itself.
	 */
	protected ActivityInstance localisedActInst;

	/** The session context, set by {@link #init(SessionContext)}. */
	protected SessionContext sessionContext;

	/** The parameters and configuration of the activity, set by {@link #init(SessionContext)}. */
	protected ActivityData actData;

	/**
	 * @param activityInstance the activity instance to execute
	 */
	public ExecutionEnvironment(final ActivityInstance activityInstance) {
		this.activityInstance = activityInstance;
		this.logger = LoggerTools.getLogger(this);
	}

	/**
	 * Prepares the execution in the given session: keeps the session context and reads the
	 * activity's data through its data context.
	 *
	 * @param sessionContext the session context at runtime
	 */
	public void init(final SessionContext sessionContext) {
		this.sessionContext = sessionContext;
		this.localisedActInst = this.activityInstance;
		this.actData = new ActivityData(this.activityInstance, sessionContext.getDataContext(), this.logger);
	}

	/**
	 * The runtime asks the component to suspend the activity.
	 *
	 * @return whether the component accepts; this implementation refuses
	 */
	public boolean suspend() {
		return false;
	}

	/**
	 * The runtime asks the component to close the activity.
	 *
	 * @return whether the component accepts; this implementation refuses
	 */
	public boolean close() {
		return false;
	}

	/**
	 * The runtime asks the component to reset the activity.
	 *
	 * @return whether the component accepts; this implementation refuses
	 */
	public boolean reset() {
		return false;
	}

	/**
	 * The runtime asks the component to end the activity at once.
	 *
	 * @return whether the component accepts; this implementation refuses
	 */
	public boolean kill() {
		return false;
	}
}
