package de.bellero.ilm.ws.model.worklistmodel;

import de.bellero.adept2.model.worklistmodel.IncrementalWorklistUpdate;
import de.bellero.ilm.model.worklistmodel.IncWorklistUpdateData;
import de.bellero.ilm.model.worklistmodel.IncWorklistUpdateHandler;
import de.bellero.ilm.model.worklistmodel.InitialIncWorklistUpdateData;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;

import java.util.UUID;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.validation.constraints.PositiveOrZero;

/**
 * Serves the changes of worklists page by page to the clients, kept by an {@link IncWorklistUpdateHandler}.
 */
public class IncWorklistUpdateWebService extends AbstractSubResourceWebService<IncWorklistUpdateHandler> {

	/**
	 * @param parent
	 *            the web service the updates belong to
	 */
	public IncWorklistUpdateWebService(AbstractSubResourceWebService<?> parent) {
		super(new IncWorklistUpdateHandler(parent.getServiceMetaData().getIteratorAliveTimeExtension(), parent.getLogService()), parent);
	}

	/**
	 * Hands out the first page of the changes and keeps the update for the further pages unless it is exhausted.
	 */
	public InitialIncWorklistUpdateData init(IncrementalWorklistUpdate incWorklistUpdate, @Positive Integer count) {
		return getService().init(incWorklistUpdate, count);
	}

	/** @return the next page of the changes */
	public IncWorklistUpdateData getNext(@NotNull UUID incUpdateId, @Positive Integer count, @PositiveOrZero Integer start) {
		return getService().getNext(incUpdateId, count, start);
	}

	/** @return the page before the page handed out last, <code>null</code> if there is none */
	public IncWorklistUpdateData getPrevious(@NotNull UUID incUpdateId, @NotNull @Positive Integer count) {
		return getService().getPrevious(incUpdateId, count);
	}

	/** Drops the update. */
	public void drop(@NotNull UUID incUpdateId) {
		getService().drop(incUpdateId);
	}

	@Override
	public void shutdown() {
		super.shutdown();
		getService().shutdown();
	}
}
