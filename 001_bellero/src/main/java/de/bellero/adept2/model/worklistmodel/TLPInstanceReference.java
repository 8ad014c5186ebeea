package de.bellero.adept2.model.worklistmodel;

import java.io.Serializable;
import java.net.URI;
import java.util.Map;
import java.util.UUID;

/**
 * A reference to a top-level process instance.
 *
 * @param instanceID the ID of the process instance
 * @param instanceLogID the ID of its log
 * @param executionManagerURIs the execution managers of the instance
 * @param baseTemplateID the ID of its base template
 * @param userAttributes the user attributes
 */
public record TLPInstanceReference(UUID instanceID, UUID instanceLogID, URI[] executionManagerURIs,
	UUID baseTemplateID, Map<String, String> userAttributes)
implements ActivityReference, Serializable {
}
