/*
 * Checks that parameter references embedded in system-data values point to parameters their owner
 * actually offers. For the template and then for each of its nodes, every public no-argument
 * method annotated with SystemDataConsumer is called by reflection. References are pulled out of
 * the returned String, or out of every value of a returned map of PluginData. Each reference is
 * then matched against the parameter set that getParameters builds for that owner and method.
 * Unmatched references become FAILURE entries. Reflection errors are logged as SEVERE, and both
 * unmatched references and reflection errors make the result false.
 */
package de.bellero.adept2.core.checks.processmodel.dataflow;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.common.systemdata.SystemDataConsumer;
import de.bellero.adept2.model.common.systemdata.SystemDataTools;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConsumerVariableCheck implements ProcessTemplateCheck {

	private static final String ID = "Consumer Variable check";

	private static final String BUNDLE = "de.bellero.adept2.core.checks.processmodel.dataflow.PMDBundle";

	protected final Logger logger = LoggerTools.getLogger(ProcessTemplateCheck.class);

	/**
	 * Template is processed before Node. The helpers getObjectsForConsumerClass, getParameters and
	 * getAffectedElementForObject each handle exactly these two classes.
	 */
	private static final List<Class<?>> consumerClasses = Arrays.asList(new Class<?>[]{Template.class, Node.class});

	/**
	 * The factory is used only to turn named data elements into parameters for the template's
	 * special-case methods.
	 */
	private final ProcessModelFactory pmf;

	public ConsumerVariableCheck(ProcessModelFactory pmf) {
		this.pmf = pmf;
	}

	@Override
	public boolean performCheck(Template template, NodeRelations relations, CheckReport checkReport) {

		boolean allOK = true;

		for (Class<?> consumerClass : consumerClasses) {

			Set<Object> objects = getObjectsForConsumerClass(consumerClass, template);

			// getMethods returns public methods, including inherited ones, so annotated methods
			// declared in supertypes are checked as well.
			for (Method method : consumerClass.getMethods()) {
				SystemDataConsumer annotation = method.getAnnotation(SystemDataConsumer.class);
				if (null == annotation) {
					continue;
				}

				objectsLoop: for (Object o : objects) {

					// Annotated methods that take arguments are skipped for every object and are
					// never invoked.
					if (method.getParameterTypes().length > 0) {
						continue;
					}

					Object res;
					try {
						// A failed invocation marks the check as failed and moves on to the next
						// object; the remaining objects are still checked with the same method.
						res = method.invoke(o);
					} catch (IllegalArgumentException e) {
						allOK = false;
						handleReflectionException(method, e);
						continue objectsLoop;
					} catch (IllegalAccessException e) {
						allOK = false;
						handleReflectionException(method, e);
						continue objectsLoop;
					} catch (InvocationTargetException e) {
						allOK = false;
						handleReflectionException(method, e);
						continue objectsLoop;
					} catch (ClassCastException e) {
						allOK = false;
						handleReflectionException(method, e);
						continue objectsLoop;
					}

					// A null result holds no references, so it is neither a failure nor checked
					// further.
					if (null == res) {
						continue;
					}

					// The set of allowed parameters depends on both the owner object and the
					// method name, so it is rebuilt for each call.
					Set<ProcessModelParameter> parameters = getParameters(o, method);

					if (res instanceof String) {
						String paramString = (String) res;
						ParameterRef[] paramRefs = SystemDataTools.findParameterReferences(paramString);
						// The &= keeps a false result from an earlier reference or method, while
						// still running the check and reporting for this value.
						allOK &= checkParameterRefs(checkReport, o, parameters, paramRefs);

					} else if (res instanceof Map) {
						// The map values are taken to be PluginData. Each non-null string inside
						// each entry's plugin data is scanned on its own.
						@SuppressWarnings("unchecked")
						Map<String, PluginData> pluginDataMap = (Map<String, PluginData>) res;
						for (PluginData entry : pluginDataMap.values()) {
							for (String paramString : entry.getPluginData().values()) {
								if (null == paramString) {
									continue;
								}
								ParameterRef[] paramRefs = SystemDataTools.findParameterReferences(paramString);
								allOK &= checkParameterRefs(checkReport, o, parameters, paramRefs);
							}
						}
					} else {
						// A return type other than String or Map aborts the whole check instead of
						// being reported.
						throw new AssertionError("Unknown return type for a SystemDataConsumer: " + res.getClass());
					}
				}
			}
		}

		return allOK;
	}

	/**
	 * A reference counts as resolved as soon as any parameter in the set is compatible with it.
	 * Each unresolved reference yields one FAILURE entry, when a report is given, and one log
	 * line. An empty reference array returns true.
	 */
	private boolean checkParameterRefs(CheckReport checkReport, Object o, Set<ProcessModelParameter> parameters, ParameterRef[] paramRefs) {
		boolean allOK = true;
		// Without a report the log is the only output, so it is logged at WARNING; with a report
		// it drops to FINE.
		Level l = (null == checkReport) ? Level.WARNING : Level.FINE;
		for (ParameterRef paramRef : paramRefs) {
			boolean paramExists = false;
			for (ProcessModelParameter parameter : parameters) {
				if (SystemDataTools.isCompatibleParameter(paramRef, parameter)) {
					paramExists = true;
					break;
				}
			}
			if (!paramExists) {
				allOK = false;
				String msg = "NoExistingParameter";
				if (null != checkReport) {
					URI[] affectedElement = new URI[]{getAffectedElementForObject(checkReport.getBase(), o)};
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, ID, CheckReport.ResultType.FAILURE, affectedElement, msg, BUNDLE,
							ConsumerVariableCheck.class, paramRef);
				}
				msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, ConsumerVariableCheck.class, checkReport, paramRef);
				logger.log(l, msg);
			}
		}
		return allOK;
	}

	/**
	 * Only logs, at SEVERE and with the exception attached; the caller is responsible for setting
	 * the result to false.
	 */
	private void handleReflectionException(Method method, Exception e) {
		String message = String.format("An exception ocurred while calling the method %s#%s(): %s.", method.getDeclaringClass(), method.getName(),
				e.getMessage());
		logger.log(Level.SEVERE, message, e);
	}

	/**
	 * For Template the set holds just the checked template; for Node it holds all of its nodes. An
	 * unknown class is logged, and if assertions are off an empty set is returned, so no method is
	 * invoked for it.
	 */
	private Set<Object> getObjectsForConsumerClass(Class<?> consumerClass, Template template) {
		Set<Object> objects = new HashSet<>();
		if (consumerClass == Template.class) {
			objects.add(template);

		} else if (consumerClass == Node.class) {
			objects.addAll(template.getNodes());

		} else {
			String message = String.format("Unknown consumer class %s.", consumerClass);
			logger.severe(message);
			assert false : message;
		}
		return objects;
	}

	/**
	 * For template nodes and for other methods, the allowed set differs by case. Nodes may
	 * reference their SYSTEM_READ system parameters. Template methods may reference the template's
	 * READ parameters, except getInstanceNameTemplate and getPluginDatas, which may reference any
	 * named data element.
	 */
	private Set<ProcessModelParameter> getParameters(Object o, Method method) {
		Set<ProcessModelParameter> parameters = new HashSet<>();

		if (o instanceof Template) {
			Template template = (Template) o;

			if (!method.getName().equals("getInstanceNameTemplate") && !method.getName().equals("getPluginDatas")) {
				// Default case: only regular parameters
				parameters.addAll(template.getParameters(ActivityConstants.AccessType.READ));

			} else {
				// Special case: all named data elements are allowed
				for (DataElement dataElement : template.getDataElements()) {
					// Data elements with an empty name are left out of the allowed set.
					if (dataElement.getName().equals("")) {
						continue;
					}
					ProcessConstants.AdeptDataType dataType = dataElement.getDataType();
					String udtName = dataElement.getUDTName();
					// A UDT name is kept only for USERDEFINED data elements; every other type gets
					// null.
					if (dataType != ProcessConstants.AdeptDataType.USERDEFINED) {
						udtName = null;
					}
					// The parameter takes the element's name, description, type, UDT name,
					// identifier ID and virtual flag. The remaining flags are false and the
					// trailing arguments null.
					parameters.add(pmf.createProcessModelParameter(dataElement.getName(), dataElement.getDescription(), dataType, udtName,
							dataElement.getIdentifierID(), false, dataElement.isVirtual(), false, null, null, null, null));
				}
			}

		} else if (o instanceof Node) {
			parameters.addAll(((Node) o).getSystemParameters(ActivityConstants.AccessType.SYSTEM_READ));

		} else {
			String message = String.format("Unknown consumer class %s.", o.getClass());
			logger.severe(message);
			assert false : message;
		}
		return parameters;
	}

	/**
	 * A template maps to the report base URI itself, and a node maps to its identifier under that
	 * base. An unknown object falls back to the base after logging.
	 */
	private URI getAffectedElementForObject(URI base, Object o) {
		if (o instanceof Template) {
			return base;
		} else if (o instanceof Node) {
			return ProcessElementIdentifierTools.getNodeIdentifier(base, (Node) o);
		} else {
			String message = String.format("Unknown consumer class %s.", o.getClass());
			logger.severe(message);
			assert false : message;
			return base;
		}
	}
}
