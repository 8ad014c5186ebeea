package de.bellero.adept2.util.types;

/**
 * A {@link Pair} that is handed between services and serialised; its values must be serialisable.
 */
public class SerialisablePair<A, B> extends Pair<A, B>
{
	private static final long serialVersionUID = 1L;

	public SerialisablePair( A first, B second )
	{
		super( first, second );
	}
}
