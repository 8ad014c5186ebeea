/*
 * Offers a configurable service's settings over REST: the complete configuration, the keys that
 * may be changed, and setting one key from form fields. Each endpoint builds the request's session
 * data with the session-management Transformation from getRequestHandler() and delegates to the
 * web service. A ParameterException is passed through adaptSessionTokenParam and thrown as a 400
 * Bad Request by the exception handler. For the PUT, a ConfigurationException is handled the same
 * way. Subclasses supply the service type S and its web service W.
 */
package de.bellero.ilm.ws.rest.base.service;

import de.bellero.adept2.base.service.ConfigurableService;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.ilm.base.configuration.ConfigurationException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractRootResourceConfigurableWebService;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;

import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * JSON is the default media type for the class; setConfigurationValue overrides it to accept
 * form-encoded input instead.
 */
@Resource("ConfigurableBelleRoService")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public abstract class AbstractConfiguableRootResource<S extends ConfigurableService, W extends AbstractRootResourceConfigurableWebService<S>>
			extends AbstractRootResource<S, W> {

	/**
	 * Gets the service complete configuration.
	 * 
	 * @param app
	 *            The JaxRS application instance
	 * @return The complete configuration
	 */
	@GET
	@Path("/complete-configuration")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.ADVANCED)
	@OperationResponse(statusCode = 400, value = ParameterException.class,
				description = "Caused by invalid header data for deserialising session token.")
	public Map<String, String> getConfiguration(@Context Application app) {
		try {
			// The app parameter is not read; the session data comes from the current request
			// handler.
			return getWebService().getConfiguration(Transformation.fromRest(getRequestHandler()));
		} catch (ParameterException pe) {
			// wrapExpectedException returns the exception to throw, so the throw keeps the method
			// from falling through without a value.
			throw getExceptionHandler().wrapExpectedException(adaptSessionTokenParam(pe), Response.Status.BAD_REQUEST);
		}
	}

	/**
	 * Gets the changeable configuration keys.
	 * 
	 * @param app
	 *            The JaxRS application instance
	 * @return The changeable configuration keys
	 */
	@GET
	@Path("/configuration")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.ADVANCED)
	@OperationResponse(statusCode = 400, value = ParameterException.class,
				description = "Caused by invalid header data for deserialising session token.")
	public List<String> getChangeableConfigurationKeys(@Context Application app) {
		try {
			// These are the keys that the PUT on this same path accepts.
			return getWebService().getChangeableConfigurationKeys(Transformation.fromRest(getRequestHandler()));
		} catch (ParameterException pe) {
			// Same mapping as for the complete configuration: bad session header data yields 400.
			throw getExceptionHandler().wrapExpectedException(adaptSessionTokenParam(pe), Response.Status.BAD_REQUEST);
		}
	}

	/**
	 * Sets a new value for the given configuration property.
	 * 
	 * @param key
	 *            The name of the property
	 * @param value
	 *            The new value
	 */
	@PUT
	@Path("/configuration")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.ADVANCED)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@OperationResponse(statusCode = 400, value = { ParameterException.class, ConfigurationException.class },
				description = "ParameterException is caused by invalid header data for deserialising session token.")
	public void setConfigurationValue(@NotNull @FormParam("key") String key, @NotNull @FormParam("value") String value) {
		try {
			// key and value are required form fields and are passed on unchanged with the session
			// data.
			getWebService().setConfigurationValue(Transformation.fromRest(getRequestHandler()), key, value);
		} catch (ParameterException | ConfigurationException e) {
			// A ConfigurationException, declared by the annotation as a 400 case, also goes
			// through adaptSessionTokenParam before it is wrapped.
			throw getExceptionHandler().wrapExpectedException(adaptSessionTokenParam(e), Response.Status.BAD_REQUEST);
		}
	}
}
