package de.bellero.adept2.util;

import de.bellero.adept2.util.types.Pair;

import java.util.Comparator;

/**
 * Release information and comparison of version strings.
 */
public final class Version
{
	/** Compares version strings part by part, numbers by value and other parts as text. */
	private static final Comparator<String> VERSION_STRING_COMPARATOR = ( a, b ) -> {
		String[] as = a.split( "[.\\-_]" );
		String[] bs = b.split( "[.\\-_]" );
		for ( int i = 0; i < Math.min( as.length, bs.length ); i++ )
		{
			int c;
			if ( as[ i ].matches( "\\d+" ) && bs[ i ].matches( "\\d+" ) )
			{
				c = new java.math.BigInteger( as[ i ] ).compareTo( new java.math.BigInteger( bs[ i ] ) );
			}
			else
			{
				c = as[ i ].compareTo( bs[ i ] );
			}
			if ( c != 0 )
			{
				return c;
			}
		}
		return Integer.compare( as.length, bs.length );
	};

	private Version()
	{
	}

	/**
	 * Reads the release of the jar that holds the class from its manifest.
	 *
	 * @return the release ("unknown" when the class was not loaded from a jar with a version) and whether it is
	 *         a pre-release
	 */
	public static Pair<String, Boolean> getVersionInformation( Class<?> bootstrapClass )
	{
		Package p = bootstrapClass.getPackage();
		String version = p == null ? null : p.getImplementationVersion();
		if ( version == null )
		{
			return Pair.pair( "unknown", Boolean.TRUE );
		}
		return Pair.pair( version, version.toUpperCase().contains( "SNAPSHOT" ) );
	}

	/**
	 * @return a comparator of version strings such as "1.10.2", which sorts after "1.9"
	 */
	public static Comparator<String> getVersionStringComparatorInstance()
	{
		return VERSION_STRING_COMPARATOR;
	}
}
