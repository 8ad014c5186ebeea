/*
 * Supplies database connections from an application server's DataSource, taken either from the
 * configuration or from a JNDI lookup. The constructor reads both settings; init falls back to the
 * lookup when nothing usable was injected, then opens one connection to read the product name and
 * load the matching access provider through DatabaseName. getConfiguredConnection depends on that
 * state: each connection it hands out is configured and wrapped with the provider and the
 * statement limits. shutdown lets the provider terminate the data source through a fresh
 * connection.
 */
package de.bellero.adept2.base.dbaccess.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.dbaccess.DBAccessProvider;
import de.bellero.adept2.base.dbaccess.DatabaseName;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.dbaccess.wrapper.simple.DefaultExtendedConnection;
import de.bellero.adept2.base.dbaccess.wrapper.simple.DefaultExtendedConnectionGuard;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.util.StringTools;

import java.net.URI;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.logging.Level;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.configuration2.Configuration;

/**
 * JDBC data source using a DataSource of an application server, either injected into the
 * configuration or looked up via its logical JNDI name.
 */
@ConfigurationDescription(
		properties = {
				@Property(name = AppServerJDBCDataSource.CONF_DATASOURCE, isRequired = false, defaultNull = true, description = "The injected data source (instead of a JNDI look-up). If an object of type DataSource is provided, this will be preferred to the configured JNDI name."),
				@Property(name = AppServerJDBCDataSource.CONF_DATASOURCE_NAME, isRequired = false, defaultNull = true, type = Property.Type.STRING, description = 
						"The logical name of a data source for JNDI look-up. This only applies if no valid DataSource has been injected into the configuration."), },
		validator = AppServerJDBCDataSource.ConfigurationValidator.class)
public class AppServerJDBCDataSource extends AbstractJDBCDataSource {

	public static final String CONF_DATASOURCE_NAME = "DataSourceName";

	// May be null when only an injected DataSource is configured.
	private final String dataSourceName;

	public static final String CONF_DATASOURCE = "DataSource";

	// Not final because init fills it from JNDI when no DataSource was injected.
	private DataSource dataSource;

	// Set as a side effect of chooseProviderBasedOnProductName and used in the shutdown warning
	// message.
	private DatabaseName dbName;

	public AppServerJDBCDataSource(Configuration configuration, Registry registry) {
		super(configuration, registry);
		
		final Object injected = configuration.getProperty(CONF_DATASOURCE);
		// Any value that is not a DataSource is dropped here, which makes init fall back to the
		// JNDI lookup.
		dataSource = (injected instanceof DataSource) ? (DataSource) injected : null;
		dataSourceName = configuration.getString(CONF_DATASOURCE_NAME);

	}
	
	@Override
	public void init(final URI[] localExportedUris, final URI[] globalExportedUris) throws AbortServiceException {
		super.init(localExportedUris, globalExportedUris);

		if (null == dataSource) {
			try {
				final Context ctx = new InitialContext();

				final Object object = ctx.lookup(dataSourceName);

				// Also catches a null lookup result, in which case the message reports null as the
				// class name.
				if (!(object instanceof DataSource)) {
					String msg = "The object referenced by the logical name '%s' is no javax.sql.DataSource: %s";
					msg = String.format(msg, dataSourceName, (object == null ? null : object.getClass().getName()));

					throw new ConfigurationException(msg);
				}

				dataSource = (DataSource) object;
			} catch (final NamingException ex) {
				String msg = "Failed to retrieve the DataSource by its logical JNDI name '%s'.";
				msg = String.format(msg, dataSourceName);

				// The ConfigurationException thrown inside the try is not a NamingException, so it
				// passes this catch unchanged.
				throw new ConfigurationException(msg, ex);
			}
		}

		// Choose the appropriate access provider based on the database product name.
		Connection con = null;
		String productName = null;
		
		try {
			// This connection only serves to read the product name from the metadata; the finally
			// block always closes it.
			con = dataSource.getConnection();
			productName = con.getMetaData().getDatabaseProductName();			
			// init the access provider.
			dbAccessProvider = chooseProviderBasedOnProductName(productName);
		} catch (final Exception ex) {
			String msg = "Could not load appropriate access provider for database product name '%s'.";
			msg = String.format(msg, productName);

			final SQLException sqlEx = new SQLException(msg);
			sqlEx.initCause(ex);
			
			throw new AbortServiceException(sqlEx);
		} finally {
			JDBCTools.closeQuietly(con);
		}
		
		// Reached without an exception when the product name matched no DatabaseName.
		if (dbAccessProvider == null) {
			String msg = "Could not find appropriate access provider for database product name '%s'.";
			msg = String.format(msg, productName);
			
			throw new AbortServiceException(msg);
		}
		
	}

	@Override
	public void shutdown(final boolean emergency) {
		super.shutdown(emergency);
		
		ExtendedConnection con = null;

		try {
			con = getConnection(false);
			dbAccessProvider.terminate(con);
			// The finally block closes whatever con holds at that point, so the connection is
			// released quietly even when terminate throws.
			con = JDBCTools.close(con);
		} catch (final SQLException ex) {
			String msg = "No connection could be established to data source '%s' via access provider '%s' for shutting down.";
			msg = String.format(msg, dbName, dbName.getProviderClass());

			logger.log(Level.WARNING, msg, ex);
		} finally {
			JDBCTools.closeQuietly(con);
		}				
	}
	
	@Override
	protected String getConnectionExceptionMessage() {
		String msg = "No connection could be established to the data source: %s";
		
		return String.format(msg, dataSourceName);
	}
	
	@Override
	protected ExtendedConnection getConfiguredConnection(final Boolean readOnly, 
			final Integer isolation) throws SQLException {
		// Both checks require init to have completed successfully before connections are
		// requested.
		if (dataSource == null) {
			throw new IllegalStateException("No data source set.");
		}


		if (dbAccessProvider == null) {
			throw new IllegalStateException("No appropriate access provider found for data source.");
		}

		
        boolean successful = false;
        Connection con = null;
        
		try {
			con = dataSource.getConnection();
			
			// This Throwable is never thrown; it only carries the stack trace of the caller so the
			// FINER log shows where the connection was checked out.
			final Throwable dummy = new Throwable(String.format(
					"stacktrace of where the connection was checked out (timestamp %s)",
					new Timestamp(System.currentTimeMillis()).toString()));
			final String logmsg = "Connection checked out.";
			logger.log(Level.FINER, logmsg, dummy);

			// parameters depend on the provided transactionality.
			boolean autoCommit = false;
			// Auto-commit is on only when readOnly is explicitly true; with readOnly null the
			// read-only flag stays untouched and auto-commit is switched off.
			if (readOnly != null) {
				con.setReadOnly(readOnly);
				autoCommit = readOnly;
			}

			con.setAutoCommit(autoCommit);

			// A null isolation keeps the level the DataSource handed out.
			if (isolation != null) {
				con.setTransactionIsolation(isolation);
			}

                 // The limits are inherited fields of the base class.
                 ExtendedConnection eCon = new DefaultExtendedConnection(con, dbAccessProvider,
                         maxStatementLength, maxParameterCount, maxInOperatorParameterCount, logger);

            eCon = new DefaultExtendedConnectionGuard(eCon, false, false, logger);
            // Set only after both wrappers exist, so a failure in any earlier step closes the raw
            // connection in the finally block; on success the caller owns the returned connection.
            successful = true;

            return eCon;
		} catch (final SQLException ex) {
			// The SQLException returned by JDBCTools.generalise is what the caller receives.
			throw JDBCTools.generalise(ex, logger);
		} finally {
			if (!successful) {
				JDBCTools.closeQuietly(con);
			}
		}
	}
	
	// Returns null when the product name is unknown, leaving dbName null too.
	private DBAccessProvider chooseProviderBasedOnProductName(final String productName) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException {
		DBAccessProvider ret = null;

		// find out the database name based on the database product name.
        dbName = DatabaseName.getDatabaseNameForProductName(productName);
        
		if (null != dbName) {
			ret = loadAccessProvider(dbName.getProviderClass());
		}

		return ret;
	}
	
	public static class ConfigurationValidator extends de.bellero.adept2.base.configuration.ConfigurationValidator {
		@Override
		protected void validate(final Configuration conf) throws ConfigurationException {
			
			// Rejects a configuration that has neither a non-empty JNDI name nor any DataSource
			// value.
			if (!StringTools.hasValue((String) conf.getProperty(CONF_DATASOURCE_NAME))
					&& (conf.getProperty(CONF_DATASOURCE) == null)) {
				
				final String msg = "The configuration of the app server JDBC data source has either to contain a JNDI name of the DataSource to use"
						+ " or it has to provide an instance of the DataSource directly.";
				throw new ConfigurationException(msg);
			}
			
			final Object ds = conf.getProperty(CONF_DATASOURCE);
			// Rejects a value that is not a DataSource when no JNDI name key is present, e.g. a
			// String under DataSource with no DataSourceName passes the first check but fails
			// here.
			if (!conf.containsKey(CONF_DATASOURCE_NAME) && (null == ds || !(ds instanceof DataSource))) {
				final String msg = "The configuration of the app server JDBC data source does not contain a JNDI name of the DataSource to use"
						+ " and no instance of a DataSource has been injected.";
				throw new ConfigurationException(msg);
			}
			
		}
		
		
	}
	

}
