/*
 * Serves incremental worklists that belong to a client worklist. It remembers, for each
 * incremental worklist id, the client worklist id that init was given, and stamps it onto the data
 * returned by getNext and getPrevious. A drop callback registered with the handler in the
 * constructor removes that pairing. init also attaches the client worklist's update configuration,
 * converted with the filter factory.
 */
package de.bellero.ilm.ws.model.worklistmodel;

import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.worklistmodel.ClientWorklist;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.IncrementalWorklist;
import de.bellero.ilm.model.worklistmodel.IncClientWorklistData;
import de.bellero.ilm.model.worklistmodel.IncWorklistHandler;
import de.bellero.ilm.model.worklistmodel.InitialIncClientWorklistData;
import de.bellero.ilm.model.worklistmodel.Transformation;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.validation.constraints.PositiveOrZero;

public class IncClientWorklistsWebService<I extends InitialIncClientWorklistData, N extends IncClientWorklistData> extends
			IncWorklistsWebService<ClientWorklistItem, de.bellero.ilm.model.worklistmodel.ClientWorklistItem, I, N> {

	/**
	 * Used only in init, to convert the client worklist's update configuration into its ilm form.
	 */
	protected final FilterFactory					ff;
	/**
	 * Pairs incremental worklist id with client worklist id. init fills it, getNext and
	 * getPrevious read it, and the drop callback empties it; a ConcurrentHashMap allows these
	 * calls on several threads.
	 */
	protected final ConcurrentMap<UUID, Long>		cwIds;

	public IncClientWorklistsWebService(
				Function<ClientWorklistItem, de.bellero.ilm.model.worklistmodel.ClientWorklistItem> transformation,
				FilterFactory ff, Supplier<I> initDataCreator, Supplier<N> dataCreator,
				AbstractSubResourceWebService<?> parent) {
		super(transformation, initDataCreator, dataCreator, parent);
		this.ff = ff;
		this.cwIds = new ConcurrentHashMap<>();
		((IncWorklistHandler) this.getService()).addDropLogic((BiConsumer<UUID, IncrementalWorklist>) (id, worklist) -> {
			Long removedCwId = this.cwIds.remove(id);
		});
	}

	@SuppressWarnings("unchecked")
	@Valid
	public I init(@NotNull IncrementalWorklist<@Valid ? extends ClientWorklistItem> incWorklist,
				@NotNull ClientWorklist cw, @Positive Integer count) {
		@SuppressWarnings("cast")
		I ret = (I) this.getService().init(incWorklist, count);
		// Both fields are set after the handler's init, so the handler's result carries no client
		// data of its own.
		ret.clientWorklistId = cw.getClientWorklistId();
		ret.wuConf = Transformation.toIlm(this.ff, cw.getWorklistUpdateConfiguration());
		// Without an incremental worklist id there is no key, so nothing is recorded and later
		// pages of this worklist get no client id.
		if (null != ret.incWlId) {
			this.cwIds.put(ret.incWlId, cw.getClientWorklistId());
		}
		return ret;
	}

	@SuppressWarnings("unchecked")
	@Override
	@Valid
	public N getNext(@NotNull UUID incWorklistId, @Positive Integer count, @PositiveOrZero Integer start) {
		@SuppressWarnings("cast")
		N ret = (N) this.getService().getNext(incWorklistId, count, start);
		// The handler may return null; it is passed back as is.
		if (null != ret) {
			// If the id was never recorded or was already dropped, get yields null, so
			// clientWorklistId is null.
			ret.clientWorklistId = this.cwIds.get(incWorklistId);
		}
		return ret;
	}

	@SuppressWarnings("unchecked")
	@Override
	@Valid
	public N getPrevious(@NotNull UUID incWorklistId, @NotNull @Positive Integer count) {
		@SuppressWarnings("cast")
		N ret = (N) this.getService().getPrevious(incWorklistId, count);
		// getPrevious returns null when there is nothing before.
		if (null != ret) {
			ret.clientWorklistId = this.cwIds.get(incWorklistId);
		}
		return ret;
	}

	@Override
	public void drop(@NotNull UUID incWorklistId) {
		// cwIds is not touched here; its entry is removed only by the drop callback registered in
		// the constructor.
		this.getService().drop(incWorklistId);
	}
}
