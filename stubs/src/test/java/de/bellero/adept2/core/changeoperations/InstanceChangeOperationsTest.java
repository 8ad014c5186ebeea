package de.bellero.adept2.core.changeoperations;

import static de.bellero.adept2.model.globals.ActivityConstants.AccessType.READ;
import static de.bellero.adept2.model.globals.ActivityConstants.AccessType.SYSTEM_READ;
import static de.bellero.adept2.model.globals.ActivityConstants.AccessType.SYSTEM_WRITE;
import static de.bellero.adept2.model.globals.ActivityConstants.AccessType.WRITE;
import static de.bellero.adept2.model.globals.ProcessConstants.NodeState.NS_ACTIVATED;
import static de.bellero.adept2.model.globals.ProcessConstants.NodeState.NS_COMPLETED;
import static de.bellero.adept2.model.globals.ProcessConstants.NodeState.NS_NOT_ACTIVATED;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.processmanager.InMemoryTemplateManager;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.processmanager.StoreTestSupport;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceProperty;
import de.bellero.adept2.model.globals.ProcessConstants.NodeProperty;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.defaultimplementation.DefaultInstance;
import de.bellero.adept2.model.processmodel.systemdata.SystemDataProducer;
import de.bellero.adept2.util.CheckReport;

import java.net.URI;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.configuration2.BaseConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The change operations on an instance of the template start, a, b, end (b's rule references the
 * parameter agent), taken from the instance store for changing and stored again.
 */
class InstanceChangeOperationsTest
extends StoreTestSupport {

	private TemplateManager templates;

	private InstanceManager instances;

	private ChangeableTemplate t;

	private Node start;

	private Node a;

	private Node b;

	private DataElement x;

	private UUID id;

	@BeforeEach
	void instance() throws Exception {
		this.t = newTemplate("order", "1");
		this.start = this.t.getStartNode();
		this.a = InsertNode.performOperation(null, this.t, node("a", ""), this.start, this.t.getEndNode());
		this.b = InsertNode.performOperation(null, this.t, node("b", "Agent(id = ${agent})"), this.a, this.t.getEndNode());
		this.x = this.t.addDataElement(pmf().createDataElement(Integer.MIN_VALUE, "x", AdeptDataType.STRING, "", null, null,
			ProcessConstants.IDENTIFIER_NOT_SET, false, false, null, null, null));
		this.templates = new InMemoryTemplateManager(new BaseConfiguration(), registry(null));
		this.templates.storeNewTemplate(null, this.t, null);
		this.instances = instanceManager(this.templates);
		this.id = this.instances.createInstanceOf(null, this.t.getID(), "order 1", null, 0L).getID();
	}

	private static Node node(final String name, final String staffAssignmentRule) throws Exception {
		return pmf().createNode(Integer.MIN_VALUE, name, "", staffAssignmentRule, null, false, null, "", null, null, null, null,
			null, null);
	}

	private ChangeableInstance lock() throws Exception {
		return this.instances.getAndLockInstanceForChanging(null, this.id);
	}

	/** Stores the changed instance and returns it as stored. */
	private Instance store(final ChangeableInstance instance) throws Exception {
		this.instances.changeAndUnlockInstance(null, instance);
		return this.instances.getInstance(null, this.id);
	}

	private Template stored() {
		return this.templates.getTemplate(null, this.t.getID());
	}

	@Test
	void insertNodeResetsTheSuccessorOfACompletedNode() throws Exception {
		final ChangeableInstance instance = lock();
		instance.setNodeState(this.start.getID(), NS_COMPLETED);
		instance.setNodeState(this.a.getID(), NS_ACTIVATED);
		assertTrue(InsertNode.isPossible(instance, this.start, this.a));
		final Node n = InsertNode.performOperation(null, instance, this.start, this.a);

		final Instance changed = store(instance);
		assertArrayEquals(new int[] { n.getID() }, changed.getTemplate().getSuccByEdgeType(this.start.getID(), EdgeType.ET_CONTROL));
		assertEquals(NS_NOT_ACTIVATED, changed.getNodeState(this.a.getID()));
		assertEquals(NS_COMPLETED, changed.getNodeState(this.start.getID()));
		assertNull(stored().getNode(n.getID()));
	}

	@Test
	void dataEdgeFromTheStartNodeAddsAnInstanceInputParameter() throws Exception {
		final ChangeableInstance instance = lock();
		assertTrue(InsertDataEdge.isPossible(instance, this.start, this.x, WRITE));
		InsertDataEdge.performOperation(null, instance, this.start, this.x, WRITE);

		final Template changed = store(instance).getTemplate();
		assertArrayEquals(new int[] { this.start.getID() }, changed.getNodesForDataElement(this.x.getID(), WRITE));
		assertEquals("x", changed.getParameters(READ).iterator().next().getName());
		assertTrue(stored().getParameters(READ).isEmpty());
	}

	@Test
	void updateNodeAndTheInstanceAttributes() throws Exception {
		final ChangeableInstance instance = lock();
		final Node values = pmf().createNode(this.a.getID(), "check", null, null, null, false, null, null, null, null, null, null,
			null, null);
		assertTrue(UpdateNode.isPossible(instance, this.a, NodeProperty.NAME));
		UpdateNode.performOperation(instance, values, NodeProperty.NAME);
		assertTrue(UpdateUserAttribute.isPossible(instance, (UserAttributeContainer) instance, "priority", "high"));
		UpdateUserAttribute.performOperation(instance, (UserAttributeContainer) instance, "priority", "high");

		final Instance changed = store(instance);
		assertEquals("check", changed.getTemplate().getNode(this.a.getID()).getName());
		assertEquals("high", ((UserAttributeContainer) changed).getUserAttributes().get("priority"));
		assertEquals("a", stored().getNode(this.a.getID()).getName());
	}

	@Test
	void systemDataFlowToAStaffAssignmentRule() throws Exception {
		final ChangeableInstance instance = lock();
		final ProcessModelParameter agent = pmf().createProcessModelParameter("agent", "", AdeptDataType.INTEGER, null,
			ProcessConstants.UNIVERSAL_IDENTIFIER_ID, false, false, false, null, null, null, null);
		assertTrue(AddNodeSystemParameter.isPossible(instance, this.b.getID(), SYSTEM_READ, agent));
		AddNodeSystemParameter.performOperation(null, instance, this.b.getID(), SYSTEM_READ, agent);
		final SystemDataProducer producer = SystemDataProducer.NODE_PERFORMING_AGENT_ID;
		assertTrue(AddSystemDataFlow.isPossible(instance, this.a.getID(), producer, this.b.getID(), "agent"));
		AddSystemDataFlow.performOperation(null, instance, this.a.getID(), producer, this.b.getID(), "agent");

		final Template changed = store(instance).getTemplate();
		final Node b = changed.getNode(this.b.getID());
		final DataElement dataElement = changed.getDataElement(b.getID(), b.getConnector("agent", SYSTEM_READ));
		assertArrayEquals(new int[] { this.a.getID() }, changed.getNodesForDataElement(dataElement.getID(), SYSTEM_WRITE));
		assertTrue(stored().getNode(this.b.getID()).getSystemParameters(SYSTEM_READ).isEmpty());
	}

	@Test
	void refuseToInsertBeforeACompletedNodeAndDropTheChange() throws Exception {
		final ChangeableInstance instance = lock();
		instance.setNodeState(this.a.getID(), NS_COMPLETED);
		final CheckReport report = LocalisedCheckReport.createLocalisedCheckReport(URI.create("instance:test"), null,
			Locale.ENGLISH);
		assertFalse(InsertNode.isPossible(instance, this.start, this.a, report));
		assertEquals(CheckReport.ResultType.FAILURE, report.getLastAddedReportEntry().getReportEntryType());
		assertEquals("Nothing can be inserted before node 'a' (" + this.a.getID() + ") in state NS_COMPLETED.",
			report.getLastAddedReportEntry().getMessage());

		this.instances.unlockChangeableInstance(null, this.id);
		assertEquals(NS_NOT_ACTIVATED, lock().getNodeState(this.a.getID()));
	}

	@Test
	void updateInstanceNameSupervisorAndParameters() throws Exception {
		final ChangeableInstance instance = lock();
		final QualifiedAgent bob = QualifiedAgent.create(2, "bob", 20, "clerk");
		final Set<ProcessModelParameter> inputs = Set.of(pmf().createProcessModelParameter("customer", "", AdeptDataType.STRING,
			null, ProcessConstants.UNIVERSAL_IDENTIFIER_ID, false, false, false, null, null, null, null));
		final InstanceProperty[] properties = { InstanceProperty.NAME, InstanceProperty.SUPERVISOR_AGENT,
			InstanceProperty.INPUT_PARAMETER };
		assertTrue(UpdateInstance.isPossible(instance, properties));
		UpdateInstance.performOperation(instance, "order 2", bob, inputs, null, properties);

		final DefaultInstance changed = (DefaultInstance) store(instance);
		assertEquals("order 2", changed.getName());
		assertEquals(bob, changed.getSupervisorAgent());
		assertEquals(inputs, changed.getTemplate().getParameters(READ));
	}
}
