/*
 * Rebuilds process-model objects from DOM elements: templates, nodes, edges, data elements,
 * executable business processes, instances, and template and instance references and statuses.
 * Every parsed value goes to a ProcessModelFactory, which builds the object. Each method walks an
 * element's children with XMLHelperTools.getElement and nextElement, reading the leading children
 * by position and the trailing ones by tag name, so the child order must match what these methods
 * expect. Parsers nest: unmarshalTemplate calls the node, data element, edge and structural
 * parsers, and unmarshalNode calls unmarshalEBP. unmarshalEBP dispatches on xsi:type, and embedded
 * processes recurse back into unmarshalTemplate. The class has no fields, and every method is
 * static.
 */
package de.bellero.adept2.xml1.model.processmodel;

import static de.bellero.adept2.util.xml.XMLHelperTools.getElement;
import static de.bellero.adept2.util.xml.XMLHelperTools.hasTagName;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.ActivityConstants.LocallyOverrideableActivityAttribute;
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
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.DecisionStatement;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceDeltaLayer;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.LightWeightProcess;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelFactory.StructuralNodeData;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.ReferencedProcess;
import de.bellero.adept2.model.processmodel.StructuredDataEdge;
import de.bellero.adept2.model.processmodel.StructuredEdge;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateDeltaLayer;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.NullArgumentException;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.xml.XMLHelperTools;
import de.bellero.adept2.xml1.base.sessionmanagement.SMUnmarshaller;
import de.bellero.adept2.xml1.model.common.CMNUnmarshaller;
import de.bellero.adept2.xml1.model.globals.GLBUnmarshaller;
import de.bellero.adept2.xml1.util.BasicUnmarshaller;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Has no fields and only static methods. Each call depends only on its arguments, and callers
 * never need an instance.
 */
public class PMUnmarshaller {

	/**
	 * Parses every child element of node as an EBPInstanceReference and keeps them in document
	 * order. A node with no element children yields an empty list.
	 */
	public static Collection<EBPInstanceReference> unmarshalEBPInstanceReferenceList(ProcessModelFactory pmf, Element node) {

		Collection<EBPInstanceReference> activities = new ArrayList<>();
		Element child = XMLHelperTools.getElement(node.getFirstChild());
		while (child != null) {

			EBPInstanceReference activity = unmarshalEBPInstanceReference(pmf, child);
			activities.add(activity);
			child = XMLHelperTools.nextElement(child);
		}
		return activities;
	}

	/**
	 * The first five children are read by position: type, instanceID, instanceLogId,
	 * baseTemplateID and nodeID. None of them is checked by tag name, so a missing or reordered
	 * one is parsed as the wrong field.
	 */
	public static EBPInstanceReference unmarshalEBPInstanceReference(ProcessModelFactory pmf, Node node) {

		Element child = XMLHelperTools.getElement(node.getFirstChild());
		// type
		EBPType type = GLBUnmarshaller.unmarshalEBPType(child);
		child = XMLHelperTools.nextElement(child);
		// instanceID
		UUID instanceID = BasicUnmarshaller.unmarshalUUID(child);
		child = XMLHelperTools.nextElement(child);
		// instanceLogId
		UUID instanceLogId = BasicUnmarshaller.unmarshalUUID(child);
		child = XMLHelperTools.nextElement(child);
		// baseTemplateID
		UUID baseTemplateID = BasicUnmarshaller.unmarshalUUID(child);
		child = XMLHelperTools.nextElement(child);
		// nodeID
		int nodeID = BasicUnmarshaller.unmarshalInteger(child);
		child = XMLHelperTools.nextElement(child);
		// These defaults apply when the optional trailing elements are absent. A missing emURIs
		// gives an empty array, but a missing rmURIs stays null, so the factory and later readers
		// must accept a null rmURIs.
		int iteration = 0;
		URI[] emURIs = new URI[0];
		URI[] rmURIs = null;
		// The trailing elements can come in any order, and tags not listed here are ignored. If a
		// tag repeats, the later element overwrites the earlier value.
		while (child != null) {

			if (XMLHelperTools.hasTagName(child, "iteration")) {
				iteration = BasicUnmarshaller.unmarshalInteger(child);
			} else if (XMLHelperTools.hasTagName(child, "emURIs")) {
				emURIs = BasicUnmarshaller.unmarshalURIArray(child);
			} else if (XMLHelperTools.hasTagName(child, "rmURIs")) {
				rmURIs = BasicUnmarshaller.unmarshalURIArray(child);
			}
			child = XMLHelperTools.nextElement(child);
		}

		return pmf.createEBPInstanceReference(type, instanceID, instanceLogId, baseTemplateID, nodeID, iteration, emURIs, rmURIs);
	}

	/**
	 * Same parsing as unmarshalIndexedPMParameters, but it returns only the set of all parameters
	 * and drops which of them are marked indexed.
	 */
	public static Set<ProcessModelParameter> unmarshalPMParameters(ProcessModelFactory pmf, Node node) {

		return unmarshalIndexedPMParameters(pmf, node).getFirst();
	}

	/**
	 * Returns a pair: the first set holds every parsed parameter, and the second holds the same
	 * objects for those whose indexed child was true. For example, three children flagged true,
	 * false and true give three parameters in the first set and two in the second. Both are
	 * HashSets, so parameters that compare equal collapse into one entry.
	 */
	public static Pair<Set<ProcessModelParameter>, Set<ProcessModelParameter>> unmarshalIndexedPMParameters(
			ProcessModelFactory pmf, Node node) {

		Set<ProcessModelParameter> params = new HashSet<>();
		Set<ProcessModelParameter> indexedParams = new HashSet<>();
		Element child = XMLHelperTools.getElement(node.getFirstChild());
		while (child != null) {

			Pair<ProcessModelParameter, Boolean> param = unmarshalIndexedPMParameter(pmf, child);
			params.add(param.getFirst());
			// The flag comes from the primitive boolean in unmarshalIndexedPMParameter, so
			// unboxing it here cannot meet a null.
			if (param.getSecond()) {
				indexedParams.add(param.getFirst());
			}
			child = XMLHelperTools.nextElement(child);
		}
		return new Pair<>(params, indexedParams);
	}

	/**
	 * Used where a parameter's indexed flag does not matter, such as node parameters. The flag is
	 * parsed and then dropped.
	 */
	static ProcessModelParameter unmarshalPMParameter(ProcessModelFactory pmf, Node node) {

		return unmarshalIndexedPMParameter(pmf, node).getFirst();
	}

	/**
	 * Reads name, description and dataType by position, then the optional elements by tag name in
	 * any order. The indexed flag is not passed to the factory; it travels only in the returned
	 * pair, for callers that split indexed parameters.
	 */
	static Pair<ProcessModelParameter, Boolean> unmarshalIndexedPMParameter(ProcessModelFactory pmf, Node node) {

		Element child = XMLHelperTools.getElement(node.getFirstChild());
		// name
		String name = child.getTextContent();
		child = XMLHelperTools.nextElement(child);
		// description
		String description = child.getTextContent();
		child = XMLHelperTools.nextElement(child);
		// dataType
		AdeptDataType dataType = GLBUnmarshaller.unmarshalAdeptDataType(child);
		child = XMLHelperTools.nextElement(child);
		UUID identifierID = null;
		boolean isOptional = false;
		boolean indexed = false;
		String udtName = null;
		boolean isVirtual = false;
		boolean isFailure = false;
		String defaultValue = null;
		ActivityConfiguration conf = null;
		PluginDataContainer pdc = null;
		// When no userAttributes element is present, the parameter gets Collections.emptyMap(),
		// which cannot be modified. The other parsers here default to a new HashMap instead.
		Map<String, String> userAttributes = Collections.emptyMap();
		while (child != null) {
			if (XMLHelperTools.hasTagName(child, "identifierID")) {
				identifierID = BasicUnmarshaller.unmarshalUUID(child);
			} else if (XMLHelperTools.hasTagName(child, "optional")) {
				isOptional = BasicUnmarshaller.unmarshalBoolean(child);
			} else if (XMLHelperTools.hasTagName(child, "indexed")) {
				indexed = BasicUnmarshaller.unmarshalBoolean(child);
			} else if (XMLHelperTools.hasTagName(child, "udtName")) {
				udtName = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "virtual")) {
				isVirtual = BasicUnmarshaller.unmarshalBoolean(child);
			} else if (XMLHelperTools.hasTagName(child, "failure")) {
				isFailure = BasicUnmarshaller.unmarshalBoolean(child);
			} else if (XMLHelperTools.hasTagName(child, "defaultValue")) {
				defaultValue = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "configuration")) {
				conf = CMNUnmarshaller.unmarshalActivityConfiguration(pmf, child);
			} else if (XMLHelperTools.hasTagName(child, "pluginDataContainer")) {
				pdc = CMNUnmarshaller.unmarshalPluginDataContainer(pmf, child);
			} else if (XMLHelperTools.hasTagName(child, "userAttributes")) {
				userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
			}
			child = XMLHelperTools.nextElement(child);
		}
		ProcessModelParameter param = pmf.createProcessModelParameter(name, description, dataType, udtName, identifierID, isOptional,
				isVirtual, isFailure, defaultValue, conf, pdc, userAttributes);
		return new Pair<>(param, indexed);
	}

	/**
	 * Keeps the statements in document order and drops each statement's edge code.
	 */
	public static List<DecisionStatement> unmarshalDecisionStatements(ProcessModelFactory pmf, Node node) {

		List<DecisionStatement> statements = new ArrayList<>();
		Element child = XMLHelperTools.getElement(node.getFirstChild());
		while (child != null) {

			statements.add(unmarshalDecisionStatement(pmf, child));
			child = XMLHelperTools.nextElement(child);
		}
		return statements;
	}
	

	/**
	 * Like unmarshalDecisionStatements, but pairs each statement with the edgeCode attribute of
	 * its element. The code is null when that attribute is absent. unmarshalActivity uses these
	 * pairs to group statements by edge.
	 */
	public static List<Pair<DecisionStatement,Long>> unmarshalEdgeCodeDecisionStatements(ProcessModelFactory pmf, Node node) {

		List<Pair<DecisionStatement,Long>> statements = new ArrayList<>();
		Element child = XMLHelperTools.getElement(node.getFirstChild());
		while (child != null) {

			statements.add(unmarshalEdgeCodeDecisionStatement(pmf, child));
			child = XMLHelperTools.nextElement(child);
		}
		return statements;
	}

	private static DecisionStatement unmarshalDecisionStatement(ProcessModelFactory pmf, Element node) {
		return unmarshalEdgeCodeDecisionStatement(pmf, node).getFirst();
	}
	
	/**
	 * label, statement and id are read by position. pluginDataContainer and userAttributes are
	 * optional but must come in that order directly after id; any later elements are not looked
	 * at. When absent, the plugin maps and user attributes are passed to the factory as null, not
	 * as empty maps.
	 */
	private static Pair<DecisionStatement,Long> unmarshalEdgeCodeDecisionStatement(ProcessModelFactory pmf, Element node) {
		
		Map<String, Set<String>> supportedPlugins = null;
		Map<String, PluginData> pluginDatas = null;
		Map<String, String> userAttributes = null;
		Long edgeCode = null;
		// Long.valueOf throws NumberFormatException for a non-numeric attribute. Leaving the
		// attribute out gives a null edge code, which later becomes a null key in the decision
		// mapping.
		if (node.hasAttribute("edgeCode")) {
			edgeCode = Long.valueOf(node.getAttribute("edgeCode"));
		}

		Element child = XMLHelperTools.getElement(node.getFirstChild());
		// label
		String label = child.getTextContent();
		child = XMLHelperTools.nextElement(child);
		// statement
		String statement = child.getTextContent();
		child = XMLHelperTools.nextElement(child);
		// id
		long id = BasicUnmarshaller.unmarshalLong(child);
		child = XMLHelperTools.nextElement(child);
		if (XMLHelperTools.hasTagName(child, "pluginDataContainer")) {
			PluginDataContainer pdc = CMNUnmarshaller.unmarshalPluginDataContainer(pmf, child);
			supportedPlugins = pdc.getSupportedPlugins();
			pluginDatas = pdc.getPluginDatas();
			child = XMLHelperTools.nextElement(child);
		}
		// This check also works when no pluginDataContainer came before, because child then still
		// points at the element after id.
		if (XMLHelperTools.hasTagName(child, "userAttributes")) {
			userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
		}

		return new Pair<>(pmf.createDecisionStatement(label, statement, id, supportedPlugins, pluginDatas, userAttributes), edgeCode);
	}

	/**
	 * The template's UUID comes from the id attribute; UUID.fromString throws
	 * IllegalArgumentException when it is missing or malformed. After that, the children are read
	 * in a fixed sequence: name, an optional description, processType, supervisor, version, nodes,
	 * dataElements, edges, dataEdges, start and end node IDs, and one structural element. Only
	 * then come the optional tagged elements. IOException can arise from nested node parsing,
	 * because embedded processes recurse into this method.
	 */
	public static Template unmarshalTemplate(ProcessModelFactory pmf, Element node) throws IOException {

		UUID id = UUID.fromString(node.getAttribute("id"));

		Element child = XMLHelperTools.getElement(node.getFirstChild());
		// name
		String name = child.getTextContent();
		child = XMLHelperTools.nextElement(child);
		// description
		String description = "";
		// Of the leading elements, only description is optional and checked by tag; without it,
		// the description defaults to an empty string. All the other leading elements are assumed
		// present in order.
		if (XMLHelperTools.hasTagName(child, "description")) {
			description = child.getTextContent();
			child = XMLHelperTools.nextElement(child);
		}
		String processType = child.getTextContent();
		child = XMLHelperTools.nextElement(child);
		QualifiedAgent supervisorAgent = SMUnmarshaller.unmarshalQualifiedAgent(child);
		child = XMLHelperTools.nextElement(child);
		String version = child.getTextContent();
		child = XMLHelperTools.nextElement(child);
		// nodes
		Collection<de.bellero.adept2.model.processmodel.Node> nodes = unmarshalNodeList(pmf, child);
		child = XMLHelperTools.nextElement(child);
		// dataElements
		Collection<DataElement> dataElements = unmarshalDataElementList(pmf, child);
		child = XMLHelperTools.nextElement(child);
		// edges
		Set<StructuredEdge> edges = unmarshalEdgeSet(pmf, child);
		child = XMLHelperTools.nextElement(child);
		// dataEdges
		Set<StructuredDataEdge> dataEdges = unmarshalDataEdgeSet(pmf, child);
		child = XMLHelperTools.nextElement(child);
		// startNodeId
		int startNodeID = XMLHelperTools.getParsedID(child);
		child = XMLHelperTools.nextElement(child);
		// endNodeId
		int endNodeID = XMLHelperTools.getParsedID(child);
		child = XMLHelperTools.nextElement(child);
		// structuralNodeData
		Map<Integer, StructuralNodeData> structuralNodeData = unmarshalStructuralNodeData(pmf, child);
		Map<Integer, List<Integer>> disabledNodeConnectors = unmarshalDisabledNodeConnectors(child);
		child = XMLHelperTools.nextElement(child);
		String instanceNameTemplate = null;
		ConfigurationDescription configurationDescription = null;
		Configuration configuration = null;
		Configuration testConfiguration = null;
		// Absent optional elements leave empty mutable collections, so the factory never receives
		// null for parameters, plugin maps or user attributes. The configurations,
		// instanceNameTemplate and deltaLayer stay null.
		Set<ProcessModelParameter> inputParameters = new HashSet<>();
		Set<ProcessModelParameter> outputParameters = new HashSet<>();
		Map<String, Set<String>> supportedPlugins = new HashMap<>();
		Map<String, PluginData> pluginDatas = new HashMap<>();
		Map<String, String> userAttributes = new HashMap<>();
		TemplateDeltaLayer deltaLayer = null;
		while (child != null) {
			if (XMLHelperTools.hasTagName(child, "instanceNameTemplate")) {
				instanceNameTemplate = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "configurationDescription")) {
				configurationDescription = CMNUnmarshaller.unmarshalConfigurationDescription(pmf, child);
			} else if (XMLHelperTools.hasTagName(child, "configuration")) {
				configuration = CMNUnmarshaller.unmarshalConfiguration(pmf, child);
			} else if (XMLHelperTools.hasTagName(child, "testConfiguration")) {
				testConfiguration = CMNUnmarshaller.unmarshalConfiguration(pmf, child);
			} else if (XMLHelperTools.hasTagName(child, "inputParameters")) {
				inputParameters = unmarshalPMParameters(pmf, child);
			} else if (XMLHelperTools.hasTagName(child, "outputParameters")) {
				outputParameters = unmarshalPMParameters(pmf, child);
			} else if (XMLHelperTools.hasTagName(child, "pluginDataContainer")) {
				PluginDataContainer pdc = CMNUnmarshaller.unmarshalPluginDataContainer(pmf, child);
				supportedPlugins = pdc.getSupportedPlugins();
				pluginDatas = pdc.getPluginDatas();
			} else if (XMLHelperTools.hasTagName(child, "userAttributes")) {
				userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
			} else if (XMLHelperTools.hasTagName(child, "deltaLayer")) {
				deltaLayer = unmarshalTemplateDeltaLayer(pmf, child);
			}
			child = XMLHelperTools.nextElement(child);
		}

		return pmf.createTemplate(id, name, description, configurationDescription, configuration, testConfiguration, processType, supervisorAgent, version,
				inputParameters, outputParameters, deltaLayer, nodes, dataElements, edges, dataEdges, structuralNodeData, disabledNodeConnectors,
				startNodeID, endNodeID, instanceNameTemplate, supportedPlugins, pluginDatas, userAttributes);
	}

	/**
	 * Parses each child as a model node, in document order. Any IOException from a nested embedded
	 * template stops the whole list.
	 */
	static Collection<de.bellero.adept2.model.processmodel.Node> unmarshalNodeList(ProcessModelFactory pmf, Element node) throws IOException {

		Collection<de.bellero.adept2.model.processmodel.Node> nodes = new ArrayList<>();
		Element child = XMLHelperTools.getElement(node.getFirstChild());
		while (child != null) {
			nodes.add(unmarshalNode(pmf, child));

			child = XMLHelperTools.nextElement(child);
		}
		return nodes;
	}

	/**
	 * The node ID comes from the id attribute through getParsedID, and the name is the first
	 * child. Every other child is optional, matched by tag in any order, and unknown tags are
	 * skipped. Without an executableBusinessProcess child, ebp stays null and the factory receives
	 * a node without one.
	 */
	static de.bellero.adept2.model.processmodel.Node unmarshalNode(ProcessModelFactory pmf, Element node) throws IOException {

		int id = XMLHelperTools.getParsedID(node.getAttribute("id"));

		Element child = XMLHelperTools.getElement(node.getFirstChild());
		// name
		String name = child.getTextContent();
		child = XMLHelperTools.nextElement(child);

		UUID iconID = null;
		String description = null;
		String groupName = null;
		String groupExecutionContext = null;
		String staffAssignmentRule = null;
		ExecutableBusinessProcess ebp = null;
		boolean autoStart = false;
		Map<AccessType, Map<String, Integer>> parameterConnectorMapping = new HashMap<>();
		Map<AccessType, Set<ProcessModelParameter>> nodeParameters = new HashMap<>();
		Map<String, Set<String>> supportedPlugins = new HashMap<>();
		Map<String, PluginData> pluginDatas = new HashMap<>();
		Map<String, String> userAttributes = new HashMap<>();

		while (child != null) {

			if (XMLHelperTools.hasTagName(child, "iconID")) {
				iconID = BasicUnmarshaller.unmarshalUUID(child);
			} else if (XMLHelperTools.hasTagName(child, "description")) {
				description = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "staffAssignmentRule")) {
				staffAssignmentRule = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "executableBusinessProcess")) {
				ebp = unmarshalEBP(pmf, child);
			} else if (XMLHelperTools.hasTagName(child, "autoStart")) {
				autoStart = BasicUnmarshaller.unmarshalBoolean(child);
			} else if (XMLHelperTools.hasTagName(child, "connectorParameterMappings")) {
				// When present, the mapping has an entry for every AccessType, even empty ones.
				// When absent, the map is empty, so code reading it must not assume a key exists.
				parameterConnectorMapping = unmarshalParameterConnectorMapping(child);
			} else if (XMLHelperTools.hasTagName(child, "nodeParameters")) {
				// Unlike the connector mapping, this map only has keys for the access types that
				// actually occur in the XML.
				nodeParameters = unmarshalNodeParameters(pmf, child);
			} else if (XMLHelperTools.hasTagName(child, "groupName")) {
				groupName = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "groupExecutionContext")) {
				groupExecutionContext = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "pluginDataContainer")) {
				PluginDataContainer pdc = CMNUnmarshaller.unmarshalPluginDataContainer(pmf, child);
				supportedPlugins = pdc.getSupportedPlugins();
				pluginDatas = pdc.getPluginDatas();
			} else if (XMLHelperTools.hasTagName(child, "userAttributes")) {
				userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
			}

			child = XMLHelperTools.nextElement(child);
		}

		return pmf.createNode(id, name, description, staffAssignmentRule, ebp, autoStart, iconID, groupName, groupExecutionContext,
				parameterConnectorMapping, nodeParameters, supportedPlugins, pluginDatas, userAttributes);
	}

	/**
	 * The children come in a strict order: type and execution control properties are required,
	 * then configuration, testConfiguration, inputParameters, outputParameters,
	 * pluginDataContainer and userAttributes, each optional but only in that order. Whatever child
	 * follows is handed to the parser for the concrete kind, chosen by the suffix of xsi:type. A
	 * type matching none of the suffixes returns null.
	 */
	static ExecutableBusinessProcess unmarshalEBP(ProcessModelFactory pmf, Element node) throws IOException {

		ExecutableBusinessProcess ret = null;
		ActivityModelEntityType ecpOrigin = null;
		Configuration configuration = null;
		Configuration testConfiguration = null;
		Set<ProcessModelParameter> inputParameters = new HashSet<>();
		Pair<Set<ProcessModelParameter>, Set<ProcessModelParameter>> indexedParameters = null;
		Set<ProcessModelParameter> outputParameters = new HashSet<>();
		PluginDataContainer pdc = null;
		Map<String, String> userAttributes = new HashMap<>();

		// DOM returns an empty string for a missing attribute, so the endsWith checks below never
		// see null. An untyped element simply falls through to a null result.
		String type = node.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "type");

		Element child = XMLHelperTools.getElement(node.getFirstChild());
		// type
		EBPType ebpType = GLBUnmarshaller.unmarshalEBPType(child);
		child = XMLHelperTools.nextElement(child);
		// ecp
		ExecutionControlProperties ecp = CMNUnmarshaller.unmarshalExecCtrlProp(child);
		// The origin attribute on the execution-control element is only read for activities. An
		// empty or missing value leaves ecpOrigin null. An unknown name makes
		// ActivityModelEntityType.valueOf throw IllegalArgumentException.
		if (type.endsWith("Activity")) {
			String origin = child.getAttribute("origin");
			if (StringTools.hasValue(origin))
				ecpOrigin = ActivityModelEntityType.valueOf(origin);
		}
		child = XMLHelperTools.nextElement(child);
		// configuration
		if (XMLHelperTools.hasTagName(child, "configuration")) {
			// Activities get an ActivityConfiguration, so the casts in the unmarshalActivity call
			// below succeed. Every other kind gets a plain Configuration.
			if (!type.endsWith("Activity")) {
				configuration = CMNUnmarshaller.unmarshalConfiguration(pmf, child);
			} else {
				configuration = CMNUnmarshaller.unmarshalActivityConfiguration(pmf, child);
			}
			child = XMLHelperTools.nextElement(child);
		}
		// testConfiguration
		if (XMLHelperTools.hasTagName(child, "testConfiguration")) {
			if (!type.endsWith("Activity")) {
				testConfiguration = CMNUnmarshaller.unmarshalConfiguration(pmf, child);
			} else {
				testConfiguration = CMNUnmarshaller.unmarshalActivityConfiguration(pmf, child);
			}
			child = XMLHelperTools.nextElement(child);
		}
		// inputParameters
		if (XMLHelperTools.hasTagName(child, "inputParameters")) {
			// A VarParEBP must carry inputParameters, because unmarshalVarParEBP reads both sets
			// from indexedParameters. For that type, inputParameters stays as the empty set.
			if (!type.endsWith("VarParEBP")) {
				inputParameters = unmarshalPMParameters(pmf, child);
			} else {
				indexedParameters = unmarshalIndexedPMParameters(pmf, child);
			}
			child = XMLHelperTools.nextElement(child);
		}
		// outputParameters
		if (XMLHelperTools.hasTagName(child, "outputParameters")) {
			outputParameters = unmarshalPMParameters(pmf, child);
			child = XMLHelperTools.nextElement(child);
		}
		// pluginDataContainer
		if (XMLHelperTools.hasTagName(child, "pluginDataContainer")) {
			pdc = CMNUnmarshaller.unmarshalPluginDataContainer(pmf, child);
			child = XMLHelperTools.nextElement(child);
		}
		// userAttributes
		if (XMLHelperTools.hasTagName(child, "userAttributes")) {
			userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
			child = XMLHelperTools.nextElement(child);
		}
		// actual unmarshalling
		if (type.endsWith("Activity")) {
			// Only activities read an id attribute from the EBP element. The other kinds take
			// their identity from their own children.
			UUID id = UUID.fromString(node.getAttribute("id"));
			ret = unmarshalActivity(pmf, child, id, ebpType, ecp, ecpOrigin, (ActivityConfiguration) configuration,
					(ActivityConfiguration) testConfiguration, inputParameters, outputParameters, pdc, userAttributes);
		} else if (type.endsWith("ReferencedProcess") || type.endsWith("EmbeddedProcess")) {
			ret = unmarshalLWP(pmf, child, type, ebpType, ecp, configuration, testConfiguration, inputParameters, outputParameters, pdc,
					userAttributes);
		} else if (type.endsWith("VarParEBP")) {
			ret = unmarshalVarParEBP(pmf, child, ebpType, ecp, configuration, testConfiguration, indexedParameters, outputParameters, pdc,
					userAttributes);
		}
		return ret;
	}

	/**
	 * node is the first element after the common EBP fields, not a container, so reading starts on
	 * node itself. ecName and operationName are required by position; the remaining fields are
	 * tagged and optional. When a decisionParameter element is present, the plain activity built
	 * first is wrapped into a decision activity, with the output parameter of that name and the
	 * statements grouped by edge code.
	 */
	private static Activity unmarshalActivity(ProcessModelFactory pmf, Element node, UUID id, EBPType type, ExecutionControlProperties ecp,
			ActivityModelEntityType ecpOrigin, ActivityConfiguration configuration, ActivityConfiguration testConfiguration,
			Set<ProcessModelParameter> inputParameters, Set<ProcessModelParameter> outputParameters, PluginDataContainer pdc,
			Map<String, String> userAttributes) throws IOException {

		// indirect inheritance from the ATD unless specified
		Map<LocallyOverrideableActivityAttribute, ActivityConstants.ActivityModelEntityType> origins = new HashMap<>();
		// Every overrideable attribute starts with origin ATD. Execution control properties then
		// get the origin read in unmarshalEBP, which is null when the XML gave none. The setOrigin
		// calls in the loop below can change the other entries from each child element.
		for (LocallyOverrideableActivityAttribute loaa : LocallyOverrideableActivityAttribute.values()) {
			origins.put(loaa, ActivityConstants.ActivityModelEntityType.ATD);
		}
		origins.put(LocallyOverrideableActivityAttribute.EXECUTION_CONTROL_PROPERTIES, ecpOrigin);

		// start 'parsing', and assigning origins
		boolean decision = false;
		String decisionParameterName = null;
		ProcessModelParameter decisionParameter = null;
		List<Pair<DecisionStatement, Long>> decisionStatements = new ArrayList<>();

		Element child = node;
		String ecName = child.getTextContent();
		child = XMLHelperTools.nextElement(child);
		String operationName = child.getTextContent();
		child = XMLHelperTools.nextElement(child);

		String configurationName = null;
		String name = null;
		String description = null;
		// These defaults reach the factory when the matching element is absent: an empty
		// implementation class, NON_SHARED class loading and the "NullContext" GUI context.
		// classPath, the system-component signature, iconID and parameterChangePolicy stay null.
		String implementationClass = "";
		Map<ActivityModelEntityType, List<String>> classPath = null;
		ClassLoaderUsage classLoaderUsage = ClassLoaderUsage.NON_SHARED;
		byte[] systemComponentSignature = null;
		String guiContextID = "NullContext";
		boolean viewOnly = false;
		boolean supportsTestExecution = false;
		UUID iconID = null;
		ParameterChangePolicy parameterChangePolicy = null;
		while (child != null) {
			if (XMLHelperTools.hasTagName(child, "configurationName")) {
				configurationName = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "name")) {
				name = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "description")) {
				description = child.getTextContent();
				CMNUnmarshaller.setOrigin(origins, LocallyOverrideableActivityAttribute.DESCRIPTION, child);
			} else if (XMLHelperTools.hasTagName(child, "implementationClass")) {
				implementationClass = child.getTextContent();
				CMNUnmarshaller.setOrigin(origins, LocallyOverrideableActivityAttribute.IMPLEMENTATION_CLASS, child);
			} else if (XMLHelperTools.hasTagName(child, "classPaths")) {
				classPath = CMNUnmarshaller.unmarshalSeparatedClassPaths(child);
			} else if (XMLHelperTools.hasTagName(child, "classLoaderUsage")) {
				classLoaderUsage = CMNUnmarshaller.unmarshalClassLoaderUsage(child);
				CMNUnmarshaller.setOrigin(origins, LocallyOverrideableActivityAttribute.CLASS_LOADER_USAGE, child);
			} else if (XMLHelperTools.hasTagName(child, "systemComponent")) {
				systemComponentSignature = BasicUnmarshaller.unmarshalByteArray(child);
				CMNUnmarshaller.setOrigin(origins, LocallyOverrideableActivityAttribute.SYSTEM_COMPONENT, child);
			} else if (XMLHelperTools.hasTagName(child, "guiContextID")) {
				guiContextID = child.getTextContent();
				CMNUnmarshaller.setOrigin(origins, LocallyOverrideableActivityAttribute.GUI_CONTEXT_ID, child);
			} else if (XMLHelperTools.hasTagName(child, "supportsViewOnly")) {
				viewOnly = BasicUnmarshaller.unmarshalBoolean(child);
				CMNUnmarshaller.setOrigin(origins, LocallyOverrideableActivityAttribute.SUPPORTS_VIEW_ONLY, child);
			} else if (XMLHelperTools.hasTagName(child, "supportsTestExecution")) {
				supportsTestExecution = BasicUnmarshaller.unmarshalBoolean(child);
				CMNUnmarshaller.setOrigin(origins, LocallyOverrideableActivityAttribute.SUPPORTS_TEST_EXECUTION, child);
			} else if (XMLHelperTools.hasTagName(child, "iconID")) {
				iconID = BasicUnmarshaller.unmarshalUUID(child);
				CMNUnmarshaller.setOrigin(origins, LocallyOverrideableActivityAttribute.ICON_ID, child);
			} else if (XMLHelperTools.hasTagName(child, "parameterChangePolicy")) {
				parameterChangePolicy = CMNUnmarshaller.unmarshalParameterChangePolicy(child);
			} else if (XMLHelperTools.hasTagName(child, "decisionParameter")) {
				// indicates that is an activity with decision
				decision = true;
				decisionParameterName = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "decisionStatements")) {
				// only evaluated in case it has a decision parameter set
				decisionStatements = unmarshalEdgeCodeDecisionStatements(pmf, child);
			}
			child = XMLHelperTools.nextElement(child);
		}

		// actually creating the activity
		Activity act = pmf.createActivity(id, ecName, operationName, configurationName, name, description, implementationClass, classPath,
				classLoaderUsage, systemComponentSignature, guiContextID, ecp, viewOnly, supportsTestExecution, iconID, origins, configuration,
				testConfiguration, parameterChangePolicy, inputParameters, outputParameters, pdc, userAttributes);

		// check whether the activity has to be upgraded to a decision activity
		if (decision) {

			// find the decision parameter with the stored name
			for (ProcessModelParameter p : outputParameters) {
				// The loop does not break, so if several output parameters share the name,
				// whichever the HashSet yields last is used. If none matches, decisionParameter
				// stays null and is passed to createDecisionActivity as is.
				if (p.getName().equals(decisionParameterName)) {
					decisionParameter = p;
				}
			}

			// map all edge codes to the respective decision statements
			Map<Long, Collection<DecisionStatement>> decisionMapping = new HashMap<>();
			// Groups statements by edge code. For example, A and B with edge code 1 and C with
			// edge code 2 give {1: {A, B}, 2: {C}}. Statements whose element had no edgeCode
			// attribute all share the null key, which HashMap allows. Each group is a HashSet, so
			// equal statements within one edge collapse.
			for (Pair<DecisionStatement, Long> statement : decisionStatements) {
				Long key = statement.getSecond();
				Collection<DecisionStatement> value;
				if (decisionMapping.containsKey(key)) {
					value = decisionMapping.get(key);
				} else {
					value = new HashSet<>();
				}
				value.add(statement.getFirst());
				// For an existing key this puts back the same collection it already holds, so only
				// new keys change the map's key set.
				decisionMapping.put(key, value);
			}
			// create the decision activity
			act = pmf.createDecisionActivity(act, decisionParameter, decisionMapping);
		}
		return act;
	}

	/**
	 * Chooses between the two process kinds by the same suffixes unmarshalEBP checked.
	 * unmarshalEBP only calls this for one of them, so the null fallback is not reached from
	 * there.
	 */
	private static LightWeightProcess unmarshalLWP(ProcessModelFactory pmf, Element node, String type, EBPType ebpType,
			ExecutionControlProperties ecp, Configuration configuration, Configuration testConfiguration, Set<ProcessModelParameter> inputParameters,
			Set<ProcessModelParameter> outputParameters, PluginDataContainer pdc, Map<String, String> userAttributes) throws IOException {

		LightWeightProcess ret = null;
		if (type.endsWith("ReferencedProcess")) {
			ret = unmarshalReferencedProcess(pmf, node, ebpType, ecp, configuration, testConfiguration, inputParameters, outputParameters, pdc,
					userAttributes);
		} else if (type.endsWith("EmbeddedProcess")) {
			ret = unmarshalEmbeddedProcess(pmf, node, ebpType, ecp, configuration, testConfiguration, inputParameters, outputParameters, pdc,
					userAttributes);
		}
		return ret;
	}

	/**
	 * node is the templateID element, and the element right after it holds the fork flag. Both are
	 * required by position.
	 */
	private static ReferencedProcess unmarshalReferencedProcess(ProcessModelFactory pmf, Element node, EBPType type, ExecutionControlProperties ecp,
			Configuration configuration, Configuration testConfiguration, Set<ProcessModelParameter> inputParameters,
			Set<ProcessModelParameter> outputParameters, PluginDataContainer pdc, Map<String, String> userAttributes) {

		Element child = node;
		// templateID
		UUID templateID = BasicUnmarshaller.unmarshalUUID(child);
		child = XMLHelperTools.nextElement(child);
		// fork
		boolean fork = BasicUnmarshaller.unmarshalBoolean(child);
		return pmf.createReferencedProcess(templateID, fork, configuration, testConfiguration, ecp, inputParameters, outputParameters, pdc,
				userAttributes);
	}

	/**
	 * The first element is a complete template, parsed recursively by unmarshalTemplate. The
	 * parent template ID is taken from that parsed template's ID, and the element after the
	 * template is stepped over unread. An optional templateID element then supplies ownInternalID,
	 * which stays null without it.
	 */
	private static EmbeddedProcess unmarshalEmbeddedProcess(ProcessModelFactory pmf, Element node, EBPType type, ExecutionControlProperties ecp,
			Configuration configuration, Configuration testConfiguration, Set<ProcessModelParameter> inputParameters,
			Set<ProcessModelParameter> outputParameters, PluginDataContainer pdc, Map<String, String> userAttributes) throws IOException {

		Element child = node;
		// embeddedTemplate
		Template embeddedTemplate = unmarshalTemplate(pmf, child);
		child = XMLHelperTools.nextElement(child);
		// parentTemplateID
		UUID parentTemplateID = embeddedTemplate.getID();
		child = XMLHelperTools.nextElement(child);
		UUID ownInternalID = null;
		// internalTemplateID
		if (XMLHelperTools.hasTagName(child, "templateID")) {
			ownInternalID = BasicUnmarshaller.unmarshalUUID(child);
		}
		return pmf.createEmbeddedProcess(embeddedTemplate, parentTemplateID, ownInternalID, configuration, testConfiguration, ecp, pdc,
				userAttributes);
	}

	/**
	 * node is itself a full EBP element, parsed recursively by unmarshalEBP. Its xsi:type must end
	 * in ReferencedProcess or EmbeddedProcess, because an Activity result fails the cast to
	 * LightWeightProcess. The factory gets the indexed subset and the full input set separately
	 * from the pair.
	 */
	private static VariableParallelismEBP unmarshalVarParEBP(ProcessModelFactory pmf, Element node, EBPType type, ExecutionControlProperties ecp,
			Configuration configuration, Configuration testConfiguration, Pair<Set<ProcessModelParameter>, Set<ProcessModelParameter>> inputParameters,
			Set<ProcessModelParameter> outputParameters, PluginDataContainer pdc, Map<String, String> userAttributes) throws IOException {

		Element child = node;
		// lwp
		LightWeightProcess lwp = (LightWeightProcess) unmarshalEBP(pmf, child);

		return pmf.createVariableParallelismEBP(lwp, inputParameters.getSecond(), configuration, testConfiguration, ecp, inputParameters.getFirst(),
				outputParameters, pdc, userAttributes);
	}

	/**
	 * Every AccessType is pre-filled with an empty map, so the get below never returns null for a
	 * valid access type. Each child gives an int connector attribute, an accessType attribute
	 * holding an enum constant name, and the parameter name as text. For example, connector 3 and
	 * text amount store amount→3 under that access type. The same name twice under one type keeps
	 * the later connector. A missing connector attribute is an empty string, so parseInt throws.
	 */
	private static Map<AccessType, Map<String, Integer>> unmarshalParameterConnectorMapping(Element node) {

		Map<AccessType, Map<String, Integer>> mappings = new HashMap<>();
		for (AccessType accessType : AccessType.values()) {
			mappings.put(accessType, new HashMap<String, Integer>());
		}

		Element child = XMLHelperTools.getElement(node.getFirstChild());
		while (child != null) {

			int connector = Integer.parseInt(child.getAttribute("connector"));
			AccessType accessType = AccessType.valueOf(child.getAttribute("accessType"));
			String parameter = child.getTextContent();
			mappings.get(accessType).put(parameter, connector);
			child = XMLHelperTools.nextElement(child);
		}
		return mappings;
	}

	/**
	 * Each child is a full parameter element that also carries an accessType attribute. Parameters
	 * are collected per access type into HashSets, so equal parameters under one type collapse,
	 * and their indexed flags are dropped.
	 */
	private static Map<AccessType, Set<ProcessModelParameter>> unmarshalNodeParameters(ProcessModelFactory pmf, Element node) {

		Map<AccessType, Set<ProcessModelParameter>> ret = new HashMap<>();

		Element child = XMLHelperTools.getElement(node.getFirstChild());
		while (child != null) {
			AccessType accessType = AccessType.valueOf(child.getAttribute("accessType"));
			Set<ProcessModelParameter> paramSet;
			if (ret.containsKey(accessType)) {
				paramSet = ret.get(accessType);
			} else {
				paramSet = new HashSet<>();
			}
			paramSet.add(unmarshalPMParameter(pmf, child));
			ret.put(accessType, paramSet);
			child = XMLHelperTools.nextElement(child);
		}

		return ret;
	}

	/**
	 * Parses each child as a data element, in document order. No element children yields an empty
	 * list.
	 */
	static Collection<DataElement> unmarshalDataElementList(ProcessModelFactory pmf, Element node) {

		Collection<DataElement> dataElements = new ArrayList<>();

		Element child = XMLHelperTools.getElement(node.getFirstChild());
		while (child != null) {

			dataElements.add(unmarshalDataElement(pmf, child));
			child = XMLHelperTools.nextElement(child);
		}
		return dataElements;
	}

	/**
	 * The ID comes from the id attribute. The leading children are type, name and description, in
	 * that order; this differs from process-model parameters, which start with name. The rest are
	 * optional and tagged, with false, null or empty defaults.
	 */
	static DataElement unmarshalDataElement(ProcessModelFactory pmf, Element node) {

		int id = XMLHelperTools.getParsedID(node.getAttribute("id"));

		Element child = XMLHelperTools.getElement(node.getFirstChild());
		// type
		AdeptDataType type = GLBUnmarshaller.unmarshalAdeptDataType(child);
		child = XMLHelperTools.nextElement(child);
		// name
		String name = child.getTextContent();
		child = XMLHelperTools.nextElement(child);
		// description
		String description = child.getTextContent();
		child = XMLHelperTools.nextElement(child);

		UUID iconID = null;
		UUID identifierID = null;
		boolean isPublic = false;
		String udtName = null;
		Map<String, Set<String>> supportedPlugins = new HashMap<>();
		Map<String, PluginData> pluginDatas = new HashMap<>();
		Map<String, String> userAttributes = new HashMap<>();
		boolean virtual = false;

		while (child != null) {
			if (XMLHelperTools.hasTagName(child, "iconID")) {
				iconID = BasicUnmarshaller.unmarshalUUID(child);
			} else if (XMLHelperTools.hasTagName(child, "identifierID")) {
				identifierID = BasicUnmarshaller.unmarshalUUID(child);
			} else if (XMLHelperTools.hasTagName(child, "public")) {
				isPublic = BasicUnmarshaller.unmarshalBoolean(child);
			} else if (XMLHelperTools.hasTagName(child, "udtName")) {
				udtName = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "pluginDataContainer")) {
				PluginDataContainer pdc = CMNUnmarshaller.unmarshalPluginDataContainer(pmf, child);
				supportedPlugins = pdc.getSupportedPlugins();
				pluginDatas = pdc.getPluginDatas();
			} else if (XMLHelperTools.hasTagName(child, "userAttributes")) {
				userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
			} else if (XMLHelperTools.hasTagName(child, "virtual")) {
				virtual = BasicUnmarshaller.unmarshalBoolean(child);
			}
			child = XMLHelperTools.nextElement(child);
		}

		return pmf.createDataElement(id, name, type, description, udtName, iconID, identifierID, isPublic, virtual, supportedPlugins, pluginDatas,
				userAttributes);
	}

	/**
	 * Collected into a HashSet, so edges that the StructuredEdge equals method considers the same
	 * appear once.
	 */
	static Set<StructuredEdge> unmarshalEdgeSet(ProcessModelFactory pmf, Element node) {

		Set<StructuredEdge> edges = new HashSet<>();

		Element child = XMLHelperTools.getElement(node.getFirstChild());
		while (child != null) {

			edges.add(unmarshalStructuredEdge(pmf, child));
			child = XMLHelperTools.nextElement(child);
		}
		return edges;
	}

	/**
	 * The edge's content comes from its child elements, but its endpoints come from the
	 * sourceNodeID and destinationNodeID attributes of the same element.
	 */
	static StructuredEdge unmarshalStructuredEdge(ProcessModelFactory pmf, Element node) {

		// edge
		Edge edge = unmarshalEdge(pmf, node);

		// source, destination
		int sourceNodeID = XMLHelperTools.getParsedID(node.getAttribute("sourceNodeID"));
		int destinationNodeID = XMLHelperTools.getParsedID(node.getAttribute("destinationNodeID"));

		return pmf.createStructuredEdge(edge, sourceNodeID, destinationNodeID);
	}

	/**
	 * The type is required first. edgeCode is optional and defaults to -2147483648L, which equals
	 * Integer.MIN_VALUE. userAttributes is only read if it comes directly after type or edgeCode.
	 */
	static Edge unmarshalEdge(ProcessModelFactory pmf, Element node) {

		Element child = XMLHelperTools.getElement(node.getFirstChild());
		// type
		EdgeType type = GLBUnmarshaller.unmarshalEdgeType(child);
		child = XMLHelperTools.nextElement(child);
		// edgeCode
		long edgeCode = -2147483648L;
		if (XMLHelperTools.hasTagName(child, "edgeCode")) {
			edgeCode = BasicUnmarshaller.unmarshalLong(child);
			child = XMLHelperTools.nextElement(child);
		}
		Map<String, String> userAttributes = new HashMap<>();
		if (XMLHelperTools.hasTagName(child, "userAttributes")) {
			userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
		}

		return pmf.createEdge(type, edgeCode, userAttributes);
	}

	/**
	 * Collected into a HashSet, so data edges that the StructuredDataEdge equals method considers
	 * the same appear once.
	 */
	static Set<StructuredDataEdge> unmarshalDataEdgeSet(ProcessModelFactory pmf, Element node) {

		Set<StructuredDataEdge> edges = new HashSet<>();

		Element child = XMLHelperTools.getElement(node.getFirstChild());
		while (child != null) {

			edges.add(unmarshalStructuredDataEdge(pmf, child));
			child = XMLHelperTools.nextElement(child);
		}
		return edges;
	}

	/**
	 * The access type and optional flag come from the children, while the node, connector and data
	 * element come from attributes. The node and data element IDs go through getParsedID, but
	 * connectorID goes through Integer.parseInt, so it must be a plain decimal integer, or
	 * NumberFormatException is thrown.
	 */
	static StructuredDataEdge unmarshalStructuredDataEdge(ProcessModelFactory pmf, Element node) {

		// dataEdge
		DataEdge dataEdge = unmarshalDataEdge(pmf, node);

		// nodeID, connectorID, dataElementID
		int nodeID = XMLHelperTools.getParsedID(node.getAttribute("nodeID"));
		int connectorID = Integer.parseInt(node.getAttribute("connectorID"));
		int dataElementID = XMLHelperTools.getParsedID(node.getAttribute("dataElementID"));

		return pmf.createStructuredDataEdge(dataEdge, nodeID, connectorID, dataElementID);
	}

	/**
	 * access type and optional flag are required in that order. Only a userAttributes element
	 * directly after them is read; anything later is ignored.
	 */
	static DataEdge unmarshalDataEdge(ProcessModelFactory pmf, Element node) {

		Element child = XMLHelperTools.getElement(node.getFirstChild());
		// type
		AccessType type = GLBUnmarshaller.unmarshalAccessType(child);
		child = XMLHelperTools.nextElement(child);
		// optional
		boolean optional = BasicUnmarshaller.unmarshalBoolean(child);
		child = XMLHelperTools.nextElement(child);
		Map<String, String> userAttributes = new HashMap<>();
		if (XMLHelperTools.hasTagName(child, "userAttributes")) {
			userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
		}

		return pmf.createDataEdge(type, optional, userAttributes);
	}

	/**
	 * Skips the children that are not structuralNodeData, since the same parent also holds the
	 * disabledNodeConnectors entries. Each entry reads type, topologicalID and branchID by
	 * position. splitNodeID is optional and defaults to Integer.MIN_VALUE.
	 * correspondingBlockNodeID is optional, defaults to 0, and is only found right after branchID
	 * or splitNodeID. A repeated nodeID overwrites the earlier entry.
	 */
	private static Map<Integer, StructuralNodeData> unmarshalStructuralNodeData(ProcessModelFactory pmf, Element node) {

		Map<Integer, StructuralNodeData> nodesStruct = new HashMap<>();

		Element child = XMLHelperTools.getElement(node.getFirstChild());

		while (child != null) {
			if (!XMLHelperTools.hasTagName(child, "structuralNodeData")) {
				child = XMLHelperTools.nextElement(child);
				continue;
			}

			int nodeID = XMLHelperTools.getParsedID(child.getAttribute("nodeID"));
			Element nodeDataChild = getElement(child.getFirstChild());
			// type
			NodeType type = GLBUnmarshaller.unmarshalNodeType(nodeDataChild);
			nodeDataChild = XMLHelperTools.nextElement(nodeDataChild);
			// topologicalID
			int topologicalID = BasicUnmarshaller.unmarshalInteger(nodeDataChild);
			nodeDataChild = XMLHelperTools.nextElement(nodeDataChild);
			// branchID
			int branchID = BasicUnmarshaller.unmarshalInteger(nodeDataChild);
			nodeDataChild = XMLHelperTools.nextElement(nodeDataChild);
			// splitNodeID
			int splitNodeID = Integer.MIN_VALUE;
			if (hasTagName(nodeDataChild, "splitNodeID")) {
				splitNodeID = XMLHelperTools.getParsedID(nodeDataChild.getTextContent());
				nodeDataChild = XMLHelperTools.nextElement(nodeDataChild);
			}
			int correspondingBlockNodeID = 0;
			if (hasTagName(nodeDataChild, "correspondingBlockNodeID")) {
				correspondingBlockNodeID = XMLHelperTools.getParsedID(nodeDataChild.getTextContent());
			}

			StructuralNodeData snd = pmf.createStructuralNodeData(nodeID, type, topologicalID, branchID, splitNodeID, correspondingBlockNodeID);
			nodesStruct.put(nodeID, snd);

			child = XMLHelperTools.nextElement(child);
		}

		return nodesStruct;
	}

	/**
	 * Reads the disabledNodeConnectors children of the shared structural parent and skips the
	 * structuralNodeData siblings. Each entry maps its nodeID attribute to the integer values of
	 * its children, kept in document order. A repeated nodeID is logged as severe and skipped, so
	 * the first list wins. For example, two entries for node 4 keep the first list and log one
	 * message. This is the opposite of the overwrite rule in unmarshalStructuralNodeData.
	 */
	private static Map<Integer, List<Integer>> unmarshalDisabledNodeConnectors(Element node) {

		Map<Integer, List<Integer>> dnc = new HashMap<>();

		Element current = getElement(node.getFirstChild());
		while (current != null) {
			if (!XMLHelperTools.hasTagName(current, "disabledNodeConnectors")) {
				current = XMLHelperTools.nextElement(current);
				continue;
			}
			int nodeID = XMLHelperTools.getParsedID(current.getAttribute("nodeID"));
			if (dnc.containsKey(nodeID)) {
				LoggerTools.getLogger(PMUnmarshaller.class).severe("Duplicate entry for disabled node connectors, ignoring.");
				current = XMLHelperTools.nextElement(current);
				continue;
			}

			List<Integer> connectors = new LinkedList<>();
			Node child = XMLHelperTools.getElement(current.getFirstChild());
			while (child != null) {
				connectors.add(BasicUnmarshaller.unmarshalInteger(child));
				child = XMLHelperTools.nextElement(child);
			}
			dnc.put(nodeID, connectors);

			current = XMLHelperTools.nextElement(current);
		}

		return dnc;
	}

	private static TemplateDeltaLayer unmarshalTemplateDeltaLayer(ProcessModelFactory pmf, Element child) {
		return null;
	}

	/**
	 * Each child must be a complete template element. The first IOException stops parsing and no
	 * array is returned.
	 */
	public static Template[] unmarshalTemplateArray(ProcessModelFactory pmf, Node node) throws IOException {
		List<Template> ret = new ArrayList<>();

		Element child = XMLHelperTools.getElement(node.getFirstChild());
		while (child != null) {
			ret.add(unmarshalTemplate(pmf, child));
			child = XMLHelperTools.nextElement(child);
		}

		return ret.toArray(new Template[ret.size()]);
	}

	public static Collection<TemplateReference> unmarshalTemplateReferenceList(ProcessModelFactory pmf, Node node) {
		Collection<TemplateReference> ret = new ArrayList<>();

		Element child = XMLHelperTools.getElement(node.getFirstChild());
		while (child != null) {
			ret.add(unmarshalTemplateReference(pmf, child));
			child = XMLHelperTools.nextElement(child);
		}

		return ret;
	}

	/**
	 * The first six children are required in this order: templateID, processType, version, name,
	 * description and supervisor. This differs from unmarshalTemplate, where name comes first. The
	 * flags after them are optional and tagged, and default to false or null. Absent parameter
	 * sets become unmodifiable empty sets, while absent plugin maps and user attributes are passed
	 * as null.
	 */
	public static TemplateReference unmarshalTemplateReference(ProcessModelFactory pmf, Node node) {

		Element child = XMLHelperTools.getElement(node.getFirstChild());

		// templateID
		UUID templateID = BasicUnmarshaller.unmarshalUUID(child);
		child = XMLHelperTools.nextElement(child);

		// processType
		String processType = child.getTextContent();
		child = XMLHelperTools.nextElement(child);

		// version
		String version = child.getTextContent();
		child = XMLHelperTools.nextElement(child);

		// name
		String name = child.getTextContent();
		child = XMLHelperTools.nextElement(child);

		// description
		String description = child.getTextContent();
		child = XMLHelperTools.nextElement(child);

		// supervisor
		QualifiedAgent supervisor = SMUnmarshaller.unmarshalQualifiedAgent(child);
		child = XMLHelperTools.nextElement(child);

		// inParams
		Set<ProcessModelParameter> inParams = Collections.emptySet();
		Set<ProcessModelParameter> outParams = Collections.emptySet();

		Map<String, Set<String>> supportedPlugins = null;
		Map<String, PluginData> pluginDatas = null;
		Map<String, String> userAttributes = null;

		boolean tlUsable = false;
		TemplateUsage usageAsSubprocess = null;
		TemplateBuildtimeState buildtimeState = null;
		boolean derivable = false;
		boolean spOutdated = false;
		boolean tlOutdated = false;
		boolean spInstantiable = false;
		boolean tlInstantiable = false;
		boolean spMigratable = false;
		boolean tlMigratable = false;
		boolean spChangeable = false;
		boolean tlChangeable = false;

		while (child != null) {

			if (XMLHelperTools.hasTagName(child, "inputParameters")) {
				inParams = unmarshalPMParameters(pmf, child);
			} else if (XMLHelperTools.hasTagName(child, "outputParameters")) {
				outParams = unmarshalPMParameters(pmf, child);
			} else if (XMLHelperTools.hasTagName(child, "topLevelUsable")) {
				tlUsable = BasicUnmarshaller.unmarshalBoolean(child);
			} else if (XMLHelperTools.hasTagName(child, "usageAsSubprocess")) {
				usageAsSubprocess = GLBUnmarshaller.unmarshalTemplateUsage(child);
			} else if (XMLHelperTools.hasTagName(child, "buildtimeState")) {
				buildtimeState = GLBUnmarshaller.unmarshalTemplateBuildtimeState(child);
			} else if (XMLHelperTools.hasTagName(child, "derivable")) {
				derivable = BasicUnmarshaller.unmarshalBoolean(child);
			} else if (XMLHelperTools.hasTagName(child, "tlOutdated")) {
				tlOutdated = BasicUnmarshaller.unmarshalBoolean(child);
			} else if (XMLHelperTools.hasTagName(child, "spOutdated")) {
				spOutdated = BasicUnmarshaller.unmarshalBoolean(child);
			} else if (XMLHelperTools.hasTagName(child, "tlInstantiable")) {
				tlInstantiable = BasicUnmarshaller.unmarshalBoolean(child);
			} else if (XMLHelperTools.hasTagName(child, "spInstantiable")) {
				spInstantiable = BasicUnmarshaller.unmarshalBoolean(child);
			} else if (XMLHelperTools.hasTagName(child, "tlMigratableTo")) {
				tlMigratable = BasicUnmarshaller.unmarshalBoolean(child);
			} else if (XMLHelperTools.hasTagName(child, "spMigratableTo")) {
				spMigratable = BasicUnmarshaller.unmarshalBoolean(child);
			} else if (XMLHelperTools.hasTagName(child, "tlChangeable")) {
				tlChangeable = BasicUnmarshaller.unmarshalBoolean(child);
			} else if (XMLHelperTools.hasTagName(child, "spChangeable")) {
				spChangeable = BasicUnmarshaller.unmarshalBoolean(child);
			} else if (XMLHelperTools.hasTagName(child, "pluginDataContainer")) {
				PluginDataContainer pdc = CMNUnmarshaller.unmarshalPluginDataContainer(pmf, child);
				supportedPlugins = pdc.getSupportedPlugins();
				pluginDatas = pdc.getPluginDatas();
			} else if (XMLHelperTools.hasTagName(child, "userAttributes")) {
				userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
			}
			child = XMLHelperTools.nextElement(child);
		}

		return pmf.createTemplateReference(templateID, processType, version, name, description, supervisor, inParams, outParams, supportedPlugins,
				pluginDatas, userAttributes, tlUsable, usageAsSubprocess, buildtimeState, derivable, spOutdated, tlOutdated, spInstantiable,
				tlInstantiable, spMigratable, tlMigratable, spChangeable, tlChangeable);
	}

	/**
	 * Passes no fallback ID, so the template ID comes only from a templateID attribute and is null
	 * without one.
	 */
	public static TemplateStatus unmarshalTemplateStatus(ProcessModelFactory pmf, Element node) {

		return unmarshalTemplateStatus(pmf, node, null);
	}

	/**
	 * Handles two layouts. If node has a templateID attribute, its children are the status fields.
	 * If it has none but origTemplateID is given, the fields are read from the first
	 * templateStatus descendant in the process-model namespace, and origTemplateID is used as the
	 * ID; that descendant must exist, or status is null here. With neither, the children of node
	 * are read and the ID stays null. The five leading fields are required; the rest are tagged
	 * and optional.
	 */
	public static TemplateStatus unmarshalTemplateStatus(ProcessModelFactory pmf, Element node, UUID origTemplateID) {

		UUID templateID = origTemplateID;

		Element child = XMLHelperTools.getElement(node.getFirstChild());

		if (node.hasAttribute("templateID")) {
			templateID = UUID.fromString(node.getAttribute("templateID"));
		} else if (origTemplateID != null) {
			Node status = node.getElementsByTagNameNS("http://bellero.de/adept2/xml1/model/processmodel", "templateStatus").item(0);
			child = XMLHelperTools.getElement(status.getFirstChild());
		}
		// buildTimeStatus
		TemplateBuildtimeState buildtimeState = GLBUnmarshaller.unmarshalTemplateBuildtimeState(child);
		child = XMLHelperTools.nextElement(child);

		// topLevelUsable
		boolean tlUsable = BasicUnmarshaller.unmarshalBoolean(child);
		child = XMLHelperTools.nextElement(child);

		// usageAsSubprocess
		TemplateUsage usageAsSubprocess = GLBUnmarshaller.unmarshalTemplateUsage(child);
		child = XMLHelperTools.nextElement(child);
		
		// starterRule
		String starterRule = child.getTextContent();
		child = XMLHelperTools.nextElement(child);
		
		// derivable
		boolean derivable = BasicUnmarshaller.unmarshalBoolean(child);
		child = XMLHelperTools.nextElement(child);

		String derivableComment = null;
		boolean tlInstantiable = false;
		String tlInstantiableComment = null;
		boolean spInstantiable = false;
		String spInstantiableComment = null;
		boolean tlOutdated = false;
		String tlOutdatedComment = null;
		boolean spOutdated = false;
		String spOutdatedComment = null;
		boolean tlInstanceChangeable = false;
		String tlInstanceChangeableComment = null;
		boolean spInstanceChangeable = false;
		String spInstanceChangeableComment = null;
		boolean tlMigratableTo = false;
		String tlMigratableToComment = null;
		boolean spMigratableTo = false;
		String spMigratableToComment = null;
		while (child != null) {
			if (XMLHelperTools.hasTagName(child, "derivableComment")) {
				derivableComment = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "tlInstantiable")) {
				tlInstantiable = BasicUnmarshaller.unmarshalBoolean(child);
			} else if (XMLHelperTools.hasTagName(child, "tlInstantiableComment")) {
				tlInstantiableComment = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "spInstantiable")) {
				spInstantiable = BasicUnmarshaller.unmarshalBoolean(child);
			} else if (XMLHelperTools.hasTagName(child, "spInstantiableComment")) {
				spInstantiableComment = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "tlOutdated")) {
				tlOutdated = BasicUnmarshaller.unmarshalBoolean(child);
			} else if (XMLHelperTools.hasTagName(child, "tlOutdatedComment")) {
				tlOutdatedComment = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "spOutdated")) {
				spOutdated = BasicUnmarshaller.unmarshalBoolean(child);
			} else if (XMLHelperTools.hasTagName(child, "spOutdatedComment")) {
				spOutdatedComment = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "tlInstanceChangeable")) {
				tlInstanceChangeable = BasicUnmarshaller.unmarshalBoolean(child);
			} else if (XMLHelperTools.hasTagName(child, "tlInstanceChangeableComment")) {
				tlInstanceChangeableComment = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "spInstanceChangeable")) {
				spInstanceChangeable = BasicUnmarshaller.unmarshalBoolean(child);
			} else if (XMLHelperTools.hasTagName(child, "spInstanceChangeableComment")) {
				spInstanceChangeableComment = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "tlMigratableTo")) {
				tlMigratableTo = BasicUnmarshaller.unmarshalBoolean(child);
			} else if (XMLHelperTools.hasTagName(child, "tlMigratableToComment")) {
				tlMigratableToComment = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "spMigratableTo")) {
				spMigratableTo = BasicUnmarshaller.unmarshalBoolean(child);
			} else if (XMLHelperTools.hasTagName(child, "spMigratableToComment")) {
				spMigratableToComment = child.getTextContent();
			}
			child = XMLHelperTools.nextElement(child);
		}

		return pmf.createTemplateStatus(templateID, buildtimeState, usageAsSubprocess, tlUsable, derivable, derivableComment, tlOutdated,
				tlOutdatedComment, spOutdated, spOutdatedComment, tlInstantiable, tlInstantiableComment, spInstantiable, spInstantiableComment,
				tlMigratableTo, tlMigratableToComment, spMigratableTo, spMigratableToComment, tlInstanceChangeable, tlInstanceChangeableComment,
				spInstanceChangeable, spInstanceChangeableComment, starterRule);
	}

	/**
	 * Each status is parsed with a null fallback ID, so an element without a templateID attribute
	 * gives a status with a null template ID.
	 */
	public static TemplateStatus[] unmarshalTemplateStatusArray(ProcessModelFactory pmf, Node node) {
		List<TemplateStatus> ret = new ArrayList<>();

		Element child = XMLHelperTools.getElement(node.getFirstChild());
		while (child != null) {
			ret.add(unmarshalTemplateStatus(pmf, child, null));
			child = XMLHelperTools.nextElement(child);
		}

		return ret.toArray(new TemplateStatus[ret.size()]);
	}

	/**
	 * The id and logID attributes are required UUIDs. name, initiator, supervisor, baseTemplateID,
	 * creationTime, isModified and templateID follow by position. Note that initiator comes before
	 * supervisor here, but after it in unmarshalInstanceReference. An optional template element is
	 * followed by the required instance-data container, then the optional pluginDataContainer,
	 * userAttributes, instanceStatus and ebpInstanceReference, in that order.
	 */
	public static Instance unmarshalInstance(ProcessModelFactory pmf, Element node, Template origTemplate) throws IOException {

		UUID id = UUID.fromString(node.getAttribute("id"));
		UUID logID = UUID.fromString(node.getAttribute("logID"));

		// name
		Element child = XMLHelperTools.getElement(node.getFirstChild());
		String name = child.getTextContent();
		child = XMLHelperTools.nextElement(child);

		// initiator
		QualifiedAgent initiatorAgent = SMUnmarshaller.unmarshalQualifiedAgent(child);
		child = XMLHelperTools.nextElement(child);

		// supervisor
		QualifiedAgent supervisorAgent = SMUnmarshaller.unmarshalQualifiedAgent(child);
		child = XMLHelperTools.nextElement(child);

		// baseTemplateID
		UUID baseTemplateID = BasicUnmarshaller.unmarshalUUID(child);
		child = XMLHelperTools.nextElement(child);

		// creationTime
		long creationTime = BasicUnmarshaller.unmarshalLong(child);
		child = XMLHelperTools.nextElement(child);

		// isModified
		boolean isModified = BasicUnmarshaller.unmarshalBoolean(child);
		child = XMLHelperTools.nextElement(child);

		// templateID
		UUID templateID = BasicUnmarshaller.unmarshalUUID(child);
		// The stored templateID is only compared with the template passed in. A template embedded
		// in the instance XML is not checked against it.
		if (origTemplate != null && !templateID.equals(origTemplate.getID())) {
			throw new IllegalArgumentException("The UUIDs of the provided template does not match the stored ID.");
		}

		child = XMLHelperTools.nextElement(child);
		Template template = origTemplate;

		// template
		if (hasTagName(child, "template")) {
			// An embedded template element replaces origTemplate, even when the caller supplied
			// one that passed the ID check above.
			template = unmarshalTemplate(pmf, child);
			child = XMLHelperTools.nextElement(child);
		}

		// Either the XML embeds a template or the caller passes one; without both,
		// NullArgumentException is thrown.
		if (template == null) {
			throw new NullArgumentException("The provided instance file references a template, but the template parameter is null.");
		}

		// instance data of the nodes, activities and lightweight processes
		Element instData = XMLHelperTools.getElement(child.getFirstChild());
		Map<Integer, NodeState> nodeStates = new HashMap<>();
		Map<Integer, Integer> nodeIterations = new HashMap<>();
		Map<Integer, ExecutionMode> nodeExecutionModes = new HashMap<>();
		Map<Integer, QualifiedAgent> activityAgents = new HashMap<>();

		Map<Integer, Map<Integer, List<UUID>>> nodeLwpInstIds = new HashMap<>();

		while (instData != null) {
			// nodeState and iteration are required in that order, and executionMode is optional.
			// Nodes without it get no key in nodeExecutionModes.
			if (hasTagName(instData, "nodeInstanceData")) {
				int nodeID = XMLHelperTools.getParsedID(instData.getAttribute("nodeID"));
				Element instDataChild = XMLHelperTools.getElement(instData.getFirstChild());
				// nodeState
				nodeStates.put(nodeID, GLBUnmarshaller.unmarshalNodeState(instDataChild));
				instDataChild = XMLHelperTools.nextElement(instDataChild);
				// iteration
				nodeIterations.put(nodeID, BasicUnmarshaller.unmarshalInteger(instDataChild));
				// executionMode
				instDataChild = XMLHelperTools.nextElement(instDataChild);
				if (hasTagName(instDataChild, "executionMode")) {
					nodeExecutionModes.put(nodeID, GLBUnmarshaller.unmarshalExecutionMode(instDataChild));
				}
			} else if (hasTagName(instData, "activityInstanceData")) {
				// The agent is read from the first child. A second entry for the same nodeID
				// replaces the agent.
				Element instDataChild = XMLHelperTools.getElement(instData.getFirstChild());
				// agent
				activityAgents.put(XMLHelperTools.getParsedID(instData.getAttribute("nodeID")), SMUnmarshaller.unmarshalQualifiedAgent(instDataChild));
			} else if (hasTagName(instData, "lwpInstanceData")) {
				// Without an iteration attribute, the node's current iteration is taken from
				// nodeIterations. That only works if the node's nodeInstanceData came earlier in
				// the container; otherwise get returns null and unboxing it throws.
				int nodeId = XMLHelperTools.getParsedID(instData.getAttribute("nodeID"));
				List<UUID> currIt = new ArrayList<>();
				String itRefString = instData.getAttribute("iteration");
				int iteration;
				if (StringTools.hasValue(itRefString)) {
					iteration = Integer.parseInt(itRefString);
				} else {
					// without an explicit iteration, the current iteration of the node is used
					iteration = nodeIterations.get(nodeId);
				}
				// lwp instance IDs
				for (Element instDataChild = XMLHelperTools.getElement(instData.getFirstChild()); instDataChild != null; instDataChild = XMLHelperTools
						.nextElement(instDataChild)) {
					currIt.add(BasicUnmarshaller.unmarshalUUID(instDataChild));
				}

				Map<Integer, List<UUID>> itMap;
				if (nodeLwpInstIds.containsKey(nodeId)) {
					itMap = nodeLwpInstIds.get(nodeId);
				} else {
					// 1 + iteration is only an initial capacity. For example, iteration 2 sizes
					// the map for 3 entries. Repeated entries for the same node and iteration
					// replace the earlier UUID list.
					itMap = new HashMap<>(1 + iteration);
					nodeLwpInstIds.put(nodeId, itMap);
				}
				itMap.put(iteration, currIt);
			}
			instData = XMLHelperTools.nextElement(instData);
		}
		// Moves past the container to the optional trailing elements.
		child = XMLHelperTools.nextElement(child);

		Map<String, Set<String>> supportedPlugins = new HashMap<>();
		Map<String, PluginData> pluginDatas = new HashMap<>();
		if (XMLHelperTools.hasTagName(child, "pluginDataContainer")) {
			PluginDataContainer pdc = CMNUnmarshaller.unmarshalPluginDataContainer(pmf, child);
			supportedPlugins = pdc.getSupportedPlugins();
			pluginDatas = pdc.getPluginDatas();
			child = XMLHelperTools.nextElement(child);
		}

		// userAttributes
		Map<String, String> userAttributes = new HashMap<>();
		if (XMLHelperTools.hasTagName(child, "userAttributes")) {
			userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
			child = XMLHelperTools.nextElement(child);
		}

		// instance status is skipped
		if (hasTagName(child, "instanceStatus")) {
			child = XMLHelperTools.nextElement(child);
		}

		// instance reference (in case the process is associated with an EBP Instance)
		EBPInstanceReference ebpInstanceReference = null;
		
		// Read only when it sits exactly at this position; otherwise the instance has a null
		// reference.
		if (hasTagName(child, "ebpInstanceReference")) {
			ebpInstanceReference = unmarshalEBPInstanceReference(pmf, child);
		}

		return pmf.createInstanceLwpIts(id, logID, name, isModified, baseTemplateID, template, supervisorAgent, initiatorAgent, ebpInstanceReference, creationTime,
				nodeStates, nodeIterations, nodeExecutionModes, nodeLwpInstIds, activityAgents, supportedPlugins, pluginDatas, userAttributes);
	}

	public static InstanceDeltaLayer unmarshalInstanceDeltaLayer(ProcessModelFactory pmf, Element node) {

		return null;
	}

	/**
	 * Parses each child as an instance reference, in document order.
	 */
	public static Collection<InstanceReference> unmarshalInstanceReferenceList(ProcessModelFactory pmf, Node node) {

		List<InstanceReference> ret = new ArrayList<>();

		Element child = XMLHelperTools.getElement(node.getFirstChild());
		while (child != null) {
			ret.add(unmarshalInstanceReference(pmf, child));
			child = XMLHelperTools.nextElement(child);
		}

		return ret;
	}

	/**
	 * instanceID, instanceLogID, name, isModified, a nested template reference, supervisor,
	 * initiator and creationTime are required in that order. parentInstanceID is optional and
	 * executionStatus is required after it. pluginDataContainer and userAttributes are optional
	 * and stay null when absent.
	 */
	public static InstanceReference unmarshalInstanceReference(ProcessModelFactory pmf, Node node) {

		Element child = XMLHelperTools.getElement(node.getFirstChild());

		// instanceID
		UUID instanceID = BasicUnmarshaller.unmarshalUUID(child);
		child = XMLHelperTools.nextElement(child);
		// instanceLogID
		UUID instanceLogID = BasicUnmarshaller.unmarshalUUID(child);
		child = XMLHelperTools.nextElement(child);
		// name
		String name = child.getTextContent();
		child = XMLHelperTools.nextElement(child);
		// isModified
		boolean isModified = BasicUnmarshaller.unmarshalBoolean(child);
		child = XMLHelperTools.nextElement(child);
		// template
		TemplateReference template = unmarshalTemplateReference(pmf, child);
		child = XMLHelperTools.nextElement(child);
		// supervisor
		QualifiedAgent supervisor = SMUnmarshaller.unmarshalQualifiedAgent(child);
		child = XMLHelperTools.nextElement(child);
		// initiator
		QualifiedAgent initiator = SMUnmarshaller.unmarshalQualifiedAgent(child);
		child = XMLHelperTools.nextElement(child);
		// creationTime
		long creationTime = BasicUnmarshaller.unmarshalLong(child);
		child = XMLHelperTools.nextElement(child);
		// parentInstanceID
		UUID parentInstanceID = null;
		if (XMLHelperTools.hasTagName(child, "parentInstanceID")) {
			parentInstanceID = BasicUnmarshaller.unmarshalUUID(child);
			child = XMLHelperTools.nextElement(child);
		}
		// executionStatus
		InstanceExecutionStatus executionStatus = GLBUnmarshaller.unmarshalInstanceExecutionStatus(child);
		child = XMLHelperTools.nextElement(child);

		Map<String, Set<String>> supportedPlugins = null;
		Map<String, PluginData> pluginData = null;
		if (XMLHelperTools.hasTagName(child, "pluginDataContainer")) {
			PluginDataContainer pdc = CMNUnmarshaller.unmarshalPluginDataContainer(pmf, child);
			supportedPlugins = pdc.getSupportedPlugins();
			pluginData = pdc.getPluginDatas();
			child = XMLHelperTools.nextElement(child);
		}

		// userAttributes
		Map<String, String> userAttributes = null;
		if (XMLHelperTools.hasTagName(child, "userAttributes")) {
			userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
		}

		return pmf.createInstanceReference(instanceID, instanceLogID, name, isModified, template, supervisor, initiator, creationTime,
				parentInstanceID, executionStatus, supportedPlugins, pluginData, userAttributes);
	}

	/**
	 * Uses the same two layouts as unmarshalTemplateStatus: an instanceID attribute with direct
	 * children, or, when origInstanceID is given instead, the first instanceStatus descendant in
	 * the process-model namespace. That descendant must exist in that case. migrationStatus and
	 * executionStatus are required. Their dates and comments are optional and must directly follow
	 * their status.
	 */
	public static InstanceStatus unmarshalInstanceStatus(ProcessModelFactory pmf, Element node, UUID origInstanceID) {

		UUID instanceID = origInstanceID;

		Element child = XMLHelperTools.getElement(node.getFirstChild());

		if (node.hasAttribute("instanceID")) {
			instanceID = UUID.fromString(node.getAttribute("instanceID"));
		} else if (origInstanceID != null) {
			Node status = node.getElementsByTagNameNS("http://bellero.de/adept2/xml1/model/processmodel", "instanceStatus").item(0);
			child = XMLHelperTools.getElement(status.getFirstChild());
		}
		// migrationStatus
		InstanceMigrationStatus migrationStatus = GLBUnmarshaller.unmarshalInstanceMigrationStatus(child);
		child = XMLHelperTools.nextElement(child);
		// migrationStatusDate (optional)
		long migrationStatusDate;
		if (hasTagName(child, "migrationStatusDate")) {
			migrationStatusDate = BasicUnmarshaller.unmarshalLong(child);
			child = XMLHelperTools.nextElement(child);
		} else {
			// A missing migration date becomes -1, but a missing execution date becomes 0 below.
			// The two fields use different values for absent.
			migrationStatusDate = -1;
		}
		// migrationStatusComment (optional)
		String migrationStatusComment = null;
		if (hasTagName(child, "migrationStatusComment")) {
			migrationStatusComment = child.getTextContent();
			child = XMLHelperTools.nextElement(child);
		}
		// executionStatus
		InstanceExecutionStatus executionStatus = GLBUnmarshaller.unmarshalInstanceExecutionStatus(child);
		child = XMLHelperTools.nextElement(child);
		// executionStatusDate (optional)
		long executionStatusDate;
		if (hasTagName(child, "executionStatusDate")) {
			executionStatusDate = BasicUnmarshaller.unmarshalLong(child);
			child = XMLHelperTools.nextElement(child);
		} else {
			executionStatusDate = 0;
		}
		// executionStatusComment (optional)
		String executionStatusComment = null;
		// Any element after the execution comment, or after executionStatus when there is no date
		// or comment, is ignored.
		if (hasTagName(child, "executionStatusComment")) {
			executionStatusComment = child.getTextContent();
		}

		return pmf.createInstanceStatus(instanceID, migrationStatus, migrationStatusDate, migrationStatusComment, executionStatus,
				executionStatusDate, executionStatusComment);
	}
}
