/*
 * Tests the change operations that edit one node's properties, its executable process, its user
 * attributes and a data element's plugin data on a changeable template. The template is rebuilt
 * before every test, so no test sees another's edits. Template, node and data element helpers, the
 * factory and the report assertions come from ChangeOperationTestSupport. Most tests first ask
 * isPossible, then run performOperation, and then read the template back to confirm the change
 * took effect.
 */
package de.bellero.adept2.core.changeoperations;

import static de.bellero.adept2.model.globals.ActivityConstants.AccessType.READ;
import static de.bellero.adept2.model.globals.ActivityConstants.AccessType.WRITE;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.NodeProperty;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.util.CheckReport;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The operations on nodes and attributes: node a reads x and writes y. */
class NodeAttributeChangeOperationsTest
extends ChangeOperationTestSupport {

	/**
	 * JUnit makes a new instance for each test, so this template and the elements below are never
	 * shared between tests.
	 */
	private ChangeableTemplate t;

	private Node a;

	private DataElement x;

	private DataElement y;

	@BeforeEach
	void node() throws Exception {
		this.t = newTemplate();
		this.a = insert(this.t, node("a", "", null), this.t.getStartNode(), this.t.getEndNode());
		this.x = dataElement(this.t, "x");
		this.y = dataElement(this.t, "y");
		// The READ edge to x and the WRITE edge to y become the embedded subprocess's parameters
		// in assignEmptyEmbeddedSubprocessAndRemoveIt, so that test depends on both edges
		// existing.
		InsertDataEdge.performOperation(null, this.t, this.a, this.x, READ);
		InsertDataEdge.performOperation(null, this.t, this.a, this.y, WRITE);
	}

	@Test
	void updateNodeAndRefuseTheStartNode() throws Exception {
		// A detached node that carries a's ID and only the new staff assignment rule and the
		// "colour" user attribute; the property array below names the two values the update is
		// asked to take from it.
		final Node values = pmf().createNode(this.a.getID(), null, null, "Agent(id = 'ann')", null, false, null, null, null, null,
			null, null, null, Map.of("colour", "red"));
		final NodeProperty[] properties = { NodeProperty.STAFF_ASSIGNMENT_RULE, NodeProperty.USER_ATTRIBUTE };
		assertTrue(UpdateNode.isPossible(this.t, this.a, properties));
		UpdateNode.performOperation(this.t, values, properties);
		assertEquals("Agent(id = 'ann')", this.t.getNode(this.a.getID()).getStaffAssignmentRule());
		assertEquals("red", this.t.getNode(this.a.getID()).getUserAttributes().get("colour"));

		final CheckReport report = report();
		// The overload with a report explains the refusal; the start node is refused even though
		// the same properties were accepted for a.
		assertFalse(UpdateNode.isPossible(this.t, this.t.getStartNode(), report, properties));
		assertRefused(report, "The properties of the start and end node cannot be changed.");
	}

	@Test
	void assignEmptyEmbeddedSubprocessAndRemoveIt() {
		assertTrue(AssignEmptyEmbeddedSubprocess.isPossible(this.t, this.a.getID()));
		AssignEmptyEmbeddedSubprocess.performOperation(null, this.t, this.a.getID());
		// The subprocess template is named after the node, and the node's data edges are turned
		// into its parameters: x as a READ parameter and y as a WRITE one.
		final Template sub = ((EmbeddedProcess) this.a.getExecutableBusinessProcess()).getTemplate();
		assertEquals("Subprocess of node: a", sub.getName());
		assertEquals("x", sub.getParameters(READ).iterator().next().getName());
		assertEquals("y", sub.getParameters(WRITE).iterator().next().getName());
		// The node's connector for each parameter name must be the same connector that the outer
		// template keeps for the matching data edge, which ties the subprocess parameter to the
		// outer data element.
		assertEquals(this.a.getConnector("x", READ), this.t.getConnector(this.a.getID(), this.x.getID(), READ));
		assertEquals(this.a.getConnector("y", WRITE), this.t.getConnector(this.a.getID(), this.y.getID(), WRITE));
		// While the embedded process exists, x carries the universal identifier.
		assertEquals(ProcessConstants.UNIVERSAL_IDENTIFIER_ID, this.x.getIdentifierID());

		assertTrue(RemoveExecutableBusinessProcess.isPossible(this.t, this.a));
		RemoveExecutableBusinessProcess.performOperation(null, this.t, this.a);
		assertNull(this.a.getExecutableBusinessProcess());
		// Removing the embedded process resets x's identifier to not set, but a still reads x, as
		// the next assertion shows.
		assertEquals(ProcessConstants.IDENTIFIER_NOT_SET, this.x.getIdentifierID());
		assertArrayEquals(new int[] { this.x.getID() }, this.t.getDataElementsForNode(this.a.getID(), READ));
	}

	@Test
	void updateUserAttribute() {
		// The template can be passed as the element to change, so it holds user attributes of its
		// own.
		assertTrue(UpdateUserAttribute.isPossible(this.t, this.t, "owner", "ann"));
		UpdateUserAttribute.performOperation(this.t, this.t, "owner", "ann");
		// Setting the same key on node a leaves the template's value "ann" untouched, so
		// attributes are kept per element.
		UpdateUserAttribute.performOperation(this.t, this.a, "owner", "bob");
		assertEquals("ann", this.t.getUserAttributes().get("owner"));
		// A null value removes the attribute: afterwards the lookup returns null.
		UpdateUserAttribute.performOperation(this.t, this.a, "owner", null);
		assertNull(this.a.getUserAttributes().get("owner"));
	}

	@Test
	void updatePluginDataContainer() {
		// Minimal plugin data with the ID "layout" and the single entry width=3.
		final PluginData data = new PluginData() {
			@Override
			public String getPluginID() {
				return "layout";
			}

			@Override
			public Map<String, String> getPluginData() {
				return Map.of("width", "3");
			}
		};
		// "form" is the group under which x lists the plugins it supports, as getSupportedPlugins
		// shows after the update.
		assertTrue(UpdatePluginDataContainer.isPossible(this.t, this.x, "form", "layout", data));
		UpdatePluginDataContainer.performOperation(this.t, this.x, "form", "layout", data);
		assertEquals("3", this.t.getDataElement(this.x.getID()).getPluginData("layout").getPluginData().get("width"));
		assertEquals(Set.of("layout"), this.x.getSupportedPlugins().get("form"));
		// Passing null data for the same plugin ID removes the plugin data from the element.
		UpdatePluginDataContainer.performOperation(this.t, this.x, "form", "layout", null);
		assertNull(this.x.getPluginData("layout"));
	}
}
