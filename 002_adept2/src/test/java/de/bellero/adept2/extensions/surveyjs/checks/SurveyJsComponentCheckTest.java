/*
 * Registers the SurveyJS executable-component check with the default process check service through
 * configuration, builds two small templates with a changeable process model factory, and asserts
 * which entries the service reports under the check ID "SurveyJS Activity Check". The first
 * template has a form activity with an empty configuration, whose Survey Data output is a STRING
 * parameter written to a data element. The second has a survey with a nameless panel before a file
 * question, and no parameters at all.
 */
package de.bellero.adept2.extensions.surveyjs.checks;

import static de.bellero.adept2.extensions.surveyjs.SurveyJsCompConstants.CONF_SURVEY_DEFINITION;
import static de.bellero.adept2.extensions.surveyjs.SurveyJsCompConstants.EC_NAME;
import static de.bellero.adept2.extensions.surveyjs.SurveyJsCompConstants.OP_NAME;
import static de.bellero.adept2.extensions.surveyjs.SurveyJsCompConstants.PARAM_SURVEY_DATA;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.registry.LocalServiceRegistry;
import de.bellero.adept2.base.registry.UrlConfigurationManager;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.InsertDataEdge;
import de.bellero.adept2.core.changeoperations.InsertNode;
import de.bellero.adept2.core.checks.processmodel.ProcessCheckService;
import de.bellero.adept2.core.checks.processmodel.defaultimplementation.DefaultProcessCheckService;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.common.defaultimplementation.DefaultActivityConfiguration;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.defaultimplementation.DefaultProcessModelFactory;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration2.BaseConfiguration;
import org.apache.commons.configuration2.Configuration;
import org.junit.jupiter.api.Test;

/** The SurveyJS check as the check service creates and runs it on the activities of a template. */
class SurveyJsComponentCheckTest {

	/** A registry of the services of a node. */
	public static class Services
	extends LocalServiceRegistry {

		public Services(final UrlConfigurationManager confMgr, final Configuration conf, final Registry parent)
		throws ConfigurationException {
			super(confMgr, conf, parent, null);
		}

		/**
		 * Fixed cluster and instance names for the test node, so none need to be configured.
		 */
		@Override
		public String getClusterName() {
			return "test";
		}

		@Override
		public String getInstanceName() {
			return "node";
		}
	}

	/** @return the model factory registry, created from configuration as the platform does */
	private static synchronized ModelFactoryRegistry models() throws Exception {
		// Uses the existing model factory registry and builds one only on
		// ServiceNotKnownException. The method is synchronized, so two threads cannot run the
		// fallback at the same time.
		try {
			return ModelFactoryRegistry.getModelFactoryRegistry();
		} catch (final ServiceNotKnownException e) {
			final Configuration conf = new BaseConfiguration();
			for (final String type : new String[] { "activitymodel.ActivityModel", "execution.Execution", "filter.Filter",
				"graphical.GraphicalModel", "inittab.InitTab", "common.i18n.Localisation", "common.systemdata.SystemDataFormatter",
				"worklistmodel.WorklistModel", "processmodel.ProcessModel" }) {
				// Derives the component key from the last segment of each type. For example,
				// "processmodel.ProcessModel" gives the key "Components.ProcessModelFactory" with
				// the value "de.bellero.adept2.model.processmodel.ProcessModelFactory". Likewise,
				// "common.i18n.Localisation" gives "Components.LocalisationFactory".
				conf.setProperty("Components." + type.substring(type.lastIndexOf('.') + 1) + "Factory",
					"de.bellero.adept2.model." + type + "Factory");
			}
			// The process model factory component is backed by the default implementation.
			conf.setProperty("ProcessModelFactory.Implementation", DefaultProcessModelFactory.class.getName());
			return new UrlConfigurationManager(conf, Map.of()).createRegistry(ModelFactoryRegistry.class, conf, null);
		}
	}

	@Test
	void theCheckServiceReportsWhatASurveyActivityLacks() throws Exception {
		final Configuration conf = new BaseConfiguration();
		// These three keys declare the ProcessChecks service, its default implementation and
		// SurveyJsComponentCheck as the executable-component check that it runs.
		conf.setProperty("Components.ProcessChecks", ProcessCheckService.class.getName());
		conf.setProperty("ProcessChecks.Implementation", DefaultProcessCheckService.class.getName());
		conf.setProperty("ProcessChecks.ExecutableComponentChecks", SurveyJsComponentCheck.class.getName());
		final Services services = new UrlConfigurationManager(conf, Map.of()).createRegistry(Services.class, conf, null);
		// The model factory registry is attached before start().
		services.setModelFactoryRegistry(models());
		services.start();
		// The test uses one session token for the service lookup and for both checkTemplate calls.
		final SessionToken session = services.getSessionFactory().getSessionToken(null);
		final ProcessCheckService checks = services.getService(session,
			services.getHierarchicalInstanceName("ProcessChecks", "ProcessChecks"), ProcessCheckService.class);

		final ProcessModelFactory pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory("test");
		// With changeable creation on, createNullTemplate returns a template that can be cast to
		// ChangeableTemplate, which the change operations below need.
		pmf.setCreateChangeable(true);
		final ChangeableTemplate t = (ChangeableTemplate) pmf.createNullTemplate(null);
		// Survey Data is declared as an optional STRING, which produces the data-type failure
		// asserted below.
		final ProcessModelParameter data = pmf.createProcessModelParameter(PARAM_SURVEY_DATA, "", AdeptDataType.STRING, null,
			ProcessConstants.UNIVERSAL_IDENTIFIER_ID, true, false, false, null, null, null, null);
		// The configuration map is empty, so neither survey definition key is set; this produces
		// the first failure.
		final Activity form = pmf.createActivity(null, EC_NAME, OP_NAME, null, "form", "", null, null, null, null, null, null, false,
			false, null, null, new DefaultActivityConfiguration(null, Map.of(), null, null, null), null, null, null, Set.of(data), null,
			null);
		// The node goes between the template's start and end node, and its write mapping names the
		// Survey Data parameter.
		final Node node = InsertNode.performOperation(null, t, pmf.createNode(Integer.MIN_VALUE, "form", "", "", form, false, null,
			"", null, Map.of(AccessType.WRITE, Map.of(PARAM_SURVEY_DATA, 0)), null, null, null, null), t.getStartNode(),
			t.getEndNode());
		// Links a STRING data element "x" to the Survey Data parameter with a write edge.
		InsertDataEdge.performOperation(null, t, node, t.addDataElement(pmf.createDataElement(Integer.MIN_VALUE, "x",
			AdeptDataType.STRING, "", null, null, ProcessConstants.UNIVERSAL_IDENTIFIER_ID, false, false, null, null, null)), data,
			AccessType.WRITE);
		final CheckReport report = new CheckReport(URI.create("template:test"));
		// checkTemplate is expected to return false because the check found failures; the details
		// land in the report.
		assertFalse(checks.checkTemplate(session, t, report));
		final List<? extends CheckReport.ReportEntry> entries = report.getEntriesForCheckID("SurveyJS Activity Check");
		// Exactly two entries, both failures, in the order of the messages asserted next.
		assertEquals(List.of(ResultType.FAILURE, ResultType.FAILURE), entries.stream().map(e -> e.getReportEntryType()).toList());
		assertEquals(List.of("The activity has no survey definition: neither 'Survey Definition' nor 'Survey Definition URL' is "
			+ "configured.", "The data type of the output parameter 'Survey Data' is not among [USERDEFINED]."),
			entries.stream().map(e -> e.getMessage()).toList());

		// a panel without a name before a file question
		final ChangeableTemplate panel = (ChangeableTemplate) pmf.createNullTemplate(null);
		// The panel has neither a name nor elements. The file question sets storeDataAsText to
		// false, so it would need File parameters.
		final String survey = "{\"pages\":[{\"elements\":[{\"type\":\"panel\",\"elements\":[]},"
			+ "{\"type\":\"file\",\"name\":\"doc\",\"storeDataAsText\":false}]}]}";
		// Set.of() gives the activity no parameters, so no File parameter exists for the file
		// question.
		final Activity files = pmf.createActivity(null, EC_NAME, OP_NAME, null, "form", "", null, null, null, null, null, null, false,
			false, null, null, new DefaultActivityConfiguration(null, Map.of(CONF_SURVEY_DEFINITION, survey), null, null, null),
			null, null, null, Set.of(), null, null);
		InsertNode.performOperation(null, panel, pmf.createNode(Integer.MIN_VALUE, "form", "", "", files, false, null, "", null,
			Map.of(), null, null, null, null), panel.getStartNode(), panel.getEndNode());
		// A fresh report, so only this template's entries are counted.
		final CheckReport panelReport = new CheckReport(URI.create("template:test"));
		assertFalse(checks.checkTemplate(session, panel, panelReport));
		// Only the file question yields a message; the nameless panel before it yields none.
		assertEquals(List.of("'doc': a file question needs parameters of the user-defined type 'File' (a list of them when it "
			+ "takes several files), or must store its files as text."), panelReport.getEntriesForCheckID("SurveyJS Activity Check")
				.stream().map(e -> e.getMessage()).toList());
	}
}
