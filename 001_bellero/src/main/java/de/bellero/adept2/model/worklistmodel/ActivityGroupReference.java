package de.bellero.adept2.model.worklistmodel;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;

/**
 * A reference to a group of activities that are worked on together.
 *
 * @param groupID the ID of the group
 * @param groupName the name of the group
 * @param groupExecutionContext the group execution context, or {@code null}
 * @param userAttributes the user attributes
 */
public record ActivityGroupReference(UUID groupID, String groupName, String groupExecutionContext,
	Map<String, String> userAttributes)
implements ActivityReference, Serializable {
}
