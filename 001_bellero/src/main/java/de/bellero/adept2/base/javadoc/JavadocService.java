package de.bellero.adept2.base.javadoc;

import de.bellero.adept2.base.service.ADEPT2Service;

import java.net.URL;

/**
 * Serves the API documentation (Javadoc) of the server, to which the descriptions of the web services link.
 */
public interface JavadocService extends ADEPT2Service
{
	/**
	 * @return the URL under which the Javadoc tree is served (a class page is found under its path relative to it),
	 *         <code>null</code> before the service has started
	 */
	URL getServletBaseUrl();
}
