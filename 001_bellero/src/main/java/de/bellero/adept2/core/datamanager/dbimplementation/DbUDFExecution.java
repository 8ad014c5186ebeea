package de.bellero.adept2.core.datamanager.dbimplementation;

import de.bellero.adept2.core.datamanager.UDFExecution;

/**
 * The execution of the functions of user-defined types, kept in the database of the {@link DbDataManager}.
 */
public class DbUDFExecution extends DbDataAccess implements UDFExecution {

	/**
	 * @param dataManager
	 *            the data manager this is a part of
	 */
	public DbUDFExecution(final DbDataManager dataManager) {
		super(dataManager);
	}
}
