package de.bellero.adept2.base.communication;

import java.net.URI;

/**
 * Thrown when a callback message names a callback object that is not (or no longer) exported.
 */
public class CallbackObjectNotRegistered extends CommunicationStackException
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param callbackUri
	 *            the URI of the callback object
	 */
	public CallbackObjectNotRegistered( String message, URI callbackUri )
	{
		super( message.contains( String.valueOf( callbackUri ) ) ? message : message + " (" + callbackUri + ")" );
	}
}
