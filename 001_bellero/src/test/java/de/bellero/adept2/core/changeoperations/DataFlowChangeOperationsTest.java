/*
 * Tests the data flow change operations on a template with one activity node a between start and
 * end. The activity reads the parameters in1 and in2 through connectors 0 and 1, which are bound
 * to the data elements x and y. Each test changes data edges and then checks connectors, data
 * edges and the template's process parameters. A write by the start node shows up as a READ
 * parameter of the template. A read by the end node shows up as a WRITE parameter.
 */
package de.bellero.adept2.core.changeoperations;

import static de.bellero.adept2.model.globals.ActivityConstants.AccessType.READ;
import static de.bellero.adept2.model.globals.ActivityConstants.AccessType.WRITE;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.DataEdgeProperty;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.util.CheckReport;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The data flow change operations on a template: start, an activity reading in1 and in2, end. */
class DataFlowChangeOperationsTest
extends ChangeOperationTestSupport {

	private ChangeableTemplate t;

	private ProcessModelParameter in1;

	private ProcessModelParameter in2;

	private Node a;

	private DataElement x;

	private DataElement y;

	@BeforeEach
	void activity() throws Exception {
		this.t = newTemplate();
		this.in1 = parameter("in1", AdeptDataType.STRING);
		this.in2 = parameter("in2", AdeptDataType.STRING);
		// activityNode gives in1 connector 0 and in2 connector 1, in the order the parameters are
		// passed.
		this.a = insert(this.t, activityNode("a", this.in1, this.in2), this.t.getStartNode(), this.t.getEndNode());
		this.x = dataElement(this.t, "x");
		this.y = dataElement(this.t, "y");
		// This overload binds the data element to the connector of the named parameter.
		InsertDataEdge.performOperation(null, this.t, this.a, this.x, this.in1, READ);
		InsertDataEdge.performOperation(null, this.t, this.a, this.y, this.in2, READ);
	}

	/**
	 * Returns a new, non-optional read edge for each argument that needs one.
	 */
	private DataEdge read() throws Exception {
		return pmf().createDataEdge(READ, false, null);
	}

	@Test
	void insertDataEdge() {
		assertEquals(this.a.getConnector("in1", READ), this.t.getConnector(this.a.getID(), this.x.getID(), READ));
		// x was created with IDENTIFIER_NOT_SET but now reports the universal identifier, which is
		// the identifier of in1, the parameter it is connected to.
		assertEquals(ProcessConstants.UNIVERSAL_IDENTIFIER_ID, this.t.getDataElement(this.x.getID()).getIdentifierID());
		assertTrue(InsertDataEdge.isPossible(this.t, this.t.getStartNode(), this.x, WRITE));
		InsertDataEdge.performOperation(null, this.t, this.t.getStartNode(), this.x, WRITE);
		assertArrayEquals(new int[] { this.t.getStartNode().getID() }, this.t.getNodesForDataElement(this.x.getID(), WRITE));
		// The start node's write of x appears as the template's READ parameter named x.
		assertEquals("x", this.t.getParameters(READ).iterator().next().getName());
	}

	@Test
	void refuseWritingAtTheEndNode() {
		final CheckReport report = report();
		assertFalse(InsertDataEdge.isPossible(this.t, this.t.getEndNode(), this.x, WRITE, report));
		// The end node is named End and has id 1.
		assertRefused(report, "The end node 'End' (1) cannot write data elements.");
	}

	@Test
	void deleteDataEdgeRemovesTheProcessParameter() {
		InsertDataEdge.performOperation(null, this.t, this.t.getEndNode(), this.x, READ);
		// The end node reading x adds exactly one WRITE parameter to the template.
		assertEquals(1, this.t.getParameters(WRITE).size());
		assertTrue(DeleteDataEdge.isPossible(this.t, this.t.getEndNode(), this.x, READ));
		DeleteDataEdge.performOperation(null, this.t, this.t.getEndNode(), this.x, READ);
		assertNull(this.t.getDataEdge(this.t.getEndNode().getID(), this.x.getID(), READ));
		assertTrue(this.t.getParameters(WRITE).isEmpty());
	}

	@Test
	void updateDataEdge() throws Exception {
		final int endID = this.t.getEndNode().getID();
		InsertDataEdge.performOperation(null, this.t, this.t.getEndNode(), this.x, READ);
		final DataEdge optional = pmf().createDataEdge(READ, true, null);
		assertTrue(UpdateDataEdge.isPossible(this.t, endID, this.x.getID(), READ, DataEdgeProperty.OPTIONAL));
		// Only the OPTIONAL property is taken over from the new edge, which is built as optional.
		UpdateDataEdge.performOperation(null, this.t, endID, this.x.getID(), READ, optional, DataEdgeProperty.OPTIONAL);
		assertTrue(this.t.getDataEdge(endID, this.x.getID(), READ).isOptional());
		// The optional flag also reaches the WRITE parameter that the end node's edge produces.
		assertTrue(this.t.getParameters(WRITE).iterator().next().isOptional());
	}

	@Test
	void reconnectDataEdge() throws Exception {
		// Deleting y's edge frees connector in2, so that x can be moved onto it.
		DeleteDataEdge.performOperation(null, this.t, this.a, this.y, READ);
		assertTrue(ReconnectDataEdge.isPossible(this.t, this.a.getID(), this.x.getID(), read(), this.in2));
		ReconnectDataEdge.performOperation(null, this.t, this.a.getID(), this.x.getID(), read(), this.in2);
		assertEquals(this.a.getConnector("in2", READ), this.t.getConnector(this.a.getID(), this.x.getID(), READ));
		// After the move, in1 is the only connector of a that is left unconnected.
		assertArrayEquals(new int[] { this.a.getConnector("in1", READ) }, this.t.getUnconnectedConnectors(this.a.getID(), READ));
	}

	@Test
	void swapParameterConnections() throws Exception {
		assertTrue(SwapDataElementParameterConnections.isPossible(this.t, this.a.getID(), this.x.getID(), read(), this.y.getID(),
			read()));
		SwapDataElementParameterConnections.performOperation(null, this.t, this.a.getID(), this.x.getID(), read(), this.y.getID(),
			read());
		// x and y have exchanged connectors: x is now on in2 and y on in1.
		assertEquals(this.a.getConnector("in2", READ), this.t.getConnector(this.a.getID(), this.x.getID(), READ));
		assertEquals(this.a.getConnector("in1", READ), this.t.getConnector(this.a.getID(), this.y.getID(), READ));
	}

	@Test
	void deleteDataElement() {
		assertTrue(DeleteDataElement.isPossible(this.t, this.x));
		DeleteDataElement.performOperation(null, this.t, this.x);
		assertNull(this.t.getDataElement(this.x.getID()));
		// Deleting x also removes its data edge, so a reads only y afterwards.
		assertArrayEquals(new int[] { this.y.getID() }, this.t.getDataElementsForNode(this.a.getID(), READ));
	}
}
