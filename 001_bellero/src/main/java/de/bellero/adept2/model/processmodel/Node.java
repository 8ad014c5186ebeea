package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.common.systemdata.SystemDataConsumer;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A node of a process graph. Its parameters are reached through connectors: the parameters of its
 * executable business process ({@link AccessType#READ}, {@link AccessType#WRITE}) and its system
 * parameters ({@link AccessType#SYSTEM_READ}, {@link AccessType#SYSTEM_WRITE}). Connector IDs are
 * unique within the node. The getters marked {@link SystemDataConsumer} may hold parameter
 * references.
 */
public interface Node
extends LocalisedString, UserAttributeContainer, PluginDataContainer {

	/** @return the node ID */
	int getID();

	/** @return the name */
	@SystemDataConsumer
	String getName();

	/** @return the description */
	@SystemDataConsumer
	String getDescription();

	/** @return the staff assignment rule */
	@SystemDataConsumer
	String getStaffAssignmentRule();

	/** @return the group name */
	@SystemDataConsumer
	String getGroupName();

	/** @return the group execution context */
	String getGroupExecutionContext();

	/** @return whether the node starts automatically */
	boolean isAutoStartEnabled();

	/** @return the ID of the icon */
	UUID getIconID();

	/** @return the activity of the node, or {@code null} */
	ExecutableBusinessProcess getExecutableBusinessProcess();

	/** {@inheritDoc} */
	@Override
	@SystemDataConsumer
	Map<String, PluginData> getPluginDatas();

	/**
	 * @param type an access type
	 * @return the connectors of the node's parameters of this type, by parameter name
	 */
	Map<String, Integer> getConnectorMapping(AccessType type);

	/**
	 * @param parameterName a parameter name
	 * @param type an access type
	 * @return the connector of the parameter, {@link Integer#MIN_VALUE} if there is none
	 */
	int getConnector(String parameterName, AccessType type);

	/**
	 * @param connectorID a connector
	 * @return the name of its parameter, or {@code null}
	 */
	String getParameterName(int connectorID);

	/**
	 * @param name a parameter name
	 * @param type {@link AccessType#SYSTEM_READ} or {@link AccessType#SYSTEM_WRITE}
	 * @return the system parameter, or {@code null}
	 */
	ProcessModelParameter getSystemParameter(String name, AccessType type);

	/**
	 * @param type {@link AccessType#SYSTEM_READ} or {@link AccessType#SYSTEM_WRITE}
	 * @return the system parameters of this type
	 */
	Set<ProcessModelParameter> getSystemParameters(AccessType type);
}
