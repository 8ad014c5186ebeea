package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.globals.EBPType;

import java.io.Serializable;
import java.net.URI;
import java.util.Map;
import java.util.UUID;

/**
 * A reference to an activity at a node of a process instance.
 *
 * @param type the kind of executable business process
 * @param instanceID the ID of the process instance
 * @param instanceLogID the ID of its log
 * @param baseTemplateID the ID of its base template
 * @param nodeID the node ID
 * @param iteration the iteration of the node
 * @param ecName the name of the executable component
 * @param guiContextID the GUI context ID
 * @param viewOnly whether the activity is only shown
 * @param executionManagerURIs the execution managers of the instance
 * @param runtimeManagerURIs the runtime managers executing the node
 * @param executionControlProperties the execution control properties
 * @param userAttributes the user attributes
 */
public record ADEPT2ActivityReference(EBPType type, UUID instanceID, UUID instanceLogID, UUID baseTemplateID,
	int nodeID, int iteration, String ecName, String guiContextID, boolean viewOnly, URI[] executionManagerURIs,
	URI[] runtimeManagerURIs, ExecutionControlProperties executionControlProperties,
	Map<String, String> userAttributes)
implements ADEPT2EBPReference, Serializable {
}
