package de.bellero.adept2.base.communication.soap;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.SessionFactoryProvider;

import java.net.URI;
import java.net.URL;

/**
 * What the SOAP export hands the endpoint class of a SOAP web service when it initialises it (the static
 * <code>init(SoapWsInitData)</code> of the class).
 */
public interface SoapWsInitData extends SessionFactoryProvider
{
	/**
	 * @return gives the loggers of the endpoint
	 */
	LogService getLogService();

	/**
	 * @return access to the services of the registry
	 */
	ServiceAccess getServiceAccess();

	/**
	 * @return the time in milliseconds a remote iterator is kept alive by a use
	 */
	long getIteratorAliveTimeExtension();

	/**
	 * @return the URIs of the communication service
	 */
	URI[] getServiceUris();

	/**
	 * @return the base URL of the servlet container
	 */
	URL getServletBaseUrl();
}
