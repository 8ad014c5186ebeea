package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.util.LoggerTools;

import java.util.logging.Logger;

/**
 * Deletes a node that lies on a sequence: the node goes with its edges and data edges, and its
 * predecessor is joined to its successor by an edge that keeps the code and attributes of the
 * predecessor's edge.
 */
public class DeleteNode {

	private static final String MY_INSTANCE_NAME = "DeleteNode";

	protected static final Logger logger = LoggerTools.getLogger(DeleteNode.class);

	/**
	 * @param session the session
	 * @param processGraph the template or instance
	 * @param node the node, with one control predecessor and one control successor
	 * @param type the type the node has
	 * @param updateManager the update manager, may be {@code null}
	 */
	protected static void performOperation(final SessionToken session, final ChangePrimitives processGraph, final Node node,
		final NodeType type, final UpdateManager updateManager) {
		final Template template = processGraph instanceof ChangeableInstance ? ((ChangeableInstance) processGraph).getTemplate()
			: (ChangeableTemplate) processGraph;
		final int[] preds = template.getPredByEdgeType(node.getID(), EdgeType.ET_CONTROL);
		final int[] succs = template.getSuccByEdgeType(node.getID(), EdgeType.ET_CONTROL);
		final Edge inEdge = preds.length == 1 ? template.getEdge(preds[0], node.getID(), EdgeType.ET_CONTROL) : null;

		logger.info(String.format("calling ChangePrimitive removeNode for a node of type %s", type));
		processGraph.removeNode(node.getID());

		if (inEdge != null && succs.length == 1) {
			final Edge bridge;
			try {
				bridge = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME)
					.createEdge(EdgeType.ET_CONTROL, inEdge.getEdgeCode(), inEdge.getUserAttributes());
			} catch (final ServiceNotKnownException snke) {
				throw new RTServiceNotKnownException(snke);
			}
			processGraph.addEdge(preds[0], succs[0], bridge);
			if (updateManager != null) {
				updateManager.firePropertyChange(template.getNode(preds[0]), UpdateManager.NodeProperties.NODE_OUT_EDGES);
				updateManager.firePropertyChange(template.getNode(succs[0]), UpdateManager.NodeProperties.NODE_IN_EDGES);
			}
		}
	}
}
