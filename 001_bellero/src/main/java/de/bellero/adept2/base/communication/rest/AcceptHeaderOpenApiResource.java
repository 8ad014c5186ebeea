package de.bellero.adept2.base.communication.rest;

import javax.ws.rs.Path;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Serves the OpenAPI document of a REST web application as <code>openapi</code>, in the format the request accepts
 * (JSON or YAML), with the API level and sorting the query asks for (see {@link OpenApiResource}).
 */
@Path("/openapi")
public class AcceptHeaderOpenApiResource extends io.swagger.v3.jaxrs2.integration.resources.AcceptHeaderOpenApiResource
{
	@Context
	Application application;

	@Override
	public Response getOpenApiJson( HttpHeaders headers, UriInfo uriInfo ) throws Exception
	{
		return OpenApiResource.asRequested( application, uriInfo, () -> super.getOpenApiJson( headers, uriInfo ) );
	}

	@Override
	public Response getOpenApiYaml( HttpHeaders headers, UriInfo uriInfo ) throws Exception
	{
		return OpenApiResource.asRequested( application, uriInfo, () -> super.getOpenApiYaml( headers, uriInfo ) );
	}
}
