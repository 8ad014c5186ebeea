package de.bellero.adept2.base.registry;

import de.bellero.adept2.base.communication.ADEPT2ServiceExport;

import java.net.URI;

/**
 * The URIs prepared for a service before it is initialised: one local URI per export (or its local URI when it is
 * not exported) and, when it is published, its global URIs.
 */
public class ServiceExportInformation
{
	private final ADEPT2ServiceExport[] serviceExports;

	private final URI[] localUris;

	private final URI[] globalUris;

	/**
	 * For a published service.
	 */
	public ServiceExportInformation( ADEPT2ServiceExport[] serviceExports, URI[] localUris, URI[] globalUris )
	{
		this.serviceExports = serviceExports;
		this.localUris = localUris;
		this.globalUris = globalUris;
	}

	/**
	 * For a service that is not published.
	 */
	public ServiceExportInformation( ADEPT2ServiceExport[] serviceExports, URI[] localUris )
	{
		this( serviceExports, localUris, null );
	}

	/**
	 * @return whether the service is exported via communication services
	 */
	public boolean isExported()
	{
		return serviceExports.length > 0;
	}

	/**
	 * @return whether the service is published at the global registry
	 */
	public boolean published()
	{
		return globalUris != null;
	}

	/**
	 * @return the exports, by position of the local URIs
	 */
	public ADEPT2ServiceExport[] getServiceExports()
	{
		return serviceExports;
	}

	/**
	 * @return the local URIs
	 */
	public URI[] getLocalServiceUris()
	{
		return localUris;
	}

	/**
	 * @return the URIs under which others reach the service: the global ones if published, else the local ones
	 */
	public URI[] getServiceUris()
	{
		return globalUris != null ? globalUris : localUris;
	}
}
