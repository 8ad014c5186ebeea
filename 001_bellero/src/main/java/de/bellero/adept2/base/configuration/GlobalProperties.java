package de.bellero.adept2.base.configuration;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Properties of the platform that hold for the whole process.
 */
public final class GlobalProperties
{
	private GlobalProperties()
	{
	}

	/**
	 * @return the name of the operating system
	 */
	public static String getOsName()
	{
		return System.getProperty( "os.name" );
	}

	/**
	 * @return the UTF-8 character set
	 */
	public static Charset getUtf8Charset()
	{
		return StandardCharsets.UTF_8;
	}
}
