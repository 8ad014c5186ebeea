package de.bellero.adept2.core.globalprovider.defaultimplementation;

import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.globalprovider.IconProvider;

/**
 * The icon provider of {@link DefaultGlobalProvider} (see {@link IconProvider}).
 */
public class DefaultIconProvider extends AbstractSubService<DefaultGlobalProvider> implements IconProvider
{
	/**
	 * @param dependencyRegistry
	 *            the registry of the provider's services
	 * @param initSession
	 *            the session of the provider's initialisation
	 */
	public DefaultIconProvider( DefaultGlobalProvider ownService, Registry dependencyRegistry, SessionToken initSession )
	{
		super( ownService );
	}
}
