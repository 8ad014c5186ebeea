package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A node of the in-memory model; the template changes its values.
 */
public class DefaultNode
extends AbstractModelElement
implements Node {

	private static final long serialVersionUID = 1L;

	final int id;

	String name;

	String description;

	String staffAssignmentRule;

	ExecutableBusinessProcess executableBusinessProcess;

	boolean autoStart;

	private final UUID iconID;

	String groupName;

	String groupExecutionContext;

	/** The connectors per access type, by parameter name. */
	final Map<AccessType, Map<String, Integer>> connectors = new EnumMap<>(AccessType.class);

	/** The system parameters per system access type. */
	final Map<AccessType, Set<ProcessModelParameter>> systemParameters = new EnumMap<>(AccessType.class);

	/**
	 * @param id the node ID
	 * @param name the name
	 * @param description the description
	 * @param staffAssignmentRule the staff assignment rule
	 * @param executableBusinessProcess the activity, or {@code null}
	 * @param autoStart whether the node starts automatically
	 * @param iconID the icon ID
	 * @param groupName the group name
	 * @param groupExecutionContext the group execution context
	 * @param connectorMapping the connectors per access type and parameter name, may be {@code null}
	 * @param nodeParameters the system parameters per access type, may be {@code null}
	 * @param supportedPlugins the supported plug-ins, may be {@code null}
	 * @param pluginDatas the plug-in data, may be {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 */
	public DefaultNode(final int id, final String name, final String description, final String staffAssignmentRule,
		final ExecutableBusinessProcess executableBusinessProcess, final boolean autoStart, final UUID iconID,
		final String groupName, final String groupExecutionContext, final Map<AccessType, Map<String, Integer>> connectorMapping,
		final Map<AccessType, Set<ProcessModelParameter>> nodeParameters, final Map<String, Set<String>> supportedPlugins,
		final Map<String, PluginData> pluginDatas, final Map<String, String> userAttributes) {
		super(supportedPlugins, pluginDatas, userAttributes);
		this.id = id;
		this.name = name;
		this.description = description;
		this.staffAssignmentRule = staffAssignmentRule;
		this.executableBusinessProcess = executableBusinessProcess;
		this.autoStart = autoStart;
		this.iconID = iconID;
		this.groupName = groupName;
		this.groupExecutionContext = groupExecutionContext;
		for (final AccessType type : AccessType.values()) {
			this.connectors.put(type, new LinkedHashMap<>());
		}
		for (final AccessType type : AccessType.systemRelatedValues()) {
			this.systemParameters.put(type, new LinkedHashSet<>());
		}
		if (connectorMapping != null) {
			for (final Map.Entry<AccessType, Map<String, Integer>> entry : connectorMapping.entrySet()) {
				this.connectors.get(entry.getKey()).putAll(entry.getValue());
			}
		}
		if (nodeParameters != null) {
			for (final Map.Entry<AccessType, Set<ProcessModelParameter>> entry : nodeParameters.entrySet()) {
				if (this.systemParameters.containsKey(entry.getKey()) && entry.getValue() != null) {
					this.systemParameters.get(entry.getKey()).addAll(entry.getValue());
				}
			}
		}
	}

	/**
	 * Copies a node under another ID.
	 *
	 * @param id the ID of the copy
	 * @param other the node to copy
	 */
	DefaultNode(final int id, final Node other) {
		this(id, other.getName(), other.getDescription(), other.getStaffAssignmentRule(), other.getExecutableBusinessProcess(),
			other.isAutoStartEnabled(), other.getIconID(), other.getGroupName(), other.getGroupExecutionContext(), null, null,
			other.getSupportedPlugins(), other.getPluginDatas(), other.getUserAttributes());
		for (final AccessType type : AccessType.values()) {
			this.connectors.get(type).putAll(other.getConnectorMapping(type));
		}
		for (final AccessType type : AccessType.systemRelatedValues()) {
			this.systemParameters.get(type).addAll(other.getSystemParameters(type));
		}
	}

	@Override
	public int getID() {
		return this.id;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	@Override
	public String getStaffAssignmentRule() {
		return this.staffAssignmentRule;
	}

	@Override
	public String getGroupName() {
		return this.groupName;
	}

	@Override
	public String getGroupExecutionContext() {
		return this.groupExecutionContext;
	}

	@Override
	public boolean isAutoStartEnabled() {
		return this.autoStart;
	}

	@Override
	public UUID getIconID() {
		return this.iconID;
	}

	@Override
	public ExecutableBusinessProcess getExecutableBusinessProcess() {
		return this.executableBusinessProcess;
	}

	@Override
	public Map<String, Integer> getConnectorMapping(final AccessType type) {
		return new LinkedHashMap<>(this.connectors.get(type));
	}

	@Override
	public int getConnector(final String parameterName, final AccessType type) {
		final Integer connector = this.connectors.get(type).get(parameterName);
		return connector == null ? Integer.MIN_VALUE : connector.intValue();
	}

	@Override
	public String getParameterName(final int connectorID) {
		for (final Map<String, Integer> mapping : this.connectors.values()) {
			for (final Map.Entry<String, Integer> entry : mapping.entrySet()) {
				if (entry.getValue().intValue() == connectorID) {
					return entry.getKey();
				}
			}
		}
		return null;
	}

	@Override
	public ProcessModelParameter getSystemParameter(final String parameterName, final AccessType type) {
		return findParameter(getSystemParameters(type), parameterName);
	}

	@Override
	public Set<ProcessModelParameter> getSystemParameters(final AccessType type) {
		final Set<ProcessModelParameter> parameters = this.systemParameters.get(type);
		return parameters == null ? new LinkedHashSet<>() : new LinkedHashSet<>(parameters);
	}

	/** @return the name and the ID, the text of the node in messages */
	@Override
	public String toString() {
		return String.format("'%s' (%d)", this.name, this.id);
	}
}
