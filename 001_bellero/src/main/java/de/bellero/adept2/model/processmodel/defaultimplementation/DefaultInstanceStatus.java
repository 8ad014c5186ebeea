package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceMigrationStatus;
import de.bellero.adept2.model.processmodel.InstanceStatus;

import java.io.Serializable;
import java.util.UUID;

/**
 * The migration and execution status of a process instance.
 *
 * @param instanceID the instance ID
 * @param migrationStatus the migration status
 * @param migrationStatusDate when the migration status was set, -1 if unknown
 * @param migrationStatusComment the comment
 * @param executionStatus the execution status
 * @param executionStatusDate when the execution status was set, 0 if unknown
 * @param executionStatusComment the comment
 */
public record DefaultInstanceStatus(UUID instanceID, InstanceMigrationStatus migrationStatus, long migrationStatusDate,
	String migrationStatusComment, InstanceExecutionStatus executionStatus, long executionStatusDate,
	String executionStatusComment)
implements InstanceStatus, Serializable {
}
