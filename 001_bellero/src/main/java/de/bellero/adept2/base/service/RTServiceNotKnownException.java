package de.bellero.adept2.base.service;

/**
 * The unchecked form of {@link ServiceNotKnownException}, for callers whose methods may not throw it.
 */
public class RTServiceNotKnownException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public RTServiceNotKnownException( ServiceNotKnownException cause )
	{
		super( cause.getMessage(), cause );
	}
}
