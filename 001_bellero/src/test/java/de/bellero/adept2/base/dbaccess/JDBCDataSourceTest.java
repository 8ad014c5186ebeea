/*
 * Runs the JDBC data source, as the registry starts it from configuration, against a local
 * PostgreSQL. Before each test a fresh random schema is created, and the data source's URL is
 * bound to it; after the test, the registry shuts down and the schema is dropped with CASCADE. One
 * test checks that closing a non-autocommit connection keeps its work while a quiet close discards
 * it. The other checks that versioned schema updates resume from the stored version and that a
 * failing update leaves nothing behind.
 */
package de.bellero.adept2.base.dbaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.dbaccess.defaultimplementation.AppServerJDBCDataSource;
import de.bellero.adept2.base.dbaccess.updatemanager.DbUpdateManager;
import de.bellero.adept2.base.dbaccess.updatemanager.UpdateException;
import de.bellero.adept2.base.registry.TestRegistry;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.apache.commons.configuration2.BaseConfiguration;
import org.apache.commons.configuration2.convert.DefaultListDelimiterHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The data source as the registry creates it from its settings, on the local PostgreSQL (database <code>test</code>),
 * in a schema of its own.
 */
class JDBCDataSourceTest
{
	static final String URL = "jdbc:postgresql://127.0.0.1:5432/test";

	/**
	 * Removing the hyphens leaves 32 hex digits. The prefix keeps the name a valid unquoted
	 * identifier even when the UUID starts with a digit.
	 */
	private final String schema = "t_" + UUID.randomUUID().toString().replace( "-", "" );

	private TestRegistry registry;

	private JDBCDataSource dataSource;

	@BeforeEach
	void startDataSource() throws Exception
	{
		try ( Connection con = DriverManager.getConnection( URL, "postgres", null ); Statement stmt = con.createStatement() )
		{
			stmt.execute( "CREATE SCHEMA " + schema );
		}
		BaseConfiguration conf = new BaseConfiguration();
		conf.setListDelimiterHandler( new DefaultListDelimiterHandler( ',' ) );
		conf.addProperty( "Components.JDBCDataSource", JDBCDataSource.class.getName() );
		conf.addProperty( "JDBCDataSource.Implementation", AppServerJDBCDataSource.class.getName() );
		// With currentSchema set, unqualified table names such as kept and versioned resolve
		// inside the test's own schema.
		conf.addProperty( "JDBCDataSource.DataSource.URL", URL + "?currentSchema=" + schema );
		conf.addProperty( "JDBCDataSource.DataSource.User", "postgres" );
		conf.addProperty( "AutoStartServices", "JDBCDataSource" );
		registry = TestRegistry.create( conf );
		registry.start();
		dataSource = registry.getServiceOfType( registry.getSessionFactory().getSessionToken( registry.getURIs() ), "JDBCDataSource", JDBCDataSource.class );
	}

	@AfterEach
	void dropSchema() throws Exception
	{
		registry.shutdown( false );
		try ( Connection con = DriverManager.getConnection( URL, "postgres", null ); Statement stmt = con.createStatement() )
		{
			stmt.execute( "DROP SCHEMA " + schema + " CASCADE" );
		}
	}

	private int count( String table ) throws SQLException
	{
		// Counts on a separate connection, so only rows that another connection has committed are
		// seen.
		try ( Connection con = dataSource.getConnection( true ); Statement stmt = con.createStatement();
				ResultSet rs = stmt.executeQuery( "SELECT COUNT(*) FROM " + table ) )
		{
			// COUNT(*) always yields exactly one row, so the result of next() needs no check.
			rs.next();
			return rs.getInt( 1 );
		}
	}

	@Test
	void writtenAndClosedIsKeptRolledBackOtherwise() throws Exception
	{
		ExtendedConnection con = dataSource.getConnection( false );
		assertEquals( DatabaseName.POSTGRES, con.getDatabaseName() );
		assertFalse( con.getAutoCommit() );
		try ( Statement stmt = con.createStatement() )
		{
			stmt.executeUpdate( "CREATE TABLE kept (id " + con.getCorrespondingDBType( Types.BIGINT ) + ")" );
			stmt.executeUpdate( "INSERT INTO kept VALUES (1)" );
		}
		// Passes with "Kept" even though PostgreSQL folds the unquoted name to lowercase, so this
		// lookup ignores case.
		assertTrue( con.tableExists( "Kept" ) );
		// The row is counted afterwards from another connection; a count of 1 shows that closing
		// committed the work.
		con = JDBCTools.close( con );
		assertEquals( 1, count( "kept" ) );

		// the clean-up of a failed work keeps nothing of it
		ExtendedConnection failed = dataSource.getConnection( false );
		try ( Statement stmt = failed.createStatement() )
		{
			stmt.executeUpdate( "INSERT INTO kept VALUES (2)" );
		}
		// The quiet close discards the uncommitted insert: the count stays 1, and the closed
		// connection rejects further statements.
		JDBCTools.closeQuietly( failed );
		assertEquals( 1, count( "kept" ) );
		assertThrows( SQLException.class, failed::createStatement );
	}

	@Test
	void updatesRunFromTheKeptVersionAndAFailedOneIsRolledBack() throws Exception
	{
		Logger logger = Logger.getLogger( getClass().getName() );
		// Updates are registered as from/to version pairs; -1 → 1 is the one that runs on the
		// fresh schema. Running 1 → 2 then leaves version 2 stored under this class's name.
		DbUpdateManager first = new DbUpdateManager( getClass(), logger );
		// The {type ...} form is resolved to the database's own type; the later check reads column
		// a back as Types.VARCHAR.
		first.registerUpdate( update( -1, 1, "CREATE TABLE versioned (a {type VARCHAR(20)})" ) );
		first.registerUpdate( update( 1, 2, "ALTER TABLE versioned ADD COLUMN b {type INTEGER}" ) );
		ExtendedConnection con = dataSource.getConnection( false );
		first.performUpdates( con );
		con = JDBCTools.close( con );

		// a later start finds version 2: only the update from it runs, and it fails as a whole
		DbUpdateManager later = new DbUpdateManager( getClass(), logger );
		// Does not run, because version 2 is already stored; column a stays VARCHAR rather than
		// INTEGER.
		later.registerUpdate( update( -1, 1, "CREATE TABLE versioned (a INTEGER)" ) );
		// The ALTER succeeds, but the INSERT hits a missing table. Because the update fails as a
		// whole, column c is gone again and the version stays 2.
		later.registerUpdate( update( 2, 3, "ALTER TABLE versioned ADD COLUMN c INTEGER; INSERT INTO missing VALUES (1)" ) );
		ExtendedConnection con2 = dataSource.getConnection( false );
		UpdateException failure = assertThrows( UpdateException.class, () -> later.performUpdates( con2 ) );
		assertTrue( con2.isTableMissing( (SQLException) failure.getCause() ) );
		assertEquals( 2, con2.getSchemaVersion( getClass().getName() ) );
		assertEquals( "[a, b]", Arrays.toString( con2.getColumnNames( "versioned" ) ) );
		assertEquals( Types.VARCHAR, con2.getColumnType( "versioned", "a" ) );
		JDBCTools.closeQuietly( con2 );
	}

	private static DbUpdateManager.Update update( int from, int to, String sql )
	{
		return new DbUpdateManager.Update( from, to )
		{
			@Override
			public void performUpdate( ExtendedConnection con ) throws SQLException
			{
				List<String> statements = new ArrayList<>();
				// Splits the string into single statements, as the two-statement update needs.
				SQLTools.parseSQLStringToStatements( sql, statements );
				SQLTools.executeSQLStatements( con, statements, false, false );
			}
		};
	}
}
