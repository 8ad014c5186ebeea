/*
 * Serves pages of template IDs to clients through the generic remote-iterator web service, with
 * nothing converted between the IDs it holds and those it hands out.
 */
package de.bellero.ilm.ws.model.processmodel;

import de.bellero.ilm.model.processmodel.TemplIdInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.TemplIdRemoteIteratorData;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.common.collection.RemoteIteratorWebService;

import java.util.UUID;
import java.util.function.Function;

/**
 * Serves remote iterators over template IDs.
 */
public class TemplIdRemoteIteratorWebService extends RemoteIteratorWebService<UUID, UUID, TemplIdInitialRemoteIteratorData, TemplIdRemoteIteratorData> {

	/**
	 * @param parent
	 *            the web service the iterators belong to
	 */
	public TemplIdRemoteIteratorWebService(AbstractSubResourceWebService<?> parent) {
		// Function.identity() fits because both the held and the handed-out element types are
		// UUID, so each ID reaches the client unchanged.
		super(TemplIdInitialRemoteIteratorData::new, TemplIdRemoteIteratorData::new, Function.identity(), parent);
	}
}
