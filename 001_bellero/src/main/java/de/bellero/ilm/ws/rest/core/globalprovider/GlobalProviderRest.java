package de.bellero.ilm.ws.rest.core.globalprovider;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import de.bellero.adept2.core.globalprovider.GlobalProvider;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.ws.base.service.ServiceMetaData;
import de.bellero.ilm.ws.core.globalprovider.GlobalProviderWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractConfiguableRootResource;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.info.Info;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

/**
 * Root REST resource of the global provider, which the REST export finds by the name of the service interface: the
 * configuration of the provider (see {@link AbstractConfiguableRootResource}).
 */
@Resource("GlobalProvider")
@Path("/")
@Produces(APPLICATION_JSON)
@Consumes(APPLICATION_JSON)
@OpenAPIDefinition(info = @Info(version = GlobalProviderRest.VERSION, title = "{servletName}/GlobalProvider"))
public class GlobalProviderRest extends AbstractConfiguableRootResource<GlobalProvider, GlobalProviderWebService>
{
	/** The version of the interface. */
	public final static String VERSION = "3.0.0";

	@Override
	protected String getVersion()
	{
		return VERSION;
	}

	@Override
	protected GlobalProviderWebService createWebService( GlobalProvider service, ServiceMetaData smd )
	{
		return new GlobalProviderWebService( service, smd );
	}
}
