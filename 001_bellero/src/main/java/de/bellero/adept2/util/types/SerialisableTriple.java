package de.bellero.adept2.util.types;

/**
 * A {@link Triple} that is handed between services and serialised; its values must be serialisable.
 */
public class SerialisableTriple<A, B, C> extends Triple<A, B, C>
{
	private static final long serialVersionUID = 1L;

	public SerialisableTriple( A first, B second, C third )
	{
		super( first, second, third );
	}
}
