/*
 * Tests the change operations for node system parameters and for system data flows that feed them.
 * Before each test, node a gets a SYSTEM_READ parameter "unused" that nothing refers to, and an
 * INTEGER parameter "agent" is prepared but not yet added to any node. Adding a parameter is
 * accepted only when the node's staff assignment rule refers to it. A system data flow connects a
 * SystemDataProducer on node a to b's parameter. It creates a data element and a SYSTEM_WRITE
 * parameter on a, and it decides whether b's AUTO_START may be set. Removing the flow deletes both
 * again.
 */
package de.bellero.adept2.core.changeoperations;

import static de.bellero.adept2.model.globals.ActivityConstants.AccessType.SYSTEM_READ;
import static de.bellero.adept2.model.globals.ActivityConstants.AccessType.SYSTEM_WRITE;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeProperty;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.systemdata.SystemDataProducer;
import de.bellero.adept2.util.CheckReport;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The system data change operations: node a is followed by node b, whose staff assignment rule
 * refers to ${agent}.
 */
class SystemDataChangeOperationsTest
extends ChangeOperationTestSupport {

	private ChangeableTemplate t;

	private Node a;

	private Node b;

	/**
	 * Created fresh for each test and added to b only in the tests that need it.
	 */
	private ProcessModelParameter agent;

	@BeforeEach
	void nodes() throws Exception {
		this.t = newTemplate();
		// The map gives a one SYSTEM_READ parameter, "unused", which removeNodeSystemParameter
		// deletes.
		this.a = insert(this.t, node("a", "", Map.of(SYSTEM_READ, Set.of(parameter("unused", AdeptDataType.STRING)))),
			this.t.getStartNode(), this.t.getEndNode());
		// b is inserted after a, so a precedes b; the flow tests use a as the producing node.
		this.b = insert(this.t, node("b", "Agent(id = ${agent})", null), this.a, this.t.getEndNode());
		this.agent = parameter("agent", AdeptDataType.INTEGER);
	}

	@Test
	void addNodeSystemParameterAndRefuseAnUnreferencedOne() throws Exception {
		// Accepted because b's staff assignment rule contains the ${agent} reference.
		assertTrue(AddNodeSystemParameter.isPossible(this.t, this.b.getID(), SYSTEM_READ, this.agent));
		AddNodeSystemParameter.performOperation(null, this.t, this.b.getID(), SYSTEM_READ, this.agent);
		assertEquals(this.agent, this.t.getNode(this.b.getID()).getSystemParameter("agent", SYSTEM_READ));
		// The new parameter gets a connector with no data element attached yet, so it is b's only
		// unconnected SYSTEM_READ connector.
		assertArrayEquals(new int[] { this.b.getConnector("agent", SYSTEM_READ) },
			this.t.getUnconnectedConnectors(this.b.getID(), SYSTEM_READ));

		final CheckReport report = report();
		final ProcessModelParameter other = parameter("other", AdeptDataType.INTEGER);
		// "other" has the right type but does not appear in b's rule, so the check refuses it.
		assertFalse(AddNodeSystemParameter.isPossible(this.t, this.b.getID(), SYSTEM_READ, other, report));
		assertRefused(report, "The node does not reference the parameter 'other'.");
	}

	@Test
	void removeNodeSystemParameter() {
		assertTrue(RemoveNodeSystemParameter.isPossible(this.t, this.a.getID(), SYSTEM_READ, "unused"));
		RemoveNodeSystemParameter.performOperation(null, this.t, this.a.getID(), SYSTEM_READ, "unused");
		// "unused" was a's only SYSTEM_READ parameter, so removing it leaves the set empty.
		assertTrue(this.t.getNode(this.a.getID()).getSystemParameters(SYSTEM_READ).isEmpty());
	}

	@Test
	void addSystemDataFlowEnablesAutoStart() {
		AddNodeSystemParameter.performOperation(null, this.t, this.b.getID(), SYSTEM_READ, this.agent);
		// While b's "agent" parameter has no data flow, AUTO_START cannot be set on b.
		assertFalse(UpdateNode.isPossible(this.t, this.b, NodeProperty.AUTO_START));
		final SystemDataProducer producer = SystemDataProducer.NODE_PERFORMING_AGENT_ID;
		assertTrue(AddSystemDataFlow.isPossible(this.t, this.a.getID(), producer, this.b.getID(), "agent"));
		AddSystemDataFlow.performOperation(null, this.t, this.a.getID(), producer, this.b.getID(), "agent");

		// The producer's parameter properties give the name of the SYSTEM_WRITE parameter that the
		// flow adds to a and the identifier ID of the new data element.
		final String producerName = producer.getParameterProperties().getName();
		assertNotNull(this.t.getNode(this.a.getID()).getSystemParameter(producerName, SYSTEM_WRITE));
		// The data element is found through b's "agent" connector; it is written only by a and
		// carries the producer's identifier ID.
		final DataElement dataElement = this.t.getDataElement(this.b.getID(), this.b.getConnector("agent", SYSTEM_READ));
		assertArrayEquals(new int[] { this.a.getID() }, this.t.getNodesForDataElement(dataElement.getID(), SYSTEM_WRITE));
		assertEquals(producer.getParameterProperties().getIdentifierID(), dataElement.getIdentifierID());
		// Once every system parameter of b is supplied by a flow, AUTO_START is possible.
		assertTrue(UpdateNode.isPossible(this.t, this.b, NodeProperty.AUTO_START));
		// the rule now holds a reference, so it cannot be changed with the auto start
		final CheckReport report = report();
		assertFalse(UpdateNode.isPossible(this.t, this.b, report, NodeProperty.AUTO_START, NodeProperty.STAFF_ASSIGNMENT_RULE));
		assertRefused(report, "The property STAFF_ASSIGNMENT_RULE holds parameter references.");
	}

	@Test
	void removeSystemDataFlow() {
		AddNodeSystemParameter.performOperation(null, this.t, this.b.getID(), SYSTEM_READ, this.agent);
		AddSystemDataFlow.performOperation(null, this.t, this.a.getID(), SystemDataProducer.INSTANCE_INITIATOR_AGENT_ID,
			this.b.getID(), "agent");
		// The element is captured before the removal so the test can check afterwards that it is
		// gone from the template.
		final DataElement dataElement = this.t.getDataElement(this.b.getID(), this.b.getConnector("agent", SYSTEM_READ));
		assertTrue(RemoveSystemDataFlow.isPossible(this.t, this.b.getID(), "agent"));
		RemoveSystemDataFlow.performOperation(null, this.t, this.b.getID(), "agent");
		// Removing the flow deletes the data element and also the SYSTEM_WRITE parameter it added
		// to a, leaving a with none.
		assertNull(this.t.getDataElement(dataElement.getID()));
		assertTrue(this.t.getNode(this.a.getID()).getSystemParameters(SYSTEM_WRITE).isEmpty());
	}
}
