package de.bellero.adept2.base.licensing.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

/**
 * <p>
 * Keeps the licence, the activation and the violation document of the licence manager in the database (table
 * <code>LIC_Data</code>, the latest entry of each kind counting) and logs each violation (table
 * <code>LIC_Violations</code>). The tables are created when missing.
 * </p>
 * <p>
 * The violation document is signed with the licensor's key, which is not part of this source: {@link #sign(Document)}
 * fails, and the licence manager then does not write the violations.
 * </p>
 */
public class DefaultLicenceStorage
{
	private static final String CREATE_DATA = "CREATE TABLE LIC_Data (DataType INTEGER NOT NULL, Written TIMESTAMP NOT NULL, Content VARCHAR(32000) NOT NULL)";

	private static final String CREATE_VIOLATIONS = "CREATE TABLE LIC_Violations (ViolationTime TIMESTAMP NOT NULL, ViolationType VARCHAR(100) NOT NULL, ViolationValue BIGINT NOT NULL)";

	private static final String SELECT_LATEST = "SELECT Content FROM LIC_Data WHERE DataType = ? ORDER BY Written DESC";

	private static final String INSERT_DATA = "INSERT INTO LIC_Data (DataType, Written, Content) VALUES (?, ?, ?)";

	private static final String UPDATE_DATA = "UPDATE LIC_Data SET Written = ?, Content = ? WHERE DataType = ?";

	private static final String INSERT_VIOLATION = "INSERT INTO LIC_Violations (ViolationTime, ViolationType, ViolationValue) VALUES (?, ?, ?)";

	private final Logger logger;

	private final JDBCDataSource dataSource;

	public DefaultLicenceStorage( Logger logger, JDBCDataSource dataSource )
	{
		this.logger = logger;
		this.dataSource = dataSource;
	}

	/**
	 * Creates the tables when missing.
	 *
	 * @return the stored violation document, <code>null</code> if there is none
	 * @throws AbortServiceException
	 *             if the database cannot be used
	 */
	public InputStream initDatabaseAndGetViolations() throws AbortServiceException
	{
		try
		{
			try ( Connection con = dataSource.getConnection( false ) )
			{
				con.setAutoCommit( true );
				createIfMissing( con, "LIC_Data", CREATE_DATA );
				createIfMissing( con, "LIC_Violations", CREATE_VIOLATIONS );
			}
			return readLatestData( DefaultLicenceManager.DB_VIOLATIONS );
		}
		catch ( SQLException sqle )
		{
			throw new AbortServiceException( "The licence data cannot be kept in the database.", sqle );
		}
	}

	private static void createIfMissing( Connection con, String table, String create ) throws SQLException
	{
		try ( Statement stmt = con.createStatement() )
		{
			stmt.executeQuery( "SELECT COUNT(*) FROM " + table ).close();
		}
		catch ( SQLException missing )
		{
			try ( Statement stmt = con.createStatement() )
			{
				stmt.executeUpdate( create );
			}
		}
	}

	/**
	 * @param dataType
	 *            the kind of data ({@link DefaultLicenceManager#DB_LICENCE}, ...)
	 * @return the latest data of the kind, <code>null</code> if there is none
	 * @throws SQLException
	 *             if it cannot be read
	 */
	public InputStream readLatestData( int dataType ) throws SQLException
	{
		try ( Connection con = dataSource.getConnection( true );
				PreparedStatement stmt = con.prepareStatement( SELECT_LATEST ) )
		{
			stmt.setInt( 1, dataType );
			try ( ResultSet rs = stmt.executeQuery() )
			{
				return rs.next() ? new ByteArrayInputStream( Base64.getDecoder().decode( rs.getString( 1 ) ) ) : null;
			}
		}
	}

	/**
	 * Stores data of a kind.
	 *
	 * @param update
	 *            whether to replace the stored data of the kind instead of adding to it
	 * @return whether it was stored
	 */
	public boolean writeData( int dataType, LocalDateTime time, byte[] data, boolean update )
	{
		String content = Base64.getEncoder().encodeToString( data );
		try ( Connection con = dataSource.getConnection( false ) )
		{
			con.setAutoCommit( true );
			int rows = 0;
			if ( update )
			{
				try ( PreparedStatement stmt = con.prepareStatement( UPDATE_DATA ) )
				{
					stmt.setTimestamp( 1, Timestamp.valueOf( time ) );
					stmt.setString( 2, content );
					stmt.setInt( 3, dataType );
					rows = stmt.executeUpdate();
				}
			}
			if ( rows == 0 )
			{
				try ( PreparedStatement stmt = con.prepareStatement( INSERT_DATA ) )
				{
					stmt.setInt( 1, dataType );
					stmt.setTimestamp( 2, Timestamp.valueOf( time ) );
					stmt.setString( 3, content );
					stmt.executeUpdate();
				}
			}
			return true;
		}
		catch ( SQLException sqle )
		{
			logger.log( Level.WARNING, "The licence data could not be stored.", sqle );
			return false;
		}
	}

	/**
	 * Logs a violation; a failure is only logged.
	 */
	public void logViolation( LocalDateTime time, String violationType, long violationValue )
	{
		try ( Connection con = dataSource.getConnection( false );
				PreparedStatement stmt = con.prepareStatement( INSERT_VIOLATION ) )
		{
			con.setAutoCommit( true );
			stmt.setTimestamp( 1, Timestamp.valueOf( time ) );
			stmt.setString( 2, violationType );
			stmt.setLong( 3, violationValue );
			stmt.executeUpdate();
		}
		catch ( SQLException sqle )
		{
			logger.log( Level.WARNING, "The licence violation could not be logged.", sqle );
		}
	}

	/**
	 * Writes the document as UTF-8 XML.
	 *
	 * @throws IOException
	 *             if it cannot be written
	 * @throws TransformerException
	 *             if it cannot be serialised
	 */
	public void writeDocumentToStream( Document doc, OutputStream out ) throws IOException, TransformerException
	{
		XMLHelperTools.writeDocumentToStream( doc, out );
	}

	/**
	 * Signs the violation document with the licensor's key.
	 *
	 * @return the signed document as UTF-8 bytes
	 * @throws GeneralSecurityException
	 *             always, since the key is not part of this source
	 */
	public byte[] sign( Document doc )
			throws GeneralSecurityException, XMLSignatureException, MarshalException, TransformerException
	{
		throw new GeneralSecurityException( "The key for signing the violation data is not available." );
	}
}
