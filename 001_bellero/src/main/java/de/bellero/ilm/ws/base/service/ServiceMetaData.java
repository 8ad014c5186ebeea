package de.bellero.ilm.ws.base.service;

import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;

import java.net.URI;
import java.net.URL;
import java.util.function.Supplier;

/**
 * What a web service knows about the service it exports and about the communication service exporting it.
 */
public class ServiceMetaData
{
	private final ADEPT2Service service;

	private final Supplier<SessionFactory> sfSupplier;

	private final URI[] serviceUris;

	private final URL webAppBaseUrl;

	private final ServiceAccess serviceAccess;

	private final ServiceResourceConfig srConf;

	/**
	 * @param service
	 *            the exported service
	 * @param sfSupplier
	 *            gives the session factory the sessions of the callers are checked with
	 * @param serviceUris
	 *            the URIs of the communication service
	 * @param webAppBaseUrl
	 *            the base URL of the web applications of the communication service
	 * @param serviceAccess
	 *            access to the services of the registry
	 * @param srConf
	 *            the settings of the communication service
	 */
	public ServiceMetaData( ADEPT2Service service, Supplier<SessionFactory> sfSupplier, URI[] serviceUris, URL webAppBaseUrl,
			ServiceAccess serviceAccess, ServiceResourceConfig srConf )
	{
		this.service = service;
		this.sfSupplier = sfSupplier;
		this.serviceUris = serviceUris;
		this.webAppBaseUrl = webAppBaseUrl;
		this.serviceAccess = serviceAccess;
		this.srConf = srConf;
	}

	public ADEPT2Service getService()
	{
		return service;
	}

	public SessionFactory getSessionFactory()
	{
		return sfSupplier.get();
	}

	public URI[] getServiceUris()
	{
		return serviceUris.clone();
	}

	public URL getWebAppBaseUrl()
	{
		return webAppBaseUrl;
	}

	public ServiceAccess getServiceAccess()
	{
		return serviceAccess;
	}

	/**
	 * @return the time in milliseconds a use keeps a remote iterator alive
	 */
	public long getIteratorAliveTimeExtension()
	{
		return srConf.getIteratorAliveTimeExtension();
	}

	/**
	 * @return gives the loggers of the web services
	 */
	public LogService getLogService()
	{
		return srConf.getLogService();
	}

	/**
	 * @return the model factory of the type, from the registry of the communication service
	 * @throws ServiceNotKnownException
	 *             if there is no such factory
	 */
	public <T> T getModelFactory( String factoryType, Class<T> factoryClass ) throws ServiceNotKnownException
	{
		if ( !( serviceAccess instanceof Registry ) )
		{
			throw new ServiceNotKnownException( factoryType, "the service access is no registry." );
		}
		return ( (Registry) serviceAccess ).getModelFactory( factoryType, factoryClass );
	}
}
