package de.bellero.adept2.model.globals;

/**
 * Constants of activities and their parameters.
 */
public final class ActivityConstants {

	private ActivityConstants() {
	}

	/** How a node or an activity accesses a data element or a parameter. */
	public enum AccessType {
		/** Reads an activity input. */
		READ,
		/** Writes an activity output. */
		WRITE,
		/** Reads a system parameter of the node. */
		SYSTEM_READ,
		/** Writes a system parameter of the node. */
		SYSTEM_WRITE;

		/** @return the access types of activity parameters ({@link #READ}, {@link #WRITE}) */
		public static AccessType[] activityRelatedValues() {
			return new AccessType[] { READ, WRITE };
		}

		/** @return the access types of system parameters ({@link #SYSTEM_READ}, {@link #SYSTEM_WRITE}) */
		public static AccessType[] systemRelatedValues() {
			return new AccessType[] { SYSTEM_READ, SYSTEM_WRITE };
		}

		/**
		 * @param type an access type
		 * @return whether it is an access type of activity parameters
		 */
		public static boolean isActivityRelatedValue(final AccessType type) {
			return type == READ || type == WRITE;
		}

		/** @return the access types that read a data element ({@link #READ}, {@link #SYSTEM_READ}) */
		public static AccessType[] dataFlowReadAccess() {
			return new AccessType[] { READ, SYSTEM_READ };
		}

		/** @return the access types that write a data element ({@link #WRITE}, {@link #SYSTEM_WRITE}) */
		public static AccessType[] dataFlowWriteAccess() {
			return new AccessType[] { WRITE, SYSTEM_WRITE };
		}
	}
}
