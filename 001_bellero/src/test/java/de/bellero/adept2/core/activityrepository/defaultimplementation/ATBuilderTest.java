/*
 * Builds an activity template from three layers and checks the merged result and the check report.
 * The layers are an executable component description, an operation and an activity template
 * definition, each created by the test activity model factory. The component's parameter template
 * T fixes entry x at 1, and the definition's template T sets x to 2 again. The builder must
 * therefore report the conflict exactly once, as a failure. The title is Order in the operation
 * and Approval in the definition, and the built template must carry Approval.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bellero.adept2.model.TestModelFactories;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.ActivityTemplate;
import de.bellero.adept2.model.activitymodel.StorageActivityConfiguration;
import de.bellero.adept2.model.activitymodel.StorageActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.StorageConfigurationDescription;
import de.bellero.adept2.model.activitymodel.StorageExecutableComponentDescription;
import de.bellero.adept2.model.activitymodel.StorageOperation;
import de.bellero.adept2.model.activitymodel.StorageParameterTemplate;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.CheckReport;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Builds an activity template from the layers of the repository. */
class ATBuilderTest {

	@Test
	void buildsTemplateAndReportsAFixedEntryOnce() throws Exception {
		final ActivityModelFactory amf = TestModelFactories.registry().getActivityModelFactory("Test");
		// An empty description and an empty configuration, reused by every layer that needs one
		// but adds nothing.
		final StorageConfigurationDescription noDesc = amf.createStorageConfigurationDescription(Map.of());
		final StorageActivityConfiguration noConf = amf.createStorageActivityConfiguration(Map.of(), Map.of(), Map.of(), Set.of());
		// the component fixes entry x of its parameter template, the definition sets it again
		final StorageParameterTemplate ecdTemplate = amf.createStorageParameterTemplate("T", "a template", AccessType.READ,
			"text", "", AdeptDataType.STRING, null, ProcessConstants.UNIVERSAL_IDENTIFIER_ID, false, false, false, null, noDesc,
			amf.createStorageConfiguration(Map.of("x", "1"), Set.of("x")), null, null);
		// Every field apart from the name and the configuration is null, so this template changes
		// only entry x. Its name T matches the component's template and the key used in the
		// definition's map.
		final StorageParameterTemplate atdTemplate = amf.createStorageParameterTemplate("T", null, null, null, null, null,
			null, null, null, null, null, null, noDesc, amf.createStorageConfiguration(Map.of("x", "2"), Set.of()), null, null);
		// The component is named Form, the same name the operation and the definition give as
		// their component.
		final StorageExecutableComponentDescription ecd = amf.createStorageExecutableComponentDescription("Form", "", 1,
			State.IN_PRODUCTION, "forms.Form", List.of(), ClassLoaderUsage.NON_SHARED, null, "gui",
			new ExecutionControlProperties(true, true, true), null, null, noDesc, List.of(ecdTemplate), null, null);
		final StorageOperation op = amf.createStorageOperation("Form", "show", "Shows a form", "", 1, State.IN_PRODUCTION,
			null, List.of(), null, null, null, null, true, true, null, null, noDesc,
			amf.createStorageActivityConfiguration(Map.of("title", "Order"), Map.of(), Map.of(), Set.of()), noConf,
			ParameterChangePolicy.ARBITRARY, List.of(), List.of(), Map.of(), null, null, null);
		final StorageActivityTemplateDefinition atd = amf.createStorageActivityTemplateDefinition("Form", "show", null,
			UUID.randomUUID(), "Approve", "Approves an order", null, 1, State.IN_PRODUCTION, null, List.of(), null, null, null,
			null, null, null, null, null, noDesc, amf.createStorageActivityConfiguration(Map.of("title", "Approval"), Map.of(),
				Map.of(), Set.of()), noConf, null, Map.of(), Map.of(), Map.of("T", atdTemplate), null, null, null);

		final ATBuilder builder = new ATBuilder(amf, null);
		final ActivityTemplate at = builder.buildAT(ecd, op, null, atd, null);

		assertEquals("show", at.getOperationName());
		// The definition's title overrides the operation's title.
		assertEquals("Approval", at.getConfiguration().getString("title"));
		// The message path names each layer from the component down to the parameter template's
		// configuration; the two spaces after "Configuration:" are part of the expected text.
		final String fixed = "Executable component 'Form' > Operation 'show' > Activity template 'Approve'"
			+ " > Parameter template 'T' > Configuration:  must not change the entry x, which a layer above has fixed.";
		// Counting the matching entries, instead of only checking that one exists, makes the test
		// fail if the conflict is reported twice.
		assertEquals(1, builder.getReport().getReportEntries().stream().filter(e -> fixed.equals(e.getMessage())).count());
		// The first entry of the report must be a failure.
		assertEquals(CheckReport.ResultType.FAILURE, builder.getReport().getReportEntries().get(0).getReportEntryType());
	}
}
