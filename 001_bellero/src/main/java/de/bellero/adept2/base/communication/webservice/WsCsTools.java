package de.bellero.adept2.base.communication.webservice;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Tools of the web service communication service.
 */
public final class WsCsTools
{
	private WsCsTools()
	{
	}

	/**
	 * Undoes {@link SimpleWSProviderInitData#encodedScheme(URI)}: the URI gets back the scheme that was moved to the
	 * end of its fragment (<code>ws://h/p#f.http</code> becomes <code>http://h/p#f</code>).
	 *
	 * @throws URISyntaxException
	 *             if the fragment holds no scheme
	 */
	public static URI decodedScheme( URI uri ) throws URISyntaxException
	{
		String fragment = uri.getFragment();
		int dot = fragment == null ? -1 : fragment.lastIndexOf( '.' );
		if ( dot < 0 || dot == fragment.length() - 1 )
		{
			throw new URISyntaxException( uri.toString(), "The fragment holds no encoded scheme" );
		}
		String oldFragment = fragment.substring( 0, dot );
		return new URI( fragment.substring( dot + 1 ), uri.getUserInfo(), uri.getHost(), uri.getPort(), uri.getPath(), uri.getQuery(),
				oldFragment.isEmpty() ? null : oldFragment );
	}
}
