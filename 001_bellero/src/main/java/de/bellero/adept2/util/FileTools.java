package de.bellero.adept2.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpers for files, directories and streams.
 */
public final class FileTools
{
	private FileTools()
	{
	}

	/**
	 * Closes the stream; errors reach the caller.
	 *
	 * @return always <code>null</code>, so that the caller can clear its variable
	 */
	public static <T extends Closeable> T close( T closeable ) throws IOException
	{
		if ( closeable != null )
		{
			closeable.close();
		}
		return null;
	}

	/**
	 * Closes the stream and ignores errors.
	 */
	public static void closeQuietly( Closeable closeable )
	{
		try
		{
			close( closeable );
		}
		catch ( IOException e )
		{
			// ignored as the name says
		}
	}

	/**
	 * Gives the directory at the path.
	 *
	 * @param path the path of the directory
	 * @param create whether a missing directory is created
	 * @return the directory, or <code>null</code> if the path is empty or no directory is (or could be made) there
	 */
	public static File getDir( String path, boolean create )
	{
		if ( !StringTools.hasValue( path ) )
		{
			return null;
		}
		File dir = new File( path );
		if ( create && !dir.exists() )
		{
			dir.mkdirs();
		}
		return dir.isDirectory() ? dir : null;
	}

	/**
	 * @return the extension of the file's name (without the dot), or an empty string
	 */
	public static String getExtension( File file )
	{
		String name = file.getName();
		int dot = name.lastIndexOf( '.' );
		return dot < 0 ? "" : name.substring( dot + 1 );
	}

	/**
	 * Turns a configured location into a URL: a URL stays as it is, anything else is taken as a file path.
	 *
	 * @param path the URL or path
	 * @param logger logs a value that is no URL
	 */
	public static URL pathPropertyToURL( String path, Logger logger )
	{
		try
		{
			URI uri = new URI( path.trim() );
			// a single letter scheme is a Windows drive
			if ( uri.getScheme() != null && uri.getScheme().length() > 1 )
			{
				return uri.toURL();
			}
		}
		catch ( Exception e )
		{
			logger.log( Level.FINE, "'" + path + "' is no URL and is read as a path.", e );
		}
		try
		{
			return new File( path.trim() ).getAbsoluteFile().toURI().toURL();
		}
		catch ( MalformedURLException e )
		{
			throw new IllegalArgumentException( "'" + path + "' is neither a URL nor a path.", e );
		}
	}

	/**
	 * @return the content of the file
	 */
	public static byte[] toByteArray( File file ) throws IOException
	{
		return Files.readAllBytes( file.toPath() );
	}
}
