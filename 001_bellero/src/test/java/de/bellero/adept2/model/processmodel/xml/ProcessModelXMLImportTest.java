/*
 * Reads the template.xml resource through ProcessModelXMLImport, using the "Test" factory set to
 * create changeable templates. It checks the template's identity, its XOR block structure, its
 * activities, its data flow and its user attributes. It then inserts a new node between nodes 1
 * and 2 with InsertNode and checks the control edges, the split membership and the topological
 * order around that node. A second test feeds a document that is not well formed and expects
 * XMLFormatException.
 */
package de.bellero.adept2.model.processmodel.xml;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.core.changeoperations.InsertNode;
import de.bellero.adept2.model.TestModelFactories;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DecisionActivity;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

/** Imports a process template through the registered process model factory and changes it. */
class ProcessModelXMLImportTest {

	private static ProcessModelFactory pmf() throws Exception {
		final ProcessModelFactory pmf = TestModelFactories.registry().getProcessModelFactory("Test");
		// Set on every call so that the imported template can be cast to ChangeableTemplate for
		// InsertNode.
		pmf.setCreateChangeable(true);
		return pmf;
	}

	@Test
	void importsTemplateAndChangesIt() throws Exception {
		final ProcessModelFactory pmf = pmf();
		final Template t;
		try (InputStream in = getClass().getResourceAsStream("template.xml")) {
			t = ProcessModelXMLImport.getTemplate(pmf, in);
		}
		assertEquals(UUID.fromString("3c1f8f0e-2b6a-4d3e-9a53-7f0c1d2e4b01"), t.getID());
		assertEquals("boss", t.getSupervisorAgent().getAgentUserName());
		// There are seven nodes, with IDs running from start node 0 to end node 6.
		assertEquals(7, t.getNodes().size());
		assertEquals(0, t.getStartNode().getID());
		assertEquals(6, t.getEndNode().getID());
		// block structure
		assertEquals(NodeType.NT_XOR_SPLIT, t.getNodeType(2));
		assertEquals(5, t.getNodeCorrespondingBlockNodeID(2));
		assertEquals(2, t.getNodeSplitNodeID(4));
		assertEquals(2, t.getNodeBranchID(4));
		assertEquals(1, t.getEdge(2, 4, EdgeType.ET_CONTROL).getEdgeCode());
		assertArrayEquals(new int[] { 3, 4 }, IntStream.of(t.getPredByEdgeType(5, EdgeType.ET_CONTROL)).sorted().toArray());
		// activities
		final Activity enter = assertInstanceOf(Activity.class, t.getNode(1).getExecutableBusinessProcess());
		assertEquals("FormComponent", enter.getExecutableComponentName());
		assertEquals(AdeptDataType.INTEGER, enter.getParameter("amount", AccessType.WRITE).getDataType());
		final DecisionActivity decide = assertInstanceOf(DecisionActivity.class, t.getNode(2).getExecutableBusinessProcess());
		// The decision activity writes its choice through a virtual parameter.
		assertTrue(decide.getParameter("choice", AccessType.WRITE).isVirtual());
		// data element and data flow
		assertEquals("amount", t.getDataElement(0).getName());
		assertEquals(AdeptDataType.INTEGER, t.getDataElement(0).getDataType());
		assertArrayEquals(new int[] { 1 }, t.getNodesForDataElement(0, AccessType.WRITE));
		assertEquals(t.getDataElement(0), t.getDataElement(2, 0));
		assertEquals(0, t.getConnector(2, 0, AccessType.READ));
		// an empty parameter list is read as no parameters
		assertTrue(t.getParameters(AccessType.READ).isEmpty());
		assertEquals("sales", t.getUserAttributes().get("owner"));

		// The test makes no assumption about the new node's ID and reads it back with getID. The
		// node is inserted on the control edge from node 1 to node 2.
		final Node check = InsertNode.performOperation(null, (ChangeableTemplate) t,
			pmf.createNode(Integer.MIN_VALUE, "Check stock", "", "", null, false, null, "", null, null, null, null, null, null),
			t.getNode(1), t.getNode(2));
		// The edge 1→2 is replaced by 1→check→2.
		assertArrayEquals(new int[] { check.getID() }, t.getSuccByEdgeType(1, EdgeType.ET_CONTROL));
		assertArrayEquals(new int[] { 2 }, t.getSuccByEdgeType(check.getID(), EdgeType.ET_CONTROL));
		// The new node's topological ID falls between those of nodes 1 and 2, and its split node
		// ID is 0.
		assertEquals(0, t.getNodeSplitNodeID(check.getID()));
		assertTrue(t.getNodeTopologicalID(1) < t.getNodeTopologicalID(check.getID()));
		assertTrue(t.getNodeTopologicalID(check.getID()) < t.getNodeTopologicalID(2));
		// The insert leaves the data flow as it was: "amount" is still written only by node 1.
		assertArrayEquals(new int[] { 1 }, t.getNodesForDataElement(0, AccessType.WRITE));
	}

	@Test
	void refusesMalformedDocument() {
		// The name element is closed by </template>, so the text is not well-formed XML.
		final InputStream in = new ByteArrayInputStream("<template id=\"x\"><name>Order</template>".getBytes(StandardCharsets.UTF_8));
		assertThrows(XMLFormatException.class, () -> ProcessModelXMLImport.getTemplate(pmf(), in));
	}
}
