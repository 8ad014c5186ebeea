package de.bellero.adept2.core.changeoperations;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bellero.adept2.model.TestModelFactories;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.util.CheckReport;

import java.net.URI;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Builds templates for the change operation tests through the registered process model factory. */
abstract class ChangeOperationTestSupport {

	/**
	 * @return the process model factory of the model factory registry, which is created from a
	 *         configuration as the platform does when there is none yet
	 */
	static ProcessModelFactory pmf() throws Exception {
		return TestModelFactories.registry().getProcessModelFactory("Test");
	}

	/** @return a new template holding start and end node */
	static ChangeableTemplate newTemplate() throws Exception {
		final ProcessModelFactory pmf = pmf();
		pmf.setCreateChangeable(true);
		return (ChangeableTemplate) pmf.createNullTemplate(null);
	}

	/** @return a report localised for English and German, whose default message is the root (English) one */
	static CheckReport report() {
		return LocalisedCheckReport.createLocalisedCheckReport(URI.create("template:test"), null, Locale.ENGLISH, Locale.GERMAN);
	}

	static void assertRefused(final CheckReport report, final String message) {
		assertEquals(CheckReport.ResultType.FAILURE, report.getLastAddedReportEntry().getReportEntryType());
		assertEquals(message, report.getLastAddedReportEntry().getMessage());
	}

	/** Inserts a node between two directly connected nodes. */
	static Node insert(final ChangeableTemplate t, final Node node, final Node pred, final Node succ) {
		return InsertNode.performOperation(null, t, node, pred, succ);
	}

	/** @return a normal node to insert, with a staff assignment rule and system parameters */
	static Node node(final String name, final String staffAssignmentRule,
		final Map<AccessType, Set<ProcessModelParameter>> systemParameters) throws Exception {
		return pmf().createNode(Integer.MIN_VALUE, name, "", staffAssignmentRule, null, false, null, "", null, null,
			systemParameters, null, null, null);
	}

	/** @return a node to insert whose activity reads the given parameters (connectors 0, 1, ...) */
	static Node activityNode(final String name, final ProcessModelParameter... inputs) throws Exception {
		final Map<String, Integer> connectors = new HashMap<>();
		for (final ProcessModelParameter input : inputs) {
			connectors.put(input.getName(), connectors.size());
		}
		final ExecutableBusinessProcess ebp = pmf().createActivity(null, "ec", "op", null, name, "", null, null, null, null, null,
			null, false, false, null, null, null, null, null, new LinkedHashSet<>(List.of(inputs)), null, null, null);
		return pmf().createNode(Integer.MIN_VALUE, name, "", "", ebp, false, null, "", null, Map.of(AccessType.READ, connectors),
			null, null, null, null);
	}

	static ProcessModelParameter parameter(final String name, final AdeptDataType type) throws Exception {
		return pmf().createProcessModelParameter(name, "", type, null, ProcessConstants.UNIVERSAL_IDENTIFIER_ID, false, false,
			false, null, null, null, null);
	}

	static DataElement dataElement(final ChangeableTemplate t, final String name) throws Exception {
		return t.addDataElement(pmf().createDataElement(Integer.MIN_VALUE, name, AdeptDataType.STRING, "", null, null,
			ProcessConstants.IDENTIFIER_NOT_SET, false, false, null, null, null));
	}
}
