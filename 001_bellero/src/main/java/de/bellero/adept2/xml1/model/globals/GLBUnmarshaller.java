package de.bellero.adept2.xml1.model.globals;

import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceMigrationStatus;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateBuildtimeState;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateUsage;
import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemState;
import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemUpdateType;

import org.w3c.dom.Node;

/**
 * Reads the constants of the models from xml1 documents: each node holds the name of a constant.
 */
public class GLBUnmarshaller {

	/**
	 * @param node the node holding the name
	 * @return the access type
	 */
	public static AccessType unmarshalAccessType(final Node node) {
		return AccessType.valueOf(node.getTextContent());
	}

	/**
	 * @param node the node holding the name
	 * @return the data type
	 */
	public static AdeptDataType unmarshalAdeptDataType(final Node node) {
		return AdeptDataType.valueOf(node.getTextContent());
	}

	/**
	 * @param node the node holding the name
	 * @return the kind of executable business process
	 */
	public static EBPType unmarshalEBPType(final Node node) {
		return EBPType.valueOf(node.getTextContent());
	}

	/**
	 * @param node the node holding the name
	 * @return the edge type
	 */
	public static EdgeType unmarshalEdgeType(final Node node) {
		return EdgeType.valueOf(node.getTextContent());
	}

	/**
	 * @param node the node holding the name
	 * @return the execution mode
	 */
	public static ExecutionMode unmarshalExecutionMode(final Node node) {
		return ExecutionMode.valueOf(node.getTextContent());
	}

	/**
	 * @param node the node holding the name
	 * @return the execution status of an instance
	 */
	public static InstanceExecutionStatus unmarshalInstanceExecutionStatus(final Node node) {
		return InstanceExecutionStatus.valueOf(node.getTextContent());
	}

	/**
	 * @param node the node holding the name
	 * @return the migration status of an instance
	 */
	public static InstanceMigrationStatus unmarshalInstanceMigrationStatus(final Node node) {
		return InstanceMigrationStatus.valueOf(node.getTextContent());
	}

	/**
	 * @param node the node holding the name
	 * @return the node state
	 */
	public static NodeState unmarshalNodeState(final Node node) {
		return NodeState.valueOf(node.getTextContent());
	}

	/**
	 * @param node the node holding the name
	 * @return the node type
	 */
	public static NodeType unmarshalNodeType(final Node node) {
		return NodeType.valueOf(node.getTextContent());
	}

	/**
	 * @param node the node holding the name
	 * @return the build-time state of a template
	 */
	public static TemplateBuildtimeState unmarshalTemplateBuildtimeState(final Node node) {
		return TemplateBuildtimeState.valueOf(node.getTextContent());
	}

	/**
	 * @param node the node holding the name
	 * @return the usage of a template as subprocess
	 */
	public static TemplateUsage unmarshalTemplateUsage(final Node node) {
		return TemplateUsage.valueOf(node.getTextContent());
	}

	/**
	 * @param node the node holding the name
	 * @return the state of a worklist item
	 */
	public static WorklistItemState unmarshalWorklistItemState(final Node node) {
		return WorklistItemState.valueOf(node.getTextContent());
	}

	/**
	 * @param node the node holding the name
	 * @return the kind of a worklist item update
	 */
	public static WorklistItemUpdateType unmarshalWorklistItemUpdateType(final Node node) {
		return WorklistItemUpdateType.valueOf(node.getTextContent());
	}
}
