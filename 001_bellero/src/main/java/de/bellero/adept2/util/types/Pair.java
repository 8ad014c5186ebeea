package de.bellero.adept2.util.types;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * An immutable pair of two values, either of which may be <code>null</code>. It can be serialised
 * when its values can.
 *
 * @param <A> type of the first value
 * @param <B> type of the second value
 */
public class Pair<A, B> implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** The first value. */
	private final A first;

	/** The second value. */
	private final B second;

	/**
	 * Creates a pair.
	 *
	 * @param first the first value
	 * @param second the second value
	 */
	public Pair( A first, B second )
	{
		this.first = first;
		this.second = second;
	}

	/**
	 * Creates a pair, letting the compiler infer the types.
	 */
	public static <A, B> Pair<A, B> pair( A first, B second )
	{
		return new Pair<>( first, second );
	}

	public A getFirst()
	{
		return first;
	}

	public B getSecond()
	{
		return second;
	}

	@Override
	public boolean equals( Object obj )
	{
		if ( this == obj )
		{
			return true;
		}
		if ( obj == null || getClass() != obj.getClass() )
		{
			return false;
		}
		Pair<?, ?> other = (Pair<?, ?>) obj;
		return Objects.deepEquals( first, other.first ) && Objects.deepEquals( second, other.second );
	}

	@Override
	public int hashCode()
	{
		return Arrays.deepHashCode( new Object[] { first, second } );
	}

	@Override
	public String toString()
	{
		return "(" + first + ", " + second + ")";
	}
}
