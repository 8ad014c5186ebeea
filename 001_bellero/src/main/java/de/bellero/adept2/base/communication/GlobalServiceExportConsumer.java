package de.bellero.adept2.base.communication;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.service.SessionFactoryProvider;

/**
 * Defines a consumer that requires a global service export.
 * 
 */
public interface GlobalServiceExportConsumer {

	/**
	 * Returns information about whether this consumer needs a global service export.
	 * 
	 * @return {@code true} if the consumer requires a global service export, {@code false} otherwise.
	 */
	public boolean requiresGlobalServiceExport();

	/**
	 * Sets the service to be exported.
	 * 
	 * @param sfp
	 *            The session factory provider
	 * @param serviceName
	 *            The service name
	 * @param grpsp
	 *            The global registry service provider
	 * @throws ServiceNotKnownException
	 *             If the requested service is not known
	 */
	public void setExportService(SessionFactoryProvider sfp, String serviceName, GlobalRegistryServiceProvider grpsp)
			throws ServiceNotKnownException;

}
