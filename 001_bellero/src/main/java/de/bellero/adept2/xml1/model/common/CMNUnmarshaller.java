package de.bellero.adept2.xml1.model.common;

import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.CommonModelFactory;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.XMLImportTools;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.ActivityConstants.LocallyOverrideableActivityAttribute;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.XMLConstants;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.xml.XMLHelperTools;
import de.bellero.adept2.xml1.util.BasicUnmarshaller;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the parts of the xml1 documents that the models share. Parameter values are read as by
 * {@link BasicUnmarshaller}; configurations, their descriptions, plug-in data, execution control
 * properties and class paths have the form that {@link XMLImportTools} reads.
 */
public class CMNUnmarshaller
extends BasicUnmarshaller {

	/**
	 * @param node the node whose element children name the parameters in a {@code name} and give
	 *          their types in a {@code type} attribute
	 * @return the types by parameter name
	 */
	public static Map<String, AdeptDataType> unmarshalParameterTypes(final Node node) {
		final Map<String, AdeptDataType> ret = new HashMap<>();
		for (Element child = XMLHelperTools.getElement(node.getFirstChild()); child != null;
			child = XMLHelperTools.nextElement(child)) {
			ret.put(child.getAttribute("name"), AdeptDataType.valueOf(child.getAttribute("type")));
		}
		return ret;
	}

	/**
	 * @param factory the factory creating the container
	 * @param node the node holding the plug-in data
	 * @return the plug-in data container
	 */
	public static PluginDataContainer unmarshalPluginDataContainer(final CommonModelFactory factory, final Node node) {
		return XMLImportTools.getPluginDataContainer(factory, (Element) node);
	}

	/**
	 * @param factory the factory creating the configuration
	 * @param node the node holding the entries
	 * @return the configuration
	 */
	public static Configuration unmarshalConfiguration(final CommonModelFactory factory, final Node node) {
		return XMLImportTools.getConfiguration(factory, (Element) node);
	}

	/**
	 * @param factory the factory creating the configuration
	 * @param node the node holding the entries
	 * @return the activity configuration
	 */
	public static ActivityConfiguration unmarshalActivityConfiguration(final CommonModelFactory factory, final Node node) {
		return XMLImportTools.getActivityConfiguration(factory, (Element) node);
	}

	/**
	 * @param factory the factory creating the description
	 * @param node the node holding the entries
	 * @return the configuration description
	 */
	public static ConfigurationDescription unmarshalConfigurationDescription(final CommonModelFactory factory,
		final Node node) {
		return XMLImportTools.getConfigurationDescription(factory, (Element) node);
	}

	/**
	 * @param node the node holding the properties
	 * @return the execution control properties
	 */
	public static ExecutionControlProperties unmarshalExecCtrlProp(final Node node) {
		return XMLImportTools.getExecutionControlProperties((Element) node);
	}

	/**
	 * @param node the node holding the class path entries with their origins
	 * @return the class path entries per layer they come from
	 */
	public static Map<ActivityModelEntityType, List<String>> unmarshalSeparatedClassPaths(final Node node) {
		return XMLImportTools.getSeparatedClassPath((Element) node);
	}

	/**
	 * @param node the node holding the name of a constant
	 * @return the class loader usage
	 */
	public static ClassLoaderUsage unmarshalClassLoaderUsage(final Node node) {
		return ClassLoaderUsage.valueOf(node.getTextContent());
	}

	/**
	 * @param node the node holding the name of a constant
	 * @return the parameter change policy
	 */
	public static ParameterChangePolicy unmarshalParameterChangePolicy(final Node node) {
		return ParameterChangePolicy.valueOf(node.getTextContent());
	}

	/**
	 * Sets the origin of an attribute from the {@code origin} attribute of its element, if that is
	 * given.
	 *
	 * @param origins the origins by attribute
	 * @param attribute the attribute the element holds
	 * @param element the element
	 */
	public static void setOrigin(final Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> origins,
		final LocallyOverrideableActivityAttribute attribute, final Element element) {
		final String origin = element.getAttribute(XMLConstants.origin);
		if (StringTools.hasValue(origin)) {
			origins.put(attribute, ActivityModelEntityType.valueOf(origin));
		}
	}
}
