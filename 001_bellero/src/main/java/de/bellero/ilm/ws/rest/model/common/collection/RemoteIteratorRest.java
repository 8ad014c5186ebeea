/*
 * Serves a server-side remote iterator over REST. It pages forward and backward, extends the
 * iterator's lifetime and drops it, each by delegating to the wrapped RemoteIteratorWebService and
 * turning the exceptions that service throws into HTTP statuses through the exception handler.
 * Subclasses fix the element and data types and add the JAX-RS paths. A missing count or alive
 * time is filled from configured defaults before delegation. Code that creates an iterator calls
 * initIteratorAndRespStatus to mark the response CREATED and optionally extend the new iterator's
 * life at once.
 */
package de.bellero.ilm.ws.rest.model.common.collection;

import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.CREATED;
import static javax.ws.rs.core.Response.Status.GONE;
import static javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR;
import static javax.ws.rs.core.Response.Status.NOT_FOUND;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.ServiceConnectionException;
import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.OperationResponses;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.common.collection.RemoteIteratorData;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.ws.model.common.collection.RemoteIteratorWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;

import java.util.UUID;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.validation.constraints.PositiveOrZero;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

/**
 * WI is the element type carried in the iterator data; NI is the concrete data type that the
 * paging calls return, bound per subclass.
 */
public abstract class RemoteIteratorRest<WI, NI extends RemoteIteratorData<WI>> extends AbstractSubResource<RemoteIteratorWebService<?, WI, ?, NI>> {


    protected RemoteIteratorRest(RemoteIteratorWebService<?, WI, ?, NI> service, RequestHandler reqHandler, ResponseHandler respHandler,
        ExceptionHandler excpHandler, ServiceResourceConfig srConf, Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> headerDataExcpAdapter)
    {
        super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
    }


    /**
     * Returns the same object it receives, after side effects on the response. A null or already
     * dropped rid leaves the status untouched and skips keep-alive. With aliveTime given, the
     * remaining time that keepAlive reports is stored in rid.remAliveTime, and any exception that
     * keepAlive wraps propagates out of here.
     */
    public <RID extends RemoteIteratorData<WI>> RID initIteratorAndRespStatus(RID rid, Long aliveTime) {

        if (null != rid && !rid.dropped) {
            // The status is set against rid's runtime class, so a subtype of NI is reported as its
            // own type.
            getResponseHandler().setCurrentStatus(CREATED, rid.getClass());
            if (null != aliveTime) {
                rid.remAliveTime = keepAlive(rid.iteratorId, aliveTime);
            }
        }

        return rid;
    }


    @OperationResponses(value = {
        @OperationResponse(statusCode = 500, value = { DataSourceException.class, DataConsistencyException.class }),
        @OperationResponse(statusCode = 400, value = { IllegalArgumentException.class, UnsupportedOperationException.class }),
        @OperationResponse(statusCode = 410, value = { IllegalStateException.class, ServiceConnectionException.class }) })
    @Valid
    public NI getNext(
        @NotNull @PathParam("iteratorId") UUID iteratorId,
        @Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
        @PositiveOrZero @QueryParam("start") Integer start
    ) {

        // Each catch maps to the status declared in @OperationResponses: data-source and
        // consistency failures give 500, bad arguments or unsupported operations give 400, and
        // state or connection failures give 410 Gone.
        try {
            // A null count is replaced by the configured iterator default count before the service
            // sees it; a null start is passed on unchanged.
            if (null == count) {
                count = getServiceResourceConfig().getIteratorDefaultCount();
            }

            // The page comes back as the service's NI instance, with no change made in this layer.
            return getWebService().getNext(iteratorId, count, start);

        } catch (DataSourceException | DataConsistencyException e) {
            throw getExceptionHandler().wrapExpectedException(e, INTERNAL_SERVER_ERROR);

        } catch (IllegalArgumentException | UnsupportedOperationException e) {
            throw getExceptionHandler().wrapExpectedException(e, BAD_REQUEST);

        } catch (IllegalStateException | ServiceConnectionException e) {
            throw getExceptionHandler().wrapExpectedException(e, GONE);
        }
    }


    @OperationResponses(value = {
        @OperationResponse(statusCode = 500, value = { DataSourceException.class, DataConsistencyException.class }),
        @OperationResponse(statusCode = 400, value = { IllegalArgumentException.class, UnsupportedOperationException.class }),
        @OperationResponse(statusCode = 410, value = { IllegalStateException.class, ServiceConnectionException.class }) })
    @Valid
    public NI getPrevious(
        @NotNull @PathParam("iteratorId") UUID iteratorId,
        @Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count
    ) {

        // Uses the same count defaulting and the same three-way exception mapping as getNext, but
        // takes no start position.
        try {
            if (null == count) {
                count = getServiceResourceConfig().getIteratorDefaultCount();
            }

            return getWebService().getPrevious(iteratorId, count);

        } catch (DataSourceException | DataConsistencyException e) {
            throw getExceptionHandler().wrapExpectedException(e, INTERNAL_SERVER_ERROR);

        } catch (IllegalArgumentException | UnsupportedOperationException e) {
            throw getExceptionHandler().wrapExpectedException(e, BAD_REQUEST);

        } catch (IllegalStateException | ServiceConnectionException e) {
            throw getExceptionHandler().wrapExpectedException(e, GONE);
        }
    }


    @OperationResponses(value = {
        @OperationResponse(statusCode = 500, value = DataSourceException.class),
        @OperationResponse(statusCode = 404, value = IllegalArgumentException.class),
        @OperationResponse(statusCode = 410, value = ServiceConnectionException.class) })
    @NotNull
    public Long keepAlive(
        @NotNull @PathParam("iteratorId") UUID iteratorId,
        @PositiveOrZero @Default("{iteratorDefaultAliveTime}") Long aliveTime
    ) {
        // Unlike count, the fallback here comes from the service's own metadata rather than
        // ServiceResourceConfig. It is resolved before the try, so exceptions from this lookup
        // bypass the mapping below.
        if (null == aliveTime) {
            aliveTime = getWebService().getServiceMetaData().getIteratorAliveTimeExtension();
        }

        try {
            // The Long returned is the remaining alive time that the service reports, which
            // initIteratorAndRespStatus copies into the iterator data.
            return getWebService().keepAlive(iteratorId, aliveTime);

        } catch (DataSourceException e) {
            throw getExceptionHandler().wrapExpectedException(e, INTERNAL_SERVER_ERROR);

        } catch (IllegalArgumentException e) {
            throw getExceptionHandler().wrapExpectedException(e, NOT_FOUND);

        } catch (ServiceConnectionException e) {
            throw getExceptionHandler().wrapExpectedException(e, GONE);
        }
    }


    @OperationResponses(value = {
        @OperationResponse(statusCode = 500, value = DataSourceException.class),
        @OperationResponse(statusCode = 404, value = IllegalArgumentException.class),
        @OperationResponse(statusCode = 410, value = ServiceConnectionException.class) })
    public void drop(
        @NotNull @PathParam("iteratorId") UUID iteratorId
    ) {

        // Uses keepAlive's mapping: 500 for data-source failures, 404 for illegal arguments, 410
        // for connection failures.
        try {
            getWebService().drop(iteratorId);

        } catch (DataSourceException e) {
            throw getExceptionHandler().wrapExpectedException(e, INTERNAL_SERVER_ERROR);

        } catch (IllegalArgumentException e) {
            throw getExceptionHandler().wrapExpectedException(e, NOT_FOUND);

        } catch (ServiceConnectionException e) {
            throw getExceptionHandler().wrapExpectedException(e, GONE);
        }
    }
}
