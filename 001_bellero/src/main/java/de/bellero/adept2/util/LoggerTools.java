package de.bellero.adept2.util;

import java.util.logging.Logger;

/**
 * Gives the {@link Logger} of a class.
 */
public final class LoggerTools
{
	private LoggerTools()
	{
	}

	/**
	 * @return the logger named after the class
	 */
	public static Logger getLogger( Class<?> clazz )
	{
		return Logger.getLogger( clazz.getName() );
	}

	/**
	 * @return the logger named after the object's class
	 */
	public static Logger getLogger( Object object )
	{
		return getLogger( object.getClass() );
	}
}
