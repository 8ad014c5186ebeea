package de.bellero.adept2.base.dbaccess.defaultimplementation;

import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.dbaccess.DBAccessProvider;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.Registry;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;

import org.apache.commons.configuration2.Configuration;

/**
 * The base of a data source service: it hands out the connections of {@link #getConfiguredConnection(Boolean, Integer)}
 * and loads the access provider of the database. A read-only connection commits automatically; a read-write one
 * does not, and commits what it has written when it is closed.
 */
@ConfigurationDescription(properties = {
		@Property(name = AbstractJDBCDataSource.CONF_MAX_STATEMENT_LENGTH, type = Property.Type.INT, defaultValue = ""
				+ ExtendedConnection.DEFAULT_MAX_STATEMENT_LENGTH, description = "The maximum length of a statement."),
		@Property(name = AbstractJDBCDataSource.CONF_MAX_PARAMETER_COUNT, type = Property.Type.INT, defaultValue = ""
				+ ExtendedConnection.DEFAULT_MAX_PARAMETER_COUNT, description = "The maximum number of parameters of a statement."),
		@Property(name = AbstractJDBCDataSource.CONF_MAX_IN_OPERATOR_PARAMETER_COUNT, type = Property.Type.INT, defaultValue = ""
				+ ExtendedConnection.DEFAULT_MAX_IN_OPERATOR_PARAMETER_COUNT, description = "The maximum number of parameters of an IN operator."),
		@Property(name = DBAccessProvider.CONF_MAX_SEQ_COUNT, type = Property.Type.INT, defaultNull = true, description = "The maximum number of sequences the access provider creates (no limit when missing).") })
public abstract class AbstractJDBCDataSource extends AbstractADEPT2Service implements JDBCDataSource
{
	public static final String CONF_MAX_STATEMENT_LENGTH = "MaxStatementLength";

	public static final String CONF_MAX_PARAMETER_COUNT = "MaxParameterCount";

	public static final String CONF_MAX_IN_OPERATOR_PARAMETER_COUNT = "MaxInOperatorParameterCount";

	/** The access provider of the database, set by the subclass when it is initialised. */
	protected DBAccessProvider dbAccessProvider;

	protected final int maxStatementLength;

	protected final int maxParameterCount;

	protected final int maxInOperatorParameterCount;

	protected AbstractJDBCDataSource( Configuration configuration, Registry registry )
	{
		super( configuration, registry, JDBCDataSource.class );
		this.maxStatementLength = configuration.getInt( CONF_MAX_STATEMENT_LENGTH, ExtendedConnection.DEFAULT_MAX_STATEMENT_LENGTH );
		this.maxParameterCount = configuration.getInt( CONF_MAX_PARAMETER_COUNT, ExtendedConnection.DEFAULT_MAX_PARAMETER_COUNT );
		this.maxInOperatorParameterCount = configuration.getInt( CONF_MAX_IN_OPERATOR_PARAMETER_COUNT,
				ExtendedConnection.DEFAULT_MAX_IN_OPERATOR_PARAMETER_COUNT );
	}

	/**
	 * @throws SQLException
	 *             with the message of {@link #getConnectionExceptionMessage()}, if no connection can be made
	 */
	@Override
	public ExtendedConnection getConnection( boolean readOnly ) throws SQLException
	{
		try
		{
			return getConfiguredConnection( readOnly, null );
		}
		catch ( SQLException sqle )
		{
			throw new SQLException( getConnectionExceptionMessage(), sqle.getSQLState(), sqle );
		}
	}

	/**
	 * Creates the access provider of the class (which has a public constructor without parameters) and initialises
	 * it with the configuration of this data source.
	 */
	protected DBAccessProvider loadAccessProvider( String className )
			throws InstantiationException, IllegalAccessException, ClassNotFoundException
	{
		DBAccessProvider ret;
		try
		{
			ret = (DBAccessProvider) Class.forName( className ).getDeclaredConstructor().newInstance();
		}
		catch ( NoSuchMethodException | InvocationTargetException e )
		{
			InstantiationException ie = new InstantiationException( "The access provider " + className + " cannot be created." );
			ie.initCause( e );
			throw ie;
		}
		ret.init( configuration, null );
		return ret;
	}

	/**
	 * @return the message of a failure to get a connection
	 */
	protected abstract String getConnectionExceptionMessage();

	/**
	 * @param readOnly
	 *            <code>true</code>: read-only, committing automatically; <code>false</code>: read-write, committing
	 *            when closed; <code>null</code>: as the database gives it, committing when closed
	 * @param isolation
	 *            the transaction isolation level, <code>null</code> for the database's
	 * @return a new connection
	 */
	protected abstract ExtendedConnection getConfiguredConnection( Boolean readOnly, Integer isolation ) throws SQLException;
}
