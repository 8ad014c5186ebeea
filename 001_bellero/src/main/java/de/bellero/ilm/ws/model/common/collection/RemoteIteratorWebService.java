/*
 * Lets callers page through a remote iterator by id, as a sub-resource service backed by a
 * RemoteIteratorHandler. init hands the iterator to the handler and returns the first data.
 * getNext and getPrevious then fetch further pages, keepAlive extends the iterator's lifetime and
 * drop ends it. Every method delegates to the handler and rethrows the adept2 DataSourceException
 * and DataConsistencyException as the ilm exceptions of the same names, built from the caught one.
 */
package de.bellero.ilm.ws.model.common.collection;

import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.common.collection.TransformingRemoteIterator;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;
import de.bellero.ilm.model.common.collection.RemoteIteratorData;
import de.bellero.ilm.model.common.collection.RemoteIteratorHandler;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;

import java.util.List;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.validation.constraints.PositiveOrZero;

public abstract class RemoteIteratorWebService<WJ, WI, I extends InitialRemoteIteratorData<WI>, N extends RemoteIteratorData<WI>>
			extends
			AbstractSubResourceWebService<RemoteIteratorHandler<WI, I, N>> {

	/**
	 * Maps each WJ element of a source iterator to the WI form the handler works with; it is
	 * applied only in init, by wrapping the given iterator.
	 */
	protected final Function<WJ, WI>	transformator;

	public RemoteIteratorWebService(Supplier<I> initDataCreator, Supplier<N> dataCreator,
				Function<WJ, WI> transformator, AbstractSubResourceWebService<?> parent) {
		// The handler is built before this object exists, so its alive-time extension and log
		// service must come from the parent, whose service metadata and log service must already
		// be available.
		super(new RemoteIteratorHandler<>(initDataCreator, dataCreator,
					parent.getServiceMetaData().getIteratorAliveTimeExtension(), parent.getLogService()),
					parent);
		this.transformator = transformator;
	}

	@Override
	public void shutdown() {
		super.shutdown();
		// The handler created in the constructor is shut down only after the base class's own
		// shutdown has run.
		getService().shutdown();
	}

	public I init(final RemoteIterator<List<WJ>> remIt, @Positive Integer count) throws DataSourceException,
				DataConsistencyException {
		try {
			// The raw iterator is wrapped so the handler works on lists of WI rather than WJ;
			// count must be positive and is handed to the handler together with it.
			return getService().init(new TransformingRemoteIterator<>(remIt, this.transformator), count);
		} catch (de.bellero.adept2.util.DataSourceException dse) {
			throw new DataSourceException(dse);
		} catch (de.bellero.adept2.model.common.DataConsistencyException dce) {
			throw new DataConsistencyException(dce);
		}
	}

	public N getNext(@NotNull UUID id, @Positive Integer count, @PositiveOrZero Integer start)
				throws DataSourceException, DataConsistencyException {
		try {
			// Unlike getPrevious, paging forward also takes a start value, which must be zero or
			// more.
			return getService().getNext(id, count, start);
		} catch (de.bellero.adept2.util.DataSourceException dse) {
			throw new DataSourceException(dse);
		} catch (de.bellero.adept2.model.common.DataConsistencyException dce) {
			throw new DataConsistencyException(dce);
		}
	}

	public N getPrevious(@NotNull UUID id, @NotNull @Positive Integer count)
				throws DataSourceException, DataConsistencyException {
		try {
			// Only a count is passed here; no start position is given when paging backward.
			return getService().getPrevious(id, count);
		} catch (de.bellero.adept2.util.DataSourceException dse) {
			throw new DataSourceException(dse);
		} catch (de.bellero.adept2.model.common.DataConsistencyException dce) {
			throw new DataConsistencyException(dce);
		}
	}

	public @NotNull
				Long keepAlive(@NotNull UUID id, @NotNull Long aliveTime) throws DataSourceException {
		try {
			// The Long result from the handler is passed back unchanged; only a
			// DataSourceException can arise, so no consistency mapping is needed.
			return getService().keepAlive(id, aliveTime);
		} catch (de.bellero.adept2.util.DataSourceException dse) {
			throw new DataSourceException(dse);
		}
	}

	public void drop(@NotNull UUID id) throws DataSourceException {
		try {
			// The id is handed straight to the handler; any data still kept under it is the
			// handler's to release.
			getService().drop(id);
		} catch (de.bellero.adept2.util.DataSourceException dse) {
			throw new DataSourceException(dse);
		}
	}
}
