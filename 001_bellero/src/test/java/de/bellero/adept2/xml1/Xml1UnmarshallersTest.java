/*
 * Parses one xml1 payload of each kind with the matching unmarshaller and checks the model objects
 * it builds. The payloads come from resources next to the class or from inline strings. They cover
 * a process template, data containers, an execution-log filter, execution contexts, a client
 * worklist, and a runtime failure with a list of states. Factories come from the "Test" registry,
 * and the process model factory is set to create changeable objects.
 */
package de.bellero.adept2.xml1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.model.TestModelFactories;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.defaultimplementation.DefaultEBPInstance;
import de.bellero.adept2.model.execution.defaultimplementation.DefaultEnquiry;
import de.bellero.adept2.model.execution.defaultimplementation.DefaultExecutionContext;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemState;
import de.bellero.adept2.model.worklistmodel.ADEPT2ActivityReference;
import de.bellero.adept2.model.worklistmodel.ClientWorklist;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.model.worklistmodel.defaultimplementation.DefaultClientWorklist;
import de.bellero.adept2.model.worklistmodel.defaultimplementation.DefaultClientWorklistItem;
import de.bellero.adept2.model.datamanagement.defaultimplementation.xml.DtmUnmarshaller;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.runtimeenvironment.ActivityState;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.util.xml.XMLHelperTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.xml1.core.logmanager.logs.EHUnmarshaller;
import de.bellero.adept2.xml1.model.execution.EXMUnmarshaller;
import de.bellero.adept2.xml1.model.processmodel.PMUnmarshaller;
import de.bellero.adept2.xml1.model.runtimeenvironment.RTMUnmarshaller;
import de.bellero.adept2.xml1.model.worklistmodel.WMUnmarshaller;

import java.io.InputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/** Reads one xml1 web-service payload of each kind through its unmarshaller. */
class Xml1UnmarshallersTest {

	/**
	 * The resource name is resolved relative to this class's package; the stream is closed once
	 * the document is parsed, and only its root element is returned.
	 */
	private Element payload(final String name) throws Exception {
		try (InputStream in = getClass().getResourceAsStream(name)) {
			return XMLHelperTools.getDocumentFromStream(in).getDocumentElement();
		}
	}

	/**
	 * Each call fetches the "Test" process model factory and switches on setCreateChangeable
	 * before any template is unmarshalled with it.
	 */
	private static ProcessModelFactory pmf() throws Exception {
		final ProcessModelFactory pmf = TestModelFactories.registry().getProcessModelFactory("Test");
		pmf.setCreateChangeable(true);
		return pmf;
	}

	@Test
	void processModelTemplate() throws Exception {
		final Template t = PMUnmarshaller.unmarshalTemplate(pmf(), payload("pmTemplate.xml"));
		assertEquals("Leave request", t.getName());
		assertEquals("", t.getDescription());
		// Node 2 is the end node and the only control-edge successor of node 1.
		assertEquals(2, t.getEndNode().getID());
		assertArrayEquals(new int[] { 2 }, t.getSuccByEdgeType(1, EdgeType.ET_CONTROL));
		// Node 1 carries an Activity as its executable business process; its operation, form
		// configuration and optional write parameter days all come from the payload.
		final Activity request = assertInstanceOf(Activity.class, t.getNode(1).getExecutableBusinessProcess());
		assertEquals("showForm", request.getOperationName());
		assertEquals("leave.json", request.getConfiguration().getString("form"));
		assertTrue(request.getParameter("days", AccessType.WRITE).isOptional());
		assertEquals(0, t.getNode(1).getConnector("days", AccessType.WRITE));
		// The days write parameter of node 1 uses connector 0, and getDataElement(1, 0) reports
		// INTEGER.
		assertEquals(AdeptDataType.INTEGER, t.getDataElement(1, 0).getDataType());
		assertTrue(t.getDataElement(0).isPublic());
	}

	@Test
	void dataContainer() throws Exception {
		// The container restores values and a savepoint named checked, with session state bytes 1,
		// 2, 3 and the unsaved value approved=false; being read-only, it refuses storeBoolean with
		// UnsupportedOperationException.
		final DataContainer dc = DtmUnmarshaller.unmarshalDataContainer(payload("dtmContainer.xml"));
		assertEquals(5, dc.retrieveInteger(null, "days"));
		assertTrue(dc.isNull(null, "reason"));
		assertTrue(dc.storedBoolean("approved"));
		assertEquals(3, dc.getNodeID());
		assertEquals(List.of("checked"), dc.getSavepoints(null));
		assertArrayEquals(new byte[] { 1, 2, 3 }, dc.restoreSessionState(null, "checked"));
		assertEquals(Map.of("approved", false), dc.getUnsavedValues("checked"));
		assertTrue(dc.isReadOnly());
		assertThrows(UnsupportedOperationException.class, () -> dc.storeBoolean(null, "approved", false));
		assertFalse(dc.ignoredValue("approved"));
	}

	@Test
	void instanceDataContainerIsReadAsOne() throws Exception {
		// A container typed dm:InstanceDataContainer through xsi:type is still read by
		// unmarshalDataContainer; its days input parameter comes back as 5.
		final DataContainer dc = DtmUnmarshaller.unmarshalDataContainer(XMLHelperTools.getDocumentFromString(
			"<dm:dataContainer xmlns:dm='http://bellero.de/adept2/xml1/model/datamanagement' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
				+ " xsi:type='dm:InstanceDataContainer'><dm:inputParameters><dm:p name='days' type='INTEGER'>5</dm:p></dm:inputParameters>"
				+ "</dm:dataContainer>", null).getDocumentElement());
		assertEquals(5, dc.retrieveInteger(null, "days"));
	}

	@Test
	void executionLogFilter() throws Exception {
		final Pair<String, Serializable[]> filter = EHUnmarshaller.unmarshalExecutionLogFilterDisjunction(payload("ehFilter.xml"));
		// AND joins the conditions inside a group and OR joins the groups, so the two stateChange
		// conditions form a nested OR group.
		assertEquals("(({c:nodeID =} AND ({c:stateChange =} OR {c:stateChange =}) AND {c:nodeName ~}) OR ({c:agentID <>}))",
			filter.getFirst());
		// Arguments follow the placeholders in order: node ID 3, the two state changes as bytes 1
		// and 5, the name pattern Check% for ~ and agent ID 7 as a long for <>.
		assertArrayEquals(new Serializable[] { 3, (byte) 1, (byte) 5, "Check%", 7L }, filter.getSecond());
	}

	@Test
	void executionContext() throws Exception {
		// The context brings together the agent, an activity instance with its configuration, read
		// parameters and decision parameter, the data container, the execution mode and the
		// current enquiry with its question and recipients.
		final DefaultExecutionContext context = (DefaultExecutionContext) EXMUnmarshaller.unmarshalExecutionContext(pmf(),
			TestModelFactories.registry().getExecutionFactory("Test"), payload("exmContext.xml"));
		assertEquals("ann", context.agent().getAgentUserName());
		final ActivityInstance activity = assertInstanceOf(ActivityInstance.class, context.ebpInstance());
		assertEquals("approve.json", activity.getConfiguration().getString("form"));
		assertEquals(1, activity.getParameters(AccessType.READ).size());
		assertEquals("approved", ((DefaultEBPInstance) activity).getDecisionParameter().getName());
		assertEquals(4, context.dataContainer().retrieveInteger(null, "days"));
		// Unlike in the standalone container payload, approved is marked as ignored here.
		assertTrue(context.dataContainer().ignoredValue("approved"));
		assertEquals(ExecutionMode.PRODUCTION, context.executionMode());
		final DefaultEnquiry enquiry = (DefaultEnquiry) context.currentEnquiry();
		assertEquals("May I?", enquiry.question());
		assertEquals(List.of("boss"), enquiry.recipients().stream().map(QualifiedAgent::getAgentUserName).toList());
	}

	@Test
	void executionContextOfATopLevelProcess() throws Exception {
		// Here the ebpInstance is typed ex:TLPInstance and holds only a type name and a name; the
		// test checks only that an instance is built from it.
		final DefaultExecutionContext context = (DefaultExecutionContext) EXMUnmarshaller.unmarshalExecutionContext(pmf(), TestModelFactories.registry().getExecutionFactory("Test"),
			XMLHelperTools.getDocumentFromString("<ex:executionContext xmlns:ex='http://bellero.de/adept2/xml1/model/execution'"
				+ " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'><ex:agent><ex:agentID>5</ex:agentID><ex:agentName>ann</ex:agentName>"
				+ "<ex:orgPositionID>6</ex:orgPositionID><ex:orgPositionName>Clerk</ex:orgPositionName></ex:agent><ex:ebpInstance xsi:type='ex:TLPInstance'><ex:typeName>Leave</ex:typeName>"
				+ "<ex:name>Leave</ex:name></ex:ebpInstance></ex:executionContext>", null).getDocumentElement());
		assertNotNull(context.ebpInstance());
	}

	@Test
	void clientWorklist() throws Exception {
		// The third argument is passed as null; the result pairs the worklist header, with its ID,
		// update count and group aggregation, with the list of its items.
		final Pair<ClientWorklist, List<WorklistItem>> worklist = WMUnmarshaller.unmarshalClientWorklistAndItems(
			TestModelFactories.registry().getWorklistModelFactory("Test"), TestModelFactories.registry().getExecutionFactory("Test"),
			null, payload("wmClientWorklist.xml"));
		final DefaultClientWorklist list = (DefaultClientWorklist) worklist.getFirst();
		assertEquals(42, list.getClientWorklistId());
		assertEquals(3, list.getUpdateCount());
		assertTrue(list.isAggregateGroups());
		final DefaultClientWorklistItem item = (DefaultClientWorklistItem) worklist.getSecond().get(0);
		assertEquals("Approve", item.title());
		assertEquals(WorklistItemState.ASSIGNED, item.state());
		assertEquals("ann", item.assignedAgent().getAgentUserName());
		// The first item's reference names node 1, iteration 2 and the ecName FormComponent.
		final ADEPT2ActivityReference activity = (ADEPT2ActivityReference) item.activityReference();
		assertEquals(1, activity.nodeID());
		assertEquals(2, activity.iteration());
		assertEquals("FormComponent", activity.ecName());
	}

	@Test
	void runtimeEnvironmentFailureAndStates() throws Exception {
		// The failure is the first element child of the payload root, and the state list is the
		// next sibling element after it.
		final Element failure = XMLHelperTools.getElement(payload("rtmFailure.xml").getFirstChild());
		final ApplicationFailedException e = RTMUnmarshaller.unmarshalApplicationFailedException(failure);
		assertEquals("Form not found", e.getMessage());
		// State and error code come through as the string NOT_FOUND and the number 404.
		assertEquals("NOT_FOUND", e.getState());
		assertEquals(404, e.getErrorCode());
		assertArrayEquals(new ActivityState.State[] { ActivityState.State.RUNNING, ActivityState.State.SUSPENDED },
			RTMUnmarshaller.unmarshalStateList(XMLHelperTools.nextElement(failure)));
	}
}
