package de.bellero.ilm.model.common.collection;

import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.util.DataSourceException;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps a remote iterator alive for a while (see {@link IteratorWrapper}). Once a client sets the alive time
 * explicitly ({@link #setExplicitAliveTime()} followed by {@link RemoteIterator#keepAlive(long)} on
 * {@link #getIterator()}), the alive time the iterator reports applies: from now on and for each later use.
 *
 * @param <T>
 *            the type of the iterator's elements
 */
public class RemoteIteratorWrapper<T> extends IteratorWrapper<RemoteIterator<List<T>>> {

	protected final Logger logger;

	private volatile boolean explicitAliveTime;

	/**
	 * @param logger
	 *            logs the drops of expired iterators
	 * @see IteratorWrapper#IteratorWrapper(UUID, Object, long, Consumer, Map, ScheduledExecutorService)
	 */
	public RemoteIteratorWrapper(UUID id, RemoteIterator<List<T>> iterator, long aliveTimeExtension,
			Consumer<RemoteIterator<List<T>>> dropAction, Map<UUID, ?> iterators, ScheduledExecutorService removerService,
			Logger logger) {
		super(id, new AliveTimeTaking<>(iterator), aliveTimeExtension, dropAction, iterators, removerService);
		((AliveTimeTaking<T>) this.iterator).wrapper = this;
		this.logger = logger;
	}

	/**
	 * Makes the alive time the next {@link RemoteIterator#keepAlive(long)} of the iterator reports the alive time of the
	 * iterator.
	 */
	public void setExplicitAliveTime() {
		explicitAliveTime = true;
	}

	@Override
	protected void expire() {
		if (logger.isLoggable(Level.FINE)) {
			logger.fine(String.format("The alive time of the remote iterator '%s' is over.", id));
		}
		super.expire();
	}

	// takes the alive time a client sets explicitly
	private void aliveTimeSet(long aliveTime) {
		if (explicitAliveTime) {
			explicitAliveTime = false;
			aliveTimeExtension = aliveTime;
			extendRemainingAliveTime();
		}
	}

	/**
	 * Hands the calls on to the iterator and tells the wrapper the alive time that is set.
	 */
	private static final class AliveTimeTaking<T> implements RemoteIterator<List<T>> {
		private final RemoteIterator<List<T>> it;

		private RemoteIteratorWrapper<T> wrapper;

		AliveTimeTaking(RemoteIterator<List<T>> it) {
			this.it = it;
		}

		@Override
		public List<T> getNext(int count) throws DataSourceException {
			return it.getNext(count);
		}

		@Override
		public List<T> getNext(int count, int start) throws DataSourceException {
			return it.getNext(count, start);
		}

		@Override
		public List<T> getPrevious(int count) throws DataSourceException {
			return it.getPrevious(count);
		}

		@Override
		public List<T> getAll() throws DataSourceException {
			return it.getAll();
		}

		@Override
		public boolean isForwardOnly() {
			return it.isForwardOnly();
		}

		@Override
		public boolean isSnapshot() {
			return it.isSnapshot();
		}

		@Override
		public long keepAlive(long aliveTime) throws DataSourceException {
			long ret = it.keepAlive(aliveTime);
			wrapper.aliveTimeSet(ret);
			return ret;
		}

		@Override
		public void drop() throws DataSourceException {
			it.drop();
		}
	}
}
