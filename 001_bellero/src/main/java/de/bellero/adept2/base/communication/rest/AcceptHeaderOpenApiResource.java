package de.bellero.adept2.base.communication.rest;

import javax.ws.rs.Path;

/**
 * Serves the OpenAPI document of a REST web application as <code>openapi</code>, in the format the request accepts
 * (JSON or YAML).
 */
@Path("/openapi")
public class AcceptHeaderOpenApiResource extends io.swagger.v3.jaxrs2.integration.resources.AcceptHeaderOpenApiResource
{
}
