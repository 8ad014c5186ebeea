/*
 * Copies a normal node from a source template or instance into a target and places the copy
 * between a predecessor and a successor that are joined by a control edge. The isPossible
 * overloads run enoughParameter first, then the node-type and control-edge checks, plus a
 * successor-state check for instances. The performOperation overloads all lead into the protected
 * ChangePrimitives variant, which inserts the copy through InsertNode and then copies disabled
 * connectors and, within one template, data edges through InsertDataEdge. performOperation runs no
 * checks of its own, so callers are expected to call isPossible first.
 */
package de.bellero.adept2.core.changeoperations;

import static de.bellero.adept2.core.changeoperations.ChangeOperationTools.fireNodeStateChangedEvent;
import static de.bellero.adept2.model.common.i18n.NonLocalisedString.nonLoc;
import static de.bellero.adept2.model.globals.ProcessConstants.EdgeType.ET_CONTROL;
import static de.bellero.adept2.model.globals.ProcessConstants.NodeState.NS_ACTIVATED;
import static de.bellero.adept2.model.globals.ProcessConstants.NodeState.NS_ACTIVATED_SUPPR;
import static de.bellero.adept2.model.globals.ProcessConstants.NodeState.NS_NOT_ACTIVATED;
import static de.bellero.adept2.model.globals.ProcessConstants.NodeType.NT_NORMAL;
import static de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools.getNodeIdentifier;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Logger;

public class CopyNode {
	
	private static final String								MY_INSTANCE_NAME	= "CopyNode";
	
	protected final static Logger logger = LoggerTools.getLogger(CopyNode.class);
	
	/**
	 * CHECK_ID tags every report entry of this operation, and BUNDLE names the resource bundle
	 * where message keys such as "CopyingNodeFalseType" or "InsertionNotAllowed" are resolved.
	 */
	private static final String								CHECK_ID			= "Copy Node";
	private static final String								BUNDLE				= "de.bellero.adept2.core.changeoperations.COBundle";
	
	/**
	 * Passes a null report, so the caller gets only the boolean and no reasons.
	 */
	public static boolean isPossible(Template sourceTemplate, Template targetTemplate, final int nodeToCopyID, final int predID,
			final int succID) {
		return isPossible(sourceTemplate, targetTemplate, nodeToCopyID, predID, succID, null);
	}
	
	/**
	 * Checks run in order and stop at the first failure, so the report holds one entry at most.
	 * enoughParameter goes first so that getNodeType and getEdge are only called for nodes that
	 * exist.
	 */
	public static boolean isPossible(Template sourceTemplate, Template targetTemplate, final int nodeToCopyID, final int predID,
			final int succID, CheckReport checkReport) {
		if (!enoughParameter(sourceTemplate, targetTemplate, nodeToCopyID, predID, succID, checkReport)) {
			return false;
		}
		
		NodeType nt = sourceTemplate.getNodeType(nodeToCopyID);
		if (nt != NT_NORMAL) {
			if (checkReport != null) {
				Node node = sourceTemplate.getNode(nodeToCopyID);
				URI[] toFix = { getNodeIdentifier(checkReport.getBase(), node) };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, toFix,
						"CopyingNodeFalseType", BUNDLE, CopyNode.class, node, nonLoc(nt));
			}
			return false;
		}
		
		// Pred and succ must be joined directly by a control edge in the target. For example, with
		// pred 3 and succ 7 where the only path is 3 -> 5 -> 7, getEdge(3, 7, ET_CONTROL) is null
		// and the check fails.
		if (targetTemplate.getEdge(predID, succID, ET_CONTROL) == null) {
			if (checkReport != null) {
				Node succNode = targetTemplate.getNode(succID);
				Node predNode = targetTemplate.getNode(predID);
				URI[] toFix = { getNodeIdentifier(checkReport.getBase(), predNode),
						getNodeIdentifier(checkReport.getBase(), succNode) };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, toFix,
						"InsertionNotAllowed", BUNDLE, CopyNode.class, succNode, predNode);
			}
			return false;
		}
		
		return true;
		
	}
	
	public static boolean isPossible(ChangeableInstance sourceInstance, Instance targetInstance, final int nodeToCopyID,
			final int predID, final int succID) {
		return isPossible(sourceInstance, targetInstance, nodeToCopyID, predID, succID, null);
	}
	
	/**
	 * The state check applies only to the successor in the target instance. A successor in any
	 * state other than activated, activated-suppressed or not activated rejects the copy before
	 * the template checks run.
	 */
	public static boolean isPossible(ChangeableInstance sourceInstance, Instance targetInstance, final int nodeToCopyID,
			final int predID, final int succID, CheckReport checkReport) {
		Template sourceTemplate = sourceInstance.getTemplate();
		Template targetTemplate = targetInstance.getTemplate();
		if (!enoughParameter(sourceTemplate, targetTemplate, nodeToCopyID, predID, succID, checkReport)) {
			return false;
		}
		
		NodeState ns = targetInstance.getNodeState(succID);
		if (ns != NS_ACTIVATED && ns != NS_ACTIVATED_SUPPR && ns != NS_NOT_ACTIVATED) {
			if (checkReport != null) {
				Node succNode = targetTemplate.getNode(succID);
				URI[] toFix = { getNodeIdentifier(checkReport.getBase(), succNode) };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, toFix,
						"StatesOfNode", BUNDLE, CopyNode.class, succNode, nonLoc(targetInstance.getNodeState(succID)));
			}
			return false;
		}
		
		return isPossible(sourceTemplate, targetTemplate, nodeToCopyID, predID, succID, checkReport);
	}
	
	/**
	 * Checks only the source side, existence and NT_NORMAL type, without any predecessor or
	 * successor in a target.
	 */
	public static boolean isValidNodeToCopy(ChangeableInstance instance, final int nodeToCopyID, CheckReport checkReport) {
		return isValidNodeToCopy(instance.getTemplate(), nodeToCopyID, checkReport);
	}
	
	public static boolean isValidNodeToCopy(Template template, final int nodeToCopyID, CheckReport checkReport) {
		
		// Existence is tested before getNodeType, so an unknown ID is reported as missing rather
		// than as a wrong type. The entry gets an empty URI array because there is no node to
		// point to.
		if (template.getNode(nodeToCopyID) == null) {
			if (checkReport != null) {
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE,
						new URI[0], "SourceTemplateNotContainNode", BUNDLE, CopyNode.class, nonLoc(nodeToCopyID));
			}
			return false;
		}
		
		NodeType nt = template.getNodeType(nodeToCopyID);
		if (nt != NT_NORMAL) {
			if (checkReport != null) {
				Node node = template.getNode(nodeToCopyID);
				URI[] toFix = { getNodeIdentifier(checkReport.getBase(), node) };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, toFix,
						"CopyingNodeFalseType", BUNDLE, CopyNode.class, node, nonLoc(nt));
			}
			return false;
		}
		
		return true;
		
	}
	
	public static int performOperation(SessionToken token, ChangeableTemplate sourceTemplate, ChangeableTemplate targetTemplate,
			final int nodeToCopyID, final int predID, final int succID) {
		return performOperation(token, sourceTemplate, targetTemplate, nodeToCopyID, predID, succID, null);
	}
	
	public static int performOperation(SessionToken token, ChangeableTemplate sourceTemplate, ChangeableTemplate targetTemplate,
			final int nodeToCopyID, final int predID, final int succID, final UpdateManager updateManager) {
		
		return performOperation(token, (ChangePrimitives) sourceTemplate, (ChangePrimitives) targetTemplate, nodeToCopyID,
				predID, succID, updateManager);
	}
	
	public static int performOperation(SessionToken token, ChangeableInstance sourceInstance, ChangeableInstance targetInstance,
			final int nodeToCopyID, final int predID, final int succID) {
		
		return performOperation(token, sourceInstance, targetInstance, nodeToCopyID, predID, succID, null);
	}
	
	/**
	 * After the copy is inserted, a completed or enquired predecessor causes the successor to be
	 * set back to NS_NOT_ACTIVATED. The state-change event is fired only when an updateManager was
	 * given, and the returned ID is that of the new node.
	 */
	public static int performOperation(SessionToken token, ChangeableInstance sourceInstance, ChangeableInstance targetInstance,
			final int nodeToCopyID, final int predID, final int succID, final UpdateManager updateManager) {
		
		int nodeID = performOperation(token, (ChangePrimitives) sourceInstance, (ChangePrimitives) targetInstance, nodeToCopyID,
				predID, succID, updateManager);
		
		if (targetInstance.getNodeState(predID) == NodeState.NS_COMPLETED || targetInstance.getNodeState(predID) == NodeState.NS_ENQUIRED) {
			targetInstance.setNodeState(succID, NS_NOT_ACTIVATED);
			if (updateManager != null) {
				fireNodeStateChangedEvent(updateManager, targetInstance, targetInstance.getTemplate().getNode(succID));
			}
		}
		
		return nodeID;
	}
	
	/**
	 * A changeable instance is reduced to its template for all reads; a template is used as it is.
	 * All writes still go to the ChangePrimitives graph passed in.
	 */
	protected static int performOperation(SessionToken token, ChangePrimitives sourceProcessGraph, ChangePrimitives targetProcessGraph,
			final int nodeToCopyID, final int predID, final int succID, final UpdateManager updateManager) {
		Template sourceTemplate = (sourceProcessGraph instanceof ChangeableInstance ? ((ChangeableInstance) sourceProcessGraph)
				.getTemplate() : (ChangeableTemplate) sourceProcessGraph);
		Template targetTemplate = (targetProcessGraph instanceof ChangeableInstance ? ((ChangeableInstance) targetProcessGraph)
				.getTemplate() : (ChangeableTemplate) targetProcessGraph);
		
		Node sourceNode = sourceTemplate.getNode(nodeToCopyID);
		Node predNode = targetTemplate.getNode(predID);
		Node succNode = targetTemplate.getNode(succID);
		
		Node targetNode;
		// The branch tests the source graph but casts the target graph, so source and target must
		// be of the same kind. The public overloads ensure this by their parameter types.
		if (sourceProcessGraph instanceof ChangeableInstance) {
			ChangeableInstance changeableInstance = (ChangeableInstance) targetProcessGraph;
			targetNode = InsertNode.performOperation(token, changeableInstance, sourceNode, predNode, succNode, updateManager);
		} else {
			ChangeableTemplate changeableTemplate = (ChangeableTemplate) targetProcessGraph;
			targetNode = InsertNode.performOperation(token, changeableTemplate, sourceNode, predNode, succNode, updateManager);
		}
		
		// copy disabled connectors!
		for (AccessType type : AccessType.values()) {
			// Disabled connectors are copied for every AccessType and are attached to the new
			// node's ID, whether or not source and target are the same template.
			for (int id : sourceTemplate.getDisabledConnectors(nodeToCopyID, type)) {
				targetProcessGraph.addDisabledConnector(targetNode.getID(), id);
			}
		}
		
		// copy data connections
		// NOTE, though, that data elements are only copied if the source and target are the same template
		if (sourceTemplate.getID().equals(targetTemplate.getID())) {
			// For activity-related access types, the path depends on whether the source node has
			// an executable business process.
			for (AccessType type : ActivityConstants.AccessType.activityRelatedValues()) {
				// With a process, the new node's connector mapping (parameter name to data element
				// ID) drives the copy. Each parameter is looked up on the new node's process. A
				// data element that the source template cannot resolve for the source node is
				// skipped rather than failing the operation.
				if (sourceNode.getExecutableBusinessProcess() != null) {
					Map<String, Integer> connectorMapping = targetNode.getConnectorMapping(type);
					for (Entry<String, Integer> entry : connectorMapping.entrySet()) {
						
						ProcessModelParameter param = targetNode.getExecutableBusinessProcess().getParameter(entry.getKey(), type);
						DataElement dataElement = sourceTemplate.getDataElement(nodeToCopyID, entry.getValue().intValue());
						if (dataElement != null) {
							InsertDataEdge.performOperation(token, targetProcessGraph, targetNode, dataElement, param,
									entry.getValue().intValue(), type, updateManager);
						}
					}
				} else {
					// Without a process, each data element the source node accesses with this type
					// gets a plain data edge to the new node.
					for (int dataElementID : sourceTemplate.getDataElementsForNode(nodeToCopyID, type)) {
						DataElement dataElement = sourceTemplate.getDataElement(dataElementID);
						InsertDataEdge.performOperation(token, targetProcessGraph, targetNode, dataElement, type, updateManager);
					}
				}
			}
			
			// System-related access types always go through the connector mapping and the node's
			// system parameters, whether or not a process is attached.
			for (AccessType type : ActivityConstants.AccessType.systemRelatedValues()) {
				Map<String, Integer> connectorMapping = targetNode.getConnectorMapping(type);
				for (Entry<String, Integer> entry : connectorMapping.entrySet()) {
					ProcessModelParameter param = targetNode.getSystemParameter(entry.getKey(), type);
					DataElement dataElement = sourceTemplate.getDataElement(nodeToCopyID, entry.getValue().intValue());
					if (dataElement != null) {
						InsertDataEdge.performOperation(token, targetProcessGraph, targetNode, dataElement, param,
								entry.getValue().intValue(), type, updateManager);
					}
				}
			}
		}
		
		return targetNode.getID();
		
	}
	
	/**
	 * Reports a missing source node on its own. A missing predecessor, successor or both produce
	 * one entry that names both IDs, with an empty URI array because nothing can be identified.
	 */
	private static boolean enoughParameter(Template sourceTemplate, Template targetTemplate, final int nodeToCopyID,
			final int predID, final int succID, CheckReport checkReport) {
		
		if (sourceTemplate.getNode(nodeToCopyID) == null) {
			
			if (checkReport != null) {
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE,
						new URI[0], "SourceTemplateNotContainNode", BUNDLE, CopyNode.class, nonLoc(nodeToCopyID));
			}
			return false;
		}
		
		if (targetTemplate.getNode(predID) == null || targetTemplate.getNode(succID) == null) {
			
			if (checkReport != null) {
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE,
						new URI[0], "TemplateNotContainNodes", BUNDLE, CopyNode.class, nonLoc(predID), nonLoc(succID));
			}
			return false;
		}
		return true;
	}
}
