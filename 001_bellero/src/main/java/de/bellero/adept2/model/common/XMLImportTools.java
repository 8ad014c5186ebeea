package de.bellero.adept2.model.common;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.ConfigurationDescription.ConfigurationEntry;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.XMLConstants;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.net.URI;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Reads the parts that the XML documents of the process model and of the activity model share.
 * Element and attribute names are those of {@link XMLConstants}:
 * <ul>
 * <li>user attributes: {@code <userAttribute name="n">value</userAttribute>} children;</li>
 * <li>a qualified agent: {@code agentID}, {@code agentName}, {@code orgPositionID},
 * {@code orgPositionName} and optionally {@code userSessionID} children;</li>
 * <li>URIs: {@code <uri>} children;</li>
 * <li>execution control properties: {@code isSuspensible}, {@code isResettable},
 * {@code isClosable} children, each {@code false} when absent;</li>
 * <li>class paths: {@code <classPath>} children, with an {@code origin} attribute where they are
 * separated by the layer they come from;</li>
 * <li>a configuration: {@code <configurationEntry name="n">value</configurationEntry>} children,
 * with the attributes {@code isNull}, {@code fixed}, {@code fromParameter} and
 * {@code fromConfiguration};</li>
 * <li>a configuration description: {@code <configurationEntry name="n">} children holding
 * description, data type and optional flag in this order, then {@code restriction},
 * {@code pluginDataContainer} and {@code userAttributes} elements;</li>
 * <li>plug-in data: {@code <pluginData extensionPoint="e" pluginID="p">} children holding
 * {@code <pluginDataEntry name="n">value</pluginDataEntry>} elements.</li>
 * </ul>
 */
public class XMLImportTools {

	/**
	 * @param element the element holding the user attributes
	 * @return the user attributes by name
	 */
	public static Map<String, String> getUserAttributes(final Element element) {
		final Map<String, String> ret = new HashMap<>();
		for (Element child = XMLHelperTools.getElement(element.getFirstChild()); child != null;
			child = XMLHelperTools.nextElement(child)) {
			ret.put(child.getAttribute(XMLConstants.userAttributeName), child.getTextContent());
		}
		return ret;
	}

	/**
	 * @param element the element holding the agent
	 * @return the agent
	 */
	public static QualifiedAgent getQualifiedAgent(final Element element) {
		final Element sessionID = XMLHelperTools.nextElement(element.getFirstChild(), XMLConstants.qaUserSessionID);
		return QualifiedAgent.create(Long.parseLong(getChildText(element, XMLConstants.qualifiedAgentID)),
			getChildText(element, XMLConstants.qualifiedAgentName),
			Long.parseLong(getChildText(element, XMLConstants.qualifiedOrgPositionID)),
			getChildText(element, XMLConstants.qualifiedOrgPositionName), sessionID == null ? null : sessionID.getTextContent());
	}

	/**
	 * @param element the element holding the URIs
	 * @return the URIs in document order
	 */
	public static URI[] getURIs(final Element element) {
		final List<URI> ret = new ArrayList<>();
		for (Element child = XMLHelperTools.getElement(element.getFirstChild()); child != null;
			child = XMLHelperTools.nextElement(child)) {
			ret.add(URI.create(child.getTextContent()));
		}
		return ret.toArray(new URI[ret.size()]);
	}

	/**
	 * @param element the element holding the properties
	 * @return the execution control properties
	 */
	public static ExecutionControlProperties getExecutionControlProperties(final Element element) {
		return new ExecutionControlProperties(Boolean.parseBoolean(getChildText(element, XMLConstants.ecpIsSuspensible)),
			Boolean.parseBoolean(getChildText(element, XMLConstants.ecpIsResettable)),
			Boolean.parseBoolean(getChildText(element, XMLConstants.ecpIsClosable)));
	}

	/**
	 * @param element the element holding the class path entries with their origins
	 * @return the class path entries per layer they come from
	 */
	public static Map<ActivityModelEntityType, List<String>> getSeparatedClassPath(final Element element) {
		final Map<ActivityModelEntityType, List<String>> ret = new EnumMap<>(ActivityModelEntityType.class);
		for (Element child = XMLHelperTools.getElement(element.getFirstChild()); child != null;
			child = XMLHelperTools.nextElement(child)) {
			ret.computeIfAbsent(ActivityModelEntityType.valueOf(child.getAttribute(XMLConstants.origin)), k -> new ArrayList<>())
				.add(child.getTextContent());
		}
		return ret;
	}

	/**
	 * @param element the element holding the class path entries
	 * @return the class path entries in document order
	 */
	public static List<String> getClassPath(final Element element) {
		final List<String> ret = new ArrayList<>();
		for (Element child = XMLHelperTools.getElement(element.getFirstChild()); child != null;
			child = XMLHelperTools.nextElement(child)) {
			ret.add(child.getTextContent());
		}
		return ret;
	}

	/**
	 * @param factory the factory creating the configuration
	 * @param element the element holding the entries
	 * @return the configuration
	 */
	public static Configuration getConfiguration(final CommonModelFactory factory, final Element element) {
		final ConfigurationData data = new ConfigurationData(element);
		return factory.createConfiguration(data.values);
	}

	/**
	 * @param factory the factory creating the configuration
	 * @param element the element holding the entries
	 * @return the activity configuration
	 */
	public static ActivityConfiguration getActivityConfiguration(final CommonModelFactory factory, final Element element) {
		final ConfigurationData data = new ConfigurationData(element);
		return factory.createActivityConfiguration(data.values, data.fromParameter, data.fromConfiguration, data.fixed);
	}

	/**
	 * @param factory the factory creating the configuration
	 * @param element the element holding the entries
	 * @return the activity configuration of a changeable model element
	 */
	public static ChangeableActivityConfiguration getChangeableActivityConfiguration(final ProcessModelFactory factory,
		final Element element) {
		final ConfigurationData data = new ConfigurationData(element);
		return factory.createChangeableActivityConfiguration(data.values, data.fromParameter, data.fromConfiguration, data.fixed);
	}

	/**
	 * @param factory the factory creating the description
	 * @param element the element holding the entries
	 * @return the configuration description
	 */
	public static ConfigurationDescription getConfigurationDescription(final CommonModelFactory factory, final Element element) {
		final Map<String, ConfigurationEntry> entries = new HashMap<>();
		for (Element child = XMLHelperTools.getElement(element.getFirstChild()); child != null;
			child = XMLHelperTools.nextElement(child)) {
			final String name = child.getAttribute(XMLConstants.name);
			Element entry = XMLHelperTools.getElement(child.getFirstChild());
			final String description = entry.getTextContent();
			entry = XMLHelperTools.nextElement(entry);
			final AdeptDataType dataType = AdeptDataType.valueOf(entry.getTextContent());
			entry = XMLHelperTools.nextElement(entry);
			final boolean optional = Boolean.parseBoolean(entry.getTextContent());
			final List<String> restrictions = new ArrayList<>();
			PluginDataContainer pluginData = null;
			Map<String, String> userAttributes = null;
			for (entry = XMLHelperTools.nextElement(entry); entry != null; entry = XMLHelperTools.nextElement(entry)) {
				if (XMLHelperTools.hasTagName(entry, XMLConstants.confEntryRestriction)) {
					restrictions.add(entry.getTextContent());
				} else if (XMLHelperTools.hasTagName(entry, XMLConstants.pluginDataContainer)) {
					pluginData = getPluginDataContainer(factory, entry);
				} else if (XMLHelperTools.hasTagName(entry, XMLConstants.userAttributes)) {
					userAttributes = getUserAttributes(entry);
				}
			}
			entries.put(name, factory.createConfigurationEntry(name, description, dataType, optional,
				restrictions.toArray(new String[restrictions.size()]), pluginData, userAttributes));
		}
		return factory.createConfigurationDescription(entries);
	}

	/**
	 * @param factory the factory creating the container
	 * @param element the element holding the plug-in data
	 * @return the plug-in data container
	 */
	public static PluginDataContainer getPluginDataContainer(final CommonModelFactory factory, final Element element) {
		final Map<String, Set<String>> supportedPlugins = new HashMap<>();
		final Map<String, PluginData> pluginDatas = new HashMap<>();
		for (Element child = XMLHelperTools.getElement(element.getFirstChild()); child != null;
			child = XMLHelperTools.nextElement(child)) {
			final String pluginID = child.getAttribute(XMLConstants.pluginDataPluginID);
			supportedPlugins.computeIfAbsent(child.getAttribute(XMLConstants.pluginDataExtensionPoint), k -> new HashSet<>())
				.add(pluginID);
			final Map<String, String> values = new HashMap<>();
			for (Element entry = XMLHelperTools.getElement(child.getFirstChild()); entry != null;
				entry = XMLHelperTools.nextElement(entry)) {
				values.put(entry.getAttribute(XMLConstants.pluginDataName), entry.getTextContent());
			}
			pluginDatas.put(pluginID, factory.createPluginData(pluginID, values));
		}
		return factory.createPluginDataContainer(supportedPlugins, pluginDatas);
	}

	/** @return the text of the first child element with this name */
	private static String getChildText(final Element element, final String name) {
		final Element child = XMLHelperTools.nextElement(element.getFirstChild(), name);
		return child == null ? null : child.getTextContent();
	}

	/** The entries of a configuration element, sorted by kind. */
	private static final class ConfigurationData {

		final Map<String, String> values = new HashMap<>();

		final Map<String, String> fromParameter = new HashMap<>();

		final Map<String, String> fromConfiguration = new HashMap<>();

		final Set<String> fixed = new HashSet<>();

		ConfigurationData(final Element element) {
			for (Element child = XMLHelperTools.getElement(element.getFirstChild()); child != null;
				child = XMLHelperTools.nextElement(child)) {
				final String name = child.getAttribute(XMLConstants.name);
				final boolean isNull = Boolean.parseBoolean(child.getAttribute(XMLConstants.isNull));
				if (Boolean.parseBoolean(child.getAttribute(XMLConstants.confIsFixed))) {
					this.fixed.add(name);
				}
				if (child.hasAttribute(XMLConstants.confFromParameter)) {
					this.fromParameter.put(name, isNull ? null : child.getAttribute(XMLConstants.confFromParameter));
				} else if (child.hasAttribute(XMLConstants.confFromConfiguration)) {
					this.fromConfiguration.put(name, isNull ? null : child.getAttribute(XMLConstants.confFromConfiguration));
				} else {
					this.values.put(name, isNull ? null : child.getTextContent());
				}
			}
		}
	}
}
