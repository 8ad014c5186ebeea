package de.bellero.ilm.ws.rest.model.worklistmodel;

import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.GONE;
import static javax.ws.rs.core.Response.Status.NOT_FOUND;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;

import java.util.function.IntFunction;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/**
 * The base of the REST sub-resources paging incremental worklists and worklist updates: a missing count is the
 * configured default; an ID that is not (or no longer) known answers 400 when paging and 404 when dropping, a
 * worklist or update that can no longer be paged 410.
 *
 * @param <W>
 *            the type of the web service
 */
public abstract class AbstractIncPagingRest<W> extends AbstractSubResource<W> {

	/** Creates the sub-resource on the web service, with the root resource's handlers. */
	protected AbstractIncPagingRest(W service, RequestHandler reqHandler, ResponseHandler respHandler, ExceptionHandler excpHandler,
			ServiceResourceConfig srConf, Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> headerDataExcpAdapter) {
		super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
	}

	/**
	 * @param count
	 *            the count requested, <code>null</code> for the configured default
	 * @param fetch
	 *            fetches the page of the count
	 * @return the page
	 */
	protected <N> N page(Integer count, IntFunction<N> fetch) {
		int c = null == count ? getServiceResourceConfig().getIteratorDefaultCount() : count;
		try {
			return fetch.apply(c);
		} catch (IllegalArgumentException e) {
			throw getExceptionHandler().wrapExpectedException(e, BAD_REQUEST);
		} catch (IllegalStateException e) {
			throw getExceptionHandler().wrapExpectedException(e, GONE);
		}
	}

	/**
	 * @param drop
	 *            drops the worklist or update
	 */
	protected void dropPaged(Runnable drop) {
		try {
			drop.run();
		} catch (IllegalArgumentException e) {
			throw getExceptionHandler().wrapExpectedException(e, NOT_FOUND);
		}
	}
}
