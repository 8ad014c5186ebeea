/*
 * Holds the values a SOAP endpoint is initialised with and hands them out through the
 * SoapWsInitData getters. The session factory is not stored but fetched from the supplier on each
 * getSessionFactory call, so it may differ from call to call.
 */
package de.bellero.adept2.base.communication.soap;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;

import java.net.URI;
import java.net.URL;
import java.util.function.Supplier;

/**
 * The {@link SoapWsInitData} as given to the SOAP export.
 */
public class SimpleSoapWsInitData implements SoapWsInitData
{
	protected final Supplier<SessionFactory> sfSupplier;

	protected final LogService logService;

	protected final ServiceAccess serviceAccess;

	protected final long iteratorAliveTimeExtension;

	protected final URI[] serviceUris;

	protected final URL servletBaseUrl;

	public SimpleSoapWsInitData( Supplier<SessionFactory> sfSupplier, LogService logService, ServiceAccess serviceAccess,
			long iteratorAliveTimeExtension, URI[] serviceUris, URL servletBaseUrl )
	{
		this.sfSupplier = sfSupplier;
		this.logService = logService;
		this.serviceAccess = serviceAccess;
		this.iteratorAliveTimeExtension = iteratorAliveTimeExtension;
		// The array is copied here and again in getServiceUris, so neither the caller's array nor
		// a returned one can change the stored URIs; a null array fails here with a
		// NullPointerException.
		this.serviceUris = serviceUris.clone();
		this.servletBaseUrl = servletBaseUrl;
	}

	@Override
	public SessionFactory getSessionFactory()
	{
		return sfSupplier.get();
	}

	@Override
	public LogService getLogService()
	{
		return logService;
	}

	@Override
	public ServiceAccess getServiceAccess()
	{
		return serviceAccess;
	}

	@Override
	public long getIteratorAliveTimeExtension()
	{
		return iteratorAliveTimeExtension;
	}

	@Override
	public URI[] getServiceUris()
	{
		return serviceUris.clone();
	}

	@Override
	public URL getServletBaseUrl()
	{
		return servletBaseUrl;
	}
}
