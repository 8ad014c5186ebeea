package de.bellero.adept2.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

/**
 * Helpers for strings.
 */
public final class StringTools
{
	private StringTools()
	{
	}

	/**
	 * @return <code>true</code> if the string is not <code>null</code> and holds more than whitespace
	 */
	public static boolean hasValue( String s )
	{
		return s != null && !s.trim().isEmpty();
	}

	/**
	 * @return the trimmed string, or <code>null</code> if it has no value
	 */
	public static String trimToNull( String s )
	{
		return hasValue( s ) ? s.trim() : null;
	}

	/**
	 * Joins the string values of the elements with the separator.
	 */
	public static String join( String separator, List<?> elements )
	{
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for ( Object element : elements )
		{
			if ( !first )
			{
				sb.append( separator );
			}
			first = false;
			sb.append( element );
		}
		return sb.toString();
	}

	/**
	 * Joins the string values of the elements with the separator.
	 */
	public static String join( String separator, Object[] elements )
	{
		return join( separator, Arrays.asList( elements ) );
	}

	/**
	 * @return the string repeated <code>count</code> times
	 */
	public static String repeat( String s, int count )
	{
		return repeat( s, "", count );
	}

	/**
	 * @return the string repeated <code>count</code> times, the repetitions separated by <code>separator</code>
	 */
	public static String repeat( String s, String separator, int count )
	{
		StringBuilder sb = new StringBuilder();
		for ( int i = 0; i < count; i++ )
		{
			if ( i > 0 )
			{
				sb.append( separator );
			}
			sb.append( s );
		}
		return sb.toString();
	}

	/**
	 * @return each string put between <code>prefix</code> and <code>suffix</code>
	 */
	public static String[] surround( String prefix, String suffix, String[] strings )
	{
		String[] ret = new String[strings.length];
		for ( int i = 0; i < strings.length; i++ )
		{
			ret[ i ] = prefix + strings[ i ] + suffix;
		}
		return ret;
	}

	/**
	 * Reads the whole stream into a string.
	 */
	public static String fromStream( InputStream in, Charset charset ) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo( out );
		return out.toString( charset );
	}

	/**
	 * Orders objects by a string made from each of them (<code>null</code> strings first).
	 *
	 * @param <T>
	 *            the type of the objects
	 */
	public static class GenericStringComparator<T> implements Comparator<T>
	{
		private final Function<T, String> toString;

		/**
		 * @param toString
		 *            makes the string an object is ordered by
		 */
		public GenericStringComparator( Function<T, String> toString )
		{
			this.toString = toString;
		}

		@Override
		public int compare( T o1, T o2 )
		{
			return Comparator.nullsFirst( Comparator.<String> naturalOrder() ).compare( toString.apply( o1 ), toString.apply( o2 ) );
		}
	}
}
