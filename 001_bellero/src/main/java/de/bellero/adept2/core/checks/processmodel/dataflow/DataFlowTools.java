package de.bellero.adept2.core.checks.processmodel.dataflow;

import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.processmodel.Template;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Queries of the data flow that the data flow checks share.
 */
final class DataFlowTools {

	private DataFlowTools() {
	}

	/**
	 * @param template the template
	 * @param dataElementID a data element ID
	 * @return the IDs of the nodes that read or write the data element, each once
	 */
	static int[] getAllAccessors(final Template template, final int dataElementID) {
		final Set<Integer> ret = new LinkedHashSet<>();
		for (final AccessType type : AccessType.values()) {
			for (final int nodeID : template.getNodesForDataElement(dataElementID, type)) {
				ret.add(nodeID);
			}
		}
		return ret.stream().mapToInt(Integer::intValue).toArray();
	}
}
