package de.bellero.adept2.core.globalprovider.defaultimplementation;

import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.globalprovider.ResourceProvider;

/**
 * The resource provider of {@link DefaultGlobalProvider} (see {@link ResourceProvider}).
 */
public class DefaultResourceProvider extends AbstractSubService<DefaultGlobalProvider> implements ResourceProvider
{
	/**
	 * @param dependencyRegistry
	 *            the registry of the provider's services
	 * @param initSession
	 *            the session of the provider's initialisation
	 */
	public DefaultResourceProvider( DefaultGlobalProvider ownService, Registry dependencyRegistry, SessionToken initSession )
	{
		super( ownService );
	}
}
