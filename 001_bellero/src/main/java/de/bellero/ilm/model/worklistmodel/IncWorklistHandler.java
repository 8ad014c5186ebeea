package de.bellero.ilm.model.worklistmodel;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.model.worklistmodel.IncrementalWorklist;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.ilm.model.common.collection.AbstractIteratorHandler;
import de.bellero.ilm.model.common.collection.IteratorWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.validation.constraints.PositiveOrZero;

/**
 * Hands out an incremental worklist to clients page by page under a random UUID. Items are
 * converted with transformation, and each page fetch extends the alive time.
 */
public class IncWorklistHandler<WJ extends de.bellero.adept2.model.worklistmodel.WorklistItem, WI extends WorklistItem, I extends InitialIncWorklistData<WI>, N extends IncWorklistData<WI>>
		extends AbstractIteratorHandler<IteratorWrapper<IncrementalWorklist<? extends WJ>>, I, N> {

	protected final Function<WJ, WI> transformation;
	protected BiConsumer<UUID, IncrementalWorklist<? extends WJ>> dropLogic;

	/**
	 * Will set #dropLogic to {@code null}.
	 */
	public IncWorklistHandler(Function<WJ, WI> transformation, Supplier<I> initDataCreator, Supplier<N> dataCreator, long aliveTimeExtension,
			LogService logService) {
		super(initDataCreator, dataCreator, aliveTimeExtension, "IlmIncWorklistHandler", logService);
		this.transformation = transformation;
		dropLogic = null;
	}

	public void addDropLogic(BiConsumer<UUID, IncrementalWorklist<? extends WJ>> dl) {
		dropLogic = dl;
	}

	/**
	 * <p>
	 * Wraps the given {@link IncrementalWorklist} and fetches the first {@code count} items from it. Unless everything has been
	 * fetched already, the wrapped {@link IncrementalWorklist} is added to the iterators and scheduled for removal once its remaining
	 * alive time expires, starting <strong>now</strong>. Otherwise the {@link IncrementalWorklist} is dropped.
	 * </p>
	 * 
	 * @param incWorklist,
	 *           the {@link IncrementalWorklist} to be used.
	 * @param count,
	 *           the number of elements to fetch from the {@link IncrementalWorklist}.
	 * @return the initial data of the {@link IncrementalWorklist} including the first fetched items.
	 */
	@NotNull
	@Valid
	public I init(IncrementalWorklist<@Valid ? extends WJ> incWorklist, @Positive Integer count) {
		UUID incWorklistId = UUIDTools.createRandomUUID();
		// The wrapper's drop action reads dropLogic when it runs, so logic added later through
		// addDropLogic still applies.
		IteratorWrapper<IncrementalWorklist<? extends WJ>> ir = new IteratorWrapper<>(incWorklistId, incWorklist, aliveTimeExtension, w -> {
			w.drop();
			if (null != dropLogic) {
				dropLogic.accept(incWorklistId, w);
			}
		}, iterators, removerService);
		// The first page is fetched before the wrapper is registered, so a worklist exhausted by
		// that page never enters iterators.
		IncWorklistData<WI> next = getNext(incWorklistId, ir, count, null);
		I ret;
		// The worklist counts as exhausted when nothing came back, the page reports a drop, or
		// fewer items came back than requested, e.g. count 50 returning 12 items.
		boolean drop = null == next || next.dropped
				|| null != next.getItemsFlatAbstract() && count.intValue() > next.getItemsFlatAbstract().size();
		if (null == next && !drop) {
			ret = null;
		} else {
			ret = initDataCreator.get();
			ret.dropped = drop;
			ret.worklistId = incWorklist.getID();
			ret.agent = de.bellero.ilm.base.sessionmanagement.Transformation.toIlm(incWorklist.getAgent());
			ret.revision = Transformation.toIlm(incWorklist.getRevision());
			de.bellero.ilm.model.common.Transformation.toIlm(incWorklist, u -> ret.userAttributes = u);
			if (null != next) {
				ret.setItemsFlatAbstract(next.getItemsFlatAbstract());
				if (!drop) {
					ret.incWlId = next.incWlId;
					ret.remAliveTime = next.remAliveTime;
					iterators.put(incWorklistId, ir);
					// The removal countdown starts now, using the remaining alive time just
					// obtained from the fetch.
					removerService.schedule(ir, next.remAliveTime, TimeUnit.MILLISECONDS);
				} else {
					ret.remAliveTime = 0L;
				}
			} else {
				ret.remAliveTime = 0L;
			}
		}
		// An exhausted worklist is dropped directly. It was never registered, so dropLogic does
		// not run here.
		if (drop) {
			incWorklist.drop();
		}
		return ret;
	}

	/**
	 * Fetches the next {@code count} elements from the {@link IncrementalWorklist}.
	 */
	@NotNull
	@Valid
	public N getNext(@NotNull UUID incWorklistId, @Positive Integer count, @PositiveOrZero Integer start) {
		// A page reporting a drop removes the iterator at once, so the ID is invalid for any later
		// call.
		N ret = getNext(incWorklistId, getIterator(incWorklistId), count, start);
		if (null != ret && ret.dropped) {
			drop(incWorklistId);
		}
		return ret;
	}

	protected N getNext(UUID incWorklistId, IteratorWrapper<IncrementalWorklist<? extends WJ>> ir, Integer count, Integer start) {
		N ret = null;
		IncrementalWorklist<? extends WJ> iw = ir.getIterator();
		List<? extends WJ> itemsFlat = null;
		boolean drop = false;

		// A null count fetches all remaining items in one call and ends the iteration.
		if (null == count) {
			itemsFlat = iw.getNext(Integer.MAX_VALUE);
			drop = true;
			if (null != itemsFlat) {
				itemsFlat = new ArrayList<>(itemsFlat);
			}
		} else if (null != start && 0 < start.intValue()) {
			itemsFlat = iw.getNext(count, start);
		} else {
			itemsFlat = iw.getNext(count);
		}

		// When a counted fetch returns null, the result is null rather than an empty page, and the
		// alive time is not extended.
		if (null != itemsFlat || drop) {
			ret = dataCreator.get();
			ret.setItemsFlatAbstract(CollectionTools.transformList(itemsFlat, transformation));
			// On drop, the alive time of the iterator is not extended anymore and #remAliveTime is set to 0.
			if (drop) {
				ret.remAliveTime = 0L;
			} else {
				ret.incWlId = incWorklistId;
				ret.remAliveTime = ir.extendRemainingAliveTime();
			}
			ret.dropped = drop;
		}
		return ret;
	}

	/**
	 * Fetches up to {@code count} previously visited elements from the incremental worklist backend-holder.
	 */
	@NotNull
	@Valid
	public N getPrevious(@NotNull UUID incWorklistId, @NotNull @Positive Integer count) {
		N ret;
		IteratorWrapper<IncrementalWorklist<? extends WJ>> ir = getIterator(incWorklistId);
		IncrementalWorklist<? extends WJ> iw = ir.getIterator();
		List<? extends WJ> itemsFlat = iw.getPrevious(count);
		// A null result from getPrevious returns null without extending the alive time.
		if (null != itemsFlat) {
			ret = dataCreator.get();
			ret.incWlId = incWorklistId;
			ret.setItemsFlatAbstract(CollectionTools.transformList(itemsFlat, transformation));
			ret.remAliveTime = ir.extendRemainingAliveTime();
			ret.dropped = Boolean.FALSE;
		} else {
			ret = null;
		}
		return ret;
	}

	/**
	 * <p>
	 * <strong>Note:</strong><br>
	 * Please call this when an {@link IncrementalWorklist} is no longer needed.
	 * </p>
	 * <p>
	 * Invokes {@link IncrementalWorklist#drop()} and the drop logic (if any) and removes the iterator with {@code incWorklistId}. After
	 * successful completion of this method, {@code incWorklistId} is no longer valid.
	 * </p>
	 * <p>
	 * This method is synchronized on the iterators.
	 * 
	 * @param incWorklistId,
	 *           the ID that was previously retrieved by calling {@link #init(IncrementalWorklist, Integer)}.
	 */
	public void drop(@NotNull UUID incWorklistId) {
		// Dropping, running dropLogic and removing the entry happen under the iterators lock, so
		// other code synchronising on iterators sees either all three or none.
		synchronized (iterators) {
			IncrementalWorklist<? extends WJ> iterator = getIterator(incWorklistId)
					.getIterator();
			iterator.drop();
			if (null != dropLogic) {
				dropLogic.accept(incWorklistId, iterator);
			}
			iterators.remove(incWorklistId);
		}
	}
}
