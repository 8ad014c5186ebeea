package de.bellero.adept2.util;

import java.util.Arrays;

/**
 * Calculates a hash code from the values fed to it, seeded with the class of the hashed object.
 * Arrays are hashed by their content.
 */
public class HashCalc
{
	/** The hash so far. */
	private int hash;

	/**
	 * @param clazz the class of the hashed object
	 */
	public HashCalc( Class<?> clazz )
	{
		hash = clazz.getName().hashCode();
	}

	/**
	 * Adds the value to the hash.
	 */
	public void feed( Object value )
	{
		hash = 31 * hash + Arrays.deepHashCode( new Object[] { value } );
	}

	@Override
	public int hashCode()
	{
		return hash;
	}

	@Override
	public boolean equals( Object obj )
	{
		return obj instanceof HashCalc && ( (HashCalc) obj ).hash == hash;
	}
}
