/*
 * Holds the settings given to a web service provider when it starts: a registry, a target scheme
 * and the service URIs, which are copied on the way in and on the way out. Session factory
 * requests are forwarded to the wrapped provider on each call. encodedScheme moves a URI to the
 * configured scheme and appends the old scheme to its fragment.
 */
package de.bellero.adept2.base.communication.webservice;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.SessionFactoryProvider;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;

import java.net.URI;
import java.net.URISyntaxException;

public class SimpleWSProviderInitData implements WSProviderInitData {

    protected final SessionFactoryProvider sfProvider;
    protected final Registry               registry;
    protected final URI[]                  serviceURIs;
    protected final String                 scheme;

    protected SimpleWSProviderInitData(SessionFactoryProvider sfProvider, Registry registry, URI[] serviceURIs, String scheme) {

        this.sfProvider = sfProvider;
        this.serviceURIs = serviceURIs.clone();
        this.registry = registry;
        this.scheme = scheme;

    }

    @Override
    public SessionFactory getSessionFactory() {
        // The factory is not stored; each call asks the provider again.
        return this.sfProvider.getSessionFactory();
    }

    @Override
    public Registry getRegistry() {
        return this.registry;
    }

    @Override
    public URI[] getServiceURIs() {
        return this.serviceURIs.clone();
    }

    @Override
    public String getScheme() {
        return this.scheme;
    }

    @Override
    public URI encodedScheme(URI uri) throws URISyntaxException {
        String oldScheme = uri.getScheme();
        String oldFragment = uri.getFragment() != null ? uri.getFragment() : "";
        String newFragment = String.format("%s.%s", oldFragment, oldScheme);

        // The decoded components are passed to the multi-argument constructor, which quotes them
        // again where needed; a port of -1 stays absent.
        return new URI(this.scheme, uri.getUserInfo(), uri.getHost(), uri.getPort(), uri.getPath(), uri.getQuery(), newFragment);
    }

}
