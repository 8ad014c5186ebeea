/*
 * Exposes a runtime manager as a JSON REST root resource with three operations: logon, updating
 * the client session factory, and a logoff that hands back a node-state remote iterator. It also
 * offers sub-resources for execution control and synchronous activity starting. createWebService
 * builds the RuntimeManagerWebService and then, from that service's parts, the three sub-resource
 * objects. They all share this resource's request, response and exception handlers, its resource
 * config, its object mapper supplier and its session-token adapter. Each operation delegates to
 * the web service and turns a ParameterException into a wrapped 400 and the other declared checked
 * exceptions into a wrapped 500.
 */
package de.bellero.ilm.ws.rest.core.runtimemanager;

import static de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.runtimemanager.RuntimeManager;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.OperationResponses;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.runtimeenvironment.NsInitialRemoteIteratorData;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.ServiceMetaData;
import de.bellero.ilm.ws.core.runtimemanager.RuntimeManagerWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractRootResource;
import de.bellero.ilm.ws.rest.base.sessionmanagement.ClientSessionDetails;
import de.bellero.ilm.ws.rest.model.runtimeenvironment.NsRemoteIteratorRest;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.info.Info;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response.Status;

@Resource("RuntimeManager")
@Path("/")
@Produces(APPLICATION_JSON)
@Consumes(APPLICATION_JSON)
@OpenAPIDefinition(info = @Info(version = RuntimeManagerRest.VERSION, title = "{servletName}/RuntimeManager"))
public class RuntimeManagerRest extends AbstractRootResource<RuntimeManager, RuntimeManagerWebService>
{

	/**
	 * Compile-time constant, so the same value is usable in the OpenAPI annotation above and
	 * returned by getVersion, keeping the documented and reported versions equal.
	 */
	public final static String VERSION = "3.0.0";

	/**
	 * Sub-resource objects, all assigned only in createWebService; the locator methods return null
	 * if they are reached before that call has run.
	 */
	private NsRemoteIteratorRest nsrir;
	private ExecutionControlManagerRest ecm;
	private SynchronousActivityStartingRest as;

	public RuntimeManagerRest()
	{
		super();
	}

	@Override
	protected String getVersion()
	{
		return VERSION;
	}

	@Override
	protected RuntimeManagerWebService createWebService(RuntimeManager serv, ServiceMetaData smd)
			throws ServiceNotKnownException
	{
		RuntimeManagerWebService ret = new RuntimeManagerWebService(serv, smd);
		// Built on the web service's own iterator service, so the iterator that
		// logoffAndTerminateActivities initialises and the one served under /LogoffIterator are
		// the same object.
		nsrir = new NsRemoteIteratorRest(ret.getNsRemoteIteratorWebService(), getRequestHandler(), getResponseHandler(),
				getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper,
				this::adaptSessionTokenParam);
		ecm = new ExecutionControlManagerRest(ret.getExecutionControlManager(), getRequestHandler(),
				getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper,
				this::adaptSessionTokenParam);
		as = new SynchronousActivityStartingRest(ret.getActivityStarting(), getRequestHandler(), getResponseHandler(),
				getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper,
				this::adaptSessionTokenParam);
		return ret;
	}

	@POST
	@Path("/logon")
	@OperationResponses({
			@OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST, value = ParameterException.class,
					description = "Caused by invalid header data for deserialising session token."),
			@OperationResponse(statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR,
					value = { java.lang.ClassNotFoundException.class, java.io.IOException.class },
					description = "java.lang.ClassNotFoundException or java.io.IOException are caused"
							+ " by failing to deserialise the security token from the ClientSessionDetails.") })
	@SessionHeader
	public void logon(@NotNull @Valid ClientSessionDetails csd)
	{
		try
		{
			// Both the request handler, which carries the session header, and the client session
			// details are converted from their REST form before the core call.
			getWebService().logon(fromRest(getRequestHandler()), fromRest(csd));
		}
		catch (ParameterException pe)
		{
			// The exception goes through adaptSessionTokenParam before being wrapped, matching the
			// documented 400 case for bad session-token header data.
			throw getExceptionHandler().wrapExpectedException(adaptSessionTokenParam(pe), Status.BAD_REQUEST);
		}
		catch (ClassNotFoundException | IOException e)
		{
			// Failures deserialising the security token are treated as server-side and reported as
			// 500.
			throw getExceptionHandler().wrapExpectedException(e, Status.INTERNAL_SERVER_ERROR);
		}
	}

	@PUT
	@Path("/logon")
	@OperationResponses({
			@OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST, value = ParameterException.class,
					description = "Caused by invalid header data for deserialising session token."),
			@OperationResponse(statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR,
					value = { java.lang.ClassNotFoundException.class, java.io.IOException.class },
					description = "java.lang.ClassNotFoundException or java.io.IOException are caused"
							+ " by failing to deserialise the security token from the ClientSessionDetails.") })
	@SessionHeader
	public void updateClientSessionFactory(@NotNull @Valid ClientSessionDetails csd)
	{
		try
		{
			// Same conversion and error mapping as logon, but it updates the client session
			// factory instead of starting a session.
			getWebService().updateClientSessionFactory(fromRest(getRequestHandler()), fromRest(csd));
		}
		catch (ParameterException pe)
		{
			throw getExceptionHandler().wrapExpectedException(adaptSessionTokenParam(pe), Status.BAD_REQUEST);
		}
		catch (ClassNotFoundException | IOException e)
		{
			throw getExceptionHandler().wrapExpectedException(e, Status.INTERNAL_SERVER_ERROR);
		}
	}

	@PUT
	@Path("/LogoffIterator/logoff")
	@OperationResponses({
			@OperationResponse(statusCode = HttpURLConnection.HTTP_CREATED,
					value = OperationResponse.DefaultResponsePlaceholder.class,
					description = "If the returned remote iterator has more data,"
							+ " it will remain on server-side until dropped."
							+ " If the iterator has no more, it will be dropped on server-side"
							+ " and the default code HTTP_OK (200) will be returned."),
			@OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST, value = ParameterException.class,
					description = "Caused by invalid header data for deserialising session token."),
			@OperationResponse(statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR,
					value = { DataSourceException.class, DataConsistencyException.class }) })
	@SessionHeader
	public @Valid NsInitialRemoteIteratorData logoffAndTerminateActivities(
			@Default("false") @QueryParam(value = "forceTerm") Boolean forceTerm,
			@Positive @Default("{iteratorDefaultCount}") @QueryParam(value = "count") Integer count,
			@Default("{iteratorDefaultAliveTime}") @QueryParam(value = "aliveTime") Long aliveTime,
			@NotNull @Valid QualifiedAgent agent)
	{
		try
		{
			// An absent count falls back to the configured iterator default; aliveTime gets no
			// such fallback here and is handed on unchanged, possibly null.
			if (null == count)
			{
				count = getServiceResourceConfig().getIteratorDefaultCount();
			}
			// The agent body and the forceTerm flag go to the core call unchanged; only the
			// request handler is converted from its REST form.
			NsInitialRemoteIteratorData ret = getWebService().logoffAndTerminateActivities(
					fromRest(getRequestHandler()), agent, forceTerm, count);
			// The iterator is set up with the alive time, and the response status is chosen from
			// it: per the declared responses, 201 while more data remains and 200 once the
			// iterator is exhausted and dropped.
			return nsrir.initIteratorAndRespStatus(ret, aliveTime);
		}
		catch (ParameterException pe)
		{
			throw getExceptionHandler().wrapExpectedException(adaptSessionTokenParam(pe), Status.BAD_REQUEST);
		}
		catch (DataSourceException | DataConsistencyException e)
		{
			throw getExceptionHandler().wrapExpectedException(e, Status.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Has no HTTP method annotation, so JAX-RS treats it as a sub-resource locator and routes
	 * every request under /LogoffIterator to nsrir.
	 */
	@Path("/LogoffIterator")
	public @NotNull NsRemoteIteratorRest getNodeStateIterator()
	{
		return nsrir;
	}

	/**
	 * Locator routing /ExecutionControlManager requests to the object built in createWebService.
	 */
	@Path("/ExecutionControlManager")
	public @NotNull ExecutionControlManagerRest getExecutionControlManager()
	{
		return ecm;
	}

	/**
	 * Locator routing /SynchronousActivityStarting requests to the object built in
	 * createWebService.
	 */
	@Path("/SynchronousActivityStarting")
	public @NotNull SynchronousActivityStartingRest getActivityStarting()
	{
		return as;
	}
}
