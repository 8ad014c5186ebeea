package de.bellero.ilm.model.common.collection;

import de.bellero.adept2.base.communication.ServiceConnectionException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.UUIDTools;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.validation.constraints.PositiveOrZero;

/**
 * Handler for dealing with remote iterators in ILM server.
 *
 * @param <T>
 *          the type of the elements of the remote iterator
 * @param <I>
 *          the sub type of {@link InitialRemoteIteratorData} fitting for the specific object type of the remote iterator
 * @param <N>
 *          the sub type of {@link RemoteIteratorData} fitting for the specific object type of the remote iterator
 */
public class RemoteIteratorHandler<T, I extends InitialRemoteIteratorData<T>, N extends RemoteIteratorData<T>>
    extends AbstractIteratorHandler<RemoteIteratorWrapper<T>, I, N> {

  /** The logger */
  protected final Logger logger;

  /**
   * Creates a new instance.
   *
   * @param initDataCreator
   *          the creator of the specific initial iterator data instance
   * @param dataCreator
   *          the creator of the specific iterator data instance
   * @param aliveTimeExtension
   *          hint for to add to the given aliveTime value when being requested.
   * @param logService
   *          the log service from which the JUL logger is retrieved
   */
  public RemoteIteratorHandler(Supplier<I> initDataCreator, Supplier<N> dataCreator, long aliveTimeExtension, LogService logService) {
    super(initDataCreator, dataCreator, aliveTimeExtension, "IlmRemoteIteratorHandler", logService);
    // The logger is looked up for the runtime class, so a subclass logs under its own name.
    this.logger = logService.getClassSpecificJulLogger(getClass());
  }

  /**
   * Returns the first collection of data items from the given iterator if any.
   *
   * @param iterator
   *          the iterator from which the next data items are retrieved
   * @param count
   *          number of data items requested
   *
   * @return the initial data containing the first content, iterator ID, and remaining alive time or null.
   *         <p>
   *         The iterator ID is null if there is no successive iteration, i.e. the iterator has been dropped.
   *         </p>
   * @throws DataSourceException
   *           in case of an error in the data source
   * @throws DataConsistencyException
   *           in case of an illegal state of the data manipulated with stored procedures/ triggers (on database layer) after adapting it
   */
  @Valid
  public I init(@NotNull RemoteIterator<List<T>> iterator, @Positive Integer count) throws DataSourceException, DataConsistencyException {
    I ret = null;

    // create ID for remote iterator wrapper
    UUID iteratorId = UUIDTools.createRandomUUID();
    // remote iterator wrapper in order to be able to manage, e.g. drop, and convert the iterator
    RemoteIteratorWrapper<T> riw = new RemoteIteratorWrapper<>(iteratorId, iterator, aliveTimeExtension, r -> drop(r), iterators, removerService, logger);
    // Passing a null start always reads from the current position. The wrapper is not registered
    // yet, so getNext only reads from it.
    N next = getNext(iteratorId, riw, count, null);
    // count being null means all content has been retrieved and the remote iterator gets dropped
    boolean drop = null == next || next.dropped || (null != next.getContentAbstract() && count > next.getContentAbstract().size());

    // A null next forces drop to TRUE, so initial data is also created when there was no content.
    // The client then gets dropped TRUE, remAliveTime 0 and no iterator ID.
    if (null != next || drop) {
      ret = initDataCreator.get();
      ret.dropped = drop;
      // same behavior as in client for sideward iterators, i.e. separate setting of the values
      ret.snapshot = iterator.isSnapshot();
      // Both flags come from the underlying iterator, not from the returned data.
      ret.forwardOnly = iterator.isForwardOnly();

      if (null != next) {
        ret.setContentAbstract(next.getContentAbstract());
        if (!drop) {
          // Only an iterator that is not yet exhausted is registered and given a removal job. A
          // dropped one never enters the map.
          ret.iteratorId = next.iteratorId;
          ret.remAliveTime = next.remAliveTime;

          // not fully iterated iterator with a new iterator ID is stored
          this.iterators.put(iteratorId, riw);

          // schedule the remove job with the remaining alive time
          removerService.schedule(riw, next.remAliveTime, TimeUnit.MILLISECONDS);
        } else {
          // A remAliveTime of 0 goes with dropped TRUE, as RemoteIteratorData requires.
          ret.remAliveTime = 0L;
        }
      } else {
        ret.remAliveTime = 0L;
      }
    }

    if (drop) {
      // riw is not registered when drop is TRUE, so the underlying iterator is dropped directly
      // and not via drop(UUID).
      iterator.drop();
    }

    return ret;
  }

  /**
   * Returns the next collection of data items from the given iterator if any.
   *
   * @param iteratorId
   *          the ID of the iterator from which the next data items are retrieved
   * @param count
   *          number of data items requested
   * @param start
   *          starting index from which the next elements shall be retrieved
   *
   * @return the next data items and iteration information or null if there are none.
   * @throws DataSourceException
   *           in case of an error in the data source
   * @throws DataConsistencyException
   *           in case of an illegal state of the data manipulated with stored procedures/ triggers (on database layer) after adapting it
   */
  @Valid
  public N getNext(@NotNull UUID iteratorId, @Positive Integer count, @PositiveOrZero Integer start) throws DataSourceException, DataConsistencyException {
    N ret = getNext(iteratorId, getIterator(iteratorId), count, start);

    // Dropping by ID also removes the entry from the map. A null result leaves a sideward iterator
    // registered, so it can still move backwards.
    if (null != ret && ret.dropped) {
      drop(iteratorId);
    }

    return ret;
  }

  /**
   * Returns the next list which has at most the given count of items
   *
   * @param iteratorId
   *          the iterator's ID
   * @param iterator
   *          the iterator holding the data
   * @param count
   *          The maximum number of items to receive.
   * @param start
   *          starting index from which the next elements shall be retrieved
   *
   * @return The list or null if there are no more elements.
   *
   * @throws DataSourceException
   *           if there is a communication error.
   * @throws DataConsistencyException
   *           if there is an unreasonable condition that has to have occurred within the data source management system or in an adapter module. E.g. the only
   *           possible value for a constant is null, but the specified value was different.
   */
  protected N getNext(UUID iteratorId, RemoteIteratorWrapper<T> iterator, Integer count, Integer start) throws DataSourceException, DataConsistencyException {
    N ret = null;
    boolean drop = false;

    List<T> content = null;

    // A null count fetches all remaining content and always ends the iteration.
    if (null == count) {
      content = iterator.getIterator().getAll();
      drop = true;
    } else if (null != start && 0 < start) {
      // Only a start greater than 0 uses positioned access. Null or 0 continues from the current
      // position.
      content = iterator.getIterator().getNext(count, start);
    } else {
      content = iterator.getIterator().getNext(count);
    }

    if (null == content) {
      // No content means a forward-only iterator is exhausted. A sideward iterator may still go
      // back, so it stays alive.
      drop = drop || iterator.getIterator().isForwardOnly();
    }

    if (null != content || drop) {
      ret = dataCreator.get();
      ret.setContentAbstract(content);

      if (null != content) {
        // A short page from a forward-only iterator is the last one. For example, count 50
        // returning 37 items means dropped. Returning exactly 50 items does not drop it, so one
        // more call is needed, which then returns null content and drops it.
        drop = drop || (iterator.getIterator().isForwardOnly() && (null == count || count > content.size()));
      }

      ret.dropped = drop;

      if (drop) {
        ret.remAliveTime = 0L;
      } else {
        // The ID is only handed out while the iterator stays alive. Only in that case is the alive
        // time extended.
        ret.iteratorId = iteratorId;
        // extend the remaining alive time
        ret.remAliveTime = iterator.extendRemainingAliveTime();
      }
    }

    return ret;
  }

  /**
   * Returns the previous list which has at most the given count of items.
   *
   * @param iteratorId
   *          the iterator's ID
   * @param count
   *          The maximum number of items to receive.
   *
   * @return the previous data items and iteration information or null if there are no more elements.
   *
   * @throws DataSourceException
   *           if there is a communication error.
   * @throws DataConsistencyException
   *           if there is an unreasonable condition that has to have occurred within the data source management system or in an adapter module. E.g. the only
   *           possible value for a constant is null, but the specified value was different.
   */
  @Valid
  public N getPrevious(@NotNull UUID iteratorId, @NotNull @Positive Integer count) throws DataSourceException, DataConsistencyException {
    N ret = null;
    RemoteIteratorWrapper<T> riw = getIterator(iteratorId);
    RemoteIterator<List<T>> ri = riw.getIterator();
    // No drop logic applies here. A null result leaves the iterator registered, and returned data
    // is never marked as dropped.
    List<T> content = ri.getPrevious(count);

    if (null != content) {
      ret = dataCreator.get();
      ret.iteratorId = iteratorId;
      ret.setContentAbstract(content);
      // extend the remaining alive time
      ret.remAliveTime = riw.extendRemainingAliveTime();
      ret.dropped = Boolean.FALSE;

    }

    return ret;
  }

  /**
   * Keeps the iterator identified by the given iterator ID alive, i.e. the time falls back to the alive time.
   *
   * @param iteratorId
   *          the iterator's ID
   * @param aliveTime
   *          The alive time of the iterator.
   * @return The new alive time in milliseconds.
   *
   * @throws DataSourceException
   *           if there is a communication error.
   */
  public long keepAlive(@NotNull UUID iteratorId, @NotNull Long aliveTime) throws DataSourceException {
    RemoteIteratorWrapper<T> iterator = getIterator(iteratorId);

    // set explicit alive, so that the timer and internal handling is renewed with the new timeout value.
    iterator.setExplicitAliveTime();

    // The value returned is the underlying iterator's new alive time, not one computed by the
    // wrapper.
    long ret = iterator.getIterator().keepAlive(aliveTime);

    // execute the remove job, but with the new timeout value / iteratorId
    iterator.run();

    return ret;
  }

  /**
   * Drops the iterator with the given iterator ID
   *
   * @param iteratorId
   *          the iterator's ID
   *
   * @throws DataSourceException
   *           if there is a communication error.
   */
  public void drop(@NotNull UUID iteratorId) throws DataSourceException {
    // The underlying drop and the map removal happen under the map's lock. If the underlying drop
    // throws, the entry stays in the map.
    synchronized (this.iterators) {
      getIterator(iteratorId).getIterator().drop();
      iterators.remove(iteratorId);
    }
  }

  /**
   * This is the wrapper's drop callback. Failures are only logged, never rethrown, so the
   * wrapper's own removal handling is not interrupted.
   */
  private void drop(RemoteIterator<?> it) {
    try {
      it.drop();

    } catch (DataSourceException dse) {
      if (logger.isLoggable(Level.INFO)) {
        String msg = "A data source exception occurred when dropping a remote iterator by the ILM iterator. The remote iterater may not be dropped yet, but it has its own drop runnable.";
        logger.log(Level.INFO, msg, dse);
      }

    } catch (ServiceConnectionException sce) {
      if (logger.isLoggable(Level.FINE)) {
        String msg = "A service connection exception occurred when dropping a remote iterator by the ILM iterator. The remote iterater may have already been dropped.";
        logger.log(Level.FINE, msg, sce);
      }
    }
  }

}
