package de.bellero.adept2.util;

import java.util.Collection;

/**
 * Checks of method arguments. Every check throws an {@link IllegalArgumentException} (a
 * {@link NullArgumentException} for <code>null</code>) naming the argument.
 */
public final class ArgChecks
{
	private ArgChecks()
	{
	}

	/**
	 * Checks that the argument is not <code>null</code>.
	 *
	 * @return the argument
	 */
	public static <T> T notNull( T arg, String name )
	{
		if ( arg == null )
		{
			throw new NullArgumentException( name );
		}
		return arg;
	}

	/**
	 * Checks that the string is neither <code>null</code> nor empty.
	 *
	 * @return the argument
	 */
	public static String notEmpty( String arg, String name )
	{
		if ( notNull( arg, name ).isEmpty() )
		{
			throw new IllegalArgumentException( "The argument '" + name + "' must not be empty." );
		}
		return arg;
	}

	/**
	 * Checks that the string is neither <code>null</code> nor empty nor only whitespace.
	 *
	 * @return the argument
	 */
	public static String notBlank( String arg, String name )
	{
		if ( notNull( arg, name ).trim().isEmpty() )
		{
			throw new IllegalArgumentException( "The argument '" + name + "' must not be blank." );
		}
		return arg;
	}

	/**
	 * Checks that the array is neither <code>null</code> nor empty.
	 *
	 * @return the argument
	 */
	public static <T> T[] notEmpty( T[] arg, String name )
	{
		if ( notNull( arg, name ).length == 0 )
		{
			throw new IllegalArgumentException( "The argument '" + name + "' must not be empty." );
		}
		return arg;
	}

	/**
	 * Checks that the collection is neither <code>null</code> nor empty.
	 *
	 * @return the argument
	 */
	public static <T extends Collection<?>> T notEmpty( T arg, String name )
	{
		if ( notNull( arg, name ).isEmpty() )
		{
			throw new IllegalArgumentException( "The argument '" + name + "' must not be empty." );
		}
		return arg;
	}

	/**
	 * Checks that neither the array nor one of its elements is <code>null</code>.
	 */
	public static <T> T[] noNulls( T[] arg, String name )
	{
		for ( T element : notNull( arg, name ) )
		{
			if ( element == null )
			{
				throw new IllegalArgumentException( "The argument '" + name + "' must not contain null." );
			}
		}
		return arg;
	}

	/**
	 * Checks that neither the collection nor one of its elements is <code>null</code>.
	 */
	public static <T extends Collection<?>> T noNulls( T arg, String name )
	{
		if ( notNull( arg, name ).contains( null ) )
		{
			throw new IllegalArgumentException( "The argument '" + name + "' must not contain null." );
		}
		return arg;
	}

	/**
	 * Checks that the array has exactly the given length.
	 */
	public static <T> T[] arrayLength( T[] arg, int length, String name )
	{
		if ( notNull( arg, name ).length != length )
		{
			throw new IllegalArgumentException( "The argument '" + name + "' must have " + length + " elements, but has " +
					arg.length + "." );
		}
		return arg;
	}

	/**
	 * Checks that the number is greater than zero.
	 */
	public static int positive( int arg, String name )
	{
		if ( arg <= 0 )
		{
			throw new IllegalArgumentException( "The argument '" + name + "' must be positive, but is " + arg + "." );
		}
		return arg;
	}
}
