/*
 * Publishes the remote iterator over activities with their node states as REST endpoints: a client
 * pages forward or backward under the iterator's UUID, extends the iterator's lifetime, and
 * finally drops it. The handlers and the web service go to the base class, which does the paging,
 * lifetime handling and error mapping. This class only binds the routes, so a change to paging
 * behaviour belongs in the base class.
 */
package de.bellero.ilm.ws.rest.model.runtimeenvironment;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.model.runtimeenvironment.ActivityWithNodeState;
import de.bellero.ilm.model.runtimeenvironment.NsRemoteIteratorData;
import de.bellero.ilm.ws.model.runtimeenvironment.NsRemoteIteratorWebService;
import de.bellero.ilm.ws.rest.model.common.collection.RemoteIteratorRest;

import io.swagger.v3.oas.annotations.Operation;

import java.util.UUID;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

/**
 * Exposes a remote iterator over activities with their node states under the resource name "NsRemoteIterator".
 * Each override only adds the JAX-RS path, verb and operation id, and delegates to the base class.
 */
@Resource("NsRemoteIterator")
public class NsRemoteIteratorRest extends RemoteIteratorRest<ActivityWithNodeState, NsRemoteIteratorData> {

    /**
     * The service must be the node-state iterator service, which ties the base class's generic
     * types to this resource.
     */
    public NsRemoteIteratorRest(NsRemoteIteratorWebService service, RequestHandler reqHandler, ResponseHandler respHandler,
        ExceptionHandler excpHandler, ServiceResourceConfig srConf, Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> headerDataExcpAdapter)
    {
        super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
    }


    /**
     * The count falls back to the default named iteratorDefaultCount, but start has no default, so
     * it can reach the base class as null.
     */
    @Override
    @GET
    @Path("/{iteratorId}/next")
    @Operation(operationId = "nsGetNext")
    public NsRemoteIteratorData getNext(@PathParam("iteratorId") UUID iteratorId,
        @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count, @QueryParam("start") Integer start)
    {
        return super.getNext(iteratorId, count, start);
    }


    /**
     * Unlike getNext this takes no start, so a backward page can only follow the iterator's
     * current position.
     */
    @Override
    @GET
    @Path("/{iteratorId}/previous")
    @Operation(operationId = "nsGetPrevious")
    public NsRemoteIteratorData getPrevious(@PathParam("iteratorId") UUID iteratorId,
        @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count)
    {
        return super.getPrevious(iteratorId, count);
    }


    /**
     * The alive time has no JAX-RS parameter annotation, so JAX-RS reads it from the request body,
     * and an empty body falls back to iteratorDefaultAliveTime.
     */
    @Override
    @POST
    @Path("/{iteratorId}/remaining-alive-time")
    @Operation(operationId = "nsKeepAlive")
    public Long keepAlive(@PathParam("iteratorId") UUID iteratorId, @Default("{iteratorDefaultAliveTime}") Long aliveTime) {
        return super.keepAlive(iteratorId, aliveTime);
    }


    /**
     * The operation ids carry the "ns" prefix so they stay distinct from the other iterator
     * resources with the same paths.
     */
    @Override
    @DELETE
    @Path("/{iteratorId}")
    @Operation(operationId = "nsDrop")
    public void drop(@PathParam("iteratorId") UUID iteratorId) {
        // The return type is void, so JAX-RS answers a successful drop with no content.
        super.drop(iteratorId);
    }
}
