package de.bellero.ilm.model.worklistmodel;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.model.worklistmodel.CachingIncWorklistUpdate;
import de.bellero.adept2.model.worklistmodel.IncrementalWorklistUpdate;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.ilm.model.common.collection.AbstractIteratorHandler;
import de.bellero.ilm.model.common.collection.IteratorWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.validation.constraints.PositiveOrZero;

/**
 * Hands out the item updates of an incremental worklist update page by page under a random UUID.
 * There is no drop hook; dropping only drops the caching wrapper.
 */
public class IncWorklistUpdateHandler
		extends AbstractIteratorHandler<IteratorWrapper<CachingIncWorklistUpdate>, InitialIncWorklistUpdateData, IncWorklistUpdateData> {

	public IncWorklistUpdateHandler(long aliveTimeExtension, LogService logService) {
		super(InitialIncWorklistUpdateData::new, IncWorklistUpdateData::new, aliveTimeExtension, "IlmIncWorklistUpdateHandler", logService);
	}

	/**
	 * <p>
	 * Wraps the given {@link IncrementalWorklistUpdate} in a {@link CachingIncWorklistUpdate} (unless it already is one) and fetches
	 * the first {@code count} item updates from it. Unless everything has been fetched already, the {@link CachingIncWorklistUpdate}
	 * is added to the iterators and scheduled for removal once its remaining alive time expires, starting now. Otherwise it is dropped.
	 * </p>
	 * 
	 * @param incWorklistUpdate,
	 *           the {@link IncrementalWorklistUpdate} to be used.
	 * @param count,
	 *           the number of elements to fetch from the {@link IncrementalWorklistUpdate}.
	 * @return the initial data of the {@link IncrementalWorklistUpdate} including the first fetched instances of
	 *         {@link WorklistItemUpdate}.
	 */
	@NotNull
	@Valid
	public InitialIncWorklistUpdateData init(@NotNull @Valid IncrementalWorklistUpdate incWorklistUpdate, @Positive Integer count) {
		UUID incUpdateId = UUIDTools.createRandomUUID();
		CachingIncWorklistUpdate ciwu;
		// An update that is already caching is reused instead of being wrapped a second time.
		if (incWorklistUpdate instanceof CachingIncWorklistUpdate) {
			ciwu = (CachingIncWorklistUpdate) incWorklistUpdate;
		} else {
			ciwu = new CachingIncWorklistUpdate(incWorklistUpdate);
		}
		IteratorWrapper<CachingIncWorklistUpdate> ir = new IteratorWrapper<>(incUpdateId, ciwu, aliveTimeExtension, u -> u.drop(), iterators,
				removerService);
		IncWorklistUpdateData next = getNext(incUpdateId, ir, count, null);
		InitialIncWorklistUpdateData ret;
		// The same exhaustion rule as for worklists applies: nothing returned, a dropped page, or
		// fewer updates than requested, e.g. count 20 returning 7 updates.
		boolean drop = null == next || next.dropped || null != next.itemUpdates && count.intValue() > next.itemUpdates.size();
		if (null == next && !drop) {
			ret = null;
		} else {
			ret = initDataCreator.get();
			ret.dropped = drop;
			ret.worklistId = incWorklistUpdate.getWorklistID();
			ret.sourceRevision = Transformation.toIlm(incWorklistUpdate.getSourceRevision());
			// The target revision is copied as is, while the source revision is converted.
			ret.targetRevision = incWorklistUpdate.getTargetRevision();
			ret.maxPriority = incWorklistUpdate.getMaxPriority();
			de.bellero.ilm.model.common.Transformation.toIlm(incWorklistUpdate, u -> ret.userAttributes = u);
			if (null != next) {
				ret.itemUpdates = next.itemUpdates;
				if (!drop) {
					ret.incUpdId = next.incUpdId;
					ret.remAliveTime = next.remAliveTime;
					iterators.put(incUpdateId, ir);
					// The removal countdown starts now with the remaining alive time from the
					// first fetch.
					removerService.schedule(ir, next.remAliveTime, TimeUnit.MILLISECONDS);
				} else {
					ret.remAliveTime = 0L;
				}
			} else {
				ret.remAliveTime = 0L;
			}
		}
		if (drop) {
			// The exhausted wrapper was never registered, so it is dropped directly.
			ciwu.drop();
		}
		return ret;
	}

	/**
	 * Fetches the next {@code count} elements from the {@link IncrementalWorklistUpdate}.
	 */
	@NotNull
	@Valid
	public IncWorklistUpdateData getNext(@NotNull UUID incUpdateId, @Positive Integer count, @PositiveOrZero Integer start) {
		IncWorklistUpdateData ret = getNext(incUpdateId, getIterator(incUpdateId), count, start);
		// A page reporting a drop removes the iterator immediately, so the ID is invalid for any
		// later call.
		if (null != ret && ret.dropped) {
			drop(incUpdateId);
		}
		return ret;
	}

	protected IncWorklistUpdateData getNext(UUID incUpdateId, IteratorWrapper<CachingIncWorklistUpdate> ir, Integer count, Integer start) {
		IncWorklistUpdateData ret = null;
		List<de.bellero.adept2.model.worklistmodel.WorklistItemUpdate<de.bellero.adept2.model.worklistmodel.ClientWorklistItem>> updates = null;
		CachingIncWorklistUpdate incWorklistUpdate = ir.getIterator();
		boolean drop = false;

		if (null == count) {
			// A null count copies all cached updates into a new list and ends the iteration.
			updates = new ArrayList<>(incWorklistUpdate.getAll());
			drop = true;
		} else if (null != start && 0 < start.intValue()) {
			updates = incWorklistUpdate.getNext(count, start);
		} else {
			updates = incWorklistUpdate.getNext(count);
		}

		// When a counted fetch returns null, the result is null rather than an empty page.
		if (null != updates || drop) {
			ret = dataCreator.get();
			ret.itemUpdates = CollectionTools.transformList(updates, Transformation::toIlm);
			// On drop, #remAliveTime is set to 0.
			if (drop) {
				ret.remAliveTime = 0L;
			} else {
				ret.incUpdId = incUpdateId;
				ret.remAliveTime = ir.extendRemainingAliveTime();
			}
			ret.dropped = drop;
		}
		return ret;
	}

	/**
	 * Fetches up to {@code count} previously visited elements from the incremental worklist update backend-holder.
	 */
	@NotNull
	@Valid
	public IncWorklistUpdateData getPrevious(@NotNull UUID incUpdateId, @NotNull @Positive Integer count) {
		IncWorklistUpdateData ret = null;
		IteratorWrapper<CachingIncWorklistUpdate> ir = getIterator(incUpdateId);
		List<de.bellero.adept2.model.worklistmodel.WorklistItemUpdate<de.bellero.adept2.model.worklistmodel.ClientWorklistItem>> updates;
		CachingIncWorklistUpdate incWorklistUpdate = ir.getIterator();
		updates = incWorklistUpdate.getPrevious(count);
		// A null result from getPrevious returns null without extending the alive time.
		if (null != updates) {
			ret = dataCreator.get();
			ret.incUpdId = incUpdateId;
			ret.remAliveTime = ir.extendRemainingAliveTime();
			ret.dropped = Boolean.FALSE;
			ret.itemUpdates = CollectionTools.transformList(updates, Transformation::toIlm);
		}
		return ret;
	}

	/**
	 * <p>
	 * <strong>Note:</strong><br>
	 * Please call this when a {@link CachingIncWorklistUpdate} is no longer needed.
	 * </p>
	 * <p>
	 * Invokes {@link CachingIncWorklistUpdate#drop()} and removes the iterator with {@code incUpdateId}. After successful completion of
	 * this method, {@code incUpdateId} is no longer valid.
	 * </p>
	 * <p>
	 * This method is synchronized on the iterators.
	 * 
	 * @param incUpdateId,
	 *           the ID that was previously retrieved by calling {@link #init(IncrementalWorklistUpdate, Integer)}.
	 */
	public void drop(@NotNull UUID incUpdateId) {
		// Dropping and removing happen together under the iterators lock.
		synchronized (iterators) {
			getIterator(incUpdateId).getIterator().drop();
			iterators.remove(incUpdateId);
		}
	}
}
