package de.bellero.adept2.model.globals;

import java.util.UUID;

/**
 * Constants of the process model: node, edge and block types, node states, data types and the
 * properties that the change operations update.
 */
public final class ProcessConstants {

	/** The identifier that a data element carries when it fits any parameter identifier. */
	public static final UUID UNIVERSAL_IDENTIFIER_ID = new UUID(0L, 1L);

	/** The identifier of a data element that has not been bound to a parameter identifier yet. */
	public static final UUID IDENTIFIER_NOT_SET = new UUID(0L, 0L);

	private ProcessConstants() {
	}

	/** The types of the nodes of a block-structured process graph. */
	public enum NodeType {
		/** An ordinary activity node. */
		NT_NORMAL,
		/** Opens a parallel block. */
		NT_AND_SPLIT,
		/** Closes a parallel block. */
		NT_AND_JOIN,
		/** Opens an exclusive block decided by edge codes. */
		NT_XOR_SPLIT,
		/** Closes an exclusive or a deferred exclusive block. */
		NT_XOR_JOIN,
		/** Opens a deferred exclusive block. */
		NT_DFRD_XOR_SPLIT,
		/** Opens a loop block. */
		NT_STARTLOOP,
		/** Closes a loop block. */
		NT_ENDLOOP,
		/** The start node of a process. */
		NT_STARTFLOW,
		/** The end node of a process. */
		NT_ENDFLOW
	}

	/** The states of a node in a process instance. */
	public enum NodeState {
		/** The node has not been activated yet. */
		NS_NOT_ACTIVATED,
		/** The node is activated. */
		NS_ACTIVATED,
		/** The node is activated, with its activation suppressed. */
		NS_ACTIVATED_SUPPR,
		/** The node has been completed. */
		NS_COMPLETED,
		/** The node has been enquired. */
		NS_ENQUIRED
	}

	/** The types of the edges between nodes. */
	public enum EdgeType {
		/** Control flow. */
		ET_CONTROL,
		/** Synchronisation between parallel branches. */
		ET_SYNC,
		/** The back edge of a loop, from its end to its start. */
		ET_LOOP
	}

	/** The kinds of blocks that can be inserted. */
	public enum BlockType {
		/** Parallel block. */
		AND_BLOCK,
		/** Exclusive block. */
		OR_BLOCK,
		/** Deferred exclusive block. */
		DFRD_XOR_BLOCK,
		/** Loop block. */
		LOOP_BLOCK
	}

	/** The data types of data elements and parameters. */
	public enum AdeptDataType {
		/** Truth value. */
		BOOLEAN(1),
		/** Date. */
		DATE(2),
		/** Floating point number. */
		FLOAT(3),
		/** Integer number. */
		INTEGER(4),
		/** Character string. */
		STRING(5),
		/** URI. */
		URI(6),
		/** User-defined type, named by a UDT name. */
		USERDEFINED(7);

		private final int code;

		AdeptDataType(final int code) {
			this.code = code;
		}

		/** @return the number that stands for the type where it is stored, e.g. in a database */
		public int getCode() {
			return this.code;
		}

		/**
		 * @param code the number of a type ({@link #getCode()})
		 * @return the type
		 * @throws IllegalArgumentException if no type has the number
		 */
		public static AdeptDataType valueOf(final int code) {
			for (final AdeptDataType type : values()) {
				if (type.code == code) {
					return type;
				}
			}
			throw new IllegalArgumentException("No data type has the code " + code + ".");
		}
	}

	/** The properties of a node that {@code UpdateNode} and {@code ChangePrimitives.updateNode} change. */
	public enum NodeProperty {
		/** The node ID. */
		ID,
		/** The name. */
		NAME,
		/** The description. */
		DESCRIPTION,
		/** The staff assignment rule. */
		STAFF_ASSIGNMENT_RULE,
		/** Whether the node starts automatically. */
		AUTO_START,
		/** The group name. */
		GROUP_NAME,
		/** The group execution context. */
		GROUP_EXECUTION_CONTEXT,
		/** The user attributes. */
		USER_ATTRIBUTE,
		/** The executable business process (activity) of the node. */
		EXECUTABLE_BUSINESS_PROCESS,
		/** The mapping of parameter names to connectors. */
		CONNECTOR_PARAMETER_MAPPING,
		/** The system parameters read by the node. */
		SYSTEM_READ_PARAMS,
		/** The system parameters written by the node. */
		SYSTEM_WRITE_PARAMS
	}

	/** The properties of a data edge. */
	public enum DataEdgeProperty {
		/** Whether the edge is optional. */
		OPTIONAL,
		/** The access type. */
		TYPE,
		/** The user attributes. */
		USER_ATTRIBUTE
	}

	/** The properties of a data element. */
	public enum DataElementProperty {
		/** The identifier ID. */
		IDENTIFIER
	}

	/** The properties of a template that {@code UpdateTemplate} changes. */
	public enum TemplateProperty {
		/** The name. */
		NAME,
		/** The description. */
		DESCRIPTION,
		/** The supervisor agent. */
		SUPERVISOR_AGENT,
		/** The process input parameters. */
		INPUT_PARAMETER,
		/** The process output parameters. */
		OUTPUT_PARAMETER
	}

	/** The properties of an instance that {@code UpdateInstance} changes. */
	public enum InstanceProperty {
		/** The name. */
		NAME,
		/** The supervisor agent. */
		SUPERVISOR_AGENT,
		/** The process input parameters. */
		INPUT_PARAMETER,
		/** The process output parameters. */
		OUTPUT_PARAMETER
	}

	/** The build-time states of a template. */
	public enum TemplateBuildtimeState {
		/** The template has been released. */
		RELEASED
	}

	/** The execution states of an instance that has ended. */
	public enum InstanceExecutionStatus {
		/** The instance has been closed. */
		CLOSED,
		/** The instance has failed. */
		FAILED,
		/** The instance has been aborted. */
		ABORTED,
		/** The instance has ended with an error. */
		ERROR
	}

	/**
	 * How a parameter of an executable business process that has no data element yet gets one when
	 * the process is assigned to a node.
	 */
	public enum DataMappingType {
		/** A new data element named and typed like the parameter is created and connected. */
		NEW_DATA_ELEMENT
	}

	/** How a node is executed. */
	public enum ExecutionMode {
		/** Executed in production. */
		PRODUCTION,
		/** Only shown, not executed. */
		VIEW_ONLY,
		/** Executed as a test of its component. */
		COMPONENT_TEST
	}

	/** The migration states of a process instance. */
	public enum InstanceMigrationStatus {
		/** Not migrated to another template. */
		NOT_MIGRATED,
		/** Migrated to another template. */
		MIGRATED,
		/** A migration was tried and failed. */
		MIGRATION_FAILED
	}

	/** How a template may be used as a subprocess. */
	public enum TemplateUsage {
		/** Not as a subprocess. */
		NOT_USABLE,
		/** As a subprocess referenced by other templates. */
		REFERENCED,
		/** As a subprocess embedded in other templates. */
		EMBEDDED
	}
}
