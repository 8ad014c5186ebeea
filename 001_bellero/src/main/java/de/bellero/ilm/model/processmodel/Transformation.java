package de.bellero.ilm.model.processmodel;

import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.defaultimplementation.DefaultEBPInstanceReference;

/** Transforms Java objects of the process model to ILM objects for the web services and back. */
public class Transformation {

	/** Transforms a reference to the execution of an executable business process. */
	public static EbpInstanceReference toIlm(EBPInstanceReference ref) {
		EbpInstanceReference ret = new EbpInstanceReference();
		ret.instanceId = ref.getInstanceID();
		ret.nodeId = ref.getNodeID();
		ret.nodeIteration = ref.getNodeIteration();
		return ret;
	}

	/**
	 * Transforms a reference to the execution of an executable business process back; what the transfer object does not
	 * carry (type, log, template, services) is left empty.
	 */
	public static EBPInstanceReference fromIlm(EbpInstanceReference ref) {
		return new DefaultEBPInstanceReference(null, ref.instanceId, null, null, ref.nodeId, ref.nodeIteration, null, null);
	}
}
