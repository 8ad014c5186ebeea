package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;

import java.io.Serializable;
import java.net.URI;
import java.util.UUID;

/**
 * Identifies the execution of an executable business process.
 *
 * @param type the kind of executable business process
 * @param instanceID the ID of the process instance
 * @param instanceLogID the ID of the instance's log, may be {@code null}
 * @param baseTemplateID the ID of the instance's base template
 * @param nodeID the node ID
 * @param nodeIteration the iteration of the node
 * @param executionManagerURIs the execution managers of the instance
 * @param runtimeManagerURIs the runtime managers executing the node, may be {@code null}
 */
public record DefaultEBPInstanceReference(EBPType type, UUID instanceID, UUID instanceLogID, UUID baseTemplateID, int nodeID,
	int nodeIteration, URI[] executionManagerURIs, URI[] runtimeManagerURIs)
implements EBPInstanceReference, Serializable {

	@Override
	public UUID getInstanceID() {
		return this.instanceID;
	}

	@Override
	public int getNodeID() {
		return this.nodeID;
	}

	@Override
	public int getNodeIteration() {
		return this.nodeIteration;
	}

	@Override
	public UUID getInstanceLogId() {
		return this.instanceLogID;
	}

	@Override
	public UUID getBaseTemplateID() {
		return this.baseTemplateID;
	}
}
