/*
 * Tests the control flow change operations on a template built as the sequence start, a, b, end.
 * Each test usually asks isPossible before calling performOperation. It then inspects control,
 * loop and sync edges, split nodes, branch ids and the pairing of block nodes. Node ids follow
 * creation order: end is 1, a is 2, b is 3, block nodes come next, and a node added after a block
 * gets the next id, for example 6 for c. The report messages and the change events depend on these
 * numbers.
 */
package de.bellero.adept2.core.changeoperations;

import static de.bellero.adept2.model.globals.ProcessConstants.EdgeType.ET_CONTROL;
import static de.bellero.adept2.model.globals.ProcessConstants.EdgeType.ET_LOOP;
import static de.bellero.adept2.model.globals.ProcessConstants.EdgeType.ET_SYNC;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.BlockType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.util.CheckReport;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The control flow change operations on a template: start, a, b, end in sequence. */
class ControlFlowChangeOperationsTest
extends ChangeOperationTestSupport {

	private ChangeableTemplate t;

	private Node start;

	private Node a;

	private Node b;

	private Node end;

	@BeforeEach
	void sequence() throws Exception {
		// newTemplate holds only start and end, which are directly connected.
		this.t = newTemplate();
		this.start = this.t.getStartNode();
		this.end = this.t.getEndNode();
		// Start and end being directly connected is what makes insertion between them possible.
		assertTrue(InsertNode.isPossible(this.t, this.start, this.end));
		// a goes between start and end, then b between a and end, which gives the ids 2 and 3.
		this.a = insert(this.t, node("a", "", null), this.start, this.end);
		this.b = insert(this.t, node("b", "", null), this.a, this.end);
	}

	@Test
	void insertNode() {
		assertArrayEquals(new int[] { this.a.getID() }, this.t.getSuccByEdgeType(this.start.getID(), ET_CONTROL));
		assertArrayEquals(new int[] { this.end.getID() }, this.t.getSuccByEdgeType(this.b.getID(), ET_CONTROL));
		// In a plain sequence no block encloses b, so its split node is the start node.
		assertEquals(this.start.getID(), this.t.getNodeSplitNodeID(this.b.getID()));
		assertEquals(this.t.getNodeBranchID(this.a.getID()), this.t.getNodeBranchID(this.b.getID()));
		// The nodes inserted into the sequence share one branch, which differs from the start
		// node's branch.
		assertNotEquals(this.t.getNodeBranchID(this.start.getID()), this.t.getNodeBranchID(this.a.getID()));
		// The topological ids run 0 for start, 1 for a, 2 for b and 3 for end.
		assertEquals(3, this.t.getNodeTopologicalID(this.end.getID()));
		assertTrue(this.t.isTransPredOf(this.end.getID(), this.a.getID(), ET_CONTROL));

		final List<String> events = new ArrayList<>();
		// This overload takes a and b and a callback that receives each changed element and
		// property. The expected events are a's out edges and then b's in edges, in that order.
		InsertNode.performOperation(null, this.t, this.a, this.b, (element, property) -> events.add(element + " " + property));
		assertEquals(List.of("'a' (2) NODE_OUT_EDGES", "'b' (3) NODE_IN_EDGES"), events);
	}

	@Test
	void insertEmptyBlock() {
		assertTrue(InsertEmptyBlock.isPossible(this.t, this.a, this.b));
		// The result holds the loop start at index 0 and the loop end at index 1.
		final Node[] loop = InsertEmptyBlock.performOperation(null, this.t, this.a, this.b, BlockType.LOOP_BLOCK);
		assertEquals(NodeType.NT_STARTLOOP, this.t.getNodeType(loop[0].getID()));
		assertEquals(loop[1].getID(), this.t.getNodeCorrespondingBlockNodeID(loop[0].getID()));
		// The loop edge runs back from the loop end to the loop start, and the control edge runs
		// forward.
		assertNotNull(this.t.getEdge(loop[1].getID(), loop[0].getID(), ET_LOOP));
		assertNotNull(this.t.getEdge(loop[0].getID(), loop[1].getID(), ET_CONTROL));
		assertEquals(this.t.getNodeBranchID(this.a.getID()), this.t.getNodeBranchID(loop[1].getID()));
	}

	@Test
	void createSurroundingBlock() {
		assertTrue(CreateSurroundingBlock.isPossible(this.t, this.a, this.b, BlockType.OR_BLOCK));
		// block[0] is the new split in front of a, and block[1] is the join after b.
		final Node[] block = CreateSurroundingBlock.performOperation(null, this.t, this.a, this.b, BlockType.OR_BLOCK);
		assertArrayEquals(new int[] { block[0].getID() }, this.t.getPredByEdgeType(this.a.getID(), ET_CONTROL));
		assertArrayEquals(new int[] { block[1].getID() }, this.t.getSuccByEdgeType(this.b.getID(), ET_CONTROL));
		// The only branch of the new block has edge code 0.
		assertEquals(0L, this.t.getEdge(block[0].getID(), this.a.getID(), ET_CONTROL).getEdgeCode());
		assertEquals(block[0].getID(), this.t.getNodeSplitNodeID(this.b.getID()));
		// The join belongs to the outer sequence, so its split node is start.
		assertEquals(this.start.getID(), this.t.getNodeSplitNodeID(block[1].getID()));
	}

	@Test
	void insertAndDeleteEmptyBranch() {
		final Node[] block = CreateSurroundingBlock.performOperation(null, this.t, this.a, this.b, BlockType.OR_BLOCK);
		assertTrue(InsertEmptyBranch.isPossible(this.t, block[0], block[1]));
		InsertEmptyBranch.performOperation(null, this.t, block[0], block[1]);
		// The new empty branch is a direct edge from split to join with code 1, the number after
		// the existing branch 0.
		assertEquals(1L, this.t.getEdge(block[0].getID(), block[1].getID(), ET_CONTROL).getEdgeCode());

		assertTrue(DeleteEmptyBranch.isPossible(this.t, block[0], block[1]));
		DeleteEmptyBranch.performOperation(this.t, block[0], block[1]);
		assertNull(this.t.getEdge(block[0].getID(), block[1].getID(), ET_CONTROL));
	}

	@Test
	void deleteBorderNodes() {
		// The branch id is taken before the block is created, so that the test can check it is
		// restored once the border nodes are gone.
		final int branch = this.t.getNodeBranchID(this.a.getID());
		final Node[] block = CreateSurroundingBlock.performOperation(null, this.t, this.a, this.b, BlockType.AND_BLOCK);
		assertTrue(DeleteBorderNodes.isPossible(this.t, block[0], block[1]));
		DeleteBorderNodes.performOperation(null, this.t, block[0], block[1]);
		assertNull(this.t.getNode(block[0].getID()));
		assertArrayEquals(new int[] { this.a.getID() }, this.t.getSuccByEdgeType(this.start.getID(), ET_CONTROL));
		assertArrayEquals(new int[] { this.end.getID() }, this.t.getSuccByEdgeType(this.b.getID(), ET_CONTROL));
		assertEquals(branch, this.t.getNodeBranchID(this.b.getID()));
		assertEquals(this.start.getID(), this.t.getNodeSplitNodeID(this.a.getID()));
	}

	@Test
	void insertBetweenNodeSets() {
		final List<Integer> preds = List.of(this.a.getID());
		final List<Integer> succs = List.of(this.b.getID());
		// a and b each form a one-element set, so the new node goes after a and before b.
		assertTrue(InsertBetweenNodeSets.isPossible(this.t, preds, succs));
		final Node n = InsertBetweenNodeSets.performOperation(null, this.t, preds, succs);
		final int split = this.t.getNodeSplitNodeID(n.getID());
		// The new node runs in parallel, so an AND split now encloses both it and a.
		assertEquals(NodeType.NT_AND_SPLIT, this.t.getNodeType(split));
		assertEquals(split, this.t.getNodeSplitNodeID(this.a.getID()));
		// The order a, then the new node, then b is kept through sync edges instead of control
		// edges.
		assertNotNull(this.t.getEdge(this.a.getID(), n.getID(), ET_SYNC));
		assertNotNull(this.t.getEdge(n.getID(), this.b.getID(), ET_SYNC));
	}

	@Test
	void toggleSyncEdgeAndRefuseCycle() throws Exception {
		final Node[] block = CreateSurroundingBlock.performOperation(null, this.t, this.a, this.b, BlockType.AND_BLOCK);
		InsertEmptyBranch.performOperation(null, this.t, block[0], block[1]);
		// The second, empty branch of the AND block receives c, which becomes id 6 after the block
		// nodes 4 and 5.
		final Node c = insert(this.t, node("c", "", null), block[0], block[1]);
		// b and c lie in parallel branches, so a sync edge between them is allowed.
		assertTrue(ToggleSyncEdge.isPossible(this.t, this.b, c));
		ToggleSyncEdge.performOperation(null, this.t, this.b, c);
		assertNotNull(this.t.getEdge(this.b.getID(), c.getID(), ET_SYNC));

		final CheckReport report = report();
		assertFalse(ToggleSyncEdge.isPossible(this.t, c, this.b, report));
		// With the edge from b to c already in place, an edge from c back to b would close a
		// cycle.
		assertRefused(report, "A sync edge from 'c' (6) to 'b' (3) would close a cycle.");
		assertFalse(ToggleSyncEdge.isPossible(this.t, c, this.a, report));
		// a comes before c in control flow, through the split, so a sync edge from c to a would
		// deadlock.
		assertRefused(report, "A sync edge from 'c' (6) to 'a' (2) would lead to a deadlock: 'a' (2) comes before 'c' (6).");

		// A second call on the same pair removes the sync edge again.
		ToggleSyncEdge.performOperation(null, this.t, this.b, c);
		assertNull(this.t.getEdge(this.b.getID(), c.getID(), ET_SYNC));
	}

	@Test
	void copyNode() throws Exception {
		final DataElement x = dataElement(this.t, "x");
		InsertDataEdge.performOperation(null, this.t, this.a, x, AccessType.READ);
		// Copies a within the same template, placing the copy between b and end.
		assertTrue(CopyNode.isPossible(this.t, this.t, this.a.getID(), this.b.getID(), this.end.getID()));
		final int copy = CopyNode.performOperation(null, this.t, this.t, this.a.getID(), this.b.getID(), this.end.getID());
		assertEquals("a", this.t.getNode(copy).getName());
		assertArrayEquals(new int[] { copy }, this.t.getSuccByEdgeType(this.b.getID(), ET_CONTROL));
		// The copy takes over a's read edge on x.
		assertArrayEquals(new int[] { x.getID() }, this.t.getDataElementsForNode(copy, AccessType.READ));
	}
}
