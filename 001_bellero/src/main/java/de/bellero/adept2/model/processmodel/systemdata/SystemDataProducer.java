package de.bellero.adept2.model.processmodel.systemdata;

import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.SystemDataConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.defaultimplementation.DefaultProcessModelParameter;

import java.util.UUID;

/**
 * The system data a node can produce, each with the system parameter that writes it.
 */
public enum SystemDataProducer
implements LocalisedString {

	/** The ID of the agent who started the instance. */
	INSTANCE_INITIATOR_AGENT_ID("InstanceInitiatorAgentID", "The ID of the agent who started the instance",
		SystemDataConstants.IDENTIFIER_ID_INSTANCE_INITIATOR_AGENT),

	/** The ID of the agent who performed the node. */
	NODE_PERFORMING_AGENT_ID("NodePerformingAgentID", "The ID of the agent who performed the node",
		SystemDataConstants.IDENTIFIER_ID_NODE_PERFORMING_AGENT);

	private final ProcessModelParameter parameter;

	SystemDataProducer(final String name, final String description, final UUID identifierID) {
		this.parameter = new DefaultProcessModelParameter(name, description, AdeptDataType.INTEGER, null, identifierID, false,
			false, false, null, null, null, null);
	}

	/**
	 * @param identifierID an identifier ID
	 * @return the producer of the system data with this identifier ID, or {@code null}
	 */
	public static SystemDataProducer getProducerForIdentifierID(final UUID identifierID) {
		for (final SystemDataProducer producer : values()) {
			if (producer.parameter.getIdentifierID().equals(identifierID)) {
				return producer;
			}
		}
		return null;
	}

	/** @return the properties of the system parameter that writes the data */
	public ProcessModelParameter getParameterProperties() {
		return this.parameter;
	}
}
