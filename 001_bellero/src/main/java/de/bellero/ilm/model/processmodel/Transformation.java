package de.bellero.ilm.model.processmodel;

import de.bellero.adept2.model.processmodel.EBPInstanceReference;

/** Transforms Java objects of the process model to ILM objects for the web services. */
public class Transformation {

	/** Transforms a reference to the execution of an executable business process. */
	public static EbpInstanceReference toIlm(EBPInstanceReference ref) {
		EbpInstanceReference ret = new EbpInstanceReference();
		ret.instanceId = ref.getInstanceID();
		ret.nodeId = ref.getNodeID();
		ret.nodeIteration = ref.getNodeIteration();
		return ret;
	}
}
