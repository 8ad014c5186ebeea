package de.bellero.ilm.model.common.collection;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.util.threading.ExecutorTools;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Supplier;

/**
 * The base of the handlers that page iterators for the clients of a web service: it keeps the iterators by ID, each
 * in a wrapper that drops it when its alive time is over, checked by one remover service.
 *
 * @param <W>
 *            the type of the wrappers
 * @param <I>
 *            the type of the data of the first page
 * @param <N>
 *            the type of the data of a further page
 */
public abstract class AbstractIteratorHandler<W extends IteratorWrapper<?>, I, N> {

	/** Creates the data of the first page. */
	protected final Supplier<I> initDataCreator;

	/** Creates the data of a further page. */
	protected final Supplier<N> dataCreator;

	/** The time in milliseconds a use keeps an iterator alive. */
	protected final long aliveTimeExtension;

	/** The iterators by ID; also the lock for dropping and removing one. */
	protected final Map<UUID, W> iterators = new ConcurrentHashMap<>();

	/** Runs the checks of the wrappers. */
	protected final ScheduledExecutorService removerService;

	/**
	 * @param name
	 *            the name of the remover service's thread
	 * @param logService
	 *            gives the logger of the remover service
	 */
	protected AbstractIteratorHandler(Supplier<I> initDataCreator, Supplier<N> dataCreator, long aliveTimeExtension, String name,
			LogService logService) {
		this.initDataCreator = initDataCreator;
		this.dataCreator = dataCreator;
		this.aliveTimeExtension = aliveTimeExtension;
		this.removerService = ExecutorTools.createScheduledExecutor(1, name, logService.getClassSpecificJulLogger(getClass()), true);
	}

	/**
	 * @return the wrapper of the iterator with the ID
	 * @throws IllegalArgumentException
	 *             if there is no such iterator (any more)
	 */
	public W getIterator(UUID id) {
		W ret = null == id ? null : iterators.get(id);
		if (null == ret) {
			throw new IllegalArgumentException(String.format("There is no iterator with the ID '%s'.", id));
		}
		return ret;
	}

	/**
	 * Stops the remover service and drops every iterator.
	 */
	public void shutdown() {
		removerService.shutdownNow();
		for (W wrapper : new ArrayList<>(iterators.values())) {
			wrapper.expire();
		}
	}
}
