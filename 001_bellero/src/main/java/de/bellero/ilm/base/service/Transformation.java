package de.bellero.ilm.base.service;

import de.bellero.adept2.util.types.SerialisablePair;
import de.bellero.adept2.util.types.SerialisableTriple;

/**
 * Transforms the Java objects found in the ADEPT2 core service into ILM objects suitable for web services.
 */
public class Transformation {

	/**
	 * Transforms a pair of version and build date to a string-based {@link ServiceRelease} object.
	 */
	public static ServiceRelease toIlm(SerialisablePair<String, String> pair) {
		ServiceRelease ret = new ServiceRelease();

		ret.version = pair.getFirst();
		ret.buildDate = pair.getSecond();

		return ret;
	}

	/** Transforms a triple of names for the cluster, node, and instance name to a {@link ServiceInstanceName}. */
	public static ServiceInstanceName toIlm(SerialisableTriple<String, String, String> triple) {
		ServiceInstanceName ret = new ServiceInstanceName();

		ret.clusterName = triple.getFirst();
		ret.nodeName = triple.getSecond();
		ret.instanceName = triple.getThird();

		return ret;
	}
}
