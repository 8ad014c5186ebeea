package de.bellero.ilm.ws.model.worklistmodel;

import de.bellero.adept2.model.worklistmodel.IncrementalWorklist;
import de.bellero.ilm.model.worklistmodel.IncWorklistData;
import de.bellero.ilm.model.worklistmodel.IncWorklistHandler;
import de.bellero.ilm.model.worklistmodel.InitialIncWorklistData;
import de.bellero.ilm.model.worklistmodel.WorklistItem;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;

import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.validation.constraints.PositiveOrZero;

/**
 * Serves worklists page by page to the clients: the worklists are kept by an {@link IncWorklistHandler}, which
 * converts their items with the given transformation.
 *
 * @param <WJ>
 *            the kind of items of the worklists
 * @param <WI>
 *            the kind of items handed out
 * @param <I>
 *            the type of the first page
 * @param <N>
 *            the type of a further page
 */
public class IncWorklistsWebService<WJ extends de.bellero.adept2.model.worklistmodel.WorklistItem, WI extends WorklistItem, I extends InitialIncWorklistData<WI>, N extends IncWorklistData<WI>>
		extends AbstractSubResourceWebService<IncWorklistHandler<WJ, WI, I, N>> {

	/**
	 * @param transformation
	 *            converts the items
	 * @param parent
	 *            the web service the worklists belong to
	 */
	public IncWorklistsWebService(Function<WJ, WI> transformation, Supplier<I> initDataCreator, Supplier<N> dataCreator,
			AbstractSubResourceWebService<?> parent) {
		super(new IncWorklistHandler<>(transformation, initDataCreator, dataCreator,
				parent.getServiceMetaData().getIteratorAliveTimeExtension(), parent.getLogService()), parent);
	}

	/**
	 * Hands out the first page of the worklist and keeps the worklist for the further pages unless it is exhausted.
	 */
	public I init(IncrementalWorklist<? extends WJ> incWorklist, @Positive Integer count) {
		return getService().init(incWorklist, count);
	}

	/** @return the next page of the worklist */
	public N getNext(@NotNull UUID incWorklistId, @Positive Integer count, @PositiveOrZero Integer start) {
		return getService().getNext(incWorklistId, count, start);
	}

	/** @return the page before the page handed out last, <code>null</code> if there is none */
	public N getPrevious(@NotNull UUID incWorklistId, @NotNull @Positive Integer count) {
		return getService().getPrevious(incWorklistId, count);
	}

	/** Drops the worklist. */
	public void drop(@NotNull UUID incWorklistId) {
		getService().drop(incWorklistId);
	}

	@Override
	public void shutdown() {
		super.shutdown();
		getService().shutdown();
	}
}
