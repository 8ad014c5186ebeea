/*
 * Defines what a web service provider receives when it starts: a session factory, a registry, the
 * service URIs, a target scheme and a way to rewrite a URI to that scheme.
 */
package de.bellero.adept2.base.communication.webservice;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.SessionFactoryProvider;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;

import java.net.URI;
import java.net.URISyntaxException;

public interface WSProviderInitData extends SessionFactoryProvider {

    @Override
    public SessionFactory getSessionFactory();

    public Registry getRegistry();

    public URI[] getServiceURIs();

    public String getScheme();

    public URI encodedScheme(URI uri) throws URISyntaxException;

}
