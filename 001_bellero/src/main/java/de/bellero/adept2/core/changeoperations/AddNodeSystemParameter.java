package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.common.systemdata.SystemDataConsumer;
import de.bellero.adept2.model.common.systemdata.SystemDataTools;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeProperty;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class represents the AddNodeSystemParameter Change Operation.
 * 
 */
public class AddNodeSystemParameter
{

	private static final String MY_INSTANCE_NAME = "AddNodeSystemParameter";

	protected static final Logger logger = LoggerTools.getLogger(AddNodeSystemParameter.class);
	private static final String CHECK_ID = "Add Node System Parameter";
	private static final String BUNDLE = "de.bellero.adept2.core.changeoperations.COBundle";

	/**
	 * Checks whether a system parameter can be added to a node.
	 * 
	 * @param template
	 *            the template
	 * @param nodeID
	 *            id of the node that the system parameter will be added to
	 * @param type
	 *            the type of the parameter access (read or write).
	 * @param parameter
	 *            the system parameter
	 * @return {@code true} iff the Change Operation can be applied
	 */
	public static boolean isPossible(Template template, int nodeID, AccessType type,
			ProcessModelParameter parameter)
	{
		return isPossible(template, nodeID, type, parameter, (CheckReport) null);
	}

	/**
	 * Checks whether a system parameter can be added to a node.
	 * 
	 * @param template
	 *            the template
	 * @param nodeID
	 *            id of the node that the system parameter will be added to
	 * @param type
	 *            the type of the parameter access (read or write).
	 * @param parameter
	 *            the system parameter
	 * @return {@code true} iff the Change Operation can be applied
	 */
	public static boolean isPossible(Template template, int nodeID, AccessType type,
			ProcessModelParameter parameter, CheckReport checkReport)
	{
		boolean possible = true;

		// A failure here does not stop the checks, so further failures can still be added to the
		// report. The later early returns only cut this short for a missing node, a name clash or
		// a missing reference.
		if (!enoughParameter(template, type, nodeID, parameter, checkReport))
		{
			possible = false;
		}

		Node node = template.getNode(nodeID);
		// the node or the parameter does not exist (already reported)
		if (node == null || parameter == null)
		{
			return false;
		}

		// there is already a system parameter with this
		// name and access type on the node
		if (node.getSystemParameter(parameter.getName(), type) != null)
		{
			return false;
		}

		// Check if the node contains a SystemDataConsumer that consumes the given
		// system parameter.

		Method[] methods = Node.class.getMethods();
		boolean found = false;

		String parameterName = parameter.getName();
		found = parameterReferenceExists(node, methods, parameterName);

		// The parameter must already be referenced in the node's consumer data before it may be
		// added as a system parameter.
		if (!found)
		{
			if (checkReport != null)
			{
				URI[] affectedElements = new URI[] { ProcessElementIdentifierTools
						.getNodeIdentifier(checkReport.getBase(), node) };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
						CheckReport.ResultType.FAILURE, affectedElements,
						"ParameterNotReferenced", BUNDLE, AddNodeSystemParameter.class, parameter);
			}
			return false;
		}

		return possible;
	}

	/**
	 * Invokes every public no-argument method of object annotated with SystemDataConsumer and
	 * reports whether any returned text references parameterName. Only String and Map<String,
	 * PluginData> results are supported. A consumer that throws, returns null or is not a method
	 * of object is logged as SEVERE and skipped, so it never counts as a reference. Any other
	 * non-null return type raises AssertionError, which is not caught here.
	 */
	public static boolean parameterReferenceExists(Object object, Method[] methods,
			String parameterName)
	{
		boolean found = false;
		// only look for method parameters that consume data
		for (Method method : methods)
		{

			// Only getters can be invoked without arguments. Methods with parameters are skipped.
			if (method.isAnnotationPresent(SystemDataConsumer.class)
					&& method.getParameterTypes().length <= 0)
			{
				try
				{
					Object res = method.invoke(object);

					if (res instanceof String)
					{
						String value = (String) res;

						// find system parameters in the read string
						// and compare it with the current parameter
						ParameterRef[] refs = SystemDataTools.findParameterReferences(value);
						
						// stop the for loop if the parameter is found
						if (parameterExists(parameterName, refs)) {
							found = true;
							break;
						}

						if (found)
						{
							break;
						}
					}
					else if (res instanceof Map)
					{
						// The values are assumed to be PluginData. Any other value causes a
						// ClassCastException, which is logged below like any other failing
						// consumer.
						@SuppressWarnings("unchecked")
						Map<String, PluginData> pluginDataMap = (Map<String, PluginData>) res;
						for (PluginData entry : pluginDataMap.values())
						{
							for (String paramString : entry.getPluginData().values())
							{
								// don't proceed if no data exists
								if (paramString == null)
								{
									continue;
								}

								// do the test for a single string
								ParameterRef[] refs = SystemDataTools
										.findParameterReferences(paramString);

								// stop the for loop if the parameter is found
								if (parameterExists(parameterName, refs)) {
									// Leaves the innermost loop. The checks on found below also
									// leave the plugin and method loops.
									found = true;
									break;
								}
							}
							
							// stop the for loop if the parameter is found
							if (found)
							{
								break;
							}
						}

						// stop the for loop if the parameter is found
						if (found)
						{
							break;
						}
					}
					else
					{
						throw new AssertionError(
								"Unknown return type for a SystemDataConsumer: " + res.getClass());
					}

				}
				catch (Exception e)
				{
					// Note: the invocations can never result in IllegalArgumentException or
					// IllegalAccessException, since no method parameters are expected;
					// in any other case log the problem and continue
					String msg = "Could not retrieve value of consumer '%s'!";
					msg = String.format(msg, method.toString());
					logger.log(Level.SEVERE, msg, e);
				}
			}
		}

		return found;
	}

	/**
	 * Exact, case-sensitive name comparison. An empty refs array yields false.
	 */
	private static boolean parameterExists(String parameterName, ParameterRef[] refs)
	{
		boolean found = false;
		for (ParameterRef ref : refs)
		{
			if (ref.getName().equals(parameterName))
			{
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * This method checks if the operation is applicable on an instance node.
	 * 
	 * @param instance
	 *            the instance
	 * @param nodeID
	 *            id of the node that the system parameter will be added to
	 * @param type
	 *            the type of the parameter access (read or write).
	 * @param parameter
	 *            the system parameter
	 * 
	 * @return {@code true} iff the Change Operation can be applied
	 */
	public static boolean isPossible(Instance instance, int nodeID, AccessType type,
			ProcessModelParameter parameter)
	{
		return isPossible(instance, nodeID, type, parameter, (CheckReport) null);
	}

	/**
	 * This method checks if the operation is applicable on an instance node.
	 * 
	 * @param instance
	 *            the instance
	 * @param nodeID
	 *            id of the node that the system parameter will be added to
	 * @param type
	 *            the type of the parameter access (read or write).
	 * @param parameter
	 *            the system parameter
	 * @param checkReport
	 * 
	 * @return {@code true} iff the Change Operation can be applied
	 */
	public static boolean isPossible(Instance instance, int nodeID, AccessType type,
			ProcessModelParameter parameter, CheckReport checkReport)
	{
		// Only changeable instances can be modified. The report points at the base URI because no
		// node has been checked yet.
		if (!(instance instanceof ChangeableInstance))
		{
			if (checkReport != null)
			{
				URI[] affectedElements = new URI[] { checkReport.getBase() };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
						CheckReport.ResultType.FAILURE, affectedElements,
						"InstanceNotOfTypeChangeableInstance", BUNDLE, AddNodeSystemParameter.class,
						NonLocalisedString.nonLoc(instance.getClass()));
			}
			return false;
		}

		Template template = instance.getTemplate();

		// Returns at once, unlike the template variant, so the node state check below never runs
		// on a missing node.
		if (!enoughParameter(template, type, nodeID, parameter, checkReport))
		{
			return false;
		}

		// Only nodes that are activated, activated-suppressed or not yet activated may be changed.
		// Any other state is rejected.
		if (instance.getNodeState(nodeID) != NodeState.NS_ACTIVATED
				&& instance.getNodeState(nodeID) != NodeState.NS_ACTIVATED_SUPPR
				&& instance.getNodeState(nodeID) != NodeState.NS_NOT_ACTIVATED)
		{
			if (checkReport != null)
			{
				URI[] affectedElements = new URI[] { ProcessElementIdentifierTools
						.getNodeIdentifier(checkReport.getBase(), template.getNode(nodeID),
								"NodeState") };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
						CheckReport.ResultType.FAILURE, affectedElements, "NodeOperation",
						BUNDLE, AddNodeSystemParameter.class, template.getNode(nodeID),
						NonLocalisedString.nonLoc(instance.getNodeState(nodeID)));
			}
			return false;
		}

		// static checks
		return isPossible(template, nodeID, type, parameter, checkReport);
	}

	/**
	 * Adds a system parameter to a node.
	 * 
	 * @param session
	 *            the current caller context
	 * @param template
	 *            the template that is changeable
	 * @param nodeID
	 *            id of the node that the system parameter will be added to
	 * @param type
	 *            the type of the parameter access (read or write).
	 * @param parameter
	 *            the system parameter
	 */
	public static void performOperation(SessionToken session, ChangeableTemplate template,
			int nodeID, AccessType type, ProcessModelParameter parameter)
	{
		performOperation(session, template, nodeID, type, parameter, (UpdateManager) null);
	}

	/**
	 * Adds a system parameter to a node of a {@link ChangeableTemplate}, notifying the given
	 * update manager.
	 */
	public static void performOperation(SessionToken session, ChangeableTemplate template,
			int nodeID, AccessType type, ProcessModelParameter parameter,
			UpdateManager updateManager)
	{
		performOperation(session, (ChangePrimitives) template, nodeID, type, parameter,
				updateManager);
	}

	/**
	 * Adds a system parameter to a node.
	 * 
	 * @param session
	 *            the current caller context
	 * @param instance
	 *            the instance that is changeable
	 * @param nodeID
	 *            id of the node that the system parameter will be added to
	 * @param type
	 *            the type of the parameter access (read or write).
	 * @param parameter
	 *            the system parameter
	 */
	public static void performOperation(SessionToken session, ChangeableInstance instance,
			int nodeID, AccessType type, ProcessModelParameter parameter)
	{
		performOperation(session, instance, nodeID, type, parameter, (UpdateManager) null);
	}

	public static void performOperation(SessionToken session, ChangeableInstance instance,
			int nodeID, AccessType type, ProcessModelParameter parameter,
			UpdateManager updateManager)
	{
		performOperation(session, (ChangePrimitives) instance, nodeID, type, parameter,
				updateManager);
	}

	protected static void performOperation(SessionToken session, ChangePrimitives processGraph,
			int nodeID, AccessType type, ProcessModelParameter parameter, UpdateManager updateManager)
	{
		Template template;
		// For an instance, lookups use its template, but the change itself is applied to the
		// instance passed in.
		if (processGraph instanceof ChangeableInstance)
		{
			template = ((ChangeableInstance) processGraph).getTemplate();
		}
		else
		{
			// Anything that is not a ChangeableInstance must be a ChangeableTemplate, or this cast
			// fails.
			template = (ChangeableTemplate) processGraph;
		}

		// there is already a system parameter with this
		// name and access type on the node
		if (template.getNode(nodeID).getSystemParameter(parameter.getName(), type) != null)
		{
			String msg = "the system parameter '%s' of type '%s' already exists at node #%d";
			msg = String.format(msg, parameter.getName(), type, nodeID);
			throw new RuntimeException(msg);
		}

		ProcessModelFactory pmf;
		try
		{
			// An unknown factory service is rethrown as an unchecked exception.
			pmf = ModelFactoryRegistry.getModelFactoryRegistry()
					.getProcessModelFactory(MY_INSTANCE_NAME);
		}
		catch (ServiceNotKnownException snke)
		{
			throw new RTServiceNotKnownException(snke);
		}

		// The new set holds the node's current parameters of this access type plus the new one, so
		// the update carries the complete resulting set. Copying keeps the node's own set
		// unchanged.
		Map<AccessType, Set<ProcessModelParameter>> systemParams = new HashMap<>();
		Set<ProcessModelParameter> params = new HashSet<>(
				template.getNode(nodeID).getSystemParameters(type));
		params.add(parameter);

		systemParams.put(type, params);

		// The node is built with the same ID and only the system parameters set. It only carries
		// the parameter set passed to UpdateNode.
		Node dummyNode = pmf.createNode(nodeID, "", "", "", null, false, null, null, null, null,
				systemParams, null, null, null);

		NodeProperty property;

		// Every type other than SYSTEM_READ is treated as write. Only isPossible restricts the
		// type to read or write.
		if (type == AccessType.SYSTEM_READ)
		{
			property = NodeProperty.SYSTEM_READ_PARAMS;
		}
		else
		{
			property = NodeProperty.SYSTEM_WRITE_PARAMS;
		}

		UpdateNode.performOperation(processGraph, dummyNode, updateManager, property);
	}

	/**
	 * Checks whether the changes of this operation can be realized. Implements condition checks that
	 * are equal for <em> changeableTemplates</em> and <em> changeableInstances </em>.
	 * 
	 * @param template
	 *            the changeable template, e.g. a migrated changeableInstance
	 * @param nodeID
	 *            id of the node that the system parameter will be added to
	 * @param type
	 *            the type of the parameter access (read or write).
	 * @param parameter
	 *            the system parameter
	 * @param checkReport
	 * @return {@code true} iff the Change Operation can be applied
	 */
	private static boolean enoughParameter(Template template, AccessType type, int nodeID,
			ProcessModelParameter parameter, CheckReport checkReport)
	{
		// ====================================
		// StaticPrimitivePreconditionCheck
		// ====================================

		// no Node on the given ID exists
		if (template.getNode(nodeID) == null)
		{
			if (checkReport != null)
			{
				// The node does not exist, so there is no element to point at.
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
						CheckReport.ResultType.FAILURE, new URI[0], "TemplateNotContainNode",
						BUNDLE, AddNodeSystemParameter.class, NonLocalisedString.nonLoc(nodeID));
			}
			return false;
		}

		// The type of the parameter access is neither READ nor WRITE
		if (type != AccessType.SYSTEM_READ && type != AccessType.SYSTEM_WRITE)
		{
			if (checkReport != null)
			{
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
						CheckReport.ResultType.FAILURE, new URI[0], "AccessType", BUNDLE,
						AddNodeSystemParameter.class);
			}
			return false;
		}

		// The node already contains this system parameter with the same AccessType
		if (template.getNode(nodeID).getSystemParameters(type) != null && template
				.getNode(nodeID).getSystemParameters(type).contains(parameter))
		{
			if (checkReport != null)
			{
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
						CheckReport.ResultType.FAILURE, new URI[0],
						"NodeContainsSystemParameter", BUNDLE, AddNodeSystemParameter.class);
			}
			return false;
		}

		return true;
	}

}
