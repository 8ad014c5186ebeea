package de.bellero.adept2.base.communication.rest;

import javax.ws.rs.Path;

/**
 * Serves the OpenAPI document of a REST web application as <code>openapi.json</code> or <code>openapi.yaml</code>,
 * as configured by the <code>openApi.configuration.*</code> init parameters of its servlet.
 */
@Path("/openapi.{type:json|yaml}")
public class OpenApiResource extends io.swagger.v3.jaxrs2.integration.resources.OpenApiResource
{
}
