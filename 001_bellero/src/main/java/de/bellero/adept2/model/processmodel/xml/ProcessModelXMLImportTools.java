/*
 * Turns DOM elements of the process-model XML format into model objects. Each reader walks an
 * element's children, some by fixed position and the rest by tag name, and passes the collected
 * values to a ProcessModelFactory or an ExecutionFactory. Larger readers are built from smaller
 * ones: getTemplate reads nodes, data elements, edges and structural data, and getNode may descend
 * into an activity, a referenced process, an embedded process or a variable-parallelism process.
 * An embedded process contains a whole template, so the recursion can go deep. The class keeps no
 * state besides its logger. The public readers near the end each parse one flat registry document,
 * such as locks, template mappings, process types or template information, and each has a version
 * getter beside it.
 */
package de.bellero.adept2.model.processmodel.xml;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.XMLImportTools;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.ActivityConstants.LocallyOverrideableActivityAttribute;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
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
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.LightWeightProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelFactory.StructuralNodeData;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.ReferencedProcess;
import de.bellero.adept2.model.processmodel.StructuredDataEdge;
import de.bellero.adept2.model.processmodel.StructuredEdge;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateDeltaLayer;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.NullArgumentException;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Tools for reading a xml tree into the ADEPT process model.
 *
 */
public class ProcessModelXMLImportTools extends XMLImportTools {
	/**
	 * Shared by every reader. Used for ID parse errors, duplicate disabled-connector entries, and
	 * unexpected counts of status elements.
	 */
	protected final static Logger logger = LoggerTools.getLogger(ProcessModelXMLImportTools.class);

	/**
	 * Drops the first character of the value and parses the rest as a decimal int, so any single
	 * prefix character followed by 42 yields 42. Node IDs, data element IDs and start and end node
	 * IDs all come through here. Connector IDs and the node ID inside an EBP instance reference
	 * are parsed directly instead, without a prefix.
	 */
	private static int getParsedID(String nodeValue) {
		int id = 0;
		try {
			// the first character is a prefix, the rest is the numeric ID
			id = Integer.parseInt(nodeValue.substring(1));
		} catch (NumberFormatException e) {
			// A non-numeric remainder aborts the import. The error is logged, and the exception is
			// rethrown.
			logger.severe("Error parsing ID from value: '" + nodeValue + "'!");
			// The stack trace is printed in addition to the log entry. The caller still receives
			// the same NumberFormatException, so no model object is built from the element being
			// read.
			e.printStackTrace();
			throw e;
		}
		return id;
	}

	/**
	 * Stores the content of a <code>&lt;parameters&gt;</code> element in a Set
	 * 
	 * @param factory
	 * @param parametersElement
	 * @return The parameter set.
	 */
	static Set<ProcessModelParameter> getParameters(ProcessModelFactory factory, Element parametersElement) {
		// A HashSet, so document order is lost and parameters the set treats as equal collapse
		// into one entry.
		Set<ProcessModelParameter> ret = new HashSet<>();

		// Every element child is taken as a parameter, whatever its tag. The indexed flag is
		// passed as false, so an indexed child falls through every branch in getParameter and is
		// ignored.
		Element parameterChild = XMLHelperTools.getElement(parametersElement.getFirstChild());

		while (parameterChild != null) {
			ProcessModelParameter parameter = getParameter(factory, parameterChild, false).getParameter();
			ret.add(parameter);
			parameterChild = XMLHelperTools.nextElement(parameterChild);
		}

		return ret;
	}

	/**
	 * Stores the content of a <code>&lt;parameters&gt;</code> element in the
	 * array of sets of ProcessModelParameters.
	 * 
	 * @param factory
	 * @param parametersElement
	 * @return {A set of all parameters, a set of the indexed parameters}
	 */
	@SuppressWarnings("unchecked")
	static Set<ProcessModelParameter>[] getIndexedParameters(ProcessModelFactory factory, Element parametersElement) {
		// all receives every parameter, and indexed receives only those whose indexed child parsed
		// to true, so indexed is always a subset of all.
		Set<ProcessModelParameter> all = new HashSet<>();
		Set<ProcessModelParameter> indexed = new HashSet<>();

		Element parameterChild = XMLHelperTools.getElement(parametersElement.getFirstChild());

		while (parameterChild != null) {
			ProcessModelXMLHelperTools.XMLParameter parameter = getParameter(factory, parameterChild, true);
			if (parameter.isIndexed()) {
				indexed.add(parameter.getParameter());
			}
			all.add(parameter.getParameter());
			parameterChild = XMLHelperTools.nextElement(parameterChild);
		}

		// Java forbids generic array creation, hence the raw Set array and the unchecked
		// suppression. Callers must take index 0 as all parameters and index 1 as the indexed
		// subset, as getVarParEBP does.
		return new Set[] { all, indexed };

	}

	/**
	 * Reads parameter data from an XML.
	 * 
	 * @param factory
	 * @param parameterElement
	 * @param indexed
	 *            Whether the indexed flag is to be read
	 * @return The parameter together with its indexed flag
	 */
	static ProcessModelXMLHelperTools.XMLParameter getParameter(ProcessModelFactory factory,
			Element parameterElement, boolean indexed) {
		// These defaults hold for any optional child that is absent, so the factory receives null
		// or false for it.
		String udtName = null;
		boolean virtual = false;
		boolean failure = false;
		String defaultValue = null;
		ChangeableActivityConfiguration configuration = null;
		boolean idx = false;
		PluginDataContainer pdc = null;
		Map<String, String> userAttributes = null;

		// parameter data
		Element child = XMLHelperTools.getElement(parameterElement.getFirstChild());
		String name = child.getTextContent();
		child = XMLHelperTools.nextElement(child);
		String description = child.getTextContent();
		child = XMLHelperTools.nextElement(child);
		ProcessConstants.AdeptDataType type = ProcessConstants.AdeptDataType.valueOf(child.getTextContent());
		child = XMLHelperTools.nextElement(child);
		UUID identifierID = UUID.fromString(child.getTextContent());
		child = XMLHelperTools.nextElement(child);
		boolean optional = Boolean.parseBoolean(child.getTextContent());

		child = XMLHelperTools.nextElement(child);
		while (child != null) {
			// The indexed child is honoured only when the caller asked for it. Otherwise it
			// matches none of the branches and is skipped like any unknown tag.
			if (indexed && XMLHelperTools.hasTagName(child, "indexed")) {
				idx = Boolean.parseBoolean(child.getTextContent());
			} else if (XMLHelperTools.hasTagName(child, "udtName")
					&& type.equals(ProcessConstants.AdeptDataType.USERDEFINED)) {
				// udtName is kept only for USERDEFINED parameters, because the type test is part
				// of the branch condition. For other types the element is dropped silently. This
				// depends on type having been read in the positional part above.
				udtName = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "isVirtual")) {
				virtual = Boolean.parseBoolean(child.getTextContent());
			} else if (XMLHelperTools.hasTagName(child, "isFailure")) {
				failure = Boolean.parseBoolean(child.getTextContent());
			} else if (XMLHelperTools.hasTagName(child, "defaultValue")) {
				defaultValue = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "configuration")) {
				configuration = getChangeableActivityConfiguration(factory, child);
			} else if (XMLHelperTools.hasTagName(child, "pluginDataContainer")) {
				pdc = getPluginDataContainer(factory, child);
			} else if (XMLHelperTools.hasTagName(child, "userAttributes")) {
				userAttributes = getUserAttributes(child);
			}
			child = XMLHelperTools.nextElement(child);
		}

		// Every collected value, including the nulls and false values of absent optional children,
		// goes to the factory in one call.
		ProcessModelParameter param = factory.createProcessModelParameter(name, description, type, udtName,
				identifierID, optional, virtual, failure, defaultValue, configuration, pdc, userAttributes);

		// idx stays false unless indexed reading was requested and the element's text parsed to
		// true.
		return new ProcessModelXMLHelperTools.XMLParameter(param, idx);
	}

	/**
	 * Converts a XML "dataElement" element to a ProcessModel element.
	 * 
	 * @param deElement
	 *            The XML element
	 * @param factory
	 *            The calling factory
	 * @return The @DataElement object
	 * @see DataElement
	 */
	static DataElement getDataElement(Element deElement, ProcessModelFactory factory) {
		ProcessConstants.AdeptDataType type;

		String name, description;
		String udtName = null;
		UUID iconID = null;
		UUID identifierID = null;
		boolean isPublic = false;
		boolean virtual = false;

		// These start as empty maps rather than null, so a data element without a plugin container
		// or user attributes still hands empty collections to the factory. A pluginDataContainer
		// child replaces both plugin maps together.
		Map<String, Set<String>> supportedPlugins = new HashMap<>();
		Map<String, PluginData> pluginDatas = new HashMap<>();
		Map<String, String> userAttributes = new HashMap<>();

		// The numeric ID comes from the prefixed id attribute. A malformed value aborts the whole
		// read with NumberFormatException.
		int id = getParsedID(deElement.getAttribute("id"));

		// Type, name and description are positional, in that order. This differs from parameters,
		// where the name comes first and the type third.
		Element de = XMLHelperTools.getElement(deElement.getFirstChild());
		type = ProcessConstants.AdeptDataType.valueOf(de.getTextContent());

		de = XMLHelperTools.nextElement(de);
		name = de.getTextContent();

		de = XMLHelperTools.nextElement(de);
		description = de.getTextContent();

		de = XMLHelperTools.nextElement(de);
		// The remaining children are optional and may appear in any order. A repeated tag
		// overwrites the earlier value, and unknown tags are skipped.
		while (de != null) {
			if (XMLHelperTools.hasTagName(de, "iconID")) {
				iconID = UUID.fromString(de.getTextContent());
			} else if (XMLHelperTools.hasTagName(de, "identifierID")) {
				identifierID = UUID.fromString(de.getTextContent());
			} else if (XMLHelperTools.hasTagName(de, "isPublic")) {
				isPublic = Boolean.parseBoolean(de.getTextContent());
			} else if (XMLHelperTools.hasTagName(de, "udtName")) {
				udtName = de.getTextContent();
			} else if (XMLHelperTools.hasTagName(de, "pluginDataContainer")) {
				PluginDataContainer pdc = getPluginDataContainer(factory, de);
				supportedPlugins = pdc.getSupportedPlugins();
				pluginDatas = pdc.getPluginDatas();
			} else if (XMLHelperTools.hasTagName(de, "userAttributes")) {
				userAttributes = getUserAttributes(de);
			} else if (XMLHelperTools.hasTagName(de, "isVirtual")) {
				virtual = Boolean.parseBoolean(de.getTextContent());
			}
			de = XMLHelperTools.nextElement(de);
		}

		return factory.createDataElement(id, name, type, description, udtName, iconID, identifierID, isPublic, virtual,
				supportedPlugins, pluginDatas, userAttributes);
	}

	/**
	 * Converts a XML "edge" element to an ProcessModel element.
	 * 
	 * @param edgeElement
	 *            The XML element
	 * @param factory
	 *            The calling factory
	 * @return The @Edge object
	 * @see Edge
	 */
	static Edge getEdge(Element edgeElement, ProcessModelFactory factory) {
		// Integer.MIN_VALUE, widened to the long -2147483648, is what the factory receives when
		// there is no edgeCode child.
		long edgeCode = Integer.MIN_VALUE;
		Map<String, String> userAttributes = new HashMap<String, String>();

		// control data
		Element edgeChild = XMLHelperTools.getElement(edgeElement.getFirstChild());
		// The edge type is always the first child and must name an EdgeType constant, or valueOf
		// throws.
		ProcessConstants.EdgeType controlEdgeType = ProcessConstants.EdgeType.valueOf(edgeChild.getTextContent());
		edgeChild = XMLHelperTools.nextElement(edgeChild);

		// The optional children are tested in a fixed order: edgeCode, then userAttributes. With
		// that order both are read. If userAttributes comes first, the edgeCode test fails,
		// userAttributes is read, and any edgeCode after it is never looked at.
		if (edgeChild != null && XMLHelperTools.hasTagName(edgeChild, "edgeCode")) {
			edgeCode = Long.parseLong(edgeChild.getTextContent());
			edgeChild = XMLHelperTools.nextElement(edgeChild);
		}

		if (edgeChild != null && XMLHelperTools.hasTagName(edgeChild, "userAttributes")) {
			userAttributes = getUserAttributes(edgeChild);
		}

		// Example: an edge element holding only its type reaches the factory with edgeCode
		// -2147483648 and an empty attribute map.
		return factory.createEdge(controlEdgeType, edgeCode, userAttributes);
	}

	/**
	 * Converts a structured XML "edge" element to an ProcessModel element
	 * 
	 * @param factory
	 *            The calling factory
	 * @param edgeElement
	 *            The XML element
	 * @return The @StructuredEdge object
	 * @see StructuredEdge
	 */
	static StructuredEdge getStructuredEdge(ProcessModelFactory factory, Element edgeElement) {
		// get edge data
		Edge edge = getEdge(edgeElement, factory);

		// Both endpoints come from attributes rather than children and carry the one-character
		// prefix. The inner Edge has no node references; only the structured wrapper links it to
		// nodes.
		int sourceNodeID = getParsedID(edgeElement.getAttribute("sourceNodeID"));
		int destinationNodeID = getParsedID(edgeElement.getAttribute("destinationNodeID"));

		return factory.createStructuredEdge(edge, sourceNodeID, destinationNodeID);
	}

	/**
	 * Converts a XML "dataEdge" element to an ProcessModel element.
	 * 
	 * @param factory
	 *            The calling factory
	 * @param dataEdgeElement
	 *            The XML element
	 * @return The @DataEdge object
	 * @see DataEdge
	 */
	static DataEdge getDataEdge(ProcessModelFactory factory, Element dataEdgeElement) {
		Map<String, String> userAttributes = new HashMap<String, String>();

		// control data
		Element edgeChild = XMLHelperTools.getElement(dataEdgeElement.getFirstChild());
		// Access type and optional flag are the first two children by position.
		// Boolean.parseBoolean treats any text other than a case-insensitive true as false, so a
		// malformed flag makes the edge non-optional without any error.
		ActivityConstants.AccessType accessType = ActivityConstants.AccessType.valueOf(edgeChild.getTextContent());

		edgeChild = XMLHelperTools.nextElement(edgeChild);
		boolean optional = Boolean.parseBoolean(edgeChild.getTextContent());
		edgeChild = XMLHelperTools.nextElement(edgeChild);

		if (edgeChild != null && XMLHelperTools.hasTagName(edgeChild, "userAttributes")) {
			userAttributes = getUserAttributes(edgeChild);
		}

		return factory.createDataEdge(accessType, optional, userAttributes);
	}

	/**
	 * Converts a structured XML "dataEdge" element to an ProcessModel element
	 * 
	 * @param factory
	 *            The calling factory
	 * @param dataEdgeElement
	 *            The XML element
	 * @return The @StructuredDataEdge object
	 * @see StructuredDataEdge
	 */
	static StructuredDataEdge getStructuredDataEdge(ProcessModelFactory factory, Element dataEdgeElement) {
		// get edge data
		DataEdge dataEdge = getDataEdge(factory, dataEdgeElement);

		// nodeID and dataElementID are prefixed and go through getParsedID. connectorID is parsed
		// as a plain integer, so a connector value with a prefix character would throw
		// NumberFormatException here.
		int nodeID = getParsedID(dataEdgeElement.getAttribute("nodeID"));
		int connectorID = Integer.parseInt(dataEdgeElement.getAttribute("connectorID"));
		int dataElementID = getParsedID(dataEdgeElement.getAttribute("dataElementID"));

		return factory.createStructuredDataEdge(dataEdge, nodeID, connectorID, dataElementID);

	}

	/**
	 * Reads an Activity XML structure and converts it into an @Activity object.
	 * 
	 * @param factory
	 *            The calling factory
	 * @param activityElement
	 *            The XML element
	 * @return The @Activity object
	 * @see Activity
	 * @throws IOException
	 *             if error loading part
	 */
	static Activity getActivity(ProcessModelFactory factory, Element activityElement) throws IOException {
		String configurationName = null;
		String name = null;
		String description = null;
		String implementationClass = null;
		Map<ActivityModelEntityType, List<String>> classPath = null;
		// Starts as NON_SHARED. cluSet records that an explicit classLoaderUsage element was seen,
		// so that an isSingleton element after it cannot override the explicit value.
		ClassLoaderUsage classLoaderUsage = ClassLoaderUsage.NON_SHARED;
		boolean cluSet = false;
		byte[] systemComponentSignature = null;
		// Used as the GUI context whenever the activity has no guiContextID child.
		String guiContextID = "NullContext";
		ExecutionControlProperties ecp = null;
		boolean viewOnly = false;
		boolean supportsTestExecution = false;
		UUID iconID = null;

		// origins of the locally overrideable attributes, starting with the defaults
		Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> attributeOrigins = LocallyOverrideableActivityAttribute
				.getDefaultOrigins();

		ActivityConfiguration configuration = null;
		ActivityConfiguration testConfiguration = null;

		ParameterChangePolicy parameterChangePolicy = null;

		Set<ProcessModelParameter> inputParameters = new HashSet<>();
		Set<ProcessModelParameter> outputParameters = new HashSet<>();

		PluginDataContainer pdc = null;
		Map<String, String> userAttributes = new HashMap<>();

		// decision turns true only when a decisionParameter child exists. In that case the plain
		// activity built below is passed to createDecisionActivity together with the grouped
		// statements.
		boolean decision = false;
		String decisionParameterName = null;
		ProcessModelParameter decisionParameter = null;

		List<ProcessModelXMLHelperTools.XMLDecisionStatement> decisionStatements = new ArrayList<>();

		// Unlike node and data element IDs, the activity id attribute is a full UUID, not a
		// prefixed integer.
		UUID id = UUID.fromString(activityElement.getAttribute("id"));

		// ecName and operationName are the first two children by position. Everything after them
		// is optional and matched by tag name in any order.
		Element activityChild = XMLHelperTools.getElement(activityElement.getFirstChild());
		String ecName = activityChild.getTextContent();
		activityChild = XMLHelperTools.nextElement(activityChild);
		String operationName = activityChild.getTextContent();

		activityChild = XMLHelperTools.nextElement(activityChild);
		while (activityChild != null) {
			if (XMLHelperTools.hasTagName(activityChild, "configurationName")) {
				configurationName = activityChild.getTextContent();
			} else if (XMLHelperTools.hasTagName(activityChild, "name")) {
				name = activityChild.getTextContent();
			} else if (XMLHelperTools.hasTagName(activityChild, "description")) {
				description = activityChild.getTextContent();
				String origin = activityChild.getAttribute("origin");
				// When the origin attribute is absent or empty, the default origin from
				// getDefaultOrigins stays in place. A non-empty origin must name an
				// ActivityModelEntityType constant, or valueOf throws. The same pattern repeats
				// for each locally overrideable attribute below.
				if (origin.length() > 0) {
					attributeOrigins.put(LocallyOverrideableActivityAttribute.DESCRIPTION,
							ActivityModelEntityType.valueOf(origin));
				}
			} else if (XMLHelperTools.hasTagName(activityChild, "implementationClass")) {
				implementationClass = activityChild.getTextContent();
				String origin = activityChild.getAttribute("origin");
				if (origin.length() > 0) {
					attributeOrigins.put(LocallyOverrideableActivityAttribute.IMPLEMENTATION_CLASS,
							ActivityModelEntityType.valueOf(origin));
				}
			} else if (XMLHelperTools.hasTagName(activityChild, "classPaths")) {
				classPath = getSeparatedClassPath(activityChild);
			} else if (XMLHelperTools.hasTagName(activityChild, "isSingleton") && !cluSet) {
				if (Boolean.parseBoolean(activityChild.getTextContent())) {
					classLoaderUsage = ClassLoaderUsage.SHARE_ACTIVITY_INSTANCES;
				} else {
					classLoaderUsage = ClassLoaderUsage.NON_SHARED;
				}
				String origin = activityChild.getAttribute("origin");
				if (origin.length() > 0) {
					attributeOrigins.put(LocallyOverrideableActivityAttribute.CLASS_LOADER_USAGE,
							ActivityModelEntityType.valueOf(origin));
				}
			} else if (XMLHelperTools.hasTagName(activityChild, "classLoaderUsage")) {
				cluSet = true;
				classLoaderUsage = ClassLoaderUsage.valueOf(activityChild.getTextContent());
				String origin = activityChild.getAttribute("origin");
				if (origin.length() > 0) {
					attributeOrigins.put(LocallyOverrideableActivityAttribute.CLASS_LOADER_USAGE,
							ActivityModelEntityType.valueOf(origin));
				}
			} else if (XMLHelperTools.hasTagName(activityChild, "systemComponent")) {
				// The element text is Base64 and is decoded into the raw signature bytes that the
				// factory stores.
				systemComponentSignature = Base64.decode(activityChild.getTextContent());
				String origin = activityChild.getAttribute("origin");
				if (origin.length() > 0) {
					attributeOrigins.put(LocallyOverrideableActivityAttribute.SYSTEM_COMPONENT,
							ActivityModelEntityType.valueOf(origin));
				}
			} else if (XMLHelperTools.hasTagName(activityChild, "guiContextID")) {
				guiContextID = activityChild.getTextContent();
				String origin = activityChild.getAttribute("origin");
				if (origin.length() > 0) {
					attributeOrigins.put(LocallyOverrideableActivityAttribute.GUI_CONTEXT_ID,
							ActivityModelEntityType.valueOf(origin));
				}
			} else if (XMLHelperTools.hasTagName(activityChild, "executionControlProperties")) {
				ecp = getExecutionControlProperties(activityChild);
				String origin = activityChild.getAttribute("origin");
				if (origin.length() > 0) {
					attributeOrigins.put(LocallyOverrideableActivityAttribute.EXECUTION_CONTROL_PROPERTIES,
							ActivityModelEntityType.valueOf(origin));
				}
			} else if (XMLHelperTools.hasTagName(activityChild, "supportsViewOnly")) {
				viewOnly = Boolean.parseBoolean(activityChild.getTextContent());
				String origin = activityChild.getAttribute("origin");
				if (origin.length() > 0) {
					attributeOrigins.put(LocallyOverrideableActivityAttribute.SUPPORTS_VIEW_ONLY,
							ActivityModelEntityType.valueOf(origin));
				}
			} else if (XMLHelperTools.hasTagName(activityChild, "supportsTestExecution")) {
				supportsTestExecution = Boolean.parseBoolean(activityChild.getTextContent());
				String origin = activityChild.getAttribute("origin");
				if (origin.length() > 0) {
					attributeOrigins.put(LocallyOverrideableActivityAttribute.SUPPORTS_TEST_EXECUTION,
							ActivityModelEntityType.valueOf(origin));
				}
			} else if (XMLHelperTools.hasTagName(activityChild, "iconID")) {
				iconID = UUID.fromString(activityChild.getTextContent());
				String origin = activityChild.getAttribute("origin");
				if (origin.length() > 0) {
					attributeOrigins.put(LocallyOverrideableActivityAttribute.ICON_ID,
							ActivityModelEntityType.valueOf(origin));
				}
			} else if (XMLHelperTools.hasTagName(activityChild, "configuration")) {
				// configuration and testConfiguration are parsed by the same reader into separate
				// slots. A missing one stays null.
				configuration = getActivityConfiguration(factory, activityChild);
			} else if (XMLHelperTools.hasTagName(activityChild, "testConfiguration")) {
				testConfiguration = getActivityConfiguration(factory, activityChild);
			} else if (XMLHelperTools.hasTagName(activityChild, "parameterChangePolicy")) {
				parameterChangePolicy = ParameterChangePolicy.valueOf(activityChild.getTextContent());
			} else if (XMLHelperTools.hasTagName(activityChild, "inputParameters")) {
				// These replace the empty sets set up above. The output set is also where the
				// decision parameter is looked up after the loop.
				inputParameters = getParameters(factory, activityChild);
			} else if (XMLHelperTools.hasTagName(activityChild, "outputParameters")) {
				outputParameters = getParameters(factory, activityChild);
			} else if (XMLHelperTools.hasTagName(activityChild, "pluginDataContainer")) {
				pdc = getPluginDataContainer(factory, activityChild);
			} else if (XMLHelperTools.hasTagName(activityChild, "userAttributes")) {
				userAttributes = getUserAttributes(activityChild);
			} else if (XMLHelperTools.hasTagName(activityChild, "decisionParameter")) {
				// Only the name is kept here. It is matched against parameter objects after all
				// children have been read, because outputParameters may come later in the
				// document.
				decision = true;
				decisionParameterName = activityChild.getTextContent();
			} else if (XMLHelperTools.hasTagName(activityChild, "decisionStatements")) {
				decisionStatements = getDecisionStatements(factory, activityChild);
			}
			activityChild = XMLHelperTools.nextElement(activityChild);
		}

		// The factory builds the plain activity first, and any decision data is layered on top
		// afterwards.
		Activity act = factory.createActivity(id, ecName, operationName, configurationName, name, description,
				implementationClass, classPath, classLoaderUsage, systemComponentSignature, guiContextID, ecp,
				viewOnly, supportsTestExecution, iconID, attributeOrigins, configuration, testConfiguration,
				parameterChangePolicy, inputParameters, outputParameters, pdc, userAttributes);

		if (decision) {
			// Linear search by name over the output parameters. If several share the name, the one
			// that comes last in HashSet iteration order wins. If none matches, decisionParameter
			// stays null and is passed on as null.
			for (ProcessModelParameter p : outputParameters) {
				if (p.getName().equals(decisionParameterName)) {
					decisionParameter = p;
				}
			}

			// Groups statements by their edge code. Example: statements A and B with code 1 and C
			// with code 2 give {1: {A, B}, 2: {C}}. The values are HashSets, so statements that
			// compare equal under one code merge into one.
			Map<Long, Collection<DecisionStatement>> decisionMapping = new HashMap<Long, Collection<DecisionStatement>>();
			for (ProcessModelXMLHelperTools.XMLDecisionStatement statement : decisionStatements) {
				Long key = statement.getEdgeCode();
				Collection<DecisionStatement> value;
				if (decisionMapping.containsKey(key)) {
					value = decisionMapping.get(key);
				} else {
					value = new HashSet<>();
				}
				value.add(statement.getStatement());
				// For an existing key this stores the same collection again; the put only has an
				// effect for a new key.
				decisionMapping.put(key, value);
			}

			act = factory.createDecisionActivity(act, decisionParameter, decisionMapping);
		}

		return act;
	}

	/**
	 * Reads consecutive decisionStatement children and stops at the first child with another tag,
	 * so later decisionStatement elements after such a child are never read. Each statement's edge
	 * code comes from an attribute and is returned beside the statement so that getActivity can
	 * group statements by it.
	 */
	private static List<ProcessModelXMLHelperTools.XMLDecisionStatement> getDecisionStatements(
			ProcessModelFactory factory, Element dsListElement) {
		List<ProcessModelXMLHelperTools.XMLDecisionStatement> dsList = new ArrayList<>();

		Element dsChild = XMLHelperTools.getElement(dsListElement.getFirstChild());

		// Statement list:
		while ((dsChild != null) && (XMLHelperTools.hasTagName(dsChild, "decisionStatement"))) {
			// Get values for statement fields:

			// Default values if pdc and user attributes do not exist and/or are
			// not used:
			Map<String, Set<String>> supportedPlugins = null;
			Map<String, PluginData> pluginDatas = null;
			Map<String, String> userAttributes = null;

			// attributes:
			long edgeCode = Long.parseLong(dsChild.getAttribute("edgeCode"));

			// first child: label:
			Element child = XMLHelperTools.getElement(dsChild.getFirstChild());
			// Label, statement text and decisionID are positional, in that order.
			String decisionLabel = child.getTextContent();

			// next child: actual decision statement:
			child = XMLHelperTools.nextElement(child);
			String decisionStatement = child.getTextContent();

			// next child: decisionID:
			child = XMLHelperTools.nextElement(child);
			// decisionID must parse as a long; non-numeric text aborts the whole activity read
			// with NumberFormatException.
			long decisionID = Long.parseLong(child.getTextContent());

			child = XMLHelperTools.nextElement(child);

			// next (optional) element: pluginDataContainer:
			if (XMLHelperTools.hasTagName(child, "pluginDataContainer")) {
				// The plugin container, when present, must come directly after decisionID, and
				// userAttributes after that. Both are optional.
				PluginDataContainer pdc = getPluginDataContainer(factory, child);
				supportedPlugins = pdc.getSupportedPlugins();
				pluginDatas = pdc.getPluginDatas();

				child = XMLHelperTools.nextElement(child);

			}

			// next (optional) element: userAttributes:
			if (XMLHelperTools.hasTagName(child, "userAttributes")) {
				userAttributes = getUserAttributes(child);
			}

			// When neither optional element is present, both plugin maps and the attribute map
			// reach the factory as null rather than empty, unlike data elements and nodes.
			DecisionStatement statement = factory.createDecisionStatement(decisionLabel, decisionStatement, decisionID,
					supportedPlugins, pluginDatas, userAttributes);

			dsList.add(new ProcessModelXMLHelperTools.XMLDecisionStatement(statement, edgeCode));

			dsChild = XMLHelperTools.nextElement(dsChild);
		}

		return dsList;
	}

	/**
	 * Converts a XML "node" element to an ProcessModel element.
	 * 
	 * @param factory
	 *            The calling factory
	 * @param nodeElement
	 *            The XML element
	 * @return The @Node object
	 * @see Node
	 * @throws IOException
	 *             Due to getActivity call
	 */
	static Node getNode(ProcessModelFactory factory, Element nodeElement) throws IOException {
		String description = null;
		String groupName = null;
		String groupExecutionContext = null;
		String staffAssignmentRule = null;
		UUID iconID = null;
		ExecutableBusinessProcess ebp = null;
		boolean autoStart = false;

		// Both default to empty maps with no keys. An explicit connectorParameterMappings child
		// produces a map with one key for each AccessType instead, so callers may see either
		// shape.
		Map<AccessType, Map<String, Integer>> pcMappings = new HashMap<>();
		Map<AccessType, Set<ProcessModelParameter>> nodeParameters = new HashMap<>();

		Map<String, Set<String>> supportedPlugins = new HashMap<>();
		Map<String, PluginData> pluginDatas = new HashMap<>();
		Map<String, String> userAttributes = new HashMap<>();

		// The numeric node ID comes from the prefixed id attribute, the same form that edges and
		// instance data use to refer to nodes.
		int id = getParsedID(nodeElement.getAttribute("id"));

		Element nodeChild = XMLHelperTools.getElement(nodeElement.getFirstChild());
		// Only the name is positional. All other children are optional, matched by tag in any
		// order, and a repeated tag overwrites the earlier value.
		String name = nodeChild.getTextContent();

		nodeChild = XMLHelperTools.nextElement(nodeChild);

		while (nodeChild != null) {
			if (XMLHelperTools.hasTagName(nodeChild, "iconID")) {
				iconID = UUID.fromString(nodeChild.getTextContent());
			} else if (XMLHelperTools.hasTagName(nodeChild, "description")) {
				description = nodeChild.getTextContent();
			} else if (XMLHelperTools.hasTagName(nodeChild, "staffAssignmentRule")) {
				staffAssignmentRule = nodeChild.getTextContent();
			} else if (XMLHelperTools.hasTagName(nodeChild, "executableBusinessProcess")) {
				// Descends into the activity or process readers. Those may read a complete
				// embedded template, so a single node can pull in a deep subtree and raise
				// IOException.
				ebp = getExecutableBusinessProcess(factory, nodeChild);
			} else if (XMLHelperTools.hasTagName(nodeChild, "autoStart")) {
				autoStart = Boolean.parseBoolean(nodeChild.getTextContent());
			} else if (XMLHelperTools.hasTagName(nodeChild, "connectorParameterMappings")) {
				pcMappings = getParameterConnectorMappings(nodeChild);
			} else if (XMLHelperTools.hasTagName(nodeChild, "nodeParameters")) {
				nodeParameters = getNodeParameters(factory, nodeChild);
			} else if (XMLHelperTools.hasTagName(nodeChild, "groupName")) {
				groupName = nodeChild.getTextContent();
			} else if (XMLHelperTools.hasTagName(nodeChild, "groupExecutionContext")) {
				groupExecutionContext = nodeChild.getTextContent();
			} else if (XMLHelperTools.hasTagName(nodeChild, "pluginDataContainer")) {
				PluginDataContainer pdc = getPluginDataContainer(factory, nodeChild);
				supportedPlugins = pdc.getSupportedPlugins();
				pluginDatas = pdc.getPluginDatas();
			} else if (XMLHelperTools.hasTagName(nodeChild, "userAttributes")) {
				userAttributes = getUserAttributes(nodeChild);
			}

			nodeChild = XMLHelperTools.nextElement(nodeChild);
		}

		return factory.createNode(id, name, description, staffAssignmentRule, ebp, autoStart, iconID, groupName,
				groupExecutionContext, pcMappings, nodeParameters, supportedPlugins, pluginDatas, userAttributes);
	}

	/**
	 * Reads the flow pattern node parameters from a given &lt;nodeParameters&gt;
	 * XML subtree.
	 * 
	 * @param factory
	 * @param nodeParameters
	 * @return The node parameters mapped to their <code>AccessType</code>s
	 */
	private static Map<AccessType, Set<ProcessModelParameter>> getNodeParameters(ProcessModelFactory factory,
			Element nodeParameters) {
		Map<AccessType, Set<ProcessModelParameter>> ret = new HashMap<>();

		Element parameterElement = XMLHelperTools.getElement(nodeParameters.getFirstChild());
		while (parameterElement != null) {
			// Each child is a full parameter element that carries its access type as an attribute.
			// Children are grouped into one set per access type. Example: two children with type X
			// and one with type Y give {X: {p1, p2}, Y: {p3}}. Types that no child uses get no
			// key.
			ActivityConstants.AccessType accessType = ActivityConstants.AccessType
					.valueOf(parameterElement.getAttribute("accessType"));

			Set<ProcessModelParameter> paramSet;
			if (ret.containsKey(accessType)) {
				paramSet = ret.get(accessType);
			} else {
				paramSet = new HashSet<>();
			}

			ProcessModelParameter param = ProcessModelXMLImportTools.getParameter(factory, parameterElement, false)
					.getParameter();
			paramSet.add(param);

			// Needed for a newly created set. For an existing set it stores the same object again.
			ret.put(accessType, paramSet);

			parameterElement = XMLHelperTools.nextElement(parameterElement);
		}

		return ret;
	}

	/**
	 * Reads an XML structure of a connectorParameterMapping into a map.
	 * 
	 * @param pcMappingsElement
	 *            The XML structure
	 * @return The connectorParameterMapping in a map
	 */
	private static Map<AccessType, Map<String, Integer>> getParameterConnectorMappings(Element pcMappingsElement) {
		Map<AccessType, Map<String, Integer>> mappings = new HashMap<>();

		// Every AccessType gets an empty inner map up front. That way the get below never returns
		// null for a valid access type, and the result has a key for each type even when no
		// mapping uses it.
		for (AccessType accessType : AccessType.values()) {
			mappings.put(accessType, new HashMap<>());
		}

		Element child = XMLHelperTools.getElement(pcMappingsElement.getFirstChild());

		while (child != null) {
			// All three values are attributes, so these children have no text content of their
			// own. The connector is a plain integer with no prefix.
			int connector = Integer.parseInt(child.getAttribute("connector"));
			String parameter = child.getAttribute("parameterName");
			AccessType accessType = ActivityConstants.AccessType.valueOf(child.getAttribute("accessType"));

			// A second mapping for the same parameter name and access type replaces the first
			// connector. Example: (X, p, 1) followed by (X, p, 3) leaves p mapped to 3 under X.
			mappings.get(accessType).put(parameter, connector);

			child = XMLHelperTools.nextElement(child);
		}

		return mappings;
	}

	/**
	 * Reads a XML-encoded @ExecutableBusinessProcess wrapper and converts it to
	 * a ProcessModel element.
	 * 
	 * @param factory
	 *            The calling factory
	 * @param ebpElement
	 *            The XML element
	 * @return The @ExecutableBusinessProcess object
	 * @see ExecutableBusinessProcess
	 * @throws IOException
	 *             If loading via the inner methods has failed
	 */
	static ExecutableBusinessProcess getExecutableBusinessProcess(ProcessModelFactory factory, Element ebpElement)
			throws IOException {
		ExecutableBusinessProcess ebp = null;

		// Only the first element child is inspected, and its tag selects the reader. Any tag other
		// than the four listed leaves ebp null, and null is returned. An Activity is assigned to
		// the same ExecutableBusinessProcess variable as the three process kinds.
		Element lwpElement = XMLHelperTools.getElement(ebpElement.getFirstChild());

		if (XMLHelperTools.hasTagName(lwpElement, "activity")) {
			ebp = getActivity(factory, lwpElement);
		} else if (XMLHelperTools.hasTagName(lwpElement, "referencedProcess")) {
			ebp = getReferencedProcess(factory, lwpElement);
		} else if (XMLHelperTools.hasTagName(lwpElement, "embeddedProcess")) {
			ebp = getEmbeddedProcess(factory, lwpElement);
		} else if (XMLHelperTools.hasTagName(lwpElement, "varParEBP")) {
			ebp = getVarParEBP(factory, lwpElement);
		}

		return ebp;
	}

	/**
	 * Converts a XML "referencedProcess" element to an ProcessModel element.
	 * 
	 * @param factory
	 *            The calling factory
	 * @param lwpElement
	 *            The XML element
	 * @return A new @ReferencedProcess object
	 * @see ReferencedProcess
	 */
	static ReferencedProcess getReferencedProcess(ProcessModelFactory factory, Element lwpElement) {
		// ReferencedProcess stuff
		Configuration configuration = null;
		Configuration testConfiguration = null;
		Set<ProcessModelParameter> inputParameters = new HashSet<>();
		Set<ProcessModelParameter> outputParameters = new HashSet<>();

		PluginDataContainer pdc = null;
		Map<String, String> userAttributes = new HashMap<>();

		// Three children are positional: the referenced template UUID, the execution control
		// properties and the fork flag. The template is referenced only by its ID and is not read
		// here.
		Element lwpchild = XMLHelperTools.getElement(lwpElement.getFirstChild());
		UUID templateID = UUID.fromString(lwpchild.getTextContent());

		lwpchild = XMLHelperTools.nextElement(lwpchild);
		// Unlike the optional executionControlProperties in activities and embedded processes,
		// this element is mandatory and read by position.
		ExecutionControlProperties ecp = getExecutionControlProperties(lwpchild);

		lwpchild = XMLHelperTools.nextElement(lwpchild);
		boolean fork = Boolean.parseBoolean(lwpchild.getTextContent());

		lwpchild = XMLHelperTools.nextElement(lwpchild);
		while (lwpchild != null) {
			if (XMLHelperTools.hasTagName(lwpchild, "configuration")) {
				configuration = getConfiguration(factory, lwpchild);
			} else if (XMLHelperTools.hasTagName(lwpchild, "testConfiguration")) {
				testConfiguration = getConfiguration(factory, lwpchild);
			} else if (XMLHelperTools.hasTagName(lwpchild, "inputParameters")) {
				inputParameters = getParameters(factory, lwpchild);
			} else if (XMLHelperTools.hasTagName(lwpchild, "outputParameters")) {
				outputParameters = getParameters(factory, lwpchild);
			} else if (XMLHelperTools.hasTagName(lwpchild, "pluginDataContainer")) {
				pdc = getPluginDataContainer(factory, lwpchild);
			} else if (XMLHelperTools.hasTagName(lwpchild, "userAttributes")) {
				userAttributes = getUserAttributes(lwpchild);
			}

			lwpchild = XMLHelperTools.nextElement(lwpchild);
		}

		return factory.createReferencedProcess(templateID, fork, configuration, testConfiguration, ecp, inputParameters,
				outputParameters, pdc, userAttributes);
	}

	/**
	 * Converts a XML "embeddedProcess" element to an ProcessModel element.
	 * 
	 * @param factory
	 *            The calling factory
	 * @param lwpElement
	 *            The XML element
	 * @return A new @EmbeddedProcess object
	 * @see EmbeddedProcess
	 * @throws IOException
	 *             Due to getTemplate call
	 */
	static EmbeddedProcess getEmbeddedProcess(ProcessModelFactory factory, Element lwpElement) throws IOException {
		// EmbeddedProcess stuff
		UUID ownInternalID = null;
		Configuration configuration = null;
		Configuration testConfiguration = null;
		ExecutionControlProperties executionControlProperties = null;

		PluginDataContainer pdc = null;
		Map<String, String> userAttributes = new HashMap<>();

		Element lwpchild = XMLHelperTools.getElement(lwpElement.getFirstChild());
		// The first child is a complete template, read recursively through getTemplate. Its own id
		// becomes parentTemplateID. A separate templateID child, if present, sets ownInternalID;
		// otherwise ownInternalID stays null.
		Template embeddedTemplate = getTemplate(factory, lwpchild);
		UUID parentTemplateID = embeddedTemplate.getID();

		lwpchild = XMLHelperTools.nextElement(lwpchild);
		while (lwpchild != null) {
			if (XMLHelperTools.hasTagName(lwpchild, "templateID")) {
				ownInternalID = UUID.fromString(lwpchild.getTextContent());
			} else if (XMLHelperTools.hasTagName(lwpchild, "configuration")) {
				configuration = getConfiguration(factory, lwpchild);
			} else if (XMLHelperTools.hasTagName(lwpchild, "testConfiguration")) {
				testConfiguration = getConfiguration(factory, lwpchild);
			} else if (XMLHelperTools.hasTagName(lwpchild, "executionControlProperties")) {
				executionControlProperties = getExecutionControlProperties(lwpchild);
			} else if (XMLHelperTools.hasTagName(lwpchild, "pluginDataContainer")) {
				pdc = getPluginDataContainer(factory, lwpchild);
			} else if (XMLHelperTools.hasTagName(lwpchild, "userAttributes")) {
				userAttributes = getUserAttributes(lwpchild);
			}

			lwpchild = XMLHelperTools.nextElement(lwpchild);
		}

		return factory.createEmbeddedProcess(embeddedTemplate, parentTemplateID, ownInternalID, configuration,
				testConfiguration, executionControlProperties, pdc, userAttributes);
	}

	/**
	 * Converts a XML "varParEBP" element to an ProcessModel element.
	 * 
	 * @param factory
	 *            The calling factory
	 * @param varParElement
	 *            The XML element
	 * @return An @VariableParallelismEBP object
	 * @throws IOException
	 *             Due to getEmbeddedProcess call
	 * @see VariableParallelismEBP
	 */
	static VariableParallelismEBP getVarParEBP(ProcessModelFactory factory, Element varParElement) throws IOException {
		// Every optional value starts as null rather than empty, so absent children reach the
		// factory as null. This differs from the other process readers, which default parameter
		// sets to empty.
		LightWeightProcess lwp = null;
		Set<ProcessModelParameter> indexedInputParameters = null;
		Configuration configuration = null;
		Configuration testConfiguration = null;
		ExecutionControlProperties ecp = null;
		Set<ProcessModelParameter> inputParameters = null;
		Set<ProcessModelParameter> outputParameters = null;
		PluginDataContainer pdc = null;
		Map<String, String> userAttributes = null;

		// {all input parameters, indexed input parameters}
		Set<ProcessModelParameter>[] indexedParameters = null;

		Element varParChild = XMLHelperTools.getElement(varParElement.getFirstChild());

		while (varParChild != null) {
			if (XMLHelperTools.hasTagName(varParChild, "executableBusinessProcess")) {
				// Only a referenced or an embedded process is accepted inside the wrapper. An
				// activity or a nested varParEBP leaves lwp null.
				Element lwpChild = XMLHelperTools.getElement(varParChild.getFirstChild());
				if (XMLHelperTools.hasTagName(lwpChild, "referencedProcess")) {
					lwp = getReferencedProcess(factory, lwpChild);
				} else if (XMLHelperTools.hasTagName(lwpChild, "embeddedProcess")) {
					lwp = getEmbeddedProcess(factory, lwpChild);
				}
			} else if (XMLHelperTools.hasTagName(varParChild, "configuration")) {
				configuration = getConfiguration(factory, varParChild);
			} else if (XMLHelperTools.hasTagName(varParChild, "testConfiguration")) {
				testConfiguration = getConfiguration(factory, varParChild);
			} else if (XMLHelperTools.hasTagName(varParChild, "executionControlProperties")) {
				ecp = getExecutionControlProperties(varParChild);
			} else if (XMLHelperTools.hasTagName(varParChild, "inputParameters")) {
				// Input parameters are read with the indexed flag enabled, so one pass yields both
				// the full set and the indexed subset.
				indexedParameters = getIndexedParameters(factory, varParChild);
			} else if (XMLHelperTools.hasTagName(varParChild, "outputParameters")) {
				outputParameters = getParameters(factory, varParChild);
			} else if (XMLHelperTools.hasTagName(varParChild, "pluginDataContainer")) {
				pdc = getPluginDataContainer(factory, varParChild);
			} else if (XMLHelperTools.hasTagName(varParChild, "userAttributes")) {
				userAttributes = getUserAttributes(varParChild);
			}

			varParChild = XMLHelperTools.nextElement(varParChild);
		}

		// Without an inputParameters child both input sets stay null. With one, they are taken
		// from the fixed positions 0 and 1 of the returned array.
		if (indexedParameters != null) {
			inputParameters = indexedParameters[0];
			indexedInputParameters = indexedParameters[1];
		}

		return factory.createVariableParallelismEBP(lwp, indexedInputParameters, configuration, testConfiguration, ecp,
				inputParameters, outputParameters, pdc, userAttributes);
	}

	/**
	 * Parses a string to retrieve a given elements version.
	 * 
	 * @param templateElement
	 * @return The version in the given element or <code>""</code>
	 * @see Template
	 */
	static String getTemplateVersion(Element templateElement) {
		// Gives the empty string when the attribute is absent, unlike the lock and mapping version
		// getters near the end, which give null.
		if (templateElement.hasAttribute("version")) {
			return templateElement.getAttribute("version");
		}
		return "";
	}

	/**
	 * Parses a string to retrieve a given elements version.
	 * 
	 * @param instanceElement
	 * @return The version in the given element or <code>""</code>
	 * @see Instance
	 */
	static String getInstanceVersion(Element instanceElement) {
		// Same attribute lookup as getTemplateVersion, with the same empty-string result when the
		// attribute is absent.
		if (instanceElement.hasAttribute("version")) {
			return instanceElement.getAttribute("version");
		}
		return "";
	}

	/**
	 * Reads the data out of the templateNode and returns a filled template
	 * object.
	 * 
	 * @param factory
	 *            The calling factory
	 * @param templateElement
	 *            The XML element
	 * @return An @Template object
	 * @see Template
	 * @throws IOException
	 *             Due to subcalls
	 */
	static Template getTemplate(ProcessModelFactory factory, Element templateElement) throws IOException {
		// mandatory fields
		String version;
		// description defaults to the empty string because its element is optional. The other
		// optional values default to null or to empty collections.
		String description = "";
		ConfigurationDescription configurationDescription = null;

		Configuration configuration = null;
		Configuration testConfiguration = null;

		Set<ProcessModelParameter> inputParameters = new HashSet<>();
		Set<ProcessModelParameter> outputParameters = new HashSet<>();

		TemplateDeltaLayer deltaLayer = null;

		String instanceNameTemplate = null;

		Map<String, Set<String>> supportedPlugins = new HashMap<>();
		Map<String, PluginData> pluginDatas = new HashMap<>();
		Map<String, String> userAttributes = new HashMap<>();

		// attributes
		UUID id = UUID.fromString(templateElement.getAttribute("id"));

		/* Process: */
		Element processChild = XMLHelperTools.getElement(templateElement.getFirstChild());
		// The mandatory part is strictly positional: name, optional description, process type,
		// supervisor agent, version, nodes, data elements, edges, data edges, start node ID, end
		// node ID and structural data. Only the description checks a tag name, so reordering the
		// rest assigns values to the wrong fields or throws.
		String name = processChild.getTextContent();
		processChild = XMLHelperTools.nextElement(processChild);
		// description is the only optional element inside the positional run. When it is absent,
		// processChild already points at the process type.
		if (XMLHelperTools.hasTagName(processChild, "description")) {
			description = processChild.getTextContent();
			processChild = XMLHelperTools.nextElement(processChild);
		}
		String processType = processChild.getTextContent();
		processChild = XMLHelperTools.nextElement(processChild);
		QualifiedAgent supervisorAgent = getQualifiedAgent(processChild);
		processChild = XMLHelperTools.nextElement(processChild);
		// The version here is the text of a child element. getTemplateVersion reads a version
		// attribute on the template element instead.
		version = processChild.getTextContent();
		processChild = XMLHelperTools.nextElement(processChild);
		// Nodes, data elements, edges and data edges are read in this order. Nodes can recurse
		// into embedded templates, which is where this method's IOException can come from.
		Collection<Node> nodes = getTemplateNodes(factory, processChild);
		processChild = XMLHelperTools.nextElement(processChild);
		Collection<DataElement> dataElements = getTemplateDataElements(factory, processChild);
		processChild = XMLHelperTools.nextElement(processChild);
		Set<StructuredEdge> edges = getTemplateEdges(factory, processChild);
		processChild = XMLHelperTools.nextElement(processChild);
		Set<StructuredDataEdge> dataEdges = getTemplateDataEdges(factory, processChild);
		processChild = XMLHelperTools.nextElement(processChild);
		// Start and end node IDs are element texts with the same one-character prefix that node id
		// attributes carry.
		int startNodeID = getParsedID(processChild.getTextContent());
		processChild = XMLHelperTools.nextElement(processChild);
		int endNodeID = getParsedID(processChild.getTextContent());

		processChild = XMLHelperTools.nextElement(processChild);
		// One container feeds two readers. Its structuralNodeData children fill the structural map
		// and its disabledNodeConnectors children fill the connector map, and each reader skips
		// the other's children.
		Map<Integer, StructuralNodeData> structuralNodeData = getTemplateStructuralNodeData(factory, processChild);
		Map<Integer, List<Integer>> disabledNodeConnectors = getTemplateDisabledNodeConnectors(processChild);

		// optional elements
		processChild = XMLHelperTools.nextElement(processChild);

		// Optional elements may appear in any order, and a repeated tag overwrites the earlier
		// value. A deltaLayer element yields null from getTemplateDeltaLayer.
		while (processChild != null) {

			if (XMLHelperTools.hasTagName(processChild, "instanceNameTemplate")) {
				instanceNameTemplate = processChild.getTextContent();
			} else if (XMLHelperTools.hasTagName(processChild, "configurationDescription")) {
				configurationDescription = getConfigurationDescription(factory, processChild);
			} else if (XMLHelperTools.hasTagName(processChild, "configuration")) {
				configuration = getConfiguration(factory, processChild);
			} else if (XMLHelperTools.hasTagName(processChild, "testConfiguration")) {
				testConfiguration = getConfiguration(factory, processChild);
			} else if (XMLHelperTools.hasTagName(processChild, "inputParameters")) {
				inputParameters = getParameters(factory, processChild);
			} else if (XMLHelperTools.hasTagName(processChild, "outputParameters")) {
				outputParameters = getParameters(factory, processChild);
			} else if (XMLHelperTools.hasTagName(processChild, "pluginDataContainer")) {
				PluginDataContainer pdc = getPluginDataContainer(factory, processChild);
				supportedPlugins = pdc.getSupportedPlugins();
				pluginDatas = pdc.getPluginDatas();
			} else if (XMLHelperTools.hasTagName(processChild, "userAttributes")) {
				userAttributes = getUserAttributes(processChild);
			} else if (XMLHelperTools.hasTagName(processChild, "deltaLayer")) {
				deltaLayer = getTemplateDeltaLayer(factory, processChild);
			}

			processChild = XMLHelperTools.nextElement(processChild);
		}

		// Everything is handed to the factory in one call. Node and data element collections reach
		// it as the sets built by the helper readers.
		return factory.createTemplate(id, name, description, configurationDescription, configuration,
				testConfiguration, processType, supervisorAgent, version, inputParameters, outputParameters,
				deltaLayer, nodes, dataElements, edges, dataEdges, structuralNodeData, disabledNodeConnectors,
				startNodeID, endNodeID, instanceNameTemplate, supportedPlugins, pluginDatas, userAttributes);
	}

	/**
	 * Reads the data out of the instanceNode and returns a filled instance
	 * object.
	 * 
	 * @param factory
	 *            The calling factory
	 * @param instanceElement
	 *            The XML element
	 * @param origTemplate
	 *            The template associated with this instance
	 * @return An @Instance object
	 * @see Instance
	 * @throws IOException
	 *             Due to subcalls
	 */
	static Instance getInstance(ProcessModelFactory factory, Element instanceElement, Template origTemplate)
			throws IOException {
		// Stays null unless the ebpInstanceReference element is present at the very end.
		EBPInstanceReference ebpInstanceReference = null;

		// All per-node maps are keyed by the numeric node ID parsed from prefixed nodeID
		// attributes.
		Map<Integer, NodeState> nodeStates = new HashMap<>();
		Map<Integer, Integer> nodeIterations = new HashMap<>();
		Map<Integer, ExecutionMode> nodeExecutionModes = new HashMap<>();
		Map<Integer, Map<Integer, List<UUID>>> nodeLwpInstIds = new HashMap<>();
		Map<Integer, QualifiedAgent> activityAgents = new HashMap<>();

		Map<String, Set<String>> supportedPlugins = new HashMap<>();
		Map<String, PluginData> pluginDatas = new HashMap<>();
		Map<String, String> userAttributes = new HashMap<>();

		// Starts as the caller's template. It is replaced when the instance carries a delta layer
		// or an inline template.
		Template template = origTemplate;

		// attributes
		UUID id = UUID.fromString(instanceElement.getAttribute("id"));
		// Both the id and the logID attributes are required and must be valid UUIDs.
		UUID logID = UUID.fromString(instanceElement.getAttribute("logID"));

		/* Instance: */
		Element instanceChild = XMLHelperTools.getElement(instanceElement.getFirstChild());
		// Positional header: name, initiator agent, supervisor agent, base template UUID, creation
		// time as a long, and modified flag. getExecutableInstance expects a different order, with
		// the agents placed after the template part.
		String name = instanceChild.getTextContent();
		instanceChild = XMLHelperTools.nextElement(instanceChild);
		QualifiedAgent initiatorAgent = getQualifiedAgent(instanceChild);
		instanceChild = XMLHelperTools.nextElement(instanceChild);
		QualifiedAgent supervisorAgent = getQualifiedAgent(instanceChild);
		instanceChild = XMLHelperTools.nextElement(instanceChild);
		UUID baseTemplateID = UUID.fromString(instanceChild.getTextContent());
		instanceChild = XMLHelperTools.nextElement(instanceChild);
		long creationTime = Long.parseLong(instanceChild.getTextContent());
		instanceChild = XMLHelperTools.nextElement(instanceChild);
		boolean isModified = Boolean.parseBoolean(instanceChild.getTextContent());

		// instance with reference or inline template
		instanceChild = XMLHelperTools.nextElement(instanceChild);

		// Three template forms are possible. A templateID reference must match the passed
		// template. A deltaLayer makes template null, because getInstanceDeltaLayer returns null.
		// Any other child is read as an inline template element.
		if (XMLHelperTools.hasTagName(instanceChild, "templateID")) {
			if (template == null) {
				// A reference cannot be resolved without a supplied template. Throwing here also
				// keeps the UUID comparison below from dereferencing null.
				throw new NullArgumentException(
						"The provided instance file references a template, but the template parameter is null.");
			}

			UUID templateUUID = UUID.fromString(instanceChild.getTextContent());
			// ensure that the given template matches, regardless of
			// instantiable, migratable, etc...
			if (!templateUUID.equals(template.getID())) {
				throw new IllegalArgumentException("The UUIDs of the provided template does not match the stored ID.");
			}

			instanceChild = XMLHelperTools.nextElement(instanceChild);
		} else if (XMLHelperTools.hasTagName(instanceChild, "deltaLayer")) {
			template = getInstanceDeltaLayer(factory, instanceChild);
			instanceChild = XMLHelperTools.nextElement(instanceChild);
		} else {
			// inline
			template = getTemplate(factory, instanceChild);
			instanceChild = XMLHelperTools.nextElement(instanceChild);
		}

		// The child after the template part is a container whose children hold per-node data of
		// three kinds, matched by tag.
		Element elementInstanceDataChild = XMLHelperTools.getElement(instanceChild.getFirstChild());

		while (elementInstanceDataChild != null) {
			if (XMLHelperTools.hasTagName(elementInstanceDataChild, "nodeInstanceData")) {
				// State and iteration are positional and executionMode is optional. Example: a
				// state followed by 2 and no executionMode records iteration 2 and leaves the node
				// absent from nodeExecutionModes.
				Integer nodeID = getParsedID(elementInstanceDataChild.getAttribute("nodeID"));

				Element nodeInstanceDataChild = XMLHelperTools.getElement(elementInstanceDataChild.getFirstChild());
				NodeState nodeState = NodeState.valueOf(nodeInstanceDataChild.getTextContent());
				nodeStates.put(nodeID, nodeState);

				nodeInstanceDataChild = XMLHelperTools.nextElement(nodeInstanceDataChild);
				Integer iteration = Integer.valueOf(nodeInstanceDataChild.getTextContent());
				nodeIterations.put(nodeID, iteration);

				nodeInstanceDataChild = XMLHelperTools.nextElement(nodeInstanceDataChild);
				// Optional:
				if (nodeInstanceDataChild != null && XMLHelperTools.hasTagName(nodeInstanceDataChild, "executionMode")) {
					ExecutionMode executionMode = ExecutionMode.valueOf(nodeInstanceDataChild.getTextContent());
					nodeExecutionModes.put(nodeID, executionMode);
				}
			} else if (XMLHelperTools.hasTagName(elementInstanceDataChild, "activityInstanceData")) {
				Integer nodeID = getParsedID(elementInstanceDataChild.getAttribute("nodeID"));

				Element instanceActivityChild = XMLHelperTools.getElement(elementInstanceDataChild.getFirstChild());

				// Only the first child of activityInstanceData is read, and it is taken as the
				// agent that worked on the node.
				QualifiedAgent agent = getQualifiedAgent(instanceActivityChild);

				activityAgents.put(nodeID, agent);
			} else if (XMLHelperTools.hasTagName(elementInstanceDataChild, "lwpInstanceData")) {
				int nodeId = getParsedID(elementInstanceDataChild.getAttribute("nodeID"));

				List<UUID> currIt = new ArrayList<>();

				// Without an iteration attribute, the node's iteration from nodeIterations is
				// used. A nodeInstanceData element for the same node must therefore come earlier
				// in the container; otherwise get returns null and unboxing it throws
				// NullPointerException.
				String itRefString = elementInstanceDataChild.getAttribute("iteration");
				int iteration;
				if (StringTools.hasValue(itRefString)) {
					iteration = Integer.parseInt(itRefString);
				} else {
					iteration = nodeIterations.get(nodeId);
				}

				Element instanceLwpChild = XMLHelperTools.getElement(elementInstanceDataChild.getFirstChild());

				while (instanceLwpChild != null) {
					// Each child holds one UUID, kept in document order.
					currIt.add(UUID.fromString(instanceLwpChild.getTextContent()));

					instanceLwpChild = XMLHelperTools.nextElement(instanceLwpChild);
				}

				Map<Integer, List<UUID>> itMap;
				if (nodeLwpInstIds.containsKey(nodeId)) {
					itMap = nodeLwpInstIds.get(nodeId);
				} else {
					// The capacity argument only sizes the new map. The map is keyed by iteration
					// number.
					itMap = new HashMap<>(1 + iteration);
					nodeLwpInstIds.put(nodeId, itMap);
				}

				// A second lwpInstanceData for the same node and iteration replaces the earlier
				// list instead of appending to it. getExecutableInstance appends in that case.
				itMap.put(iteration, currIt);
			}

			elementInstanceDataChild = XMLHelperTools.nextElement(elementInstanceDataChild);
		}

		// After the data container come optional elements in a fixed order. Each check advances
		// the cursor only when its tag matches, so an element out of order stops the ones after it
		// from being recognised.
		instanceChild = XMLHelperTools.nextElement(instanceChild);

		// pdc
		if ((instanceChild != null) && (XMLHelperTools.hasTagName(instanceChild, "pluginDataContainer"))) {
			PluginDataContainer pdc = getPluginDataContainer(factory, instanceChild);
			supportedPlugins = pdc.getSupportedPlugins();
			pluginDatas = pdc.getPluginDatas();

			instanceChild = XMLHelperTools.nextElement(instanceChild);
		}

		// userAttributes
		if ((instanceChild != null) && (XMLHelperTools.hasTagName(instanceChild, "userAttributes"))) {
			userAttributes = getUserAttributes(instanceChild);

			instanceChild = XMLHelperTools.nextElement(instanceChild);
		}

		// execution history (skipped)
		if ((instanceChild != null) && (XMLHelperTools.hasTagName(instanceChild, "executionHistory"))) {
			instanceChild = XMLHelperTools.nextElement(instanceChild);
		}

		// change history (skipped)
		if ((instanceChild != null) && (XMLHelperTools.hasTagName(instanceChild, "changeHistory"))) {
			instanceChild = XMLHelperTools.nextElement(instanceChild);
		}

		// instanceStatus (skipped)
		if ((instanceChild != null) && (XMLHelperTools.hasTagName(instanceChild, "instanceStatus"))) {
			instanceChild = XMLHelperTools.nextElement(instanceChild);
		}

		// The EBP reference is the last element read; anything after it is ignored.
		if ((instanceChild != null) && (XMLHelperTools.hasTagName(instanceChild, "ebpInstanceReference"))) {
			ebpInstanceReference = getEBPInstanceReference(instanceChild, factory);
		}

		return factory.createInstanceLwpIts(id, logID, name, isModified, baseTemplateID, template, supervisorAgent,
				initiatorAgent, ebpInstanceReference, creationTime, nodeStates, nodeIterations, nodeExecutionModes,
				nodeLwpInstIds, activityAgents, supportedPlugins, pluginDatas, userAttributes);
	}

	/**
	 * Builds a runnable instance through the ExecutionFactory from a layout that differs from
	 * getInstance. The agents follow the template part, and per-node data are sibling
	 * instanceNodeData elements rather than children of a nested container. Enquiries, termination
	 * callbacks and runtime manager URIs are read only here.
	 */
	static ExecutableInstance getExecutableInstance(ProcessModelFactory factory, ExecutionFactory executionFactory,
			Element instanceElement, Template origTemplate) throws IOException {
		Template template = origTemplate;

		// optional
		EBPInstanceReference parentReference = null;

		Map<Integer, NodeState> nodeStates = new HashMap<>();
		Map<Integer, ExecutionMode> executionModes = new HashMap<>();
		Map<Integer, Integer> nodeIterations = new HashMap<>();
		Map<Integer, Map<Integer, List<UUID>>> nodeLwpInstances = new HashMap<>();
		Map<Integer, QualifiedAgent> nodePerformingAgents = new HashMap<>();
		Map<Integer, List<Enquiry>> currentEnquiries = new HashMap<>();
		Map<Integer, Enquiry> repliedEnquiries = new HashMap<>();

		// Stays null when there is no instanceTerminationCallback element.
		URI[] instanceTerminationCallbackURIs = null;
		Map<Integer, URI[]> runtimeManagerURIs = new HashMap<>();

		Map<String, Set<String>> supportedPlugins = new HashMap<>();
		Map<String, PluginData> pluginDatas = new HashMap<>();
		Map<String, String> userAttributes = new HashMap<>();

		// Both attributes must be valid UUIDs, just as in getInstance.
		UUID instanceID = UUID.fromString(instanceElement.getAttribute("id"));
		UUID logID = UUID.fromString(instanceElement.getAttribute("logID"));

		/* Instance: */
		Element instanceChild = XMLHelperTools.getElement(instanceElement.getFirstChild());
		// Positional header: name, base template UUID, creation time and modified flag. There are
		// no agents yet; they come after the template part.
		String instanceName = instanceChild.getTextContent();
		instanceChild = XMLHelperTools.nextElement(instanceChild);
		UUID baseTemplateID = UUID.fromString(instanceChild.getTextContent());
		instanceChild = XMLHelperTools.nextElement(instanceChild);
		long creationTime = Long.parseLong(instanceChild.getTextContent());
		instanceChild = XMLHelperTools.nextElement(instanceChild);
		boolean isModified = Boolean.parseBoolean(instanceChild.getTextContent());

		// instance with reference or inline template
		instanceChild = XMLHelperTools.nextElement(instanceChild);

		// The same three template forms as in getInstance: a checked reference, a delta layer that
		// yields null, or an inline template.
		if (XMLHelperTools.hasTagName(instanceChild, "templateID")) {
			if (template == null) {
				throw new NullArgumentException(
						"The provided instance file references a template, but the template parameter is null.");
			}

			UUID templateUUID = UUID.fromString(instanceChild.getTextContent());
			// ensure that the given template matches, regardless of
			// instantiable, migratable, etc...
			if (!templateUUID.equals(template.getID())) {
				throw new IllegalArgumentException("The UUIDs of the provided template does not match the stored ID.");
			}

			instanceChild = XMLHelperTools.nextElement(instanceChild);
		} else if (XMLHelperTools.hasTagName(instanceChild, "deltaLayer")) {
			template = getInstanceDeltaLayer(factory, instanceChild);
			instanceChild = XMLHelperTools.nextElement(instanceChild);
		} else {
			// inline
			template = getTemplate(factory, instanceChild);
			instanceChild = XMLHelperTools.nextElement(instanceChild);
		}

		// Supervisor comes before initiator here, the reverse of getInstance.
		QualifiedAgent supervisorAgent = getQualifiedAgent(instanceChild);
		instanceChild = XMLHelperTools.nextElement(instanceChild);

		QualifiedAgent initiatorAgent = getQualifiedAgent(instanceChild);
		instanceChild = XMLHelperTools.nextElement(instanceChild);

		// optional stuff:
		if ((instanceChild != null) && (XMLHelperTools.hasTagName(instanceChild, "ebpInstanceReference"))) {
			parentReference = getEBPInstanceReference(instanceChild, factory);
			instanceChild = XMLHelperTools.nextElement(instanceChild);
		}

		// Optional and, when present, directly after the EBP reference.
		if (instanceChild != null && XMLHelperTools.hasTagName(instanceChild, "instanceTerminationCallback")) {
			instanceTerminationCallbackURIs = getURIs(instanceChild);
			instanceChild = XMLHelperTools.nextElement(instanceChild);
		}

		// Consumes consecutive instanceNodeData siblings, and the first sibling with another tag
		// ends the loop. Inside each one the child order is fixed: state, iteration, optional
		// executionMode, any number of lwpInstanceData, optional performingAgent, any number of
		// currentEnquiries, optional repliedEnquiry and optional runtimeManager.
		while (instanceChild != null && XMLHelperTools.hasTagName(instanceChild, "instanceNodeData")) {
			Integer nodeID = getParsedID(instanceChild.getAttribute("nodeID"));

			Element nodeDataChild = XMLHelperTools.getElement(instanceChild.getFirstChild());
			NodeState nodeState = NodeState.valueOf(nodeDataChild.getTextContent());
			nodeStates.put(nodeID, nodeState);

			nodeDataChild = XMLHelperTools.nextElement(nodeDataChild);
			int nodeIteration = Integer.parseInt(nodeDataChild.getTextContent());
			nodeIterations.put(nodeID, nodeIteration);

			nodeDataChild = XMLHelperTools.nextElement(nodeDataChild);
			if (nodeDataChild != null && XMLHelperTools.hasTagName(nodeDataChild, "executionMode")) {
				ExecutionMode executionMode = ExecutionMode.valueOf(nodeDataChild.getTextContent());
				executionModes.put(nodeID, executionMode);
				nodeDataChild = XMLHelperTools.nextElement(nodeDataChild);
			}

			// Built per node and stored only when non-empty, so nodes without lwp data get no key.
			Map<Integer, List<UUID>> itMap = new HashMap<Integer, List<UUID>>();

			while (nodeDataChild != null && XMLHelperTools.hasTagName(nodeDataChild, "lwpInstanceData")) {
				String itString = nodeDataChild.getAttribute("iteration");
				int iteration;
				// A missing iteration attribute falls back to this node's own iteration, read just
				// above, so no earlier element is needed. Example: iteration 3 with two
				// lwpInstanceData children that have no attribute gives {3: [u1, u2]}.
				if (StringTools.hasValue(itString)) {
					iteration = Integer.parseInt(itString);
				} else {
					iteration = nodeIteration;
				}

				List<UUID> currIt;
				// Each lwpInstanceData holds one UUID, and several for the same iteration are
				// appended to one list.
				if (!itMap.containsKey(iteration)) {
					currIt = new ArrayList<UUID>();
					itMap.put(iteration, currIt);
				} else {
					currIt = itMap.get(iteration);
				}

				currIt.add(UUID.fromString(nodeDataChild.getTextContent()));
				nodeDataChild = XMLHelperTools.nextElement(nodeDataChild);
			}

			if (0 < itMap.size()) {
				nodeLwpInstances.put(nodeID, itMap);
			}

			if (nodeDataChild != null && XMLHelperTools.hasTagName(nodeDataChild, "performingAgent")) {
				QualifiedAgent performingAgent = getQualifiedAgent(nodeDataChild);
				nodePerformingAgents.put(nodeID, performingAgent);
				nodeDataChild = XMLHelperTools.nextElement(nodeDataChild);
			}

			List<Enquiry> nodeCurrentEnquiries = new ArrayList<>();
			// Each currentEnquiries element is one enquiry. Several in a row accumulate into this
			// node's list, which is stored only when non-empty.
			while (nodeDataChild != null && XMLHelperTools.hasTagName(nodeDataChild, "currentEnquiries")) {
				nodeCurrentEnquiries.add(getEnquiry(executionFactory, nodeDataChild));
				nodeDataChild = XMLHelperTools.nextElement(nodeDataChild);
			}
			if (nodeCurrentEnquiries.size() > 0) {
				currentEnquiries.put(nodeID, nodeCurrentEnquiries);
			}

			if (nodeDataChild != null && XMLHelperTools.hasTagName(nodeDataChild, "repliedEnquiry")) {
				Enquiry nodeRepliedEnquiry = getEnquiry(executionFactory, nodeDataChild);
				repliedEnquiries.put(nodeID, nodeRepliedEnquiry);
				nodeDataChild = XMLHelperTools.nextElement(nodeDataChild);
			}

			// runtimeManager is the last recognised child, so the cursor is not advanced after it.
			if (nodeDataChild != null && XMLHelperTools.hasTagName(nodeDataChild, "runtimeManager")) {
				URI[] runtimeManager = getURIs(nodeDataChild);
				runtimeManagerURIs.put(nodeID, runtimeManager);
			}

			instanceChild = XMLHelperTools.nextElement(instanceChild);
		}

		// Plugin data and then user attributes are optional, in that order. A userAttributes
		// element before the plugin container is not recognised.
		if (instanceChild != null && XMLHelperTools.hasTagName(instanceChild, "pluginDataContainer")) {
			PluginDataContainer pdc = getPluginDataContainer(factory, instanceChild);
			supportedPlugins = pdc.getSupportedPlugins();
			pluginDatas = pdc.getPluginDatas();
			instanceChild = XMLHelperTools.nextElement(instanceChild);
		}

		if (instanceChild != null && XMLHelperTools.hasTagName(instanceChild, "userAttributes")) {
			userAttributes = getUserAttributes(instanceChild);
		}

		return executionFactory.createExecutableInstanceLwpIts(instanceID, logID, instanceName, isModified,
				baseTemplateID, template, supervisorAgent, initiatorAgent, parentReference, creationTime, nodeStates,
				executionModes, nodeIterations, nodeLwpInstances, nodePerformingAgents, currentEnquiries,
				repliedEnquiries, instanceTerminationCallbackURIs, runtimeManagerURIs, supportedPlugins, pluginDatas,
				userAttributes);
	}

	/**
	 * Looks up the templateID element by name, starting at the root's first child, without reading
	 * the rest of the instance. An instance stored with an inline template or a delta layer has no
	 * such element, which is reported as IllegalArgumentException.
	 */
	static UUID getTemplateIDFromInstanceElement(Element root) {
		Element templateIDNode = XMLHelperTools.nextElement(root.getFirstChild(), "templateID");
		if (templateIDNode == null) {
			throw new IllegalArgumentException("The template is stored inline.");
		} else {
			return UUID.fromString(templateIDNode.getTextContent());
		}
	}

	/**
	 * isModified is required; a missing element is an error rather than a default of false.
	 */
	static boolean getIsModifiedFromInstanceElement(Element root) {
		Element isModifiedNode = XMLHelperTools.nextElement(root.getFirstChild(), "isModified");

		if (isModifiedNode != null) {
			return Boolean.parseBoolean(isModifiedNode.getTextContent());
		} else {
			throw new IllegalArgumentException("Invalid instance: isModified element is missing.");
		}
	}

	/**
	 * Scans the same structural container that getTemplateStructuralNodeData reads, using only
	 * disabledNodeConnectors children. For a node listed twice, the first list is kept and the
	 * later one is logged and skipped. Example: connectors 1 and 4 for a node, then 2 for the same
	 * node, leave that node mapped to [1, 4].
	 */
	private static Map<Integer, List<Integer>> getTemplateDisabledNodeConnectors(Element child) {
		Map<Integer, List<Integer>> disabledNodeConnectors = new HashMap<>();
		Element current = XMLHelperTools.getElement(child.getFirstChild());
		while (current != null) {
			if (XMLHelperTools.hasTagName(current, "disabledNodeConnectors")) {
				Integer nodeID = getParsedID(current.getAttribute("nodeID"));

				if (disabledNodeConnectors.containsKey(nodeID)) {
					logger.severe("Duplicate entry for disabled node connectors, ignoring.");
				} else {
					List<Integer> connectors = new LinkedList<>();

					Element connectorElement = XMLHelperTools.getElement(current.getFirstChild());
					while (connectorElement != null) {
						// Connector IDs are plain integers without the prefix that node IDs carry.
						Integer connectorID = Integer.valueOf(connectorElement.getTextContent());
						connectors.add(connectorID);
						connectorElement = XMLHelperTools.nextElement(connectorElement);
					}

					disabledNodeConnectors.put(nodeID, connectors);
				}
			}
			current = XMLHelperTools.nextElement(current);
		}
		return disabledNodeConnectors;
	}

	/**
	 * Reads only the structuralNodeData children; other tags in the same container are skipped.
	 */
	private static Map<Integer, StructuralNodeData> getTemplateStructuralNodeData(ProcessModelFactory factory,
			Element structuralData) {
		Map<Integer, StructuralNodeData> nodesStruct = new HashMap<Integer, StructuralNodeData>();
		Element child = XMLHelperTools.getElement(structuralData.getFirstChild());
		while (child != null) {
			if (XMLHelperTools.hasTagName(child, "structuralNodeData")) {
				// splitNodeID falls back to Integer.MIN_VALUE and correspondingBlockNodeID to 0
				// when absent. When present, both are prefixed IDs.
				int splitNodeID = Integer.MIN_VALUE;
				int correspondingBlockNodeID = 0;

				int nodeID = getParsedID(child.getAttribute("nodeID"));

				Element nodeDataChild = XMLHelperTools.getElement(child.getFirstChild());
				// The node type, topological ID and branch ID are positional. The last two are
				// plain integers with no prefix.
				ProcessConstants.NodeType type = ProcessConstants.NodeType.valueOf(nodeDataChild.getTextContent());

				nodeDataChild = XMLHelperTools.nextElement(nodeDataChild);
				int topologicalID = Integer.parseInt(nodeDataChild.getTextContent());

				nodeDataChild = XMLHelperTools.nextElement(nodeDataChild);
				int branchID = Integer.parseInt(nodeDataChild.getTextContent());

				nodeDataChild = XMLHelperTools.nextElement(nodeDataChild);
				if (nodeDataChild != null && XMLHelperTools.hasTagName(nodeDataChild, "splitNodeID")) {
					splitNodeID = getParsedID(nodeDataChild.getTextContent());
					nodeDataChild = XMLHelperTools.nextElement(nodeDataChild);
				}

				// correspondingBlockNodeID is recognised only directly after splitNodeID or in its
				// place.
				if (nodeDataChild != null && XMLHelperTools.hasTagName(nodeDataChild, "correspondingBlockNodeID")) {
					correspondingBlockNodeID = getParsedID(nodeDataChild.getTextContent());
				}

				StructuralNodeData snd = factory.createStructuralNodeData(nodeID, type, topologicalID, branchID,
						splitNodeID, correspondingBlockNodeID);

				// A later entry for the same node replaces an earlier one, unlike the
				// disabled-connector reader, which keeps the first.
				nodesStruct.put(nodeID, snd);
			}
			child = XMLHelperTools.nextElement(child);
		}
		return nodesStruct;
	}

	/**
	 * Every element child is read as a structured data edge, whatever its tag. The HashSet merges
	 * edges that compare equal.
	 */
	private static Set<StructuredDataEdge> getTemplateDataEdges(ProcessModelFactory factory, Element dataEdgesElement) {
		HashSet<StructuredDataEdge> structuredDataEdges = new HashSet<StructuredDataEdge>();
		Element child = XMLHelperTools.getElement(dataEdgesElement.getFirstChild());
		while (child != null) {
			StructuredDataEdge sde = getStructuredDataEdge(factory, child);
			structuredDataEdges.add(sde);
			child = XMLHelperTools.nextElement(child);
		}
		return structuredDataEdges;
	}

	/**
	 * Every element child is read as a structured edge. Document order is not kept.
	 */
	private static Set<StructuredEdge> getTemplateEdges(ProcessModelFactory factory, Element edgesElement) {
		Set<StructuredEdge> structuredEdges = new HashSet<StructuredEdge>();
		Element child = XMLHelperTools.getElement(edgesElement.getFirstChild());
		while (child != null) {
			StructuredEdge sde = getStructuredEdge(factory, child);
			structuredEdges.add(sde);
			child = XMLHelperTools.nextElement(child);
		}
		return structuredEdges;
	}

	/**
	 * Every element child is read as a data element, and each carries its own prefixed id.
	 */
	private static Set<DataElement> getTemplateDataElements(ProcessModelFactory factory, Element dataElementsElement) {
		Set<DataElement> dataElements = new HashSet<DataElement>();
		Element child = XMLHelperTools.getElement(dataElementsElement.getFirstChild());
		while (child != null) {
			dataElements.add(getDataElement(child, factory));
			child = XMLHelperTools.nextElement(child);
		}
		return dataElements;
	}

	/**
	 * Nodes are read in document order but collected into a HashSet, so the result has no order.
	 * IOException from reading activities or embedded templates passes straight through.
	 */
	private static Set<Node> getTemplateNodes(ProcessModelFactory factory, Element nodesElement) throws IOException {
		Set<Node> nodes = new HashSet<Node>();
		Element child = XMLHelperTools.getElement(nodesElement.getFirstChild());
		while (child != null) {
			nodes.add(getNode(factory, child));
			child = XMLHelperTools.nextElement(child);
		}
		return nodes;
	}

	/**
	 * Reading template delta layers is not supported.
	 * 
	 * @param factory
	 * @param templateDeltaLayerElement
	 * @return Always <code>null</code>
	 */
	static TemplateDeltaLayer getTemplateDeltaLayer(ProcessModelFactory factory, Element templateDeltaLayerElement) {
		// Ignores its arguments. getTemplate therefore passes a null delta layer to the factory
		// whenever a deltaLayer element is present.
		return null;
	}

	/**
	 * Reading instance delta layers is not supported.
	 * 
	 * @param factory
	 * @param instanceDeltaLayerElement
	 * @return Always <code>null</code>
	 */
	static InstanceDeltaLayer getInstanceDeltaLayer(ProcessModelFactory factory, Element instanceDeltaLayerElement) {
		// getInstance and getExecutableInstance assign this null to their template when the
		// instance holds a deltaLayer element.
		return null;
	}

	/**
	 * @param factory
	 * @param templateStatusElement
	 *            The templateStatus element
	 * @param templateID
	 *            The ID of the template the status belongs to
	 * @return A filled @TemplateStatus object
	 * @see TemplateStatus
	 */
	static TemplateStatus getTemplateStatus(ProcessModelFactory factory, Element templateStatusElement,
			UUID templateID) {
		// Every comment string defaults to null. Each is read only when its tagged element
		// directly follows the matching flag.
		String derivableComment = null;
		String tlOutdatedComment = null;
		String spOutdatedComment = null;
		String tlInstantiableComment = null;
		String spInstantiableComment = null;
		String tlInstancesMigratableComment = null;
		String spInstancesMigratableComment = null;
		String tlInstancesChangeableComment = null;
		String spInstancesChangeableComment = null;

		Element child = XMLHelperTools.getElement(templateStatusElement.getFirstChild());
		// The status is a fixed sequence. First come the buildtime state, top-level usage flag,
		// subprocess usage and starter rule. Then come the derivable flag, the top-level and
		// subprocess instantiable flags, the top-level and subprocess outdated flags, the
		// top-level and subprocess changeable flags, and the top-level and subprocess migratable
		// flags. Each flag may be followed by its comment element.
		ProcessConstants.TemplateBuildtimeState buildtimeState = ProcessConstants.TemplateBuildtimeState
				.valueOf(child.getTextContent());
		child = XMLHelperTools.nextElement(child);
		boolean topLevelUsage = Boolean.parseBoolean(child.getTextContent());
		child = XMLHelperTools.nextElement(child);
		ProcessConstants.TemplateUsage subprocessUsage = ProcessConstants.TemplateUsage.valueOf(child.getTextContent());
		child = XMLHelperTools.nextElement(child);
		String starterRule = child.getTextContent();
		child = XMLHelperTools.nextElement(child);
		boolean derivable = Boolean.parseBoolean(child.getTextContent());
		child = XMLHelperTools.nextElement(child);
		if (XMLHelperTools.hasTagName(child, "isDerivableComment")) {
			derivableComment = child.getTextContent();
			child = XMLHelperTools.nextElement(child);
		}
		// Flags are read by position, so a missing comment is harmless, but a missing flag shifts
		// every later value by one.
		boolean tlInstantiable = Boolean.parseBoolean(child.getTextContent());
		child = XMLHelperTools.nextElement(child);
		if (XMLHelperTools.hasTagName(child, "isInstantiableComment")) {
			tlInstantiableComment = child.getTextContent();
			child = XMLHelperTools.nextElement(child);
		}
		boolean spInstantiable = Boolean.parseBoolean(child.getTextContent());
		child = XMLHelperTools.nextElement(child);
		if (XMLHelperTools.hasTagName(child, "isInstantiableCommentSubProcess")) {
			spInstantiableComment = child.getTextContent();
			child = XMLHelperTools.nextElement(child);
		}
		boolean tlOutdated = Boolean.parseBoolean(child.getTextContent());
		child = XMLHelperTools.nextElement(child);
		if (XMLHelperTools.hasTagName(child, "isOutdatedComment")) {
			tlOutdatedComment = child.getTextContent();
			child = XMLHelperTools.nextElement(child);
		}
		boolean spOutdated = Boolean.parseBoolean(child.getTextContent());
		child = XMLHelperTools.nextElement(child);
		if (XMLHelperTools.hasTagName(child, "isOutdatedCommentSubProcess")) {
			spOutdatedComment = child.getTextContent();
			child = XMLHelperTools.nextElement(child);
		}
		boolean tlInstancesChangeable = Boolean.parseBoolean(child.getTextContent());
		child = XMLHelperTools.nextElement(child);
		if (XMLHelperTools.hasTagName(child, "areInstancesChangeableComment")) {
			tlInstancesChangeableComment = child.getTextContent();
			child = XMLHelperTools.nextElement(child);
		}
		boolean spInstancesChangeable = Boolean.parseBoolean(child.getTextContent());
		child = XMLHelperTools.nextElement(child);
		if (XMLHelperTools.hasTagName(child, "areInstancesChangeableCommentSubProcess")) {
			spInstancesChangeableComment = child.getTextContent();
			child = XMLHelperTools.nextElement(child);
		}
		boolean tlInstancesMigratableTo = Boolean.parseBoolean(child.getTextContent());
		child = XMLHelperTools.nextElement(child);
		if (XMLHelperTools.hasTagName(child, "areInstancesMigratableToComment")) {
			tlInstancesMigratableComment = child.getTextContent();
			child = XMLHelperTools.nextElement(child);
		}
		boolean spInstancesMigratableTo = Boolean.parseBoolean(child.getTextContent());
		child = XMLHelperTools.nextElement(child);
		// Only this last check guards against null, because the sequence may end right after the
		// final flag.
		if ((child != null) && XMLHelperTools.hasTagName(child, "areInstancesMigratableToCommentSubProcess")) {
			spInstancesMigratableComment = child.getTextContent();
		}

		// The factory's argument order differs from the reading order: outdated comes before
		// instantiable, and migratable before changeable.
		return factory.createTemplateStatus(templateID, buildtimeState, subprocessUsage, topLevelUsage, derivable,
				derivableComment, tlOutdated, tlOutdatedComment, spOutdated, spOutdatedComment, tlInstantiable,
				tlInstantiableComment, spInstantiable, spInstantiableComment, tlInstancesMigratableTo,
				tlInstancesMigratableComment, spInstancesMigratableTo, spInstancesMigratableComment,
				tlInstancesChangeable, tlInstancesChangeableComment, spInstancesChangeable,
				spInstancesChangeableComment, starterRule);
	}

	/**
	 * @param factory
	 * @param instanceStatusElement
	 * @param instanceID
	 *            The ID of the instance the status belongs to
	 * @return A filled @InstanceStatus object
	 * @see InstanceStatus
	 */
	static InstanceStatus getInstanceStatus(ProcessModelFactory factory, Element instanceStatusElement,
			UUID instanceID) {
		// migrationStatusDate becomes -1 and executionStatusDate becomes 0 when their elements are
		// absent. executionStatus and both comments stay null.
		long migrationStatusDate;
		String migrationsStatusComment = null;
		ProcessConstants.InstanceExecutionStatus executionStatus = null;
		long executionStatusDate;
		String executionStatusComment = null;

		Element child = XMLHelperTools.getElement(instanceStatusElement.getFirstChild());
		ProcessConstants.InstanceMigrationStatus migrationStatus = ProcessConstants.InstanceMigrationStatus
				.valueOf(child.getTextContent());
		child = XMLHelperTools.nextElement(child);
		// After the positional migration status, each optional element is tested in a fixed order,
		// and the cursor advances only on a match.
		if (XMLHelperTools.hasTagName(child, "migrationStatusDate")) {
			migrationStatusDate = Long.parseLong(child.getTextContent());
			child = XMLHelperTools.nextElement(child);
		} else {
			migrationStatusDate = -1L;
		}
		if (XMLHelperTools.hasTagName(child, "migrationStatusComment")) {
			migrationsStatusComment = child.getTextContent();
			child = XMLHelperTools.nextElement(child);
		}
		if (XMLHelperTools.hasTagName(child, "executionStatus")) {
			executionStatus = ProcessConstants.InstanceExecutionStatus.valueOf(child.getTextContent());
			child = XMLHelperTools.nextElement(child);
		}
		if (XMLHelperTools.hasTagName(child, "executionStatusDate")) {
			executionStatusDate = Long.parseLong(child.getTextContent());
			child = XMLHelperTools.nextElement(child);
		} else {
			executionStatusDate = 0L;
		}
		if (XMLHelperTools.hasTagName(child, "executionStatusComment")) {
			executionStatusComment = child.getTextContent();
		}

		return factory.createInstanceStatus(instanceID, migrationStatus, migrationStatusDate, migrationsStatusComment,
				executionStatus, executionStatusDate, executionStatusComment);
	}

	/**
	 * @param factory
	 * @param templateElement
	 * @return The status of the template or <code>null</code> if there is not
	 *         exactly one status element
	 * @see TemplateStatus
	 */
	static TemplateStatus getTemplateStatus(ProcessModelFactory factory, Element templateElement) {
		// The id attribute supplies the template UUID that the status is tied to.
		UUID templateID = UUID.fromString(templateElement.getAttribute("id"));

		// getElementsByTagNameNS searches all descendants in that namespace, not only direct
		// children, so a status inside a nested template also counts. A count other than one is
		// logged and gives null.
		NodeList nodeList = templateElement.getElementsByTagNameNS("http://www.bellero.de/adept2/processmodel",
				"templateStatus");

		if (nodeList.getLength() != 1) {
			logger.info("Found " + nodeList.getLength() + " template status elements," + "expected 1!");
			return null;
		} else {
			Element templateStatusElement = XMLHelperTools.getElement(nodeList.item(0));
			return getTemplateStatus(factory, templateStatusElement, templateID);
		}
	}

	/**
	 * @param factory
	 * @param instanceElement
	 * @return The status of the instance or <code>null</code> if there is not
	 *         exactly one status element
	 * @see InstanceStatus
	 */
	static InstanceStatus getInstanceStatus(ProcessModelFactory factory, Element instanceElement) {
		// The id attribute supplies the instance UUID that the status is tied to.
		UUID instanceID = UUID.fromString(instanceElement.getAttribute("id"));

		// Searches all descendants in the namespace. A count other than one is logged and gives
		// null.
		NodeList nodeList = instanceElement.getElementsByTagNameNS("http://www.bellero.de/adept2/processmodel",
				"instanceStatus");

		if (nodeList.getLength() != 1) {
			logger.info("Found " + nodeList.getLength() + " instance status elements," + "expected 1!");
			return null;
		} else {
			Element instanceStatusElement = XMLHelperTools.getElement(nodeList.item(0));
			return getInstanceStatus(factory, instanceStatusElement, instanceID);
		}
	}

	/**
	 * Reads an enquiry from the given XML element.
	 * 
	 * @param factory
	 * @param enquiryChild
	 * @return The read enquiry
	 */
	private static Enquiry getEnquiry(ExecutionFactory factory, Element enquiryChild) {
		// Order: originator agent, zero or more recipients, question text, optional reply and
		// optional replier.
		Element child = XMLHelperTools.getElement(enquiryChild.getFirstChild());
		QualifiedAgent originator = getQualifiedAgent(child);
		child = XMLHelperTools.nextElement(child);

		Set<QualifiedAgent> recipients = new HashSet<>();
		// The loop stops at the first child that is not a recipient, and that child is then read
		// as the question. Recipients that compare equal merge in the set.
		while (XMLHelperTools.hasTagName(child, "recipients")) {
			recipients.add(getQualifiedAgent(child));
			child = XMLHelperTools.nextElement(child);
		}

		String question = child.getTextContent();
		child = XMLHelperTools.nextElement(child);

		String reply = null;
		if (child != null && XMLHelperTools.hasTagName(child, "reply")) {
			reply = child.getTextContent();
			child = XMLHelperTools.nextElement(child);
		}

		QualifiedAgent replier = null;
		if (child != null && XMLHelperTools.hasTagName(child, "replier")) {
			replier = getQualifiedAgent(child);
		}

		return factory.createEnquiry(originator, recipients, question, reply, replier);
	}

	/**
	 * Reads an EBP instance reference from the given XML element.
	 * 
	 * @param ebpInstanceReferenceElement
	 * @param pmf
	 * @return The read EBP instance reference
	 */
	public static EBPInstanceReference getEBPInstanceReference(Element ebpInstanceReferenceElement,
			ProcessModelFactory pmf) {
		URI[] runtimeManagerURIs = null;

		// The reference type and the parent instance UUID are the first two children by position.
		Element child = XMLHelperTools.getElement(ebpInstanceReferenceElement.getFirstChild());
		EBPType type = EBPType.valueOf(child.getTextContent());
		child = XMLHelperTools.nextElement(child);
		UUID superInstanceID = UUID.fromString(child.getTextContent());

		child = XMLHelperTools.nextElement(child);
		UUID superInstanceLogId = null;
		// parentInstanceLogId is optional. Without it the log ID stays null, and this child is
		// already the base template UUID.
		if (XMLHelperTools.hasTagName(child, "parentInstanceLogId")) {
			superInstanceLogId = UUID.fromString(child.getTextContent());
			child = XMLHelperTools.nextElement(child);
		}

		UUID baseTemplateID = UUID.fromString(child.getTextContent());
		child = XMLHelperTools.nextElement(child);
		// The node ID here is a plain integer, not a prefixed ID, and the node iteration follows
		// it.
		int nodeID = Integer.parseInt(child.getTextContent());
		child = XMLHelperTools.nextElement(child);
		int nodeIteration = Integer.parseInt(child.getTextContent());

		child = XMLHelperTools.nextElement(child);
		// isActivity is skipped without being read.
		if (XMLHelperTools.hasTagName(child, "isActivity")) {
			child = XMLHelperTools.nextElement(child);
		}

		// The next child holds the execution manager URIs. If any further child exists, it is
		// taken as the runtime manager URIs, whatever its tag.
		URI[] executionManagerURIs = getURIs(child);

		child = XMLHelperTools.nextElement(child);

		if (child != null) {
			runtimeManagerURIs = getURIs(child);
		}

		EBPInstanceReference ebpIR;
		// The factory overload is chosen by whether runtime manager URIs were found.
		if (runtimeManagerURIs != null) {
			ebpIR = pmf.createEBPInstanceReference(type, superInstanceID, superInstanceLogId, baseTemplateID, nodeID,
					nodeIteration, executionManagerURIs, runtimeManagerURIs);
		} else {
			ebpIR = pmf.createEBPInstanceReference(type, superInstanceID, superInstanceLogId, baseTemplateID, nodeID,
					nodeIteration, executionManagerURIs);
		}

		return ebpIR;
	}

	/**
	 * Reads the template locks.
	 * 
	 * @param root
	 * @return The lock descriptions mapped to the template IDs
	 */
	public static Map<UUID, ProcessModelXMLHelperTools.LockDescription> getTemplateLocks(Element root) {
		// Each lock element has three positional children: template UUID, lock count and holding
		// agent. If a UUID repeats, the lock read last replaces the earlier one.
		Map<UUID, ProcessModelXMLHelperTools.LockDescription> res = new HashMap<>();
		Element lockElement = XMLHelperTools.getElement(root.getFirstChild());

		while (lockElement != null) {
			Element child = XMLHelperTools.getElement(lockElement.getFirstChild());
			UUID id = UUID.fromString(child.getTextContent());
			child = XMLHelperTools.nextElement(child);
			int lockCount = Integer.parseInt(child.getTextContent());
			child = XMLHelperTools.nextElement(child);
			QualifiedAgent agent = getQualifiedAgent(child);

			// The outer cursor moves on before the insert. This order has no effect, because all
			// values of the current lock are already read.
			lockElement = XMLHelperTools.nextElement(lockElement);

			res.put(id, new ProcessModelXMLHelperTools.LockDescription(agent, lockCount));
		}

		return res;
	}

	/**
	 * @param root
	 * @return The version attribute or <code>null</code>
	 */
	public static String getTemplateLocksVersion(Element root) {
		// Gives null when the attribute is absent, unlike getTemplateVersion, which gives the
		// empty string.
		if (!root.hasAttribute("version")) {
			return null;
		}
		return root.getAttribute("version");
	}

	/**
	 * Reads the instance locks.
	 * 
	 * @param root
	 * @return The lock descriptions mapped to the instance IDs
	 */
	public static Map<UUID, ProcessModelXMLHelperTools.LockDescription> getInstanceLocks(Element root) {
		// Same layout as the template locks, but keyed by instance UUID.
		Map<UUID, ProcessModelXMLHelperTools.LockDescription> res = new HashMap<>();
		Element lockElement = XMLHelperTools.getElement(root.getFirstChild());

		while (lockElement != null) {
			Element child = XMLHelperTools.getElement(lockElement.getFirstChild());
			UUID id = UUID.fromString(child.getTextContent());
			child = XMLHelperTools.nextElement(child);
			int lockCount = Integer.parseInt(child.getTextContent());
			child = XMLHelperTools.nextElement(child);
			QualifiedAgent agent = getQualifiedAgent(child);

			lockElement = XMLHelperTools.nextElement(lockElement);

			res.put(id, new ProcessModelXMLHelperTools.LockDescription(agent, lockCount));
		}

		return res;
	}

	/**
	 * @param root
	 * @return The version attribute or <code>null</code>
	 */
	public static String getInstanceLocksVersion(Element root) {
		// Gives null when the attribute is absent.
		if (!root.hasAttribute("version")) {
			return null;
		}
		return root.getAttribute("version");
	}

	/**
	 * Reads the mapping of embedded templates.
	 * 
	 * @param root
	 * @return The parent template IDs mapped to the embedded template IDs
	 */
	public static Map<UUID, UUID> getEmbeddedTemplateMapping(Element root) {
		// Each mapping holds the parent UUID followed by the embedded UUID, but the map is keyed
		// by the embedded ID with the parent as value. So each embedded template maps to one
		// parent, while a parent may appear under many keys.
		Map<UUID, UUID> res = new HashMap<>();
		Element mappingElement = XMLHelperTools.getElement(root.getFirstChild());

		while (mappingElement != null) {
			Element child = XMLHelperTools.getElement(mappingElement.getFirstChild());
			UUID parentID = UUID.fromString(child.getTextContent());
			child = XMLHelperTools.nextElement(child);
			UUID embeddedID = UUID.fromString(child.getTextContent());

			mappingElement = XMLHelperTools.nextElement(mappingElement);

			res.put(embeddedID, parentID);
		}

		return res;
	}

	/**
	 * @param root
	 * @return The version attribute or <code>null</code>
	 */
	public static String getEmbeddedTemplateMappingVersion(Element root) {
		// Gives null when the attribute is absent.
		if (!root.hasAttribute("version")) {
			return null;
		}
		return root.getAttribute("version");
	}

	/**
	 * Reads the mapping of templates to their base templates.
	 * 
	 * @param root
	 * @return The base template IDs mapped to the template IDs
	 */
	public static Map<UUID, UUID> getBaseTemplateMapping(Element root) {
		// Each mapping holds the template UUID followed by its base template UUID. The result is
		// keyed by the template, so a repeated template keeps the base read last.
		Map<UUID, UUID> res = new HashMap<>();
		Element mappingElement = XMLHelperTools.getElement(root.getFirstChild());

		while (mappingElement != null) {
			Element child = XMLHelperTools.getElement(mappingElement.getFirstChild());
			UUID templateID = UUID.fromString(child.getTextContent());
			child = XMLHelperTools.nextElement(child);
			UUID baseTemplateID = UUID.fromString(child.getTextContent());

			mappingElement = XMLHelperTools.nextElement(mappingElement);

			res.put(templateID, baseTemplateID);
		}

		return res;
	}

	/**
	 * @param root
	 * @return The version attribute or <code>null</code>
	 */
	public static String getBaseTemplateMappingVersion(Element root) {
		// Gives null when the attribute is absent.
		if (!root.hasAttribute("version")) {
			return null;
		}
		return root.getAttribute("version");
	}

	/**
	 * Reads the mapping of ad-hoc templates to their instances.
	 * 
	 * @param root
	 * @return The instance IDs (possibly <code>null</code>) mapped to the
	 *         template IDs
	 */
	public static Map<UUID, UUID> getAdhocTemplateMapping(Element root) {
		// The instanceID child is optional and null values are stored. Callers must use
		// containsKey rather than a null result from get to tell an unknown template from one that
		// has no instance.
		Map<UUID, UUID> res = new HashMap<>();
		Element mappingElement = XMLHelperTools.getElement(root.getFirstChild());

		while (mappingElement != null) {
			Element child = XMLHelperTools.getElement(mappingElement.getFirstChild());
			UUID templateID = UUID.fromString(child.getTextContent());
			child = XMLHelperTools.nextElement(child);
			UUID instanceID = null;
			if (child != null && XMLHelperTools.hasTagName(child, "instanceID")) {
				instanceID = UUID.fromString(child.getTextContent());
			}

			mappingElement = XMLHelperTools.nextElement(mappingElement);

			res.put(templateID, instanceID);
		}

		return res;
	}

	/**
	 * @param root
	 * @return The version attribute or <code>null</code>
	 */
	public static String getAdhocTemplateMappingVersion(Element root) {
		// Gives null when the attribute is absent.
		if (!root.hasAttribute("version")) {
			return null;
		}
		return root.getAttribute("version");
	}

	/**
	 * Reads the process types.
	 * 
	 * @param root
	 * @return The read process types
	 */
	public static Set<ProcessModelXMLHelperTools.SerialisableProcessType> getProcessTypes(Element root) {
		// Each item holds a name and then the root template UUID, both by position.
		Set<ProcessModelXMLHelperTools.SerialisableProcessType> res = new HashSet<>();
		Element itemElement = XMLHelperTools.getElement(root.getFirstChild());

		while (itemElement != null) {
			Element child = XMLHelperTools.getElement(itemElement.getFirstChild());
			String name = child.getTextContent();
			child = XMLHelperTools.nextElement(child);
			UUID rootTemplateID = UUID.fromString(child.getTextContent());

			itemElement = XMLHelperTools.nextElement(itemElement);

			res.add(new ProcessModelXMLHelperTools.SerialisableProcessType(name, rootTemplateID));
		}

		return res;
	}

	/**
	 * @param root
	 * @return The version attribute or <code>null</code>
	 */
	public static String getProcessTypesVersion(Element root) {
		// Gives null when the attribute is absent.
		if (!root.hasAttribute("version")) {
			return null;
		}
		return root.getAttribute("version");
	}

	/**
	 * Reads the template informations.
	 * 
	 * @param root
	 * @return The template informations mapped to the template IDs
	 */
	public static Map<UUID, ProcessModelXMLHelperTools.TemplateInformation> getTemplateInformations(Element root) {
		// Each item holds the template UUID, an optional parentTemplateID, creation time,
		// modification time, internal version, a childTemplateIDs container, and then zero or more
		// process manager groups, each a list of URIs.
		Map<UUID, ProcessModelXMLHelperTools.TemplateInformation> res = new HashMap<>();
		Element itemElement = XMLHelperTools.getElement(root.getFirstChild());

		while (itemElement != null) {
			Element child = XMLHelperTools.getElement(itemElement.getFirstChild());
			UUID templateID = UUID.fromString(child.getTextContent());
			child = XMLHelperTools.nextElement(child);
			UUID parentTemplateID = null;
			// When parentTemplateID is absent, this child is already the creation time and
			// parentTemplateID stays null.
			if (XMLHelperTools.hasTagName(child, "parentTemplateID")) {
				parentTemplateID = UUID.fromString(child.getTextContent());
				child = XMLHelperTools.nextElement(child);
			}
			long creationTime = Long.parseLong(child.getTextContent());
			child = XMLHelperTools.nextElement(child);
			long modificationTime = Long.parseLong(child.getTextContent());
			child = XMLHelperTools.nextElement(child);
			String internalVersion = child.getTextContent();

			// childTemplateIDs
			child = XMLHelperTools.nextElement(child);
			List<UUID> childIDs = new ArrayList<>();
			// An empty container is skipped without looking for element children.
			if (child.hasChildNodes()) {
				Element cur = XMLHelperTools.getElement(child.getFirstChild());
				while (cur != null) {
					UUID id = UUID.fromString(cur.getTextContent());
					childIDs.add(id);
					cur = XMLHelperTools.nextElement(cur);
				}
			}

			// processManagers:
			child = XMLHelperTools.nextElement(child);
			List<List<URI>> processManagers = new ArrayList<>();

			// Every remaining sibling is a process manager group. URI.create throws
			// IllegalArgumentException on malformed text, which aborts the whole read.
			while (child != null) {
				Element cur = XMLHelperTools.getElement(child.getFirstChild());
				List<URI> uris = new ArrayList<>();

				while (cur != null) {
					URI uri = URI.create(cur.getTextContent());
					uris.add(uri);

					cur = XMLHelperTools.nextElement(cur);
				}

				processManagers.add(uris);

				child = XMLHelperTools.nextElement(child);
			}

			itemElement = XMLHelperTools.nextElement(itemElement);

			ProcessModelXMLHelperTools.TemplateInformation ti = new ProcessModelXMLHelperTools.TemplateInformation(
					parentTemplateID, creationTime, modificationTime, internalVersion);
			// The child IDs and process managers are added through TemplateInformation's fields
			// after construction, and each URI list becomes an array. Example: two groups with 2
			// and 1 URIs give arrays of length 2 and 1, in document order.
			ti.childTemplateIDs.addAll(childIDs);
			for (List<URI> uris : processManagers) {
				URI[] u = new URI[uris.size()];
				uris.toArray(u);

				ti.deployedProcessManagers.add(u);
			}

			res.put(templateID, ti);
		}

		return res;
	}

	/**
	 * @param root
	 * @return The version attribute or <code>null</code>
	 */
	public static String getTemplateInformationsVersion(Element root) {
		// Gives null when the attribute is absent.
		if (!root.hasAttribute("version")) {
			return null;
		}
		return root.getAttribute("version");
	}
}
