/*
 * Fixes the generic remote-iterator REST base to qualified agents and their iterator data, with a
 * QaRemoteIteratorWebService behind it; it adds no operations itself.
 */
package de.bellero.ilm.ws.rest.base.sessionmanagement;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.ilm.base.sessionmanagement.QaRemoteIteratorData;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.ws.base.sessionmanagement.QaRemoteIteratorWebService;
import de.bellero.ilm.ws.rest.model.common.collection.RemoteIteratorRest;

import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/**
 * The base of the REST sub-resources of remote iterators over qualified agents; a subclass gives the operations their
 * paths and operation IDs.
 */
public abstract class QaRemoteIteratorRest extends RemoteIteratorRest<QualifiedAgent, QaRemoteIteratorData> {

	/**
	 * Takes only the qualified-agent web service, so the iterator's element and data types match.
	 * Every argument, including the adapter for exceptions about header data, goes unchanged to
	 * RemoteIteratorRest.
	 */
	protected QaRemoteIteratorRest(QaRemoteIteratorWebService service, RequestHandler reqHandler, ResponseHandler respHandler,
			ExceptionHandler excpHandler, ServiceResourceConfig srConf, Supplier<ObjectMapper> objectMapper,
			UnaryOperator<Exception> headerDataExcpAdapter) {
		super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
	}
}
