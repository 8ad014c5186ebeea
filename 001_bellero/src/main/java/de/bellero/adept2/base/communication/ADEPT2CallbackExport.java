package de.bellero.adept2.base.communication;

import de.bellero.adept2.util.types.Pair;

import java.net.URI;

/**
 * Exports callback objects passed as arguments of remote calls, so that the remote side can call them back.
 */
public interface ADEPT2CallbackExport
{
	/**
	 * @param serverSide
	 *            whether the callback lives on the server side and is kept until revoked
	 * @return the URI under which the callback is reachable
	 */
	URI exportCallback( Class<?> callbackInterface, Object callback, boolean serverSide );

	/**
	 * @return the interface and the callback object exported under the URI, <code>null</code> if there is none
	 */
	Pair<Class<?>, Object> getCallback( URI callbackUri );

	/**
	 * @return the URI the callback was exported under, <code>null</code> if it was not exported
	 */
	URI revokeCallbackExport( Object callback );
}
