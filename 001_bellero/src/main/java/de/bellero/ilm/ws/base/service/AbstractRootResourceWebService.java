package de.bellero.ilm.ws.base.service;

import de.bellero.adept2.base.service.ADEPT2Service;

/**
 * The base of the web services through which a root resource exports a service: the service is the delegate.
 *
 * @param <S>
 *            the type of the exported service
 */
public abstract class AbstractRootResourceWebService<S extends ADEPT2Service> extends AbstractSubResourceWebService<S>
{
	/**
	 * @param service
	 *            the exported service
	 * @param serviceMetaData
	 *            the metadata of the export
	 */
	protected AbstractRootResourceWebService( S service, ServiceMetaData serviceMetaData )
	{
		super( service, serviceMetaData );
	}
}
