package de.bellero.adept2.core.globalprovider;

import de.bellero.adept2.base.service.ConfigurableService;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.communication.ProxyFollow;

/**
 * Interface for components managing global configurations.
 */
@ProxyAllow
public interface GlobalProvider extends ConfigurableService
{
	/**
	 * Returns the GlobalConfiguration object of this provider, i.e., an object
	 * that exports the relevant service-level methods for handling configuration
	 * settings.
	 * 
	 * @return The {@link GlobalConfiguration} service
	 */
	@ProxyFollow
	GlobalConfiguration getGlobalConfiguration();

	/**
	 * Returns the {@link ResourceProvider} service
	 * 
	 * @return The {@link ResourceProvider} service
	 */
	@ProxyFollow
	ResourceProvider getResourceProvider();

	/**
	 * Returns the {@link IconProvider} service
	 * 
	 * @return The {@link IconProvider} service
	 */
	@ProxyFollow
	IconProvider getIconProvider();

}
