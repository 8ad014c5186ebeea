package de.bellero.adept2.core.datamanager.dbimplementation;

import de.bellero.adept2.core.datamanager.UDTManager;

/**
 * The user-defined types, kept in the database of the {@link DbDataManager}.
 */
public class DbUDTManager extends DbDataAccess implements UDTManager {

	/**
	 * @param dataManager
	 *            the data manager this is a part of
	 */
	public DbUDTManager(final DbDataManager dataManager) {
		super(dataManager);
	}
}
