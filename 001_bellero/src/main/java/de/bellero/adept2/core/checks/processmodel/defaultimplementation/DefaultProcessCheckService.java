/*
 * Gathers the checks of process templates for each call and hands them to a runner, together with
 * node relations computed from the template. The constructor loads the checks of executable
 * components once, by reflection from the configuration, and passes the service itself to each of
 * them as its provider. On each call a fixed list of checks is built afresh. Three checks that
 * need registry services are appended when those services resolve. A final lambda then walks the
 * nodes and gives each activity to the component checks whose component name matches its own. The
 * session is marked active around the whole run and finished in a finally block, so it is closed
 * even when a check throws.
 */
package de.bellero.adept2.core.checks.processmodel.defaultimplementation;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.ComponentTypes;
import de.bellero.adept2.core.checks.processmodel.ProcessCheckService;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheckRunner;
import de.bellero.adept2.core.checks.processmodel.activity.AbstractExecutableComponentCheck;
import de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecks;
import de.bellero.adept2.core.checks.processmodel.consistency.BranchIDCheck;
import de.bellero.adept2.core.checks.processmodel.consistency.CorrespondingBlockNodeCheck;
import de.bellero.adept2.core.checks.processmodel.consistency.DataTypeConsistencyCheck;
import de.bellero.adept2.core.checks.processmodel.consistency.DecisionParameterCheck;
import de.bellero.adept2.core.checks.processmodel.consistency.DfrdXorCheck;
import de.bellero.adept2.core.checks.processmodel.consistency.EdgeAssignmentCheck;
import de.bellero.adept2.core.checks.processmodel.consistency.EdgeStructureCheck;
import de.bellero.adept2.core.checks.processmodel.consistency.NamingConsistencyCheck;
import de.bellero.adept2.core.checks.processmodel.consistency.NodeInternalConnectorCheck;
import de.bellero.adept2.core.checks.processmodel.consistency.NodeTypeCheck;
import de.bellero.adept2.core.checks.processmodel.consistency.SplitNodeCheck;
import de.bellero.adept2.core.checks.processmodel.consistency.StartEndNodeCheck;
import de.bellero.adept2.core.checks.processmodel.consistency.TemplateInputOutputCheck;
import de.bellero.adept2.core.checks.processmodel.consistency.TemplateInternalConnectorCheck;
import de.bellero.adept2.core.checks.processmodel.consistency.TopologicalSortingCheck;
import de.bellero.adept2.core.checks.processmodel.dataflow.ConnectorCheck;
import de.bellero.adept2.core.checks.processmodel.dataflow.ConsumerVariableCheck;
import de.bellero.adept2.core.checks.processmodel.dataflow.DisabledNonOptionalParameterCheck;
import de.bellero.adept2.core.checks.processmodel.dataflow.NoParallelWriterExistsCheck;
import de.bellero.adept2.core.checks.processmodel.dataflow.PublicDataElementCheck;
import de.bellero.adept2.core.checks.processmodel.dataflow.SystemDataProducerCheck;
import de.bellero.adept2.core.checks.processmodel.dataflow.UserDefinedTypeCheck;
import de.bellero.adept2.core.checks.processmodel.dataflow.WriterExistsCheck;
import de.bellero.adept2.core.checks.processmodel.other.EdgeCodeCheck;
import de.bellero.adept2.core.checks.processmodel.other.FinishWithDefaultMeasureCheck;
import de.bellero.adept2.core.checks.processmodel.other.NodeAutoStartCheck;
import de.bellero.adept2.core.checks.processmodel.other.ParameterConfigurationCheck;
import de.bellero.adept2.core.checks.processmodel.other.TimeDataCheck;
import de.bellero.adept2.core.checks.processmodel.other.UserInstantiationCheck;
import de.bellero.adept2.core.checks.processmodel.structure.KF1Check;
import de.bellero.adept2.core.checks.processmodel.structure.KF2Check;
import de.bellero.adept2.core.checks.processmodel.structure.KF3Check;
import de.bellero.adept2.core.checks.processmodel.structure.KF4Check;
import de.bellero.adept2.core.checks.processmodel.structure.KF4SyncCheck;
import de.bellero.adept2.core.checks.processmodel.structure.KF5Check;
import de.bellero.adept2.core.checks.processmodel.structure.KF7Check;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.core.processmanager.checks.DecisionActivityCheck;
import de.bellero.adept2.core.processmanager.checks.LWPReferenceCheck;
import de.bellero.adept2.core.processmanager.checks.NullNodeCheck;
import de.bellero.adept2.core.processmanager.checks.NullNodeParameterCheck;
import de.bellero.adept2.core.processmanager.checks.StaffAssignmentRuleCheck;
import de.bellero.adept2.core.processmanager.checks.UnusedDataElementCheck;
import de.bellero.adept2.model.ModelRegistryConstants;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.ConfigurationTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.configuration2.Configuration;

/**
 * Checks templates with every check of process templates: structure, consistency, data flow, the
 * other checks and those made before a template is deployed. The checks that need other services
 * (the process model factory, the organisational model manager, the template manager) get them from
 * the registry; a check whose service is not known is left out. The first check that fails ends the
 * checks. Last, the checks of executable components named in the configuration
 * ({@value #EXECUTABLE_COMPONENT_CHECKS}) check each activity of their component; the service creates
 * them and hands out their loggers.
 */
public class DefaultProcessCheckService
extends AbstractADEPT2Service
implements ProcessCheckService, AllExecutableComponentChecks {

	/** The configuration key listing the classes of the checks of executable components. */
	public static final String EXECUTABLE_COMPONENT_CHECKS = "ExecutableComponentChecks";

	/** The checks of executable components, created with the service. */
	private final List<AbstractExecutableComponentCheck> componentChecks = new ArrayList<>();

	/**
	 * @param configuration the configuration of the service
	 * @param registry the registry
	 */
	public DefaultProcessCheckService(final Configuration configuration, final Registry registry) {
		// The base class receives ProcessCheckService.class as the type under which this service
		// is known.
		super(configuration, registry, ProcessCheckService.class);
		// An empty or absent list creates no component checks, and getChecks then adds no activity
		// check at all.
		for (final String name : ConfigurationTools.getList(configuration, EXECUTABLE_COMPONENT_CHECKS)) {
			try {
				// asSubclass throws ClassCastException if the named class is not an
				// AbstractExecutableComponentCheck, and getConstructor needs a public constructor
				// with exactly these three parameter types.
				this.componentChecks.add(Class.forName(name).asSubclass(AbstractExecutableComponentCheck.class)
					.getConstructor(Configuration.class, AllExecutableComponentChecks.class, Registry.class)
					.newInstance(configuration, this, registry));
			} catch (final ReflectiveOperationException | ClassCastException e) {
				// Any single check that cannot be created makes the whole service fail to
				// construct, with the original exception kept as the cause.
				throw new IllegalArgumentException("The check of executable components " + name + " cannot be created.", e);
			}
		}
	}

	@Override
	public boolean checkTemplate(final SessionToken session, final Template template, final CheckReport report) {
		// The finally block pairs this call with sessionFinished on every path, including
		// exceptions from building or running the checks.
		sessionActive(session);
		try {
			// The checks are rebuilt on each call because some of them bind the caller's session
			// or this particular template when they are created.
			return new ProcessTemplateCheckRunner(getChecks(session, template)).performCheck(template, new NodeRelations(template),
				report);
		} finally {
			sessionFinished(session);
		}
	}

	/**
	 * @param session the session of the caller
	 * @param template the template to check
	 * @return the checks in the order they run
	 */
	protected ProcessTemplateCheck[] getChecks(final SessionToken session, final Template template) {
		// The order of this list is the order in which the checks run: the structural checks come
		// first, then consistency, data flow, the other checks and the checks made before
		// deployment. The service-dependent checks and the activity check are appended after it.
		final List<ProcessTemplateCheck> checks = new ArrayList<>(Arrays.asList(new KF1Check(), new StartEndNodeCheck(),
			new KF2Check(), new KF3Check(), new KF4Check(), new KF4SyncCheck(), new KF5Check(), new KF7Check(), new NodeTypeCheck(),
			new EdgeStructureCheck(), new TopologicalSortingCheck(), new BranchIDCheck(), new SplitNodeCheck(),
			new CorrespondingBlockNodeCheck(), new NodeInternalConnectorCheck(), new TemplateInternalConnectorCheck(),
			new DataTypeConsistencyCheck(), new NamingConsistencyCheck(), new DfrdXorCheck(), new DecisionParameterCheck(),
			new EdgeAssignmentCheck(), new TemplateInputOutputCheck(), new ConnectorCheck(), new DisabledNonOptionalParameterCheck(),
			new NoParallelWriterExistsCheck(), new PublicDataElementCheck(), new SystemDataProducerCheck(),
			new UserDefinedTypeCheck(), new WriterExistsCheck(), new EdgeCodeCheck(), new FinishWithDefaultMeasureCheck(),
			new NodeAutoStartCheck(), new ParameterConfigurationCheck(), new TimeDataCheck(), new UserInstantiationCheck(),
			new DecisionActivityCheck(), new NullNodeCheck(), new NullNodeParameterCheck(), new UnusedDataElementCheck() {
				// its constructor is protected
			}));
		// Each registry lookup is wrapped on its own, so a missing service drops only the check
		// that needs it; a warning is logged and the remaining checks still run.
		try {
			checks.add(new ConsumerVariableCheck(this.registry.getModelFactory(ModelRegistryConstants.MODEL_FACTORY_PROCESS,
				ProcessModelFactory.class)));
		} catch (final ServiceNotKnownException e) {
			this.logger.warning("Without a process model factory the consumer variable check is left out: " + e.getMessage());
		}
		// The organisational model manager is looked up with the caller's session, and the check
		// also receives that session.
		try {
			checks.add(new StaffAssignmentRuleCheck(session,
				this.registry.getServiceOfType(session, ComponentTypes.COMPONENT_TYPE_ORG_MODEL_MANAGER, OrgModelManager.class)));
		} catch (final ServiceNotKnownException e) {
			this.logger.warning("Without an organisational model manager the staff assignment rule check is left out: "
				+ e.getMessage());
		}
		// The template manager is looked up by the type name "TemplateManager" as a general
		// service and then cast.
		try {
			final TemplateManager templates = (TemplateManager) this.registry.getServiceOfType(session,
				"TemplateManager", ADEPT2Service.class);
			// Only the template being checked is passed as the template array, along with the
			// service's session factory and URIs.
			checks.add(new LWPReferenceCheck(templates, new Template[] { template }, getSessionFactory(), getURIs()));
		} catch (final ServiceNotKnownException e) {
			this.logger.warning("Without a template manager the check of referenced subprocesses is left out: " + e.getMessage());
		}
		// The method reference adapts checkActivities to ProcessTemplateCheck. It is added last,
		// and only when component checks exist, so with none configured the activity walk never
		// happens.
		if (!this.componentChecks.isEmpty()) {
			checks.add(this::checkActivities);
		}
		return checks.toArray(new ProcessTemplateCheck[checks.size()]);
	}

	/**
	 * Runs the checks of executable components on the activities of their components.
	 *
	 * @param template the template
	 * @param relations the node relations of the template
	 * @param checkReport the report, may be {@code null}
	 * @return whether every activity passed
	 */
	private boolean checkActivities(final Template template, final NodeRelations relations, final CheckReport checkReport) {
		// If the caller gives no report, a local one is created. Its base is needed to build the
		// node identifiers, but its findings are dropped, and only the boolean result reaches the
		// caller.
		final CheckReport report = checkReport != null ? checkReport
			: new CheckReport(ProcessElementIdentifierTools.getTemplateIdentifier(template, null));
		boolean ret = true;
		for (final Node node : template.getNodes()) {
			// Nodes whose executable business process is not an Activity are skipped; this
			// includes a null one, because instanceof is false for null.
			if (node.getExecutableBusinessProcess() instanceof Activity) {
				final Activity activity = (Activity) node.getExecutableBusinessProcess();
				// Several component checks may share one component name, and each of them checks
				// the activity. If no name matches, the activity is not checked and does not
				// affect the result.
				for (final AbstractExecutableComponentCheck check : this.componentChecks) {
					if (check.getExecutableComponentName().equals(activity.getExecutableComponentName())) {
						// Using &= instead of returning early means every activity is checked even
						// after a failure, so the report collects all findings. For example,
						// results true, false, true leave ret false after all three checks have
						// run.
						ret &= check.performCheck(activity, report,
							ProcessElementIdentifierTools.getNodeIdentifier(report.getBase(), node));
					}
				}
			}
		}
		// The result is true when no node carries an Activity, or when no activity's component
		// name matches a configured check.
		return ret;
	}
}
