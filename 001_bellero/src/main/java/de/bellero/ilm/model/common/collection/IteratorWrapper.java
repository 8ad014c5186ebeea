package de.bellero.ilm.model.common.collection;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Keeps an iterator a handler has registered under an ID alive for a while. Each use extends its alive time; run by
 * the handler's remover service, it checks whether the alive time is over: then it drops the iterator and removes it
 * from the handler's registry, otherwise it schedules its next check for the end of the alive time.
 *
 * @param <X>
 *            the type of the iterator
 */
public class IteratorWrapper<X> implements Runnable {

	protected final UUID id;

	protected final X iterator;

	/** The time in milliseconds a use keeps the iterator alive. */
	protected volatile long aliveTimeExtension;

	protected final Consumer<X> dropAction;

	protected final Map<UUID, ?> iterators;

	protected final ScheduledExecutorService removerService;

	/** When the alive time is over (milliseconds since the epoch). */
	protected volatile long deadline;

	// when the next check scheduled by this wrapper runs; guarded by this
	private long nextCheck;

	/**
	 * @param id
	 *            the ID under which the handler registers the iterator
	 * @param iterator
	 *            the iterator
	 * @param aliveTimeExtension
	 *            the time in milliseconds a use keeps the iterator alive
	 * @param dropAction
	 *            drops the iterator when its alive time is over
	 * @param iterators
	 *            the registry of the handler, by ID (also the lock of the registry)
	 * @param removerService
	 *            runs the checks
	 */
	public IteratorWrapper(UUID id, X iterator, long aliveTimeExtension, Consumer<X> dropAction, Map<UUID, ?> iterators,
			ScheduledExecutorService removerService) {
		this.id = id;
		this.iterator = iterator;
		this.aliveTimeExtension = aliveTimeExtension;
		this.dropAction = dropAction;
		this.iterators = iterators;
		this.removerService = removerService;
		this.deadline = System.currentTimeMillis() + aliveTimeExtension;
	}

	/** @return the iterator */
	public X getIterator() {
		return iterator;
	}

	/**
	 * Keeps the iterator alive for the alive time extension from now on.
	 *
	 * @return the remaining alive time in milliseconds
	 */
	public long extendRemainingAliveTime() {
		long extension = aliveTimeExtension;
		deadline = System.currentTimeMillis() + extension;
		return extension;
	}

	/**
	 * Drops and unregisters the iterator if its alive time is over; otherwise makes sure a check runs when it ends.
	 */
	@Override
	public void run() {
		long now = System.currentTimeMillis();
		long end = deadline;
		if (end <= now) {
			expire();
			return;
		}
		synchronized (this) {
			// a check of this wrapper still to come before the end does the rest
			if (nextCheck > now && nextCheck <= end) {
				return;
			}
			nextCheck = end;
		}
		if (!removerService.isShutdown()) {
			removerService.schedule(this, end - now, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Drops the iterator and removes it from the registry, unless it has been removed already.
	 */
	protected void expire() {
		synchronized (iterators) {
			if (!iterators.remove(id, this)) {
				return;
			}
			dropAction.accept(iterator);
		}
	}
}
