/*
 * Checks and applies setting or removing a named user attribute on a user attribute container of a
 * template or instance. isPossible requires a container and a name. For an instance it also
 * requires a node container to be activated, activated-suppressed or not activated, and it records
 * failures in an optional CheckReport. performOperation removes the attribute when the value is
 * null and otherwise sets it through the graph's change primitives. When an UpdateManager is
 * supplied, it then fires a container-specific and a process-wide change event.
 */
package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.logging.Logger;

public class UpdateUserAttribute {
	protected static final Logger logger = LoggerTools.getLogger(UpdateUserAttribute.class);

	private static final String CHECK_ID = "Update User Attribute";
	private static final String BUNDLE = "de.bellero.adept2.core.changeoperations.COBundle";

	public static boolean isPossible(Template template, UserAttributeContainer attributeContainer, String name,
			String value) {
		return isPossible(template, attributeContainer, name, value, null);
	}

	/**
	 * Only the container and name are required. The value may be null, which performOperation
	 * treats as removal, and the template argument is not read.
	 */
	public static boolean isPossible(Template template, UserAttributeContainer attributeContainer, String name,
			String value, CheckReport checkReport) {
		if (!UpdateUserAttribute.enoughParameter(attributeContainer, name, checkReport)) {
			return false;
		}
		return true;
	}

	public static boolean isPossible(ChangeableInstance instance, UserAttributeContainer attributeContainer,
			String name, String value) {
		return isPossible(instance, attributeContainer, name, value, null);
	}

	public static boolean isPossible(ChangeableInstance instance, UserAttributeContainer attributeContainer,
			String name, String value, CheckReport checkReport) {
		// Parameters are checked first, so a null container is reported as missing before any node
		// state lookup. The template overload at the end repeats the check, which adds no entry
		// when it passes.
		if (!UpdateUserAttribute.enoughParameter(attributeContainer, name, checkReport)) {
			return false;
		}

		if (attributeContainer instanceof Node) {
			int nodeID = ((Node) attributeContainer).getID();
			// Any node state other than these three blocks the change. The failure entry names the
			// node's NodeState element and passes the current state as a non-localised argument.
			if (instance.getNodeState(nodeID) != ProcessConstants.NodeState.NS_ACTIVATED
					&& instance.getNodeState(nodeID) != ProcessConstants.NodeState.NS_ACTIVATED_SUPPR
					&& instance.getNodeState(nodeID) != ProcessConstants.NodeState.NS_NOT_ACTIVATED) {
				if (checkReport != null) {
					Node node = instance.getTemplate().getNode(nodeID);
					URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(),
							node, "NodeState") };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE,
							affectedElements, "FalseStateOfNodeWithUserAttributeContainer", BUNDLE,
							UpdateUserAttribute.class, node,
							NonLocalisedString.nonLoc(instance.getNodeState(nodeID)));
				}
				return false;
			}

		}
		return isPossible(instance.getTemplate(), attributeContainer, name, value, checkReport);
	}

	public static void performOperation(ChangeableTemplate template, UserAttributeContainer attributeContainer,
			String name, String value) {
		performOperation(template, attributeContainer, name, value, null);
	}

	public static void performOperation(ChangeableTemplate template, UserAttributeContainer attributeContainer,
			String name, String value, UpdateManager updateManager) {
		// Both public forms reach the protected method through ChangePrimitives, the only type
		// that method uses.
		performOperation((ChangePrimitives) template, attributeContainer, name, value, updateManager);

	}

	public static void performOperation(ChangeableInstance instance, UserAttributeContainer attributeContainer,
			String name, String value) {
		performOperation(instance, attributeContainer, name, value, null);
	}

	public static void performOperation(ChangeableInstance instance, UserAttributeContainer attributeContainer,
			String name, String value, UpdateManager updateManager) {
		performOperation((ChangePrimitives) instance, attributeContainer, name, value, updateManager);

	}

	protected static void performOperation(ChangePrimitives processGraph, UserAttributeContainer attributeContainer,
			String name, String value, UpdateManager updateManager) {
		logger.info("calling change primitive updateUserAttribute");
		// a null value removes the attribute
		if (value == null) {
			// Removal and update are separate primitives, so the same operation covers both cases
			// depending only on whether value is null.
			processGraph.removeUserAttribute(attributeContainer, name);
		} else {
			processGraph.updateUserAttribute(attributeContainer, name, value);
		}

		if (updateManager != null) {
			Object changedProperty = null;
			// The tests run in the order Node, Instance, DataElement, Activity, Template. A
			// container matching several types gets the first match's property. Instance and
			// Template both map to PROCESS_USER_ATTRIB.
			if (attributeContainer instanceof Node) {
				changedProperty = UpdateManager.NodeProperties.NODE_USER_ATTRIB;
			} else if (attributeContainer instanceof Instance) {
				changedProperty = UpdateManager.ProcessProperties.PROCESS_USER_ATTRIB;
			} else if (attributeContainer instanceof DataElement) {
				changedProperty = UpdateManager.DataElementProperties.DE_USER_ATTRIB;
			} else if (attributeContainer instanceof Activity) {
				changedProperty = UpdateManager.ActivityProperties.ACTIVITY_USER_ATTRIB;
			} else if (attributeContainer instanceof Template) {
				changedProperty = UpdateManager.ProcessProperties.PROCESS_USER_ATTRIB;
			}

			// The container event goes out first, then a second event marks the whole graph as
			// changed with PROCESS.
			updateManager.firePropertyChange(attributeContainer, changedProperty);
			updateManager.firePropertyChange(processGraph, UpdateManager.ProcessProperties.PROCESS);
		}
	}

	private static boolean enoughParameter(UserAttributeContainer attributeContainer, String name,
			CheckReport checkReport) {
		// Unlike the plugin data check, an empty name passes here and value is never inspected.
		// Only a null container or a null name fails, with a single message naming no affected
		// elements.
		if (attributeContainer == null || name == null) {
			if (checkReport != null) {
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE,
						new URI[0], "NotEnoughElementsUACAndAttrAreNeeded", BUNDLE, UpdateUserAttribute.class);
			}
			return false;
		}
		return true;
	}

}
