package de.bellero.adept2.core.changeoperations;

import static de.bellero.adept2.model.common.i18n.NonLocalisedString.nonLoc;
import static de.bellero.adept2.model.globals.ActivityConstants.AccessType.READ;
import static de.bellero.adept2.model.globals.ActivityConstants.AccessType.WRITE;
import static de.bellero.adept2.model.globals.ProcessConstants.NodeState.NS_ACTIVATED;
import static de.bellero.adept2.model.globals.ProcessConstants.NodeState.NS_ACTIVATED_SUPPR;
import static de.bellero.adept2.model.globals.ProcessConstants.NodeState.NS_NOT_ACTIVATED;
import static de.bellero.adept2.model.globals.ProcessConstants.NodeType.NT_NORMAL;
import static de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools.getNodeIdentifier;

import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.DataMappingType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.util.CheckReport;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of the "Assign Empty Embedded Subprocess" change operation.<br>
 * <br>
 * Assignment of an empty embedded subprocess to an normal activity of a template or instance.<br>
 * <br>
 * <i>ONLY THE PUBLIC METHODS ARE TO BE USED!</i>
 * 
 */
public class AssignEmptyEmbeddedSubprocess {
	
	private static final String	MY_INSTANCE_NAME						= "AssignEmptyEmbeddedSubProcess";
	
	private static final String	CHECK_ID								= "Assign Empty Embedded SubProcess";
	private static final String	BUNDLE									= "de.bellero.adept2.core.changeoperations.COBundle";
	
	/**
	 * Checks if an empty embedded subprocess can be connected to a normal process node of the given template. This can
	 * only be done if the node does not have any embedded business process. This method only checks preconditions which
	 * have to be validated prior to the execution of the change operation (and their side effects). Syntactic
	 * correctness of the change must be ensured by the caller or rolled back by him/her afterwards.
	 */
	public static boolean isPossible(Template processTemplate, final int processNodeID) {
		
		// With a null report, the result is only the boolean and no entries are recorded.
		return isPossible(processTemplate, processNodeID, null);
	}
	
	/**
	 * Checks if an empty embedded subprocess can be connected to a normal process node of the given template. This can
	 * only be done if the node does not have any embedded business process. This method only checks preconditions which
	 * have to be validated prior to the execution of the change operation (and their side effects). Syntactic
	 * correctness of the change must be ensured by the caller or rolled back by him/her afterwards.
	 */
	public static boolean isPossible(Template processTemplate, final int processNodeID, final CheckReport checkReport) {
		
		// Existence is checked first, because the later checks call methods on the node and assume
		// it is non-null.
		if (!enoughParameter(processNodeID, processTemplate, checkReport)) {
			return false;
		}
		
		NodeType nt = processTemplate.getNodeType(processNodeID);
		if (nt != NT_NORMAL) {
			if (checkReport != null) {
				URI[] toFix = { getNodeIdentifier(checkReport.getBase(), processTemplate.getNode(processNodeID)) };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, toFix,
						"NormalProcessNode", BUNDLE, AssignEmptyEmbeddedSubprocess.class, nonLoc(processTemplate.getNodeType(processNodeID)));
			}
			return false;
		}
		
		// A node may carry only one executable business process, so a node that already has one is
		// rejected.
		if (processTemplate.getNode(processNodeID).getExecutableBusinessProcess() != null) {
			if (checkReport != null) {
				URI[] toFix = { getNodeIdentifier(checkReport.getBase(), processTemplate.getNode(processNodeID)) };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, toFix,
						"NodeWithEBP", BUNDLE, AssignEmptyEmbeddedSubprocess.class);
			}
			return false;
		}
		
		return true;
		
	}
	
	/**
	 * Checks if an empty embedded subprocess can be connected to a normal process node of the given instance. This can
	 * only be done if the node does not have any embedded business process and is either activated or not activated.
	 * This method only checks preconditions which have to be validated prior to the execution of the change operation
	 * (and their side effects). Syntactic correctness of the change must be ensured by the caller or rolled back by
	 * him/her afterwards.
	 */
	public static boolean isPossible(Instance processInstance, final int processNodeID) {
		
		return isPossible(processInstance, processNodeID, null);
	}
	
	/**
	 * Checks if an empty embedded subprocess can be connected to a normal process node of the given instance. This can
	 * only be done if the node does not have any embedded business process and is either activated or not activated.
	 * This method only checks preconditions which have to be validated prior to the execution of the change operation
	 * (and their side effects). Syntactic correctness of the change must be ensured by the caller or rolled back by
	 * him/her afterwards.
	 */
	public static boolean isPossible(Instance processInstance, final int processNodeID, final CheckReport checkReport) {
		
		// Existence is checked against the instance's template, while the node state below comes
		// from the instance itself.
		if (!enoughParameter(processNodeID, processInstance.getTemplate(), checkReport)) {
			return false;
		}
		
		NodeState ns = processInstance.getNodeState(processNodeID);
		// Only nodes that are activated, activated and suppressed, or not activated are accepted;
		// a node in any other state is rejected before the template checks run.
		if (ns != NS_ACTIVATED && ns != NS_ACTIVATED_SUPPR && ns != NS_NOT_ACTIVATED) {
			if (checkReport != null) {
				Node nodeInTemplate = processInstance.getTemplate().getNode(processNodeID);
				URI[] toFix = { getNodeIdentifier(checkReport.getBase(), nodeInTemplate) };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, toFix,
						"SubprocessAssignmentType", BUNDLE, AssignEmptyEmbeddedSubprocess.class, nodeInTemplate,
						nonLoc(processInstance.getNodeState(processNodeID)));
			}
			return false;
		}
		
		// The structural checks on the template (node type and no existing subprocess) are shared
		// with the template variant and report into the same check report.
		return isPossible(processInstance.getTemplate(), processNodeID, checkReport);
		
	}
	
	/**
	 * Assigns an empty embedded subprocess to a normal process node within the given template. This can only be done if
	 * the node does not have any embedded business process already.
	 */
	public static void performOperation(SessionToken token, ChangeableTemplate processTemplate, final int processNodeID) {
		
		performOperation(token, processTemplate, processNodeID, null);
	}
	
	/**
	 * Assigns an empty embedded subprocess to a normal process node within the given template. This can only be done if
	 * the node does not have any embedded business process already.
	 */
	public static void performOperation(SessionToken token, ChangeableTemplate processTemplate, final int processNodeID,
			final UpdateManager updateManager) {
		
		// The cast selects the protected overload; without it, this call would resolve to this
		// same method and recurse forever.
		performOperation(token, (ChangePrimitives) processTemplate, processNodeID, updateManager);
	}
	
	/**
	 * Assigns an empty embedded subprocess to a normal process node within the given instance. This can only be done if
	 * the node does not have any embedded business process already.
	 */
	public static void performOperation(SessionToken token, ChangeableInstance processInstance, final int processNodeID) {
		
		performOperation(token, processInstance, processNodeID, null);
	}
	
	/**
	 * Assigns an empty embedded subprocess to a normal process node within the given instance. This can only be done if
	 * the node does not have any embedded business process already.
	 */
	public static void performOperation(SessionToken token, ChangeableInstance processInstance, final int processNodeID,
			final UpdateManager updateManager) {
		
		// The cast selects the protected overload; without it, this call would resolve to this
		// same method and recurse forever.
		performOperation(token, (ChangePrimitives) processInstance, processNodeID, updateManager);
	}
	
	/**
	 * Assigns an empty embedded subprocess to a normal process node within the given process graph. This can only be
	 * done if the node does not have any embedded business process already.
	 */
	protected static void performOperation(SessionToken token, ChangePrimitives processGraph,
			final int processNodeID, final UpdateManager updateManager) {
		
		// For an instance, nodes and data elements are read from its template, while the change
		// itself is applied to processGraph so that instance changes go through the instance.
		Template processTemplate = (processGraph instanceof ChangeableInstance ? ((ChangeableInstance) processGraph)
				.getTemplate() : (ChangeableTemplate) processGraph);
		
		// The node's current read and write data elements are collected first; they become the
		// inputs and outputs of the new subprocess and are mapped back to the same elements
		// afterwards.
		int[] readDataElements = processTemplate.getDataElementsForNode(processNodeID, READ);
		int[] writeDataElements = processTemplate.getDataElementsForNode(processNodeID, AccessType.WRITE);
		List<DataElement> readDataElementList = new ArrayList<DataElement>();
		List<DataElement> writeDataElementList = new ArrayList<DataElement>();
		for (int i = 0; i < readDataElements.length; i++) {
			readDataElementList.add(processTemplate.getDataElement(readDataElements[i]));
		}
		for (int i = 0; i < writeDataElements.length; i++) {
			writeDataElementList.add(processTemplate.getDataElement(writeDataElements[i]));
		}
		
		try {
			ProcessModelFactory pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
			// The next line casts the created template to ChangeableTemplate and edits it, so
			// changeable objects are requested here.
			pmf.setCreateChangeable(true);
			
			ChangeableTemplate subTemplate = (ChangeableTemplate) pmf.createNullTemplate(processTemplate.getSupervisorAgent());
			subTemplate.setName("Subprocess of node: " + processTemplate.getNode(processNodeID).getName());
			// create data elements in sub-process:
			for (DataElement readDataElement : readDataElementList) {
				DataElement newDE = subTemplate.addDataElement(readDataElement);
				// Each element the node reads is written by the subprocess start node, so every
				// input has a writer inside the subprocess.
				InsertDataEdge.performOperation(token, subTemplate, subTemplate.getStartNode(), newDE, WRITE, null);
			}
			for (DataElement writeDataElement : writeDataElementList) {
				DataElement newDE = subTemplate.addDataElement(writeDataElement);
				// Each element the node writes is read by the subprocess end node, so every output
				// is consumed there before it is handed back.
				InsertDataEdge.performOperation(token, subTemplate, subTemplate.getEndNode(), newDE, AccessType.READ, null);
			}
			
			ExecutionControlProperties executionControlProperties = new ExecutionControlProperties(true, false, false);
			PluginDataContainer pluginData = subTemplate;
			Map<String, String> userAttributes = subTemplate.getUserAttributes();
			ExecutableBusinessProcess executableBusinessProcess = pmf.createEmbeddedProcess(subTemplate, processTemplate.getID(), null, null, null,
					executionControlProperties, pluginData, userAttributes);
			
			Map<ProcessModelParameter, Integer> readParameterMapping = new HashMap<ProcessModelParameter, Integer>();
			Map<ProcessModelParameter, Integer> writeParameterMapping = new HashMap<ProcessModelParameter, Integer>();
			for (DataElement readDataElement : readDataElementList) {
				// The parameter is looked up by the data element's name, which matches the element
				// copied into the subprocess above. Keys are subprocess parameters and values are
				// data element IDs of the parent template.
				readParameterMapping.put(executableBusinessProcess.getParameter(readDataElement.getName(), AccessType.READ),
						readDataElement.getID());
			}
			for (DataElement writeDataElement : writeDataElementList) {
				writeParameterMapping.put(executableBusinessProcess.getParameter(writeDataElement.getName(), AccessType.WRITE),
						writeDataElement.getID());
			}
			
			Map<AccessType, Map<ProcessModelParameter, Integer>> paramsWithExistingDEs = new HashMap<AccessType, Map<ProcessModelParameter, Integer>>();
			paramsWithExistingDEs.put(AccessType.READ, readParameterMapping);
			paramsWithExistingDEs.put(AccessType.WRITE, writeParameterMapping);
			
			// Left empty because every parameter gets an existing data element, so no new data
			// elements are created for the parent.
			Map<AccessType, Map<ProcessModelParameter, DataMappingType>> paramsWithoutExistingDEs = new HashMap<AccessType, Map<ProcessModelParameter, DataMappingType>>();
			AssignExecutableBusinessProcess.performOperation(token, processGraph, processTemplate.getNode(processNodeID),
					executableBusinessProcess, paramsWithoutExistingDEs, paramsWithExistingDEs, updateManager);
			
		} catch (ServiceNotKnownException snke) {
			// Wrapped in a runtime exception so the public methods do not have to declare the
			// checked lookup failure.
			throw new RTServiceNotKnownException(snke);
		}
	}
	
	private static boolean enoughParameter(final int processNodeID, Template processTemplate, final CheckReport checkReport) {
		
		if (processTemplate.getNode(processNodeID) == null) {
			
			if (checkReport != null) {
				// An empty URI array is passed because there is no node to point the entry at.
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE,
						new URI[0], "TemplateInstanceNotContainGivenNode", BUNDLE, AssignEmptyEmbeddedSubprocess.class,
						nonLoc(processNodeID));
			}
			return false;
		}
		return true;
	}
}
