package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.model.common.ExecutionControlProperties;

import java.io.Serializable;
import java.net.URI;
import java.util.Map;
import java.util.UUID;

/**
 * A reference to a subprocess at a node of a process instance.
 *
 * @param instanceID the ID of the process instance
 * @param instanceLogID the ID of its log
 * @param baseTemplateID the ID of its base template
 * @param nodeID the node ID
 * @param iteration the iteration of the node
 * @param executionManagerURIs the execution managers of the instance
 * @param runtimeManagerURIs the runtime managers executing the node
 * @param executionControlProperties the execution control properties
 * @param userAttributes the user attributes
 */
public record LWPActivityReference(UUID instanceID, UUID instanceLogID, UUID baseTemplateID, int nodeID,
	int iteration, URI[] executionManagerURIs, URI[] runtimeManagerURIs,
	ExecutionControlProperties executionControlProperties, Map<String, String> userAttributes)
implements ADEPT2EBPReference, Serializable {
}
