package de.bellero.adept2.core.datamanager.dbimplementation;

import de.bellero.adept2.core.datamanager.SessionStateManager;

/**
 * The session states of the applications executing activities, kept in the database of the {@link DbDataManager};
 * the data manager also reads and writes the values of the stored data containers through it.
 */
public class DbSessionStateManager extends DbDataAccess implements SessionStateManager {

	/**
	 * @param dataManager
	 *            the data manager this is a part of
	 */
	public DbSessionStateManager(final DbDataManager dataManager) {
		super(dataManager);
	}
}
