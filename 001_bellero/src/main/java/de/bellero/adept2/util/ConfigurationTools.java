package de.bellero.adept2.util;

import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.configuration2.Configuration;

/**
 * Helpers for reading configuration values.
 */
public final class ConfigurationTools
{
	private ConfigurationTools()
	{
	}

	/**
	 * Reads a comma list. A value may be a list or a single string with commas.
	 *
	 * @return the trimmed, non-empty entries (empty when the key is missing)
	 */
	public static List<String> getList( Configuration configuration, String key )
	{
		List<String> ret = new ArrayList<>();
		for ( Object value : configuration.getList( key ) )
		{
			for ( String entry : parseCSVString( String.valueOf( value ), "," ) )
			{
				ret.add( entry );
			}
		}
		return ret;
	}

	/**
	 * Splits a separated string into its trimmed, non-empty parts.
	 *
	 * @return the parts (empty when the string has no value)
	 */
	public static String[] parseCSVString( String value, String separator )
	{
		List<String> ret = new ArrayList<>();
		if ( StringTools.hasValue( value ) )
		{
			for ( String part : value.split( java.util.regex.Pattern.quote( separator ) ) )
			{
				if ( StringTools.hasValue( part ) )
				{
					ret.add( part.trim() );
				}
			}
		}
		return ret.toArray( new String[ 0 ] );
	}

	/**
	 * @return whether the key is present, with or without a value
	 */
	public static boolean propertyPresent( Configuration configuration, String key )
	{
		return configuration.containsKey( key );
	}

	/**
	 * @return whether the key is present with a value other than <code>null</code> or an empty string
	 */
	public static boolean propertyValuePresent( Configuration configuration, String key )
	{
		Object value = configuration.getProperty( key );
		return value != null && !( value instanceof String && ( (String) value ).isEmpty() );
	}

	/**
	 * @return the Boolean value of "true" or "false" (any case), otherwise <code>null</code>
	 */
	public static Boolean parseBoolean( String value )
	{
		if ( "true".equalsIgnoreCase( value ) )
		{
			return Boolean.TRUE;
		}
		if ( "false".equalsIgnoreCase( value ) )
		{
			return Boolean.FALSE;
		}
		return null;
	}

	/**
	 * Parses a date written as ISO 8601 date and time ("yyyy-MM-dd'T'HH:mm:ss", optionally with milliseconds
	 * and zone) or as plain date ("yyyy-MM-dd").
	 *
	 * @throws IllegalArgumentException if the value is no such date
	 */
	public static Date parseDate( String value )
	{
		String[] patterns = { "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS",
				"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd" };
		for ( String pattern : patterns )
		{
			SimpleDateFormat format = new SimpleDateFormat( pattern );
			format.setLenient( false );
			try
			{
				return format.parse( value.trim() );
			}
			catch ( ParseException e )
			{
				// try the next pattern
			}
		}
		throw new IllegalArgumentException( "'" + value + "' is no date." );
	}

	/**
	 * Gives a password as it is configured. Values are taken as written.
	 *
	 * @return the password, <code>null</code> if none is set
	 * @throws GeneralSecurityException if the password cannot be read
	 */
	public static String parsePassword( String value ) throws GeneralSecurityException
	{
		return value;
	}

	/**
	 * Gives the password configured under the key, see {@link #parsePassword(String)}.
	 */
	public static String parsePassword( Configuration configuration, String key ) throws GeneralSecurityException
	{
		return parsePassword( configuration.getString( key ) );
	}
}
