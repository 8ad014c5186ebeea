package de.bellero.ilm.ws.rest.base.communication.rest;

import de.bellero.adept2.base.communication.rest.Pages;
import de.bellero.ilm.model.processmodel.TemplIdInitialRemoteIteratorData;
import de.bellero.ilm.util.IlmException;
import de.bellero.ilm.ws.base.service.AbstractRootResourceWebService;
import de.bellero.ilm.ws.base.service.ServiceMetaData;
import de.bellero.ilm.ws.model.processmodel.TemplIdRemoteIteratorWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractRootResource;
import de.bellero.ilm.ws.rest.model.processmodel.TemplIdRemoteIteratorRest;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/** The root resource of {@link Pages}: creates an iterator over IDs and pages it with the iterator sub-resource. */
@Path("/")
@Produces(MediaType.APPLICATION_JSON)
public class PagesRest extends AbstractRootResource<Pages, PagesRest.PagesWebService> {

	/** The web service with the iterators as sub web service. */
	public static class PagesWebService extends AbstractRootResourceWebService<Pages> {
		final TemplIdRemoteIteratorWebService iterators = new TemplIdRemoteIteratorWebService(this);

		PagesWebService(Pages service, ServiceMetaData smd) {
			super(service, smd);
		}
	}

	private TemplIdRemoteIteratorRest iterators;

	@Override
	protected String getVersion() {
		return "1";
	}

	@Override
	protected PagesWebService createWebService(Pages service, ServiceMetaData smd) {
		PagesWebService ret = new PagesWebService(service, smd);
		iterators = new TemplIdRemoteIteratorRest(ret.iterators, getRequestHandler(), getResponseHandler(), getExceptionHandler(),
				getServiceResourceConfig(), this::getObjectMapper, this::adaptSessionTokenParam);
		return ret;
	}

	@POST
	@Path("/Ids/ids")
	public TemplIdInitialRemoteIteratorData ids(@QueryParam("n") int n, @QueryParam("count") int count) {
		try {
			return iterators.initIteratorAndRespStatus(getWebService().iterators.init(getWebService().getService().ids(n), count), null);
		} catch (IlmException e) {
			throw getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

	@Path("/Ids")
	public TemplIdRemoteIteratorRest ids() {
		return iterators;
	}
}
