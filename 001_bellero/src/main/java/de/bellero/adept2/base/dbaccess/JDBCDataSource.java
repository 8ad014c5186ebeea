package de.bellero.adept2.base.dbaccess;

import de.bellero.adept2.base.service.ADEPT2Service;

import java.sql.SQLException;

/**
 * A service handing out connections to a relational database.
 */
public interface JDBCDataSource extends ADEPT2Service
{
	/**
	 * @param readOnly
	 *            whether the connection is only read
	 * @return a connection, to be closed by the caller; closing it commits what it has written (see
	 *         {@link JDBCTools#close(AutoCloseable)} and {@link JDBCTools#closeQuietly(AutoCloseable...)})
	 * @throws SQLException
	 *             if no connection can be made
	 */
	ExtendedConnection getConnection( boolean readOnly ) throws SQLException;
}
