package de.bellero.adept2.core.checks.processmodel;

import static de.bellero.adept2.model.globals.ActivityConstants.AccessType.READ;
import static de.bellero.adept2.model.globals.ActivityConstants.AccessType.WRITE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.registry.TestRegistry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.InsertDataEdge;
import de.bellero.adept2.core.changeoperations.InsertNode;
import de.bellero.adept2.core.changeoperations.UpdateNode;
import de.bellero.adept2.core.checks.processmodel.defaultimplementation.DefaultProcessCheckService;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.processmanager.InMemoryTemplateManager;
import de.bellero.adept2.core.processmanager.StoreTestSupport;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeProperty;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.core.orgmodelmanager.ParsingOrgModelManager;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;

import java.net.URI;
import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration2.BaseConfiguration;
import org.apache.commons.configuration2.Configuration;
import org.junit.jupiter.api.Test;

/** The check service as the registry creates it from configuration, with the stand-ins of the services it uses. */
class ProcessCheckServiceTest
extends StoreTestSupport {

	private ProcessModelFactory pmf;

	@Test
	void checksABuiltTemplateAndItsStaffAssignmentRules() throws Exception {
		final Configuration conf = new BaseConfiguration();
		conf.setProperty("Components.ProcessChecks", ProcessCheckService.class.getName());
		conf.setProperty("ProcessChecks.Implementation", DefaultProcessCheckService.class.getName());
		conf.setProperty("Components.OrgModelManager", OrgModelManager.class.getName());
		conf.setProperty("OrgModelManager.Implementation", ParsingOrgModelManager.class.getName());
		conf.setProperty("Components.TemplateManager", TemplateManager.class.getName());
		conf.setProperty("TemplateManager.Implementation", InMemoryTemplateManager.class.getName());
		final TestRegistry services = TestRegistry.create(conf);
		services.setModelFactoryRegistry(models());
		this.pmf = pmf();
		services.start();
		final SessionToken session = services.getSessionFactory().getSessionToken(null);
		final ProcessCheckService checks = services.getService(session,
			services.getHierarchicalInstanceName("ProcessChecks", "ProcessChecks"), ProcessCheckService.class);

		// start, a writes x, b reads x, end
		this.pmf.setCreateChangeable(true);
		final ChangeableTemplate t = (ChangeableTemplate) this.pmf.createNullTemplate(null);
		final ProcessModelParameter out = parameter("out");
		final ProcessModelParameter in = parameter("in");
		final Node a = InsertNode.performOperation(null, t, node(Integer.MIN_VALUE, "a", "Agent(id = 1)", out, WRITE),
			t.getStartNode(), t.getEndNode());
		final Node b = InsertNode.performOperation(null, t, node(Integer.MIN_VALUE, "b", "OrgPosition(name = 'clerk').Agent", in,
			READ), a, t.getEndNode());
		final DataElement x = t.addDataElement(this.pmf.createDataElement(Integer.MIN_VALUE, "x", AdeptDataType.STRING, "", null,
			null, ProcessConstants.UNIVERSAL_IDENTIFIER_ID, false, false, null, null, null));
		InsertDataEdge.performOperation(null, t, a, x, out, WRITE);
		InsertDataEdge.performOperation(null, t, b, x, in, READ);
		final CheckReport report = new CheckReport(URI.create("template:test"));
		assertTrue(checks.checkTemplate(session, t, report));
		assertTrue(report.getReportEntries().stream().allMatch(e -> e.getReportEntryType() == ResultType.INFO));

		UpdateNode.performOperation(t, node(b.getID(), "b", "Agent(id = ", in, READ), NodeProperty.STAFF_ASSIGNMENT_RULE);
		final CheckReport broken = new CheckReport(URI.create("template:test"));
		assertFalse(checks.checkTemplate(session, t, broken));
		assertEquals("Staff Assignment Rule Check", broken.getLastAddedReportEntry().getCheckID());
		assertEquals(ResultType.FAILURE, broken.getLastAddedReportEntry().getReportEntryType());
		assertEquals("The staff assignment rule 'Agent(id = ' of the node 'b' (3) has 1 problem(s).",
			broken.getLastAddedReportEntry().getMessage());
	}

	private ProcessModelParameter parameter(final String name) {
		return this.pmf.createProcessModelParameter(name, "", AdeptDataType.STRING, null, ProcessConstants.UNIVERSAL_IDENTIFIER_ID,
			false, false, false, null, null, null, null);
	}

	/** @return a node whose activity has the one parameter, at connector 0 */
	private Node node(final int id, final String name, final String rule, final ProcessModelParameter parameter,
		final AccessType type) {
		final Set<ProcessModelParameter> parameters = Set.of(parameter);
		return this.pmf.createNode(id, name, "", rule, this.pmf.createActivity(null, "ec", "op", null, name, "", null, null, null,
			null, null, null, false, false, null, null, null, null, null, type == READ ? parameters : null,
			type == WRITE ? parameters : null, null, null), false, null, "", null, Map.of(type, Map.of(parameter.getName(), 0)),
			null, null, null, null);
	}
}
