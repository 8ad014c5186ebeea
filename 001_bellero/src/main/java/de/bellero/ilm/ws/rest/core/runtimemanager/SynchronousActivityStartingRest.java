package de.bellero.ilm.ws.rest.core.runtimemanager;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.ws.core.runtimemanager.SynchronousActivityStartingWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;

import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/**
 * The sub-resource of the runtime manager for the synchronous starting of activities, named
 * "SynchronousActivityStarting". The operations of this part are not in this repository; the resource has none.
 */
@Resource("SynchronousActivityStarting")
public class SynchronousActivityStartingRest extends AbstractSubResource<SynchronousActivityStartingWebService> {

	public SynchronousActivityStartingRest(SynchronousActivityStartingWebService service, RequestHandler reqHandler,
			ResponseHandler respHandler, ExceptionHandler excpHandler, ServiceResourceConfig srConf,
			Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> headerDataExcpAdapter) {
		super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
	}
}
