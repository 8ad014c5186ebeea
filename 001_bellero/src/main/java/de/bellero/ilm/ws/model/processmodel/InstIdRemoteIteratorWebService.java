package de.bellero.ilm.ws.model.processmodel;

import de.bellero.ilm.model.processmodel.InstIdInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.InstIdRemoteIteratorData;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.common.collection.RemoteIteratorWebService;

import java.util.UUID;
import java.util.function.Function;

/**
 * Serves remote iterators over process instance IDs.
 */
public class InstIdRemoteIteratorWebService extends RemoteIteratorWebService<UUID, UUID, InstIdInitialRemoteIteratorData, InstIdRemoteIteratorData> {

	/**
	 * @param parent
	 *            the web service the iterators belong to
	 */
	public InstIdRemoteIteratorWebService(AbstractSubResourceWebService<?> parent) {
		super(InstIdInitialRemoteIteratorData::new, InstIdRemoteIteratorData::new, Function.identity(), parent);
	}
}
