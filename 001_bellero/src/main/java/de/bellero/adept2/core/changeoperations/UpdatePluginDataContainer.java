/*
 * Checks and applies an update of one plugin data entry, keyed by an extension point ID and a
 * plugin data ID, on a plugin data container of a template or instance. Callers ask isPossible
 * first. For an instance it rejects a node container in the wrong state, then runs the shared
 * parameter check, adding localised failure entries to an optional CheckReport. performOperation
 * hands the update to the graph's change primitive and, when an UpdateManager is given, fires two
 * property-change events. The overloads without a report or manager pass null, which skips
 * reporting or event firing.
 */
package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants;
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

public class UpdatePluginDataContainer {
	protected static final Logger logger = LoggerTools.getLogger(UpdatePluginDataContainer.class);

	/**
	 * CHECK_ID tags every report entry this class adds, and BUNDLE names the resource bundle the
	 * message keys below are localised from.
	 */
	private static final String CHECK_ID = "Update Plugin Data Container";
	private static final String BUNDLE = "de.bellero.adept2.core.changeoperations.COBundle";

	public static boolean isPossible(Template template, PluginDataContainer pluginContainer, String extensionPointID,
			String pluginDataID, PluginData pluginData) {
		return isPossible(template, pluginContainer, extensionPointID, pluginDataID, pluginData, null);
	}

	/**
	 * For a template only the parameters are checked. The template argument itself is not read, so
	 * every template gives the same answer for the same parameters.
	 */
	public static boolean isPossible(Template template, PluginDataContainer pluginContainer, String extensionPointID,
			String pluginDataID, PluginData pluginData, CheckReport checkReport) {
		if (!UpdatePluginDataContainer.enoughParameter(pluginContainer, extensionPointID, pluginDataID, pluginData,
				checkReport)) {
			return false;
		}
		return true;
	}

	public static boolean isPossible(ChangeableInstance instance, PluginDataContainer pluginContainer,
			String extensionPointID, String pluginDataID, PluginData pluginData) {
		return isPossible(instance, pluginContainer, extensionPointID, pluginDataID, pluginData, null);
	}

	public static boolean isPossible(ChangeableInstance instance, PluginDataContainer pluginContainer,
			String extensionPointID, String pluginDataID, PluginData pluginData, CheckReport checkReport) {
		// A node container is only changeable while its node is activated, activated-suppressed or
		// not activated. Any other container type skips this test. A null container fails
		// instanceof and goes straight to the parameter check.
		if (pluginContainer instanceof Node) {
			int nodeID = ((Node) pluginContainer).getID();
			if (instance.getNodeState(nodeID) != ProcessConstants.NodeState.NS_ACTIVATED
					&& instance.getNodeState(nodeID) != ProcessConstants.NodeState.NS_ACTIVATED_SUPPR
					&& instance.getNodeState(nodeID) != ProcessConstants.NodeState.NS_NOT_ACTIVATED) {
				if (checkReport != null) {
					Node node = instance.getTemplate().getNode(nodeID);
					// The entry points at the node's NodeState element and carries the node and
					// its current state as message arguments.
					URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(),
							node, "NodeState") };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE,
							affectedElements, "FalseStateOfNodeWithChangedPlugInDataContainer", BUNDLE,
							UpdatePluginDataContainer.class, instance.getTemplate().getNode(nodeID),
							NonLocalisedString.nonLoc(instance.getNodeState(nodeID)));
				}
				return false;
			}
		}
		// Parameters are checked only after the state test passes, so a node in a wrong state
		// yields just the state failure, even if the IDs are also missing.
		return isPossible(instance.getTemplate(), pluginContainer, extensionPointID, pluginDataID, pluginData,
				checkReport);
	}

	public static void performOperation(ChangeableTemplate template, PluginDataContainer pluginContainer,
			String extensionPointID, String pluginDataID, PluginData pluginData) {
		performOperation(template, pluginContainer, extensionPointID, pluginDataID, pluginData, null);
	}

	public static void performOperation(ChangeableTemplate template, PluginDataContainer pluginContainer,
			String extensionPointID, String pluginDataID, PluginData pluginData, UpdateManager updateManager) {
		// The cast sends both public forms to the shared protected method, which works on
		// ChangePrimitives alone.
		performOperation((ChangePrimitives) template, pluginContainer, extensionPointID, pluginDataID, pluginData,
				updateManager);

	}

	public static void performOperation(ChangeableInstance instance, PluginDataContainer pluginContainer,
			String extensionPointID, String pluginDataID, PluginData pluginData) {
		performOperation(instance, pluginContainer, extensionPointID, pluginDataID, pluginData, null);
	}

	public static void performOperation(ChangeableInstance instance, PluginDataContainer pluginContainer,
			String extensionPointID, String pluginDataID, PluginData pluginData, UpdateManager updateManager) {
		performOperation((ChangePrimitives) instance, pluginContainer, extensionPointID, pluginDataID, pluginData,
				updateManager);

	}

	protected static void performOperation(ChangePrimitives processGraph, PluginDataContainer pluginContainer,
			String extensionPointID, String pluginDataID, PluginData pluginData, UpdateManager updateManager) {
		logger.info("calling change primitive updatePluginDataContainer");
		// The change is applied before any event is built. So for an unsupported container type
		// with a manager present, the data is already updated when the exception below is thrown.
		// Without a manager, no type is checked at all.
		processGraph.updatePluginDataContainer(pluginContainer, extensionPointID, pluginDataID, pluginData);
		if (updateManager != null) {
			Object changedProperty;
			if (pluginContainer instanceof Node) {
				changedProperty = UpdateManager.NodeProperties.NODE_PLUG_IN_DATA;
			} else if ((pluginContainer instanceof Template) || (pluginContainer instanceof Instance)) {
				changedProperty = UpdateManager.ProcessProperties.PROCESS_PLUG_IN_DATA;
			} else if (pluginContainer instanceof DataElement) {
				changedProperty = UpdateManager.DataElementProperties.DE_PLUG_IN_DATA;
			} else {
				throw new IllegalArgumentException("not implemented yet for " + pluginContainer.getClass()); //$NON-NLS-1$
			}
			// Listeners get the container-specific property change first, then a general PROCESS
			// change on the whole graph.
			updateManager.firePropertyChange(pluginContainer, changedProperty);
			updateManager.firePropertyChange(processGraph, UpdateManager.ProcessProperties.PROCESS);
		}
	}

	private static boolean enoughParameter(PluginDataContainer pluginContainer, String extensionPointID,
			String pluginDataID, PluginData pluginData, CheckReport checkReport) {
		// A null container and a null or empty ID all fail with one shared message that names no
		// affected elements.
		if (pluginContainer == null || extensionPointID == null || extensionPointID.equals("") || pluginDataID == null
				|| pluginDataID.equals("")) {
			if (checkReport != null) {
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE,
						new URI[0], "NotEnoughElementsMoreElementsAreNeeded", BUNDLE, UpdatePluginDataContainer.class);
			}
			return false;
		}
		// A null pluginData is accepted only when the container already holds data under
		// pluginDataID. Passing null for an ID the container lacks fails as an incorrect element
		// combination.
		if (pluginData == null && pluginContainer.getPluginData(pluginDataID) == null) {
			if (checkReport != null) {
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE,
						new URI[0], "IncorrectElementCombination", BUNDLE, UpdatePluginDataContainer.class);
			}
			return false;
		}
		return true;
	}
}
