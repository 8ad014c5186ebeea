/*
 * Rebuilds execution-model objects, such as execution contexts, persisted executable instances,
 * activity, lightweight and top-level process instances, enquiries, exceptions and votes, from DOM
 * elements. Every object is created through the given ExecutionFactory, and nested parts are
 * decoded by the helper unmarshallers for session management, common, globals, data management and
 * process model types. Two reading styles are used. The activity, LWP and TLP readers and the
 * execution-context loop accept children in any order and dispatch on tag name.
 * unmarshalExecutableInstance, unmarshalEnquiry and the exception readers read a fixed sequence,
 * where each optional element is tested by tag before the cursor moves on.
 * unmarshalExecutionContext is the top-level entry and picks one of the three instance readers
 * from the xsi:type of its ebpInstance element.
 */
package de.bellero.adept2.xml1.model.execution;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.defaultimplementation.xml.DtmUnmarshaller;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.AgentUnknownException;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutableBusinessProcessInstance;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.execution.LightWeightProcessInstance;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.execution.Vote;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.DecisionStatement;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.util.NullArgumentException;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.xml.XMLHelperTools;
import de.bellero.adept2.xml1.base.sessionmanagement.SMUnmarshaller;
import de.bellero.adept2.xml1.model.common.CMNUnmarshaller;
import de.bellero.adept2.xml1.model.globals.GLBUnmarshaller;
import de.bellero.adept2.xml1.model.processmodel.PMUnmarshaller;
import de.bellero.adept2.xml1.util.BasicUnmarshaller;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class is responsible for unmarshalling objects of Java model package <code>de.bellero.adept2.model.execution</code>.
 */
public class EXMUnmarshaller {

	/**
	 * Returns an {@link ExecutionContext} object representing the serialized object described in the given XML node.
	 *
	 * @param pmf            the process model factory that should be used to create process model objects
	 * @param ef             the execution factory to be used for creating the execution context
	 * @param executionContext the node to be unmarshalled
	 * @return an execution context
	 * @throws IOException if the XML is invalid
	 */
	public static ExecutionContext unmarshalExecutionContext(ProcessModelFactory pmf, ExecutionFactory ef, Node executionContext)
			throws IOException {
		// The agent is read by position from the first child element, so it has to come before
		// every other child. The tag-driven loop below starts at the element after it.
		Element child = XMLHelperTools.getElement(executionContext.getFirstChild());
		QualifiedAgent agent = SMUnmarshaller.unmarshalQualifiedAgent(child);
		child = XMLHelperTools.nextElement(child);

		// Each value below stays null (resume stays false) when its element is absent, and the
		// factory receives it like that. If an element appears twice, the later one overwrites the
		// earlier one, because the loop only reassigns.
		ExecutableBusinessProcessInstance ebpInstance = null;
		DataContainer dataContainer = null;
		ProcessConstants.ExecutionMode executionMode = null;
		boolean resume = false;
		Enquiry currentEnquiry = null;
		Enquiry repliedEnquiry = null;
		Map<String, Set<String>> supportedPlugins = null;
		Map<String, PluginData> pluginDatas = null;
		Map<String, String> userAttributes = null;
		// Apart from the leading agent, the children may come in any order here. Elements whose
		// tag matches none of the branches are skipped without error.
		while (child != null) {
			if (XMLHelperTools.hasTagName(child, "ebpInstance")) {
				// The instance kind comes from the xsi:type attribute. Matching by suffix lets
				// namespace-prefixed type names match. A type with none of these suffixes leaves
				// ebpInstance null.
				String type = child.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "type");
				if (type.endsWith("ActivityInstance")) {
					ebpInstance = unmarshalActivityInstance(pmf, ef, child);
				} else if (type.endsWith("LWPInstance")) {
					ebpInstance = unmarshalLWPInstance(pmf, ef, child);
				} else if (type.endsWith("TLPInstance")) {
					ebpInstance = unmarshalTLPInstance(pmf, ef, child);
				}
			} else if (XMLHelperTools.hasTagName(child, "dataContainer")) {
				dataContainer = DtmUnmarshaller.unmarshalDataContainer(child);
			} else if (XMLHelperTools.hasTagName(child, "executionMode")) {
				executionMode = GLBUnmarshaller.unmarshalExecutionMode(child);
			} else if (XMLHelperTools.hasTagName(child, "resume")) {
				resume = BasicUnmarshaller.unmarshalBoolean(child);
			} else if (XMLHelperTools.hasTagName(child, "currentEnquiry")) {
				// Both the current and the replied enquiry use the same enquiry layout. Only the
				// wrapping tag name tells them apart.
				currentEnquiry = unmarshalEnquiry(ef, child);
			} else if (XMLHelperTools.hasTagName(child, "repliedEnquiry")) {
				repliedEnquiry = unmarshalEnquiry(ef, child);
			} else if (XMLHelperTools.hasTagName(child, "pluginDataContainer")) {
				// One container element yields both plugin maps. Without it, both stay null here,
				// whereas unmarshalExecutableInstance defaults them to empty maps.
				PluginDataContainer pdc = CMNUnmarshaller.unmarshalPluginDataContainer(pmf, child);
				supportedPlugins = pdc.getSupportedPlugins();
				pluginDatas = pdc.getPluginDatas();
			} else if (XMLHelperTools.hasTagName(child, "userAttributes")) {
				userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
			}
			child = XMLHelperTools.nextElement(child);
		}
		// No value is checked for presence before this call, so a missing ebpInstance or
		// dataContainer reaches the factory as null.
		return ef.getExecutionContext(agent, ebpInstance, dataContainer, executionMode, resume, currentEnquiry,
				repliedEnquiry, supportedPlugins, pluginDatas, userAttributes);
	}

	/**
	 * Reads a persisted instance whose children follow a fixed order. The mandatory elements are
	 * read by position. Each optional element is tested by tag and only then consumed. A caller
	 * may pass origTemplate as null only if the XML embeds its own template element. Otherwise the
	 * method throws NullArgumentException further down.
	 */
	static ExecutableInstance unmarshalExecutableInstance(ProcessModelFactory pmf, ExecutionFactory ef, Element node,
			Template origTemplate) throws IOException {
		// getAttribute yields no UUID text when the attribute is missing, so a missing or
		// malformed id or logID makes UUID.fromString throw IllegalArgumentException.
		UUID instanceID = UUID.fromString(node.getAttribute("id"));
		UUID logID = UUID.fromString(node.getAttribute("logID"));
		// From here on, each nextElement call advances exactly one element. The order is name,
		// base template ID, creation time, modified flag, template ID. A missing or reordered
		// element shifts every later read onto the wrong tag.
		Element child = XMLHelperTools.getElement(node.getFirstChild());
		String instanceName = child.getTextContent();
		child = XMLHelperTools.nextElement(child);
		UUID baseTemplateID = BasicUnmarshaller.unmarshalUUID(child);
		child = XMLHelperTools.nextElement(child);
		long creationTime = BasicUnmarshaller.unmarshalLong(child);
		child = XMLHelperTools.nextElement(child);
		boolean modified = BasicUnmarshaller.unmarshalBoolean(child);
		child = XMLHelperTools.nextElement(child);

		// The stored template ID is read in every case, even when no template object was supplied,
		// so the element must always be present.
		UUID templateID = BasicUnmarshaller.unmarshalUUID(child);
		if (origTemplate != null) {
			// We already have a Template object. In this case, the check whether the
			// template used during execution and the original template match must not
			// be omitted!
			if (!templateID.equals(origTemplate.getID())) {
				throw new IllegalArgumentException("The UUIDs of the provided template does not match the stored ID.");
			}
		}
		child = XMLHelperTools.nextElement(child);
		// An embedded template element replaces origTemplate without its ID being compared to
		// templateID. The mismatch check above covers only a template supplied by the caller.
		Template template = origTemplate;
		if (XMLHelperTools.hasTagName(child, "template")) {
			template = PMUnmarshaller.unmarshalTemplate(pmf, child);
			child = XMLHelperTools.nextElement(child);
		}
		// This is reached with null only if origTemplate was null and no template element followed
		// the template ID.
		if (template == null)
			throw new NullArgumentException(
					"The provided instance file references a template, but the template parameter is null.");

		// The supervisor and the initiator are both mandatory and are read in this order, directly
		// after the template part.
		QualifiedAgent supervisorAgent = SMUnmarshaller.unmarshalQualifiedAgent(child);
		child = XMLHelperTools.nextElement(child);
		QualifiedAgent initiatorAgent = SMUnmarshaller.unmarshalQualifiedAgent(child);
		child = XMLHelperTools.nextElement(child);
		// The parent reference is optional. It stays null when the next element is not an
		// ebpInstanceReference.
		EBPInstanceReference parentReference = null;
		if (XMLHelperTools.hasTagName(child, "ebpInstanceReference")) {
			parentReference = PMUnmarshaller.unmarshalEBPInstanceReference(pmf, child);
			child = XMLHelperTools.nextElement(child);
		}
		// When the element is absent, the listeners stay null rather than becoming an empty array.
		URI[] instanceStateListeners = null;
		if (XMLHelperTools.hasTagName(child, "instanceStateListener")) {
			instanceStateListeners = BasicUnmarshaller.unmarshalURIArray(child);
			child = XMLHelperTools.nextElement(child);
		}

		// Every map below is keyed by the nodeID attribute of an instanceNodeData element. A node
		// that lacks an optional element simply has no entry in the matching map.
		Map<Integer, ProcessConstants.NodeState> nodeStates = new HashMap<>();
		Map<Integer, Integer> nodeIterations = new HashMap<>();
		Map<Integer, ProcessConstants.ExecutionMode> executionModes = new HashMap<>();
		Map<Integer, Map<Integer, List<UUID>>> nodeLwpInstIds = new HashMap<>(); // node ID -> iteration -> IDs of
																					// the lwp instances
		Map<Integer, QualifiedAgent> nodePerformingAgents = new HashMap<>();
		Map<Integer, List<Enquiry>> currentEnquiries = new HashMap<>();
		Map<Integer, Enquiry> repliedEnquiries = new HashMap<>();
		Map<Integer, URI[]> runtimeManagerURIs = new HashMap<>();

		// Consumes consecutive instanceNodeData elements. The first element with another tag, or
		// the end, stops the loop, and child then points at that element for the plugin and
		// attribute checks below.
		for (; XMLHelperTools.hasTagName(child, "instanceNodeData"); child = XMLHelperTools.nextElement(child)) {
			int nodeID = XMLHelperTools.getParsedID(child.getAttribute("nodeID"));
			// Inside each node, the state and the iteration count are mandatory and read by
			// position. The optional parts must follow in exactly the order they are tested below,
			// or they are silently skipped.
			Element nodeDataChild = XMLHelperTools.getElement(child.getFirstChild());
			nodeStates.put(nodeID, GLBUnmarshaller.unmarshalNodeState(nodeDataChild));
			nodeDataChild = XMLHelperTools.nextElement(nodeDataChild);
			nodeIterations.put(nodeID, BasicUnmarshaller.unmarshalInteger(nodeDataChild));
			nodeDataChild = XMLHelperTools.nextElement(nodeDataChild);

			if (XMLHelperTools.hasTagName(nodeDataChild, "executionMode")) {
				// the execution mode can also be annotated for each instance node
				executionModes.put(nodeID, GLBUnmarshaller.unmarshalExecutionMode(nodeDataChild));
				nodeDataChild = XMLHelperTools.nextElement(nodeDataChild);
			}

			// A run of lwpInstanceData elements, each holding a single UUID. Collection stops at
			// the first element with another tag.
			List<UUID> currIt = new ArrayList<>();
			while (XMLHelperTools.hasTagName(nodeDataChild, "lwpInstanceData")) {
				currIt.add(BasicUnmarshaller.unmarshalUUID(nodeDataChild));
				nodeDataChild = XMLHelperTools.nextElement(nodeDataChild);
			}
			if (0 < currIt.size()) {
				// lwp instance IDs without iteration information belong to the current iteration of the node
				Map<Integer, List<UUID>> itMap = new HashMap<>(1);
				// Example: a node with iteration count 2 and two lwpInstanceData elements holding
				// a and b produces {2 -> [a, b]} for that node.
				itMap.put(nodeIterations.get(nodeID), currIt);
				nodeLwpInstIds.put(nodeID, itMap);
			}

			// lwp instance IDs stored per iteration
			Map<Integer, List<UUID>> itMap = new HashMap<>(); // map from iteration to ids for current node
			// Each lwpInstanceDataIteration element holds its iteration number as the first child,
			// followed by UUID elements. Example: iteration 1 with a and b, then iteration 3 with
			// c, gives {1 -> [a, b], 3 -> [c]}. A repeated iteration number overwrites the earlier
			// list.
			while (XMLHelperTools.hasTagName(nodeDataChild, "lwpInstanceDataIteration")) {
				currIt = new ArrayList<>(); // temporary object for current iteration
				Element iterationChild = XMLHelperTools.getElement(nodeDataChild.getFirstChild());
				int iteration = BasicUnmarshaller.unmarshalInteger(iterationChild);
				// Every element after the iteration number, up to the end of the wrapper, is read
				// as a UUID, whatever its tag.
				for (iterationChild = XMLHelperTools.getElement(iterationChild.getNextSibling()); null != iterationChild; iterationChild = XMLHelperTools
						.getElement(iterationChild.getNextSibling())) {
					currIt.add(BasicUnmarshaller.unmarshalUUID(iterationChild));
				}
				itMap.put(iteration, currIt);
				nodeDataChild = XMLHelperTools.nextElement(nodeDataChild);
			}
			// If a node has both the flat list and per-iteration data, this put replaces the map
			// built from the flat list for that node, so the flat IDs are no longer stored.
			if (0 < itMap.size()) {
				nodeLwpInstIds.put(nodeID, itMap);
			}

			// At most one performing agent is read per node.
			if (XMLHelperTools.hasTagName(nodeDataChild, "performingAgent")) {
				nodePerformingAgents.put(nodeID, SMUnmarshaller.unmarshalQualifiedAgent(nodeDataChild));
				nodeDataChild = XMLHelperTools.nextElement(nodeDataChild);
			}
			// Enquiry elements may repeat. A node with none gets no entry, rather than an empty
			// list.
			List<Enquiry> nodeCurrentEnquiries = new ArrayList<>();
			while (XMLHelperTools.hasTagName(nodeDataChild, "currentEnquiries")) {
				nodeCurrentEnquiries.add(unmarshalEnquiry(ef, nodeDataChild));
				nodeDataChild = XMLHelperTools.nextElement(nodeDataChild);
			}
			if (nodeCurrentEnquiries.size() > 0) {
				currentEnquiries.put(nodeID, nodeCurrentEnquiries);
			}
			// Only one replied enquiry is taken per node.
			if (XMLHelperTools.hasTagName(nodeDataChild, "repliedEnquiry")) {
				repliedEnquiries.put(nodeID, unmarshalEnquiry(ef, nodeDataChild));
				nodeDataChild = XMLHelperTools.nextElement(nodeDataChild);
			}

			// The runtime manager element is the last one read for a node. The cursor is not
			// advanced afterwards, so any further children of the node are ignored.
			if (XMLHelperTools.hasTagName(nodeDataChild, "runtimeManager")) {
				URI[] runtimeManager = BasicUnmarshaller.unmarshalURIArray(nodeDataChild);
				runtimeManagerURIs.put(nodeID, runtimeManager);
			}
		}
		// These default to empty maps instead of null, so the factory receives non-null maps when
		// the pluginDataContainer element is missing.
		Map<String, Set<String>> supportedPlugins = new HashMap<>();
		Map<String, PluginData> pluginDatas = new HashMap<>();

		if (XMLHelperTools.hasTagName(child, "pluginDataContainer")) {
			PluginDataContainer pdc = CMNUnmarshaller.unmarshalPluginDataContainer(pmf, child);
			supportedPlugins = pdc.getSupportedPlugins();
			pluginDatas = pdc.getPluginDatas();
			child = XMLHelperTools.nextElement(child);
		}

		Map<String, String> userAttributes = new HashMap<>();
		// userAttributes is the last element inspected. Any elements after it are ignored.
		if (XMLHelperTools.hasTagName(child, "userAttributes")) {
			userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
		}

		return ef.createExecutableInstanceLwpIts(instanceID, logID, instanceName, modified, baseTemplateID,
				template, supervisorAgent, initiatorAgent, parentReference, creationTime, nodeStates, executionModes,
				nodeIterations, nodeLwpInstIds, nodePerformingAgents, currentEnquiries, repliedEnquiries,
				instanceStateListeners, runtimeManagerURIs, supportedPlugins, pluginDatas, userAttributes);
	}

	/**
	 * Returns an {@link ActivityInstance} object representing the serialized object described in
	 * the given XML node.
	 *
	 * @param pmf      the process model factory that should be used to create process model objects
	 * @param ef       the execution factory to be used for creating the activity instance
	 * @param activityInstance the node to be unmarshalled
	 * @return an activity instance
	 * @throws IOException if the XML is invalid
	 */
	public static ActivityInstance unmarshalActivityInstance(ProcessModelFactory pmf, ExecutionFactory ef,
			Node activityInstance) throws IOException {
		// Every overrideable attribute starts with origin ATD. For the attributes below that call
		// CMNUnmarshaller.setOrigin, the element that carried the value is handed over together
		// with the origins map. Attributes without such an element keep ATD.
		Map<ActivityConstants.LocallyOverrideableActivityAttribute, ActivityConstants.ActivityModelEntityType> origins = new HashMap<>();
		for (ActivityConstants.LocallyOverrideableActivityAttribute loaa : ActivityConstants.LocallyOverrideableActivityAttribute.values()) {
			origins.put(loaa, ActivityConstants.ActivityModelEntityType.ATD);
		}

		Element child = XMLHelperTools.getElement(activityInstance.getFirstChild());

		String typeName = null;
		String templateVersion = null;
		String templateName = null;
		String instanceName = null;
		String name = null;
		String description = null;
		UUID iconId = null;
		ExecutionControlProperties ecp = null;
		ActivityConfiguration conf = null;
		// The parameter sets and user attributes default to immutable empty collections, not null,
		// when their elements are missing.
		Set<ProcessModelParameter> inParams = Collections.emptySet();
		Set<ProcessModelParameter> outParams = Collections.emptySet();
		ParameterDataContext dataContext = null;
		String groupName = null;
		String groupExecutionContext = null;
		PluginDataContainer pdc = null;
		Map<String, String> userAttributes = Collections.emptyMap();

		UUID id = null;
		String ecName = null;
		String opName = null;
		String confName = null;
		String actName = null;
		String implClass = null;
		Map<ActivityConstants.ActivityModelEntityType, List<String>> classPaths = null;
		ClassLoaderUsage classLoaderUsage = ClassLoaderUsage.NON_SHARED; // as set by default
		byte[] systemComponent = null;
		String guiContextID = null;
		boolean supportsViewOnly = false;

		// The following flag decides what class the created object belongs to.
		// Its set to "true" if this object represents a decision activity.
		boolean decision = false;
		String decisionParameterName = null;
		List<DecisionStatement> decisionStatements = Collections.emptyList();

		// Tag-driven loop: the order is free, unknown tags are skipped, and a repeated tag
		// overwrites the earlier value. Only description, iconID, execCtrlProp, implClass,
		// classLoaderUsage, systemComponent, guiContextID and supportsViewOnly pass their element
		// to setOrigin.
		while (child != null) {
			if (XMLHelperTools.hasTagName(child, "typeName")) {
				typeName = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "templateVersion")) {
				templateVersion = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "templateName")) {
				templateName = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "instanceName")) {
				instanceName = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "name")) {
				name = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "description")) {
				description = child.getTextContent();
				CMNUnmarshaller.setOrigin(origins, ActivityConstants.LocallyOverrideableActivityAttribute.DESCRIPTION, child);
			} else if (XMLHelperTools.hasTagName(child, "iconID")) {
				iconId = BasicUnmarshaller.unmarshalUUID(child);
				CMNUnmarshaller.setOrigin(origins, ActivityConstants.LocallyOverrideableActivityAttribute.ICON_ID, child);
			} else if (XMLHelperTools.hasTagName(child, "execCtrlProp")) {
				ecp = CMNUnmarshaller.unmarshalExecCtrlProp(child);
				CMNUnmarshaller.setOrigin(origins, ActivityConstants.LocallyOverrideableActivityAttribute.EXECUTION_CONTROL_PROPERTIES, child);
			} else if (XMLHelperTools.hasTagName(child, "configuration")) {
				conf = CMNUnmarshaller.unmarshalActivityConfiguration(pmf, child);
			} else if (XMLHelperTools.hasTagName(child, "inputParameters")) {
				inParams = PMUnmarshaller.unmarshalPMParameters(pmf, child);
			} else if (XMLHelperTools.hasTagName(child, "outputParameters")) {
				outParams = PMUnmarshaller.unmarshalPMParameters(pmf, child);
			} else if (XMLHelperTools.hasTagName(child, "dataContext")) {
				dataContext = unmarshalParameterDataContext(ef, child);
			} else if (XMLHelperTools.hasTagName(child, "groupName")) {
				groupName = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "groupExecutionContext")) {
				groupExecutionContext = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "pluginDataContainer")) {
				pdc = CMNUnmarshaller.unmarshalPluginDataContainer(pmf, child);
			} else if (XMLHelperTools.hasTagName(child, "userAttributes")) {
				userAttributes = BasicUnmarshaller.unmarshalStringMap(child);

			} else if (XMLHelperTools.hasTagName(child, "id")) {
				// The tags from id onward are read only by this reader, not by the LWP or TLP
				// readers.
				id = BasicUnmarshaller.unmarshalUUID(child);
			} else if (XMLHelperTools.hasTagName(child, "ecName")) {
				ecName = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "opName")) {
				opName = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "confName")) {
				confName = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "actName")) {
				actName = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "implClass")) {
				implClass = child.getTextContent();
				CMNUnmarshaller.setOrigin(origins, ActivityConstants.LocallyOverrideableActivityAttribute.IMPLEMENTATION_CLASS, child);
			} else if (XMLHelperTools.hasTagName(child, "classPaths")) {
				classPaths = CMNUnmarshaller.unmarshalSeparatedClassPaths(child);
			} else if (XMLHelperTools.hasTagName(child, "classLoaderUsage")) {
				classLoaderUsage = CMNUnmarshaller.unmarshalClassLoaderUsage(child);
				CMNUnmarshaller.setOrigin(origins, ActivityConstants.LocallyOverrideableActivityAttribute.CLASS_LOADER_USAGE, child);
			} else if (XMLHelperTools.hasTagName(child, "systemComponent")) {
				systemComponent = BasicUnmarshaller.unmarshalByteArray(child);
				CMNUnmarshaller.setOrigin(origins, ActivityConstants.LocallyOverrideableActivityAttribute.SYSTEM_COMPONENT, child);
			} else if (XMLHelperTools.hasTagName(child, "guiContextID")) {
				guiContextID = child.getTextContent();
				CMNUnmarshaller.setOrigin(origins, ActivityConstants.LocallyOverrideableActivityAttribute.GUI_CONTEXT_ID, child);
			} else if (XMLHelperTools.hasTagName(child, "supportsViewOnly")) {
				supportsViewOnly = BasicUnmarshaller.unmarshalBoolean(child);
				CMNUnmarshaller.setOrigin(origins, ActivityConstants.LocallyOverrideableActivityAttribute.SUPPORTS_VIEW_ONLY, child);
			} else if (XMLHelperTools.hasTagName(child, "decisionParameter")) {
				// a decision parameter means that a decision activity instance is created
				decisionParameterName = child.getTextContent();
				decision = true;
			} else if (XMLHelperTools.hasTagName(child, "decisionStatements")) {
				// Decision statements alone do not switch on decision mode. Without a
				// decisionParameter element they are read but never passed to the factory.
				decisionStatements = PMUnmarshaller.unmarshalDecisionStatements(pmf, child);
			}

			child = XMLHelperTools.nextElement(child);
		}

		// The plain activity instance is always built first. For a decision, it is then wrapped by
		// the factory call below.
		ActivityInstance act = ef.createActivityInstance(id, typeName, templateVersion, templateName, instanceName,
				ecName, opName, confName, actName, name, description, implClass, classPaths, classLoaderUsage,
				systemComponent, guiContextID, ecp, supportsViewOnly, iconId, origins, conf, inParams, outParams,
				dataContext, groupName, groupExecutionContext, pdc, userAttributes);

		if (decision == false)
			return act;

		// The decision parameter is looked up by name among the output parameters. Example:
		// decisionParameter "approved" with output parameters {approved, comment} selects
		// "approved". If no name matches, null is passed on. The loop runs after all children are
		// read, so element order does not matter.
		ProcessModelParameter decisionParameter = null;
		for (ProcessModelParameter p : outParams) {
			if (p.getName().equals(decisionParameterName)) {
				decisionParameter = p;
				break;
			}
		}

		act = ef.createDecisionActivityInstance(act, decisionParameter, decisionStatements);
		return act;
	}

	/**
	 * Uses the same tag-driven loop as unmarshalActivityInstance but records no origins. It adds
	 * templateID, fork and embedded. fork and embedded default to false, and a missing templateID
	 * is passed as null.
	 */
	static LightWeightProcessInstance unmarshalLWPInstance(ProcessModelFactory pmf, ExecutionFactory ef,
			Node lwpInstance) throws IOException {
		Element child = XMLHelperTools.getElement(lwpInstance.getFirstChild());

		String typeName = null;
		String templateVersion = null;
		String templateName = null;
		String instanceName = null;
		String name = null;
		String description = null;
		UUID iconId = null;
		ExecutionControlProperties ecp = null;
		ActivityConfiguration conf = null;
		Set<ProcessModelParameter> inParams = Collections.emptySet();
		Set<ProcessModelParameter> outParams = Collections.emptySet();
		ParameterDataContext dataContext = null;
		String groupName = null;
		String groupExecutionContext = null;
		PluginDataContainer pdc = null;
		Map<String, String> userAttributes = Collections.emptyMap();
		UUID templateId = null;
		boolean fork = false;
		boolean isEmbedded = false;

		while (child != null) {
			if (XMLHelperTools.hasTagName(child, "typeName")) {
				typeName = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "templateVersion")) {
				templateVersion = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "templateName")) {
				templateName = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "instanceName")) {
				instanceName = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "name")) {
				name = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "description")) {
				description = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "iconID")) {
				iconId = BasicUnmarshaller.unmarshalUUID(child);
			} else if (XMLHelperTools.hasTagName(child, "execCtrlProp")) {
				ecp = CMNUnmarshaller.unmarshalExecCtrlProp(child);
			} else if (XMLHelperTools.hasTagName(child, "configuration")) {
				conf = CMNUnmarshaller.unmarshalActivityConfiguration(pmf, child);
			} else if (XMLHelperTools.hasTagName(child, "inputParameters")) {
				inParams = PMUnmarshaller.unmarshalPMParameters(pmf, child);
			} else if (XMLHelperTools.hasTagName(child, "outputParameters")) {
				outParams = PMUnmarshaller.unmarshalPMParameters(pmf, child);
			} else if (XMLHelperTools.hasTagName(child, "dataContext")) {
				dataContext = unmarshalParameterDataContext(ef, child);
			} else if (XMLHelperTools.hasTagName(child, "groupName")) {
				groupName = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "groupExecutionContext")) {
				groupExecutionContext = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "pluginDataContainer")) {
				pdc = CMNUnmarshaller.unmarshalPluginDataContainer(pmf, child);
			} else if (XMLHelperTools.hasTagName(child, "userAttributes")) {
				userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
			} else if (XMLHelperTools.hasTagName(child, "templateID")) {
				templateId = BasicUnmarshaller.unmarshalUUID(child);
			} else if (XMLHelperTools.hasTagName(child, "fork")) {
				fork = BasicUnmarshaller.unmarshalBoolean(child);
			} else if (XMLHelperTools.hasTagName(child, "embedded")) {
				isEmbedded = BasicUnmarshaller.unmarshalBoolean(child);
			}

			child = XMLHelperTools.nextElement(child);
		}

		return ef.createLightWeightProcessInstance(templateId, typeName, templateVersion, templateName, instanceName,
				name, description, iconId, ecp, conf, inParams, outParams, dataContext, groupName,
				groupExecutionContext, pdc, userAttributes, fork, isEmbedded);
	}

	/**
	 * Reads the shared activity-like fields plus templateID, using the same loop pattern. A
	 * top-level instance is built through the factory and returned as the general instance type.
	 */
	static ExecutableBusinessProcessInstance unmarshalTLPInstance(ProcessModelFactory pmf, ExecutionFactory ef,
			Node tlpInstance) throws IOException {
		Element child = XMLHelperTools.getElement(tlpInstance.getFirstChild());

		String typeName = null;
		String templateVersion = null;
		String templateName = null;
		String instanceName = null;
		String name = null;
		String description = null;
		UUID iconId = null;
		ExecutionControlProperties ecp = null;
		ActivityConfiguration conf = null;
		Set<ProcessModelParameter> inParams = Collections.emptySet();
		Set<ProcessModelParameter> outParams = Collections.emptySet();
		ParameterDataContext dataContext = null;
		String groupName = null;
		String groupExecutionContext = null;
		PluginDataContainer pdc = null;
		Map<String, String> userAttributes = Collections.emptyMap();

		UUID templateId = null;

		while (child != null) {
			if (XMLHelperTools.hasTagName(child, "typeName")) {
				typeName = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "templateVersion")) {
				templateVersion = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "templateName")) {
				templateName = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "instanceName")) {
				instanceName = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "name")) {
				name = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "description")) {
				description = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "iconID")) {
				iconId = BasicUnmarshaller.unmarshalUUID(child);
			} else if (XMLHelperTools.hasTagName(child, "execCtrlProp")) {
				ecp = CMNUnmarshaller.unmarshalExecCtrlProp(child);
			} else if (XMLHelperTools.hasTagName(child, "configuration")) {
				conf = CMNUnmarshaller.unmarshalActivityConfiguration(pmf, child);
			} else if (XMLHelperTools.hasTagName(child, "inputParameters")) {
				inParams = PMUnmarshaller.unmarshalPMParameters(pmf, child);
			} else if (XMLHelperTools.hasTagName(child, "outputParameters")) {
				outParams = PMUnmarshaller.unmarshalPMParameters(pmf, child);
			} else if (XMLHelperTools.hasTagName(child, "dataContext")) {
				dataContext = unmarshalParameterDataContext(ef, child);
			} else if (XMLHelperTools.hasTagName(child, "groupName")) {
				groupName = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "groupExecutionContext")) {
				groupExecutionContext = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "pluginDataContainer")) {
				pdc = CMNUnmarshaller.unmarshalPluginDataContainer(pmf, child);
			} else if (XMLHelperTools.hasTagName(child, "userAttributes")) {
				userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
			} else if (XMLHelperTools.hasTagName(child, "templateID")) {
				templateId = BasicUnmarshaller.unmarshalUUID(child);
			}

			child = XMLHelperTools.nextElement(child);
		}

		return ef.createTopLevelProcessInstance(templateId, typeName, templateVersion, templateName, instanceName, name,
				description, iconId, ecp, conf, inParams, outParams, dataContext, groupName, groupExecutionContext, pdc,
				userAttributes);
	}

	/**
	 * The single pair returned by CMNUnmarshaller is split into a map of data types and a map of
	 * serializable values, both keyed by String. The two maps are handed to the factory as they
	 * are.
	 */
	public static ParameterDataContext unmarshalParameterDataContext(ExecutionFactory ef, Node pdc) throws IOException {
		Pair<Map<String, ProcessConstants.AdeptDataType>, Map<String, Serializable>> paramPair = CMNUnmarshaller
				.unmarshalParameterValues(pdc);
		Map<String, ProcessConstants.AdeptDataType> types = paramPair.getFirst();
		Map<String, Serializable> parameters = paramPair.getSecond();
		return ef.createParameterDataContext(types, parameters);
	}

	/**
	 * Returns an {@link Enquiry} object representing the enquiry described in the given XML node.
	 *
	 * @param ef      the execution factory to be used for creating the enquiry
	 * @param enquiry the node to be unmarshalled
	 * @return a new enquiry object
	 */
	public static Enquiry unmarshalEnquiry(ExecutionFactory ef, Node enquiry) {
		// The originator, question and recipients are mandatory and read by position in that
		// order. After them, replier and reply may appear in any order, and both stay null for an
		// enquiry that has no reply.
		Element child = XMLHelperTools.getElement(enquiry.getFirstChild());
		QualifiedAgent originator = SMUnmarshaller.unmarshalQualifiedAgent(child);
		child = XMLHelperTools.nextElement(child);
		String question = child.getTextContent();
		child = XMLHelperTools.nextElement(child);
		Set<QualifiedAgent> recipients = SMUnmarshaller.unmarshalQualifiedAgentSet(child);
		QualifiedAgent replier = null;
		String reply = null;
		for (child = XMLHelperTools.nextElement(child); child != null; child = XMLHelperTools.nextElement(child)) {
			if (XMLHelperTools.hasTagName(child, "replier")) {
				replier = SMUnmarshaller.unmarshalQualifiedAgent(child);
			} else if (XMLHelperTools.hasTagName(child, "reply")) {
				reply = child.getTextContent();
			}
		}
		// The factory takes recipients before the question, which is not the order in which they
		// are read above.
		return ef.createEnquiry(originator, recipients, question, reply, replier);
	}

	/**
	 * Returns an {@link AgentUnknownException} object representing the exception described in the
	 * given XML node.
	 *
	 * @param exception the node to be unmarshalled
	 * @return a new exception object
	 */
	public static AgentUnknownException unmarshalAgentUnknownException(Node exception) {
		// The agent is mandatory. Any element that follows is read as a URI array whatever its
		// tag, and without one the array stays null.
		Element child = XMLHelperTools.getElement(exception.getFirstChild());
		QualifiedAgent agent = SMUnmarshaller.unmarshalQualifiedAgent(child);
		child = XMLHelperTools.nextElement(child);
		URI[] rmURIs = null;
		if (child != null) {
			rmURIs = BasicUnmarshaller.unmarshalURIArray(child);
		}
		return new AgentUnknownException(agent, rmURIs);
	}

	/**
	 * Returns an {@link InvalidActivityStateException} representing the exception described in the
	 * given XML node.
	 *
	 * @param exception the node to be unmarshalled
	 * @return a new exception object
	 */
	public static InvalidActivityStateException unmarshalInvalidActivityStateException(Node exception) {
		// The message is read by position from the first child. The activity state and the agent
		// are optional and stay null when their elements are missing.
		Element child = XMLHelperTools.getElement(exception.getFirstChild());
		String msg = child.getTextContent();
		child = XMLHelperTools.nextElement(child);
		ProcessConstants.NodeState activityState = null;
		QualifiedAgent agent = null;
		for (; child != null; child = XMLHelperTools.nextElement(child)) {
			if (XMLHelperTools.hasTagName(child, "activityState")) {
				activityState = GLBUnmarshaller.unmarshalNodeState(child);
			} else if (XMLHelperTools.hasTagName(child, "agent")) {
				agent = SMUnmarshaller.unmarshalQualifiedAgent(child);
			}
		}
		return new InvalidActivityStateException(msg, activityState, agent);
	}

	/**
	 * Returns a {@link Vote} object represented by the value of the given text node.
	 *
	 * @param node the node to be unmarshalled
	 * @return a new vote object
	 */
	public static Vote unmarshalVote(Node node) {
		// The text content is passed to Vote.valueOf unchanged, so it is not trimmed before the
		// lookup.
		return Vote.valueOf(node.getTextContent());
	}

}
