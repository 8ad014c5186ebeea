/*
 * Exposes a runtime service as a JSON REST root resource with a single operation of its own, a
 * logoff that terminates activities and returns a node-state remote iterator. Its other parts are
 * sub-resources for remote execution control, activity starting, the runtime environment and
 * progress monitoring. createWebService builds the RuntimeServiceWebService and then one REST
 * wrapper per part. Every wrapper shares this resource's request, response and exception handlers,
 * its config, its object mapper supplier and its session-token adapter. The logoff and its
 * iterator locator are marked API level PLUS, while the four remote locators carry no level.
 */
package de.bellero.ilm.ws.rest.core.runtimeservice;

import static de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.runtimeservice.RuntimeService;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.ApiLevel.Level;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.OperationResponses;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.runtimeenvironment.NsInitialRemoteIteratorData;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.ServiceMetaData;
import de.bellero.ilm.ws.core.runtimeservice.RuntimeServiceWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractRootResource;
import de.bellero.ilm.ws.rest.model.runtimeenvironment.NsRemoteIteratorRest;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.info.Info;

import java.net.HttpURLConnection;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response.Status;

@Resource("RuntimeService")
@Path("/")
@Produces(APPLICATION_JSON)
@Consumes(APPLICATION_JSON)
@OpenAPIDefinition(info = @Info(version = RuntimeServiceRest.VERSION, title = "{servletName}/RuntimeService"))
public class RuntimeServiceRest extends AbstractRootResource<RuntimeService, RuntimeServiceWebService>
{

	/**
	 * Constant so it can appear in the OpenAPI annotation and be returned by getVersion with one
	 * value.
	 */
	public final static String VERSION = "3.0.0";

	/**
	 * All five sub-resource fields are assigned only in createWebService; before that call the
	 * locators return null.
	 */
	private NsRemoteIteratorRest nsrir;
	private RemoteExecutionControlManagerRest ecm;
	private RemoteActivityStartingRest as;
	private RemoteRuntimeEnvironmentRest re;
	private RemoteProgressMonitorRest pm;

	public RuntimeServiceRest()
	{
		super();
	}

	@Override
	protected String getVersion()
	{
		return VERSION;
	}

	@Override
	protected RuntimeServiceWebService createWebService(RuntimeService serv, ServiceMetaData smd)
			throws ServiceNotKnownException
	{
		RuntimeServiceWebService ret = new RuntimeServiceWebService(serv, smd);
		// The iterator wrapper comes from the web service's iterator service, so the iterator the
		// logoff initialises is the one served under /LogoffIterator.
		nsrir = new NsRemoteIteratorRest(ret.getNsRemoteIteratorWebService(), getRequestHandler(), getResponseHandler(),
				getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper,
				this::adaptSessionTokenParam);
		// Each remote wrapper is built from the matching getter on the same web service instance
		// and receives the same handlers and suppliers as the iterator.
		ecm = new RemoteExecutionControlManagerRest(ret.getExecutionControlManager(), getRequestHandler(),
				getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper,
				this::adaptSessionTokenParam);
		as = new RemoteActivityStartingRest(ret.getActivityStarting(), getRequestHandler(), getResponseHandler(),
				getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper,
				this::adaptSessionTokenParam);
		re = new RemoteRuntimeEnvironmentRest(ret.getRuntimeEnvironment(), getRequestHandler(), getResponseHandler(),
				getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper,
				this::adaptSessionTokenParam);
		pm = new RemoteProgressMonitorRest(ret.getProgressMonitor(), getRequestHandler(), getResponseHandler(),
				getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper,
				this::adaptSessionTokenParam);
		return ret;
	}

	/**
	 * Unlike the runtime manager's logoff, this one takes no agent body; the acting session comes
	 * only from the request handler.
	 */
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
	@ApiLevel(value = Level.PLUS)
	public @Valid NsInitialRemoteIteratorData logoffAndTerminateActivities(
			@Default("false") @QueryParam(value = "forceTerm") Boolean forceTerm,
			@Positive @Default("{iteratorDefaultCount}") @QueryParam(value = "count") Integer count,
			@Default("{iteratorDefaultAliveTime}") @QueryParam(value = "aliveTime") Long aliveTime)
	{
		try
		{
			// An absent count falls back to the configured iterator default, while aliveTime is
			// passed on as given, possibly null.
			if (null == count)
			{
				count = getServiceResourceConfig().getIteratorDefaultCount();
			}
			// forceTerm and count are handed to the core call unchanged; only the request handler
			// is converted from its REST form.
			NsInitialRemoteIteratorData ret = getWebService().logoffAndTerminateActivities(
					fromRest(getRequestHandler()), forceTerm, count);
			// The iterator is set up with the alive time; per the declared responses, the reply is
			// 201 while more data remains and 200 once the iterator is exhausted and dropped.
			return nsrir.initIteratorAndRespStatus(ret, aliveTime);
		}
		catch (ParameterException pe)
		{
			// ParameterException is passed through adaptSessionTokenParam and reported as 400, the
			// documented bad session-token header case.
			throw getExceptionHandler().wrapExpectedException(adaptSessionTokenParam(pe), Status.BAD_REQUEST);
		}
		catch (DataSourceException | DataConsistencyException e)
		{
			// Data source and data consistency failures are reported as 500.
			throw getExceptionHandler().wrapExpectedException(e, Status.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * A sub-resource locator with no HTTP method: requests under /LogoffIterator are routed to
	 * nsrir, at the same PLUS level as the logoff.
	 */
	@Path("/LogoffIterator")
	@ApiLevel(value = Level.PLUS)
	public @NotNull NsRemoteIteratorRest getNodeStateIterator()
	{
		return nsrir;
	}

	/**
	 * Locators for the remaining paths each return the wrapper built in createWebService, with no
	 * API level annotation.
	 */
	@Path("/RemoteExecutionControlManager")
	public @NotNull RemoteExecutionControlManagerRest getExecutionControlManager()
	{
		return ecm;
	}

	@Path("/RemoteActivityStarting")
	public @NotNull RemoteActivityStartingRest getActivityStarting()
	{
		return as;
	}

	@Path("/RemoteRuntimeEnvironment")
	public @NotNull RemoteRuntimeEnvironmentRest getRuntimeEnvironment()
	{
		return re;
	}

	@Path("/RemoteProgressMonitor")
	public @NotNull RemoteProgressMonitorRest getProgressMonitor()
	{
		return pm;
	}
}
