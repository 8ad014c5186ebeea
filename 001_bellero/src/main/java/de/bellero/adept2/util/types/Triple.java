package de.bellero.adept2.util.types;

import java.util.Arrays;
import java.util.Objects;

/**
 * An immutable triple of three values, any of which may be <code>null</code>.
 *
 * @param <A> type of the first value
 * @param <B> type of the second value
 * @param <C> type of the third value
 */
public class Triple<A, B, C> extends Pair<A, B>
{
	private static final long serialVersionUID = 1L;

	/** The third value. */
	private final C third;

	/**
	 * Creates a triple.
	 */
	public Triple( A first, B second, C third )
	{
		super( first, second );
		this.third = third;
	}

	public C getThird()
	{
		return third;
	}

	@Override
	public boolean equals( Object obj )
	{
		return super.equals( obj ) && Objects.deepEquals( third, ( (Triple<?, ?, ?>) obj ).third );
	}

	@Override
	public int hashCode()
	{
		return Arrays.deepHashCode( new Object[] { getFirst(), getSecond(), third } );
	}

	@Override
	public String toString()
	{
		return "(" + getFirst() + ", " + getSecond() + ", " + third + ")";
	}
}
