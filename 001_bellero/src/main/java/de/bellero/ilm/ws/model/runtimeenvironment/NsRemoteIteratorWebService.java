package de.bellero.ilm.ws.model.runtimeenvironment;

import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.util.types.Pair;
import de.bellero.ilm.model.runtimeenvironment.ActivityWithNodeState;
import de.bellero.ilm.model.runtimeenvironment.NsInitialRemoteIteratorData;
import de.bellero.ilm.model.runtimeenvironment.NsRemoteIteratorData;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.common.collection.RemoteIteratorWebService;

import java.util.function.Function;

/**
 * Serves remote iterators over activities with their node states, e.g. those an agent's logoff terminated.
 */
public class NsRemoteIteratorWebService extends
		RemoteIteratorWebService<Pair<EBPInstanceReference, NodeState>, ActivityWithNodeState, NsInitialRemoteIteratorData, NsRemoteIteratorData> {

	/**
	 * @param transformator
	 *            transforms an activity with its node state to the ILM object
	 * @param parent
	 *            the web service the iterators belong to
	 */
	public NsRemoteIteratorWebService(Function<Pair<EBPInstanceReference, NodeState>, ActivityWithNodeState> transformator,
			AbstractSubResourceWebService<?> parent) {
		super(NsInitialRemoteIteratorData::new, NsRemoteIteratorData::new, transformator, parent);
	}
}
