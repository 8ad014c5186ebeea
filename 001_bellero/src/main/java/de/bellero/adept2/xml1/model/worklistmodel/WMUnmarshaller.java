/*
 * Rebuilds worklist-model objects from DOM elements: administrative and client worklists, their
 * items, update configurations, activity references, delegations and incremental worklist updates.
 * Each reader walks an element's children in document order, reading a fixed leading sequence by
 * position and then a loop of optional children matched by tag name, where unknown tags are
 * skipped and a repeated tag overwrites the earlier value. Nested structures are handed to the
 * sibling unmarshallers (BasicUnmarshaller, SMUnmarshaller, GLBUnmarshaller, EXMUnmarshaller,
 * CMNUnmarshaller) or to the private readers here. Finished values are passed to the
 * WorklistModelFactory, or constructed directly for activity references and delegations, so the
 * factory decides the concrete types.
 */
package de.bellero.adept2.xml1.model.worklistmodel;

import static de.bellero.adept2.util.types.Pair.pair;
import static de.bellero.adept2.util.xml.XMLHelperTools.getElement;
import static de.bellero.adept2.util.xml.XMLHelperTools.hasTagName;
import static de.bellero.adept2.util.xml.XMLHelperTools.nextElement;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemState;
import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemUpdateType;
import de.bellero.adept2.model.worklistmodel.ADEPT2ActivityReference;
import de.bellero.adept2.model.worklistmodel.ADEPT2EBPReference;
import de.bellero.adept2.model.worklistmodel.ActivityGroupReference;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.AdministrativeWorklistItem;
import de.bellero.adept2.model.worklistmodel.ClientWorklist;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.LWPActivityReference;
import de.bellero.adept2.model.worklistmodel.TLPInstanceReference;
import de.bellero.adept2.model.worklistmodel.Worklist;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistItem.Delegation;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;
import de.bellero.adept2.model.worklistmodel.WorklistRevision;
import de.bellero.adept2.model.worklistmodel.WorklistUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration;
import de.bellero.adept2.model.worklistmodel.defaultimplementation.DefaultInternalWorklistItem;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.xml1.base.sessionmanagement.SMUnmarshaller;
import de.bellero.adept2.xml1.model.common.CMNUnmarshaller;
import de.bellero.adept2.xml1.model.execution.EXMUnmarshaller;
import de.bellero.adept2.xml1.model.globals.GLBUnmarshaller;
import de.bellero.adept2.xml1.util.BasicUnmarshaller;

import java.io.IOException;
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
 * Holds only static readers and no state, so calls may come in any order; each method consumes
 * just the subtree it is given.
 */
public class WMUnmarshaller {
	
	// ###################################
	// ###############ROOTS###############
	// ###################################
	
	public static Worklist<? extends AdministrativeWorklistItem> unmarshalAdministrativeWorklist(WorklistModelFactory wmf, ExecutionFactory ef, Node node) throws IOException {
		// The first three children are read by position with no tag check: worklist ID, owning
		// agent, revision. Their order in the XML must match exactly.
		Element child = getElement(node.getFirstChild());
		
		UUID worklistID = BasicUnmarshaller.unmarshalUUID(child);
		child = nextElement(child);
		QualifiedAgent agent = SMUnmarshaller.unmarshalQualifiedAgent(child);
		child = nextElement(child);
		WorklistRevision revision = unmarshalWorklistRevision(wmf, child);
		child = nextElement(child);
		List<AdministrativeWorklistItem> worklistItems = new ArrayList<AdministrativeWorklistItem>();
		Map<String, String> userAttributes = new HashMap<String, String>();
		// Optional trailing elements; if either is absent the empty default created above is
		// passed to the factory rather than null.
		while (child != null) {
			if (hasTagName(child, "userAttributes")){
				userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
			} else if(hasTagName(child, "worklistItems")){
				worklistItems = unmarshalAdministrativeWorklistItems(wmf, ef, child);
			}
			child = nextElement(child);
		}
		return wmf.createAdministrativeWorklist(worklistID, agent, worklistItems, revision, userAttributes);
	}

	private static List<AdministrativeWorklistItem> unmarshalAdministrativeWorklistItems(WorklistModelFactory wmf, ExecutionFactory ef, Element parent) throws IOException {
		List<AdministrativeWorklistItem> list = new ArrayList<AdministrativeWorklistItem>();
		// Every element child is treated as an administrative item; no tag or xsi:type check is
		// made here, unlike unmarshalWorklistItemList.
		for(Element child = getElement(parent.getFirstChild()); child != null; child = nextElement(child)){
			AdministrativeWorklistItem item = unmarshalAdministrativeWorklistItem(wmf, ef,child);
			list.add(item);
		}
		return list;
	}

	public static ClientWorklist unmarshalClientWorklist(WorklistModelFactory wmf, ExecutionFactory ef, Filter filter, Node node) throws IOException {
		// Reads the full structure including items and keeps only the worklist; the parsed item
		// list is dropped.
		return unmarshalClientWorklistAndItems(wmf, ef, filter, node).getFirst();
	}

	public static Pair<ClientWorklist, List<WorklistItem>> unmarshalClientWorklistAndItems(WorklistModelFactory wmf, ExecutionFactory ef, Filter filter, Node node) throws IOException {
		// Same positional prefix as the administrative worklist (ID, agent, revision), followed by
		// optional elements recognised by tag.
		Element child = getElement(node.getFirstChild());
		
		UUID worklistID = BasicUnmarshaller.unmarshalUUID(child);
		child = nextElement(child);
		QualifiedAgent agent = SMUnmarshaller.unmarshalQualifiedAgent(child);
		child = nextElement(child);
		WorklistRevision revision = unmarshalWorklistRevision(wmf, child);
		child = getElement(child.getNextSibling());
		boolean aggregateGroups = false;
		List<WorklistItem> worklistItems = null;
		WorklistUpdateConfiguration worklistConfiguration = null;
		Map<String, String> userAttributes = new HashMap<String, String>();
		long clientWorklistId = 0;
		while (child != null) {
			// The tag name is matched exactly as spelled here, so the XML writer must emit the
			// same spelling or aggregateGroups stays false.
			if(hasTagName(child, "aggregrateGroups")) {
				aggregateGroups = BasicUnmarshaller.unmarshalBoolean(child);
			} else if (hasTagName(child, "worklistItems")) {
				// Items go through the generic per-item dispatcher, so each entry may be a client
				// or administrative item, or null when neither form matches.
				worklistItems = unmarshalWorklistItemList(wmf, ef, child);
			}
			else if (hasTagName(child, "userAttributes")) {
				userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
			}
			else if(hasTagName(child, "clientWorklistID")) {
				// Stays 0 when the element is absent; the value is passed unchanged to the
				// factory.
				clientWorklistId = BasicUnmarshaller.unmarshalLong(child);
			}
			else if(hasTagName(child,"worklistUpdateConfiguration")) {
				// The caller's filter is injected here because the filter element in the XML is
				// never parsed.
				worklistConfiguration = unmarshalWorklistUpdateConfiguration(wmf, filter, child);
			}
			child = nextElement(child);
		}
		// An absent worklistItems element yields an immutable empty list rather than null, so
		// callers can iterate the second pair value without a null check but cannot add to it.
		if(null == worklistItems)
			worklistItems = Collections.emptyList();
		// Only the revision's initialisation date and update count are forwarded, not the revision
		// object itself.
		ClientWorklist clientWorklist = wmf.createClientWorklist(worklistID, clientWorklistId, agent,
				revision.getInitialisationDate(),
				revision.getUpdateCount(),
				worklistConfiguration,
				userAttributes);
		// Set after construction because the factory method takes no aggregate-groups argument.
		clientWorklist.setAggregateGroups(aggregateGroups);
		
		return pair(clientWorklist, worklistItems);
	}
	
	public static WorklistUpdateConfiguration unmarshalWorklistUpdateConfiguration(WorklistModelFactory wmf, Filter filter, Node node) {
		// The first child is read by position as the update mode threshold; everything after it is
		// optional and recognised by tag.
		Element child = getElement(node.getFirstChild());
		int updateModeThreshold = BasicUnmarshaller.unmarshalInteger(child);

		child = nextElement(child);
		HashMap<Integer, Long> updateIntervals = new HashMap<Integer, Long>();
		// Integer.MAX_VALUE is the default when neither incrementalUpdates nor incUpdateThreshold
		// is present.
		int incUpdateThreshold = Integer.MAX_VALUE;
		Map<String, String> userAttributes = new HashMap<String, String>();

		while (child != null) {
			if (hasTagName(child, "updateIntervalThresholds")) {
				// Each inner element supplies a priority attribute as the key and its text as the
				// interval, e.g. priority="3" with text 60000 gives 3 -> 60000L. Non-numeric or
				// empty values throw NumberFormatException, and a repeated priority replaces the
				// earlier entry.
				for (Element inner = getElement(child.getFirstChild()); inner != null; inner = nextElement(inner)) {
					Integer prio = Integer.valueOf(inner.getAttribute("priority"));
					Long updateInterval = Long.valueOf(inner.getTextContent());
					updateIntervals.put(prio, updateInterval);
				}
			} else if (hasTagName(child, "incrementalUpdates")) {
				boolean incUpdates = BasicUnmarshaller.unmarshalBoolean(child);
				// A false flag leaves the threshold untouched. Because this and incUpdateThreshold
				// write the same variable, document order decides: incrementalUpdates=true then
				// incUpdateThreshold=50 gives 50, while the reverse order gives -1.
				if (incUpdates) {
					incUpdateThreshold = -1;
				}
			} else if (hasTagName(child, "incUpdateThreshold")) {
				incUpdateThreshold = BasicUnmarshaller.unmarshalInteger(child);
			} else if (hasTagName(child, "filter")) {
				// the filter is provided by the caller, the element is skipped
			} else if (hasTagName(child, "userAttributes")) {
				userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
			}
			child = nextElement(child);
		}

		return wmf.createWorklistConfiguration(updateModeThreshold, updateIntervals, incUpdateThreshold, filter, userAttributes);
	}
	
	public static WorklistItem unmarshalWorklistItem(WorklistModelFactory wmf, ExecutionFactory ef, Node node) throws IOException {
		WorklistItem item = null;
		// Non-element nodes fall through and yield null.
		if (node instanceof Element) {
			Element elem = (Element) node;
			// getAttributeNS returns an empty string when the xsi:type attribute is missing, so in
			// that case only the tag-name tests can select a reader.
			String xmlType = elem.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "type");
			// The client form is tested first; an element matching neither form leaves item null,
			// and that null is returned to the caller.
			if (xmlType.endsWith(ClientWorklistItem.class.getSimpleName()) || hasTagName(elem, "clientWorklistItem")) {
				item = unmarshalClientWorklistItem(wmf, ef, node);
			} else if (xmlType.endsWith(AdministrativeWorklistItem.class.getSimpleName())
					|| hasTagName((Element) node, "administrativeWorklistItem")) {
				item = unmarshalAdministrativeWorklistItem(wmf, ef, node);
			}
		}

		return item;
	}

	public static List<WorklistItem> unmarshalWorklistItemList(WorklistModelFactory wmf, ExecutionFactory ef, Node node) throws IOException {
		List<WorklistItem> ret = new ArrayList<WorklistItem>();
		// One entry per element child, in document order; unrecognised children contribute null
		// entries instead of being skipped.
		for (Element child = getElement(node.getFirstChild()); child != null; child = nextElement(child)) {
			ret.add(unmarshalWorklistItem(wmf, ef, child));
		}

		return ret;
	}
	
	// ######################################
	// ############WORKLIST ITEMS############
	// ######################################

	static AdministrativeWorklistItem unmarshalAdministrativeWorklistItem(WorklistModelFactory wmf, ExecutionFactory ef, Node node) throws IOException {
		// Eight required children are read strictly by position: ID, title, description,
		// activation date, activity reference, complexity, priority, process instance name, then
		// process template name.
		Element child = getElement(node.getFirstChild());

		UUID id = BasicUnmarshaller.unmarshalUUID(child);
		child = nextElement(child);
		String title = child.getTextContent();
		child = nextElement(child);
		String description = child.getTextContent();
		child = nextElement(child);
		long activationDate = BasicUnmarshaller.unmarshalLong(child);
		child = nextElement(child);
		ActivityReference activityReference = unmarshalActivityReference(child);
		child = nextElement(child);
		long complexity = BasicUnmarshaller.unmarshalLong(child);
		child = nextElement(child);
		int priority = BasicUnmarshaller.unmarshalInteger(child);
		child = nextElement(child);
		String processInstanceName = child.getTextContent();
		child = nextElement(child);
		String processTemplateName = child.getTextContent();
		// These two stay null unless their optional elements appear right after the template name,
		// in this order; if processType came first, processTemplateVersion would then be handed to
		// the state reader below.
		String processTemplateVersion = null;
		String processType = null;
		child = nextElement(child);
		if (hasTagName(child, "processTemplateVersion")){
			processTemplateVersion = child.getTextContent();
			child = nextElement(child);
		}
		if (hasTagName(child, "processType")){
			processType = child.getTextContent();
			child = nextElement(child);
		}
		// The worklist item state is the last positional child; everything after it is optional
		// and matched by tag in the loop.
		WorklistItemState worklistItemState = GLBUnmarshaller.unmarshalWorklistItemState(child);
		QualifiedAgent assignedAgent = null;
		long assignmentDate = 0;
		int currentDelegationLevel = 0;
		Enquiry currentEnquiry = null;
		int currentEscalationLevel = 0;
		long dueDate = 0;
		long escalationDate = 0;
		UUID iconId = null;
		UUID groupId = null;
		Enquiry repliedEnquiry = null;
		Map<String, Set<String>> supportedPlugins = new HashMap<String, Set<String>>();
		Map<String, PluginData> pluginDatas = new HashMap<String, PluginData>();
		Map<String, String> userAttributes = new HashMap<String, String>();
		UUID[] worklistIds = null;
		String staffAssignmentRule = null;
		ParameterDataContext dataContext = null;
		String delegationHandlingProcedureId = null;
		List<Delegation> delegationHistory = new ArrayList<Delegation>();
		String distributionHandlingProcedureId = null;
		String escalationHandlingProcedureId = null;
		// Collects every currentEnquiry seen; the enquiry values reach the factory only through
		// this list, while repliedEnquiry is passed separately and not added here.
		List<Enquiry> enquiries = new ArrayList<Enquiry>(1);

		child = nextElement(child);
		while (child != null) {
			if (hasTagName(child, "assignedAgent")) {
				assignedAgent = SMUnmarshaller.unmarshalQualifiedAgent(child);
			} else if (hasTagName(child, "assignmentDate")) {
				assignmentDate = BasicUnmarshaller.unmarshalLong(child);
			} else if (hasTagName(child, "currentDelegationLevel")) {
				currentDelegationLevel = BasicUnmarshaller.unmarshalInteger(child);
			} else if (hasTagName(child, "currentEnquiry")){
				currentEnquiry = EXMUnmarshaller.unmarshalEnquiry(ef, child);
				// Each currentEnquiry element appends another entry, so repeated elements
				// accumulate rather than overwrite, unlike the other tags in this loop.
				enquiries.add(currentEnquiry);
			} else if (hasTagName(child, "currentEscalationLevel")) {
				currentEscalationLevel = BasicUnmarshaller.unmarshalInteger(child);
			} else if (hasTagName(child, "dueDate")) {
				dueDate = BasicUnmarshaller.unmarshalLong(child);
			} else if (hasTagName(child, "escalationDate")) {
				escalationDate = BasicUnmarshaller.unmarshalLong(child);
			} else if (hasTagName(child, "iconID")) {
				iconId = BasicUnmarshaller.unmarshalUUID(child);
			} else if (hasTagName(child, "groupID")) {
				groupId = BasicUnmarshaller.unmarshalUUID(child);
			} else if (hasTagName(child, "repliedEnquiry")){
				repliedEnquiry = EXMUnmarshaller.unmarshalEnquiry(ef, child);
			} else if (hasTagName(child, "pluginDataContainer")) {
				// A single container fills both plugin maps; without this element both stay as
				// empty maps.
				PluginDataContainer pdc = CMNUnmarshaller.unmarshalPluginDataContainer(wmf, child);
				supportedPlugins = pdc.getSupportedPlugins();
				pluginDatas = pdc.getPluginDatas();
			} else if (hasTagName(child, "userAttributes")) {
				userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
			} else if (hasTagName(child, "worklistIDs")) {
				List<UUID> wlIds = BasicUnmarshaller.unmarshalUUIDList(child);
				// Converts the parsed list to an array sized exactly to it; stays null if the
				// element is absent.
				worklistIds = wlIds.toArray(new UUID[wlIds.size()]);
			} else if (hasTagName(child, "staffAssignmentRule")) {
				staffAssignmentRule = child.getTextContent();
			} else if (hasTagName(child, "attachedDataContext")) {
				dataContext = EXMUnmarshaller.unmarshalParameterDataContext(ef, child);
			} else if (hasTagName(child, "delegationHandlingProcedureID")) {
				delegationHandlingProcedureId = child.getTextContent();
			} else if (hasTagName(child, "delegationHistory")) {
				// Replaces the empty default list with the parsed delegations in document order.
				delegationHistory = unmarshalDelegationList(child);
			} else if (hasTagName(child, "distributionHandlingProcedureID")) {
				distributionHandlingProcedureId = child.getTextContent();
			} else if (hasTagName(child, "escalationHandlingProcedureID")) {
				escalationHandlingProcedureId = child.getTextContent();
			}
			child = nextElement(child);
		}

		// All values, including defaults of 0, null or empty collections for absent elements, go
		// to the factory, which builds the concrete item.
		return wmf.createAdministrativeWorklistItem(id, worklistIds, title, description, activityReference, iconId, groupId,
				priority, escalationDate, dueDate, worklistItemState, assignedAgent, currentEscalationLevel, escalationHandlingProcedureId,
				distributionHandlingProcedureId, staffAssignmentRule, activationDate, assignmentDate, complexity, currentDelegationLevel,
				delegationHistory, delegationHandlingProcedureId, repliedEnquiry, enquiries, processType, processTemplateVersion,
				processTemplateName, processInstanceName, dataContext, supportedPlugins, pluginDatas, userAttributes);
	}
	
	/**
	 * Unlike the administrative reader this one declares no IOException, and it carries one
	 * worklist ID plus individual overrides instead of a worklist ID array.
	 */
	public static ClientWorklistItem unmarshalClientWorklistItem(WorklistModelFactory wmf, ExecutionFactory ef, Node node) {
		// The positional prefix is the same as for administrative items, up to and including the
		// item state, with the same optional version and type pair.
		Element child = getElement(node.getFirstChild());

		UUID id = BasicUnmarshaller.unmarshalUUID(child);
		child = nextElement(child);
		String title = child.getTextContent();
		child = nextElement(child);
		String description = child.getTextContent();
		child = nextElement(child);
		long activationDate = BasicUnmarshaller.unmarshalLong(child);
		child = nextElement(child);
		ActivityReference activityReference = unmarshalActivityReference(child);
		child = nextElement(child);
		long complexity = BasicUnmarshaller.unmarshalLong(child);
		child = nextElement(child);
		int priority = BasicUnmarshaller.unmarshalInteger(child);
		child = nextElement(child);
		String processInstanceName = child.getTextContent();
		child = nextElement(child);
		String processTemplateName = child.getTextContent();
		String processTemplateVersion = null;
		String processType = null;
		child = nextElement(child);
		if (hasTagName(child, "processTemplateVersion")){
			processTemplateVersion = child.getTextContent();
			child = nextElement(child);
		}
		if (hasTagName(child, "processType")){
			processType = child.getTextContent();
			child = nextElement(child);
		}
		WorklistItemState worklistItemState = GLBUnmarshaller.unmarshalWorklistItemState(child);
		QualifiedAgent assignedAgent = null;
		long assignmentDate = 0;
		Delegation currentDelegation = null;
		int currentDelegationLevel = 0;
		Enquiry currentEnquiry = null;
		int currentEscalationLevel = 0;
		long dueDate = 0;
		long escalationDate = 0;
		UUID iconId = null;
		UUID groupId = null;
		Enquiry repliedEnquiry = null;
		Map<String, Set<String>> supportedPlugins = new HashMap<String, Set<String>>();
		Map<String, PluginData> pluginDatas = new HashMap<String, PluginData>();
		Map<String, String> userAttributes = new HashMap<String, String>();
		UUID worklistID = null;
		long resubmissionDate = 0;
		String individualTitle = null;
		String individualDescription = null;
		int individualPriority = 0;
		long individualDueDate = 0;
		long individualEscalationDate = 0;
		String individualEscalationHandlingProcedureId = null;
		Map<String, Set<String>> individualSupportedPlugins = new HashMap<String, Set<String>>();
		Map<String, PluginData> individualPluginDatas = new HashMap<String, PluginData>();
		Map<String, String> individualUserAttributes = new HashMap<String, String>();
		// Stays null, not an empty set, when no substitutedFrom element is present.
		Set<QualifiedAgent> substitutedFrom = null;
		
		child = nextElement(child);
		while (child != null) {
			if (hasTagName(child, "assignedAgent")) {
				assignedAgent = SMUnmarshaller.unmarshalQualifiedAgent(child);
			} else if (hasTagName(child, "assignmentDate")) {
				assignmentDate = BasicUnmarshaller.unmarshalLong(child);
			} else if (hasTagName(child, "currentDelegation")) {
				// Only one delegation is kept here; this reader has no delegation history element.
				currentDelegation = unmarshalDelegation(child);
			} else if (hasTagName(child, "currentDelegationLevel")) {
				currentDelegationLevel = BasicUnmarshaller.unmarshalInteger(child);
			} else if (hasTagName(child, "currentEnquiry")){
				// Held in a single variable, so a repeated currentEnquiry keeps only the last, in
				// contrast to the list collected for administrative items.
				currentEnquiry = EXMUnmarshaller.unmarshalEnquiry(ef, child);
			} else if (hasTagName(child, "currentEscalationLevel")) {
				currentEscalationLevel = BasicUnmarshaller.unmarshalInteger(child);
			} else if (hasTagName(child, "dueDate")) {
				dueDate = BasicUnmarshaller.unmarshalLong(child);
			} else if (hasTagName(child, "escalationDate")) {
				escalationDate = BasicUnmarshaller.unmarshalLong(child);
			} else if (hasTagName(child, "iconID")) {
				iconId = BasicUnmarshaller.unmarshalUUID(child);
			} else if (hasTagName(child, "groupID")) {
				groupId = BasicUnmarshaller.unmarshalUUID(child);
			} else if (hasTagName(child, "repliedEnquiry")){
				repliedEnquiry = EXMUnmarshaller.unmarshalEnquiry(ef, child);
			} else if (hasTagName(child, "pluginDataContainer")) {
				PluginDataContainer pdc = CMNUnmarshaller.unmarshalPluginDataContainer(wmf, child);
				supportedPlugins = pdc.getSupportedPlugins();
				pluginDatas = pdc.getPluginDatas();
			} else if (hasTagName(child, "userAttributes")) {
				userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
			} else if (hasTagName(child, "worklistID")) {
				worklistID = BasicUnmarshaller.unmarshalUUID(child);
			} else if (hasTagName(child, "resubmissionDate")) {
				resubmissionDate = BasicUnmarshaller.unmarshalLong(child);
			} else if (hasTagName(child, "individualTitle")) {
				individualTitle = child.getTextContent();
			} else if (hasTagName(child, "individualDescription")) {
				individualDescription = child.getTextContent();
			} else if (hasTagName(child, "individualPriority")) {
				individualPriority = BasicUnmarshaller.unmarshalInteger(child);
			} else if (hasTagName(child, "individualDueDate")) {
				individualDueDate = BasicUnmarshaller.unmarshalLong(child);
			} else if (hasTagName(child, "individualEscalationDate")) {
				individualEscalationDate = BasicUnmarshaller.unmarshalLong(child);
			} else if (hasTagName(child, "individualEscalationHandlingProcedureID")) {
				individualEscalationHandlingProcedureId = child.getTextContent();
			} else if (hasTagName(child, "individualPluginDataContainer")) {
				// Separate from pluginDataContainer: these per-agent overrides fill their own maps
				// and leave the shared plugin maps untouched.
				PluginDataContainer pdc = CMNUnmarshaller.unmarshalPluginDataContainer(wmf, child);
				individualSupportedPlugins = pdc.getSupportedPlugins();
				individualPluginDatas = pdc.getPluginDatas();
			} else if (hasTagName(child, "individualUserAttributes")) {
				individualUserAttributes = BasicUnmarshaller.unmarshalStringMap(child);
			} else if (hasTagName(child, "substitutedFrom")){
				substitutedFrom = SMUnmarshaller.unmarshalQualifiedAgentSet(child);
			}
			child = nextElement(child);
		}

		// Every shared and individual value, with defaults for absent elements, is forwarded so
		// the factory can combine them.
		return wmf.createClientWorklistItem(id, worklistID, title, description, activityReference, iconId, groupId, worklistItemState,
				priority, complexity, activationDate, assignmentDate, assignedAgent, escalationDate, dueDate, currentEscalationLevel,
				currentDelegationLevel, currentDelegation, repliedEnquiry, currentEnquiry, processType, processTemplateVersion,
				processTemplateName, processInstanceName, individualTitle, individualDescription, individualPriority,
				individualEscalationDate, individualDueDate, individualEscalationHandlingProcedureId, resubmissionDate,
				supportedPlugins, pluginDatas, individualSupportedPlugins, individualPluginDatas,
				userAttributes, individualUserAttributes, substitutedFrom);
	}
	
	// #############################################
	// ############WORKLIST PROPERTIES##############
	// #############################################
	
	public static WorklistRevision unmarshalWorklistRevision(WorklistModelFactory wmf, Element node) {
		// Exactly two positional children, initialisation date then update count; no tag names are
		// checked.
		Element child = getElement(node.getFirstChild());
		long initialsiationDate = BasicUnmarshaller.unmarshalLong(child);
		child = getElement(child.getNextSibling());
		long updateCount = BasicUnmarshaller.unmarshalLong(child);

		return wmf.createWorklistRevision(initialsiationDate, updateCount);
	}
	
	// ####################################################
	// ###############ACTIVITY REFERENCES###################
	// ####################################################
	
	private static ActivityReference unmarshalActivityReference(Element node) {
		ActivityReference ar = null;

		// xsi:type decides between the TLP instance and activity group forms below; an empty
		// attribute matches neither suffix.
		String xmlType = node.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "type");
		Element child = getElement(node.getFirstChild());
		// The first child's text is read as arType before any optional element is examined.
		String arType = child.getTextContent();

		child = nextElement(child);
		Map<String, String> userAttributes = null;
		// Optional userAttributes must come directly after the type element; when absent an empty
		// map is used, so the map handed to the helpers below is non-null on this path.
		if (hasTagName(child, "userAttributes")){
			userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
			child = nextElement(child);
		}
		else{
			userAttributes = new HashMap<String, String>();
		}
		// An afEBPReference element yields an AF or LWP reference; the pointer moves past it so
		// any following elements can still be read.
		if (hasTagName(child, "afEBPReference")){
			ar = unmarshalAFEBPReference(child, arType, userAttributes);
			child = nextElement(child);
		}
		
		// When xsi:type also ends with one of these suffixes, the result here replaces any
		// reference from afEBPReference. The remaining siblings starting at child are read by
		// position.
		if (xmlType.endsWith("TLPInstReference")) {
			ar = unmarshalTLPInstReference(child, arType, userAttributes);
		} else if (xmlType.endsWith("ActGroupReference")) {
			ar = unmarshalActGroupReference(child, arType, userAttributes);
		}
		
		// Null when no afEBPReference element is present and xsi:type matches neither suffix.
		return ar;
	}

	private static ADEPT2EBPReference unmarshalAFEBPReference(Element node, String arType, Map<String, String> userAttributes) {
		ADEPT2EBPReference ret = null;

		String xmlType = node.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "type");
		// The nested element's own xsi:type suffix selects the reader; any other value returns
		// null.
		if (xmlType.endsWith("AFActReference")) {
			ret = unmarshalAFActReference(node, userAttributes);
		} else if (xmlType.endsWith("LWPActReference")) {
			ret = unmarshalLWPActReference(node, userAttributes);
		}

		return ret;
	}

	private static ADEPT2ActivityReference unmarshalAFActReference(Element node, Map<String, String> userAttributes) {
		// Five positional children: EBP type, instance ID, instance log ID, base template ID, node
		// ID. The rest are optional and matched by tag.
		Element child = getElement(node.getFirstChild());
		EBPType type = GLBUnmarshaller.unmarshalEBPType(child);
		child = nextElement(child);
		UUID instanceID = BasicUnmarshaller.unmarshalUUID(child);
		child = nextElement(child);
		UUID instanceLogId = BasicUnmarshaller.unmarshalUUID(child);
		child = nextElement(child);
		UUID baseTemplateID = BasicUnmarshaller.unmarshalUUID(child);
		child = nextElement(child);
		int nodeID = BasicUnmarshaller.unmarshalInteger(child);
		child = nextElement(child);
		// Defaults when the optional elements are missing: iteration 0, null URIs and properties,
		// viewOnly false.
		int iteration = 0;
		String ecName = null;
		String guiContextID = null;
		URI[] emURIs = null;
		URI[] rmURIs = null;
		ExecutionControlProperties ecp = null;
		Map<String, String>nodeUserAttributes = new HashMap<String, String>();
		boolean viewOnly = false;

		while (child != null) {
			if (hasTagName(child, "iteration")){
				iteration = BasicUnmarshaller.unmarshalInteger(child);
			} else if (hasTagName(child, "emURIs")) {
				emURIs = BasicUnmarshaller.unmarshalURIArray(child);
			} else if (hasTagName(child, "rmURIs")) {
				rmURIs = BasicUnmarshaller.unmarshalURIArray(child);
			} else if (hasTagName(child, "execCtrlProp")) {
				ecp = CMNUnmarshaller.unmarshalExecCtrlProp(child);
			} else if (hasTagName(child, "ecName")) {
				ecName = child.getTextContent();
			} else if (hasTagName(child, "guiContextID")) {
				guiContextID = child.getTextContent();
			}else if (hasTagName(child, "userAttributes") && null == userAttributes){
				nodeUserAttributes = BasicUnmarshaller.unmarshalStringMap(child);
			} else if (hasTagName(child, "viewOnly")) {
				viewOnly = BasicUnmarshaller.unmarshalBoolean(child);
			}
			child = nextElement(child);
		}
		// A caller-supplied map replaces anything read in the loop, so the reference always
		// carries the outer attributes when they exist.
		if(null != userAttributes){
			nodeUserAttributes = userAttributes;
		}
		
		return new ADEPT2ActivityReference(type, instanceID, instanceLogId, baseTemplateID, nodeID, iteration, ecName, guiContextID, viewOnly, emURIs, rmURIs, ecp, nodeUserAttributes);
	}

	private static LWPActivityReference unmarshalLWPActReference(Element node, Map<String, String> userAttributes) {
		// The first child is skipped unread, so the instance ID is taken from the second child;
		// the rest follows the same positional order as the AF reader minus the type.
		Element child = getElement(node.getFirstChild());
		child = nextElement(child);

		UUID instanceID = BasicUnmarshaller.unmarshalUUID(child);
		child = nextElement(child);
		UUID instanceLogId = BasicUnmarshaller.unmarshalUUID(child);
		child = nextElement(child);
		UUID baseTemplateID = BasicUnmarshaller.unmarshalUUID(child);
		child = nextElement(child);
		int nodeID = BasicUnmarshaller.unmarshalInteger(child);
		child = nextElement(child);
		int iteration = 0;
		URI[] emURIs = null;
		URI[] rmURIs = null;
		ExecutionControlProperties ecp = null;

		while (child != null) {
			if (hasTagName(child, "iteration")){
				iteration = BasicUnmarshaller.unmarshalInteger(child);
			}
			else if (hasTagName(child, "emURIs")) {
				emURIs = BasicUnmarshaller.unmarshalURIArray(child);
			} else if (hasTagName(child, "rmURIs")) {
				rmURIs = BasicUnmarshaller.unmarshalURIArray(child);
			} else if (hasTagName(child, "execCtrlProp")) {
				ecp = CMNUnmarshaller.unmarshalExecCtrlProp(child);
			} else if (hasTagName(child, "userAttributes") && null == userAttributes){
				// Reads into the parameter itself, so when the caller supplied a map that map is
				// kept and this element is ignored.
				userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
			}
			child = nextElement(child);
		}

		return new LWPActivityReference(instanceID, instanceLogId, baseTemplateID, nodeID, iteration, emURIs, rmURIs, ecp, userAttributes);
	}

	private static TLPInstanceReference unmarshalTLPInstReference(Element node, String arType, Map<String, String> userAttributes) {
		// node is not a container but the first of four consecutive siblings: instance ID,
		// instance log ID, base template ID, then the URI array. All four must be present in this
		// order.
		UUID instanceID = BasicUnmarshaller.unmarshalUUID(node);
		Element sibling = nextElement(node);
		UUID instanceLogId = BasicUnmarshaller.unmarshalUUID(sibling);
		sibling = nextElement(sibling);
		UUID baseTemplateID = BasicUnmarshaller.unmarshalUUID(sibling);
		sibling = nextElement(sibling);
		URI[] emURIs = BasicUnmarshaller.unmarshalURIArray(sibling);

		return new TLPInstanceReference(instanceID, instanceLogId, emURIs, baseTemplateID, userAttributes);
	}

	private static ActivityGroupReference unmarshalActGroupReference(Element node, String arType, Map<String, String> userAttributes) {
		// Reads consecutive siblings starting at node: group ID, then group name.
		UUID groupId = BasicUnmarshaller.unmarshalUUID(node);
		Element sibling = nextElement(node);
		String groupName = sibling.getTextContent();
		sibling = nextElement(sibling);
		String groupExecutionContext = null;
		// The execution context is optional; it stays null when no third sibling exists.
		if(null != sibling){
			groupExecutionContext = sibling.getTextContent();
		}
		return new ActivityGroupReference(groupId, groupName, groupExecutionContext, userAttributes);
	}

	// ###################################################
	// #################DELEGATIONS#######################
	// ###################################################

	public static Delegation unmarshalDelegation(Node node) {
		// Children by position: delegator, then recipient set, then an optional comment.
		Element child = getElement(node.getFirstChild());
		QualifiedAgent delegator = SMUnmarshaller.unmarshalQualifiedAgent(child);
		child = nextElement(child);
		Set<QualifiedAgent> recipients = SMUnmarshaller.unmarshalQualifiedAgentSet(child);
		child = nextElement(child);
		String comment = null;
		// A missing third child leaves the comment null instead of failing.
		if(child != null){
			comment = child.getTextContent();
		}

		return new DefaultInternalWorklistItem.DefaultDelegation(delegator, recipients, comment);
	}

	/**
	 * One delegation per element child, in document order, with no tag check.
	 */
	public static List<Delegation> unmarshalDelegationList(Node node) {
		List<Delegation> ret = new ArrayList<Delegation>();

		for (Element child = getElement(node.getFirstChild()); child != null; child = nextElement(child)) {
			ret.add(unmarshalDelegation(child));
		}

		return ret;
	}

	// ###################################################
	// #####################UPDATES#######################
	// ###################################################

	public static WorklistUpdate unmarshalWorklistUpdate(WorklistModelFactory wmf, ExecutionFactory ef, Node node) {
		// Four positional children: worklist ID, revision, target revision, max priority. Only the
		// trailing elements are matched by tag.
		Element child = getElement(node.getFirstChild());
		UUID worklistID = BasicUnmarshaller.unmarshalUUID(child);
		child = getElement(child.getNextSibling());
		WorklistRevision revision = unmarshalWorklistRevision(wmf, child);
		child = getElement(child.getNextSibling());
		long targetRevision = BasicUnmarshaller.unmarshalLong(child);
		child = nextElement(child);
		int maxPriority = BasicUnmarshaller.unmarshalInteger(child);
		child = nextElement(child);
		// Both stay empty, not null, when their elements are absent.
		Map<ClientWorklistItem, WorklistItemUpdateType> itemUpdates = new HashMap<ClientWorklistItem, WorklistItemUpdateType>();
		Map<String,String> userAttributes = new HashMap<String, String>();

		while (child != null) {
			if (hasTagName(child, "itemUpdates")) {
				itemUpdates = unmarshalWorklistItemUpdateList(wmf, ef, child);
			} else if (hasTagName(child, "userAttributes")) {
				userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
			}
			child = nextElement(child);
		}

		return wmf.createWorklistUpdate(worklistID, revision, targetRevision, maxPriority, itemUpdates, userAttributes);
	}

	private static Map<ClientWorklistItem, WorklistItemUpdateType> unmarshalWorklistItemUpdateList(WorklistModelFactory wmf, ExecutionFactory ef, Element node) {
		Map<ClientWorklistItem, WorklistItemUpdateType> itemUpdates = new HashMap<ClientWorklistItem, WorklistItemUpdateType>();

		for (Element itemUpdate = getElement(node.getFirstChild()); itemUpdate != null; itemUpdate = nextElement(itemUpdate)) {
			// Each update wrapper holds the client item as its first child and the update type as
			// the next element.
			Element child = getElement(itemUpdate.getFirstChild());

			ClientWorklistItem item =unmarshalClientWorklistItem(wmf, ef, child);

			child = nextElement(child);

			WorklistItemUpdateType type = GLBUnmarshaller.unmarshalWorklistItemUpdateType(child);
			

			// Keyed by the parsed item, so two wrappers whose items are equal under the item's
			// equals and hashCode leave only the later update type.
			itemUpdates.put(item, type);
		}

		return itemUpdates;
	}

}
