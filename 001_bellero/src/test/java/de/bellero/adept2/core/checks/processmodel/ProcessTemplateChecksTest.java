/*
 * Runs one check from each group (structure, consistency, data flow, other, deployment) on a
 * template start, a, b, end after breaking that check's rule, and compares its boolean result and
 * report entries. Each test breaks the rule either with change operations or by editing the
 * template directly, then calls check, which builds a localised report and runs performCheck with
 * fresh NodeRelations. The runner tests combine checks with ProcessTemplateCheckRunner and cover
 * stopping on the first failure, summarising an embedded subprocess's results as one entry at its
 * node, and failing when the embedded check fails. The deployment check gets its services as
 * dynamic proxies, and one test runs the check on another thread.
 */
package de.bellero.adept2.core.checks.processmodel;

import static de.bellero.adept2.model.globals.ActivityConstants.AccessType.READ;
import static de.bellero.adept2.model.globals.ActivityConstants.AccessType.WRITE;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.core.changeoperations.AssignEmptyEmbeddedSubprocess;
import de.bellero.adept2.core.changeoperations.CreateSurroundingBlock;
import de.bellero.adept2.core.changeoperations.InsertDataEdge;
import de.bellero.adept2.core.changeoperations.InsertNode;
import de.bellero.adept2.core.changeoperations.UpdatePluginDataContainer;
import de.bellero.adept2.core.checks.processmodel.consistency.NamingConsistencyCheck;
import de.bellero.adept2.core.checks.processmodel.consistency.SplitNodeCheck;
import de.bellero.adept2.core.checks.processmodel.dataflow.WriterExistsCheck;
import de.bellero.adept2.core.checks.processmodel.other.TimeDataCheck;
import de.bellero.adept2.core.checks.processmodel.structure.KF4Check;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.core.processmanager.checks.DecisionActivityCheck;
import de.bellero.adept2.core.processmanager.checks.LWPReferenceCheck;
import de.bellero.adept2.model.TestModelFactories;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginData;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.BlockType;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ReportEntry;
import de.bellero.adept2.util.CheckReport.ResultType;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** One check of each group on the template start, a, b, end after it was made to break a rule of the check. */
class ProcessTemplateChecksTest {

	private ProcessModelFactory pmf;

	private ChangeableTemplate t;

	private Node a;

	private Node b;

	@BeforeEach
	void sequence() throws Exception {
		// The "Test" factory of the test registry; setCreateChangeable(true) makes
		// createNullTemplate return a changeable template, which the cast relies on.
		this.pmf = TestModelFactories.registry().getProcessModelFactory("Test");
		this.pmf.setCreateChangeable(true);
		this.t = (ChangeableTemplate) this.pmf.createNullTemplate(null);
		// The expected messages rely on the IDs given here: Start (0), End (1), a (2) and b (3).
		this.a = InsertNode.performOperation(null, this.t, node("a"), this.t.getStartNode(), this.t.getEndNode());
		this.b = InsertNode.performOperation(null, this.t, node("b"), this.a, this.t.getEndNode());
	}

	private Node node(final String name) {
		return this.pmf.createNode(Integer.MIN_VALUE, name, "", "", null, false, null, "", null, null, null, null, null, null);
	}

	/** Runs the check and asserts its result; the entries are localised for English and German. */
	private CheckReport check(final ProcessTemplateCheck check, final boolean passes) {
		// The URI becomes the base of the affected element URIs, for example template:test#node/2
		// for node a in runnerSummarisesEmbeddedTemplateAtItsNode.
		final CheckReport report = LocalisedCheckReport.createLocalisedCheckReport(URI.create("template:test"), null,
			Locale.ENGLISH, Locale.GERMAN);
		// The boolean result is asserted here, and the report is returned so the caller can
		// inspect its entries.
		assertEquals(passes, check.performCheck(this.t, new NodeRelations(this.t), report));
		return report;
	}

	private static void assertEntry(final ReportEntry entry, final String checkID, final ResultType type, final String message) {
		assertEquals(checkID, entry.getCheckID());
		assertEquals(type, entry.getReportEntryType());
		assertEquals(message, entry.getMessage());
	}

	@Test
	void structureCycle() {
		// Passing first shows that the failure below comes only from the added edge.
		check(new KF4Check(), true);
		// A control edge from b back to a closes the cycle a, b, a, so the check reports a as its
		// own successor.
		this.t.addEdge(this.b.getID(), this.a.getID(), this.pmf.createEdge(EdgeType.ET_CONTROL, Integer.MIN_VALUE, null));
		assertEntry(check(new KF4Check(), false).getReportEntries().get(0), "Structural check 4", ResultType.FAILURE,
			"The node 'a' (2) lies on a cycle of control edges: it is its own successor.");
	}

	@Test
	void consistencyOfTheSplitNode() {
		check(new SplitNodeCheck(), true);
		// Gives b End as its split node; the expected message shows that the check derives Start
		// as the correct one.
		this.t.setSplitNodeID(this.b.getID(), this.b.getID(), this.t.getEndNode().getID());
		assertEntry(check(new SplitNodeCheck(), false).getLastAddedReportEntry(), "Split node ID consistency check.",
			ResultType.FAILURE, "The split node of 'b' (3) is 'End' (1) but should be 'Start' (0).");
	}

	@Test
	void dataFlowReaderWithoutWriter() {
		final DataElement x = dataElement(this.t, "x");
		// End reads x, but no node writes it, so the check reports a possibly unwritten read.
		InsertDataEdge.performOperation(null, this.t, this.t.getEndNode(), x, READ);
		assertEntry(check(new WriterExistsCheck(), false).getLastAddedReportEntry(), "WriterExistsCheck", ResultType.FAILURE,
			"The node 'End' (1) reads the data element 'x' (0), which may not have been written before.");
		// Once Start writes x, the reader has a writer before it and the check passes.
		InsertDataEdge.performOperation(null, this.t, this.t.getStartNode(), x, WRITE);
		check(new WriterExistsCheck(), true);
	}

	@Test
	void otherDueDateTooEarly() {
		// Worked example: the work takes 7200000 ms, and the message reads DueDate -3600000 as
		// 3600000 ms after activation, so the shortfall is 7200000 - 3600000 = 3600000 ms; each
		// amount is under a week, so it shows as 0 weeks.
		UpdatePluginDataContainer.performOperation(this.t, this.a, "scheduling", "SchedulerData",
			new DefaultPluginData("SchedulerData", Map.of("DueDate", "-3600000", "Complexity", "7200000")));
		assertEntry(check(new TimeDataCheck(), false).getLastAddedReportEntry(), "Time Data Check", ResultType.WARNING,
			"The node 'a' (2) takes 7200000 ms (0 weeks) but is due 3600000 ms (0 weeks) after its activation:"
				+ " 3600000 ms (0 weeks) too little.");
	}

	@Test
	void otherEscalationAfterRelativeDueDate() {
		UpdatePluginDataContainer.performOperation(this.t, this.a, "scheduling", "SchedulerData",
			new DefaultPluginData("SchedulerData", Map.of("DueDate", "-7200000", "Complexity", "3600000")));
		// The escalation at 10800000 ms after activation comes after the due date at 7200000 ms,
		// which the check reports only as INFO.
		UpdatePluginDataContainer.performOperation(this.t, this.a, "escalation", "EscalationData",
			new DefaultPluginData("EscalationData", Map.of("EscalationDate", "-10800000")));
		assertEntry(check(new TimeDataCheck(), false).getLastAddedReportEntry(), "Time Data Check", ResultType.INFO,
			"The first escalation of the node 'a' (2), 10800000 ms (0 weeks) after its activation, comes after its due date,"
				+ " 7200000 ms (0 weeks) after its activation.");
	}

	@Test
	void deploymentDecisionWithoutActivity() {
		// An OR block around a and b adds a decision node as block[0], and no decision activity is
		// assigned to it.
		final Node[] block = CreateSurroundingBlock.performOperation(null, this.t, this.a, this.b, BlockType.OR_BLOCK);
		assertEntry(check(new DecisionActivityCheck(), false).getLastAddedReportEntry(), "Decision Activity Check",
			ResultType.FAILURE, "The decision node " + block[0] + " has no decision activity.");
	}

	@Test
	void deploymentReferencedTemplateNotLoadedOnAnotherThread() throws Exception {
		final UUID sub = UUID.randomUUID();
		// Node c refers to a template with a random ID, so loading it can only go through the
		// failing manager below.
		final Node c = InsertNode.performOperation(null, this.t, this.pmf.createNode(Integer.MIN_VALUE, "c", "", "",
			this.pmf.createReferencedProcess(sub, false, null, null, null, null, null, null, null), false, null, "", null, null,
			null, null, null, null), this.b, this.t.getEndNode());
		// Every call to the TemplateManager proxy throws, whatever its method.
		final InvocationHandler failing = (proxy, method, args) -> {
			throw new InternalServiceException("The store is down.");
		};
		// The SessionFactory proxy returns null from every method, and no template URIs are
		// passed.
		final LWPReferenceCheck check = new LWPReferenceCheck(proxy(TemplateManager.class, failing), new Template[] { this.t },
			proxy(SessionFactory.class, (proxy, method, args) -> null), new URI[0]);
		// The check runs on a pool thread; the entry must still name the exception's class and
		// message, and get() rethrows any failure of that thread wrapped in an ExecutionException.
		final CheckReport report = CompletableFuture.supplyAsync(() -> check(check, false)).get();
		assertEntry(report.getLastAddedReportEntry(), "LWP Reference Consistency Check", ResultType.FAILURE, "The template " + sub
			+ " that the node " + c + " refers to could not be loaded: " + InternalServiceException.class.getName()
			+ ": The store is down.");
	}

	private static <T> T proxy(final Class<T> type, final InvocationHandler handler) {
		// Builds a proxy that implements only the given interface and sends every call to the
		// handler; cast returns it typed without an unchecked warning.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler));
	}

	private DataElement dataElement(final ChangeableTemplate template, final String name) {
		// A STRING element with the universal identifier; the added element is returned, and the
		// first one added gets ID 0, as the data flow message shows.
		return template.addDataElement(this.pmf.createDataElement(Integer.MIN_VALUE, name, AdeptDataType.STRING, "", null, null,
			ProcessConstants.UNIVERSAL_IDENTIFIER_ID, false, false, null, null, null));
	}

	@Test
	void runnerStopsOnErrorOnlyIfAsked() {
		// Breaks two rules at once: b's split node, and two data elements both named "x".
		this.t.setSplitNodeID(this.b.getID(), this.b.getID(), this.t.getEndNode().getID());
		dataElement(this.t, "x");
		dataElement(this.t, "x");
		final ProcessTemplateCheck[] checks = { new SplitNodeCheck(), new NamingConsistencyCheck() };
		// Stopping on the first failure keeps only the split node entries; without it both checks
		// report, in array order, and distinct keeps one ID per check.
		assertEquals(List.of("Split node ID consistency check."),
			checkIDs(check(new ProcessTemplateCheckRunner(true, checks)::performCheck, false)));
		assertEquals(List.of("Split node ID consistency check.", "Naming consistency check"),
			checkIDs(check(new ProcessTemplateCheckRunner(false, checks)::performCheck, false)));
	}

	@Test
	void runnerSummarisesEmbeddedTemplateAtItsNode() {
		AssignEmptyEmbeddedSubprocess.performOperation(null, this.t, this.a.getID());
		final ChangeableTemplate sub = (ChangeableTemplate) ((EmbeddedProcess) this.a.getExecutableBusinessProcess()).getTemplate();
		// Two elements named "x" inside the subprocess break the naming rule only there; the outer
		// template stays valid.
		dataElement(sub, "x");
		dataElement(sub, "x");
		final CheckReport report = check(new ProcessTemplateCheckRunner(new NamingConsistencyCheck())::performCheck, false);
		assertEquals(1, report.getReportEntries().size());
		// The subprocess's entries are not copied; the runner adds one WARNING entry for them,
		// attached to node a (ID 2).
		assertEntry(report.getLastAddedReportEntry(), "Recursive check", ResultType.WARNING,
			"The embedded process of this node has check results of type WARNING.");
		assertEquals(URI.create("template:test#node/2"), report.getLastAddedReportEntry().getAffectedADEPT2ProcessElements()[0]);
	}

	@Test
	void runnerFailsWhenTheFailedEmbeddedCheckCompletesTheSummary() {
		AssignEmptyEmbeddedSubprocess.performOperation(null, this.t, this.a.getID());
		// Adds an INFO, a WARNING and a FAILURE entry only for the embedded template and passes
		// only the outer one, so the run must fail because of the embedded failure alone.
		final ProcessTemplateCheck everyType = (template, relations, report) -> {
			if (template != this.t) {
				List.of(ResultType.INFO, ResultType.WARNING, ResultType.FAILURE).forEach(type -> report.addReportEntry("every", type, "x"));
			}
			return template == this.t;
		};
		check(new ProcessTemplateCheckRunner(everyType)::performCheck, false);
	}

	private static List<String> checkIDs(final CheckReport report) {
		// Keeps each check ID once, in the order of its first entry.
		return report.getReportEntries().stream().map(ReportEntry::getCheckID).distinct().toList();
	}
}
