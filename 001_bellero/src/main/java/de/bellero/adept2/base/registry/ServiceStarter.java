package de.bellero.adept2.base.registry;

import de.bellero.adept2.base.service.ServiceNotKnownException;

import java.util.concurrent.Callable;

/**
 * Starts a service (and the services it requires) in a thread of its own.
 */
public interface ServiceStarter extends Callable<Boolean>
{
	/**
	 * @return the hierarchical instance name of the service started
	 */
	String getServiceName();

	/**
	 * Starts the service.
	 *
	 * @return {@link Boolean#TRUE} once it is started
	 * @throws ServiceNotKnownException
	 *             if it cannot be started
	 */
	@Override
	Boolean call() throws ServiceNotKnownException;
}
