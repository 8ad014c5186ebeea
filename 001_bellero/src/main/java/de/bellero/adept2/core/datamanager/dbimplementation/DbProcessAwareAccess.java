package de.bellero.adept2.core.datamanager.dbimplementation;

import de.bellero.adept2.core.datamanager.ProcessAwareAccess;
import de.bellero.adept2.model.execution.ExecutionFactory;

/**
 * The access of the activities to the data of their instances, kept in the database of the {@link DbDataManager}.
 */
public class DbProcessAwareAccess extends DbDataAccess implements ProcessAwareAccess {

	/** The keeper of the session states. */
	protected final DbSessionStateManager sessionStateManager;

	/** The execution factory. */
	protected final ExecutionFactory exFact;

	/**
	 * @param dataManager
	 *            the data manager this is a part of
	 * @param sessionStateManager
	 *            the keeper of the session states
	 * @param exFact
	 *            the execution factory
	 */
	public DbProcessAwareAccess(final DbDataManager dataManager, final DbSessionStateManager sessionStateManager,
			final ExecutionFactory exFact) {
		super(dataManager);
		this.sessionStateManager = sessionStateManager;
		this.exFact = exFact;
	}
}
