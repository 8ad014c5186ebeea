/*
 * Exports the global provider through the configurable root web service, so callers can read its
 * configuration, list the changeable keys and change values, each after the caller's session is
 * checked.
 */
package de.bellero.ilm.ws.core.globalprovider;

import de.bellero.adept2.core.globalprovider.GlobalProvider;
import de.bellero.ilm.ws.base.service.AbstractRootResourceConfigurableWebService;
import de.bellero.ilm.ws.base.service.ServiceMetaData;

/**
 * The web service of the global provider: its configuration.
 */
public class GlobalProviderWebService extends AbstractRootResourceConfigurableWebService<GlobalProvider>
{
	public GlobalProviderWebService( GlobalProvider service, ServiceMetaData serviceMetaData )
	{
		super( service, serviceMetaData );
	}
}
