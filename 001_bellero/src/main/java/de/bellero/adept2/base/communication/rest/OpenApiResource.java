package de.bellero.adept2.base.communication.rest;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.ws.rs.Path;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

/**
 * Serves the OpenAPI document of a REST web application as <code>openapi.json</code> or <code>openapi.yaml</code>,
 * as configured by the <code>openApi.configuration.*</code> init parameters of its servlet. The query parameter
 * <code>apiLevel</code> requests the API level (operations of a higher level are left out), <code>sorted=true</code>
 * a document sorted by names.
 */
@Path("/openapi.{type:json|yaml}")
public class OpenApiResource extends io.swagger.v3.jaxrs2.integration.resources.OpenApiResource
{
	@Context
	Application application;

	@Override
	public Response getOpenApi( HttpHeaders headers, UriInfo uriInfo, String type ) throws Exception
	{
		return asRequested( application, uriInfo, () -> super.getOpenApi( headers, uriInfo, type ) );
	}

	/**
	 * Builds the document with the API level and sorting the request asks for, handed to the reader through the
	 * thread-local properties <code>OA_RequestedApiLevel</code> and <code>OA_RequestedSorted</code> of the application.
	 */
	@SuppressWarnings("unchecked")
	static Response asRequested( Application application, UriInfo uriInfo, Callable<Response> builder ) throws Exception
	{
		Map<String, Object> props = application.getProperties();
		ThreadLocal<Integer> apiLevel = (ThreadLocal<Integer>) props.get( "OA_RequestedApiLevel" );
		ThreadLocal<Boolean> sorted = (ThreadLocal<Boolean>) props.get( "OA_RequestedSorted" );
		String level = uriInfo.getQueryParameters().getFirst( "apiLevel" );
		try
		{
			if ( apiLevel != null && level != null )
			{
				try
				{
					apiLevel.set( Integer.valueOf( level.trim() ) );
				}
				catch ( NumberFormatException nfe )
				{
					return Response.status( Response.Status.BAD_REQUEST ).entity( "The API level '" + level + "' is not a number." ).build();
				}
			}
			if ( sorted != null )
			{
				sorted.set( Boolean.valueOf( uriInfo.getQueryParameters().getFirst( "sorted" ) ) );
			}
			Response ret = builder.call();
			// the document is text already; as a String entity of type JSON it would be written as a JSON string
			if ( ret.getEntity() instanceof String )
			{
				byte[] document = ( (String) ret.getEntity() ).getBytes( StandardCharsets.UTF_8 );
				ret = Response.fromResponse( ret ).entity( (StreamingOutput) out -> out.write( document ) ).build();
			}
			return ret;
		}
		finally
		{
			if ( apiLevel != null )
			{
				apiLevel.remove();
			}
			if ( sorted != null )
			{
				sorted.remove();
			}
		}
	}
}
