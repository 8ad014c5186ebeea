package de.bellero.adept2.model.globals;

import java.util.EnumMap;
import java.util.Map;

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

	/** The layers of the activity repository that an attribute of an activity can come from. */
	public enum ActivityModelEntityType {
		/** The executable component description. */
		ECD,
		/** The operation of the executable component. */
		OPERATION,
		/** The activity template definition. */
		ATD;

		/**
		 * @param code the number of a constant, as stored
		 * @return the constant with this number (its position in the declaration)
		 */
		public static ActivityModelEntityType valueOf(final byte code) {
			return values()[code];
		}
	}

	/** The attributes of an activity that a layer of the repository or a node may override. */
	public enum LocallyOverrideableActivityAttribute {
		/** The description. */
		DESCRIPTION,
		/** The implementation class. */
		IMPLEMENTATION_CLASS,
		/** How the class loader is shared. */
		CLASS_LOADER_USAGE,
		/** The signature of a system component. */
		SYSTEM_COMPONENT,
		/** The GUI context ID. */
		GUI_CONTEXT_ID,
		/** The execution control properties. */
		EXECUTION_CONTROL_PROPERTIES,
		/** Whether the activity can be shown without being executed. */
		SUPPORTS_VIEW_ONLY,
		/** Whether the activity can be executed as a test. */
		SUPPORTS_TEST_EXECUTION,
		/** The icon ID. */
		ICON_ID;

		/**
		 * @param code the number of a constant, as stored
		 * @return the constant with this number (its position in the declaration)
		 */
		public static LocallyOverrideableActivityAttribute valueOf(final byte code) {
			return values()[code];
		}

		/**
		 * @return a new map giving each attribute its default origin: the activity template
		 *         definition, which holds every attribute that no layer overrides
		 */
		public static Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> getDefaultOrigins() {
			final Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> ret = new EnumMap<>(
				LocallyOverrideableActivityAttribute.class);
			for (final LocallyOverrideableActivityAttribute attribute : values()) {
				ret.put(attribute, ActivityModelEntityType.ATD);
			}
			return ret;
		}
	}
}
