package de.bellero.adept2.core.datamanager.archive.dbimplementation;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.util.List;
import java.util.UUID;

/**
 * A data element of a process instance with all its values, as it is moved to the archive.
 */
public class DbArchiveDataElement {

	final UUID instanceLogID;

	final int dataElementID;

	final AdeptDataType type;

	final String userDefinedType;

	final List<DbArchiveDataValue> dataValues;

	final List<DbArchiveExternalValue> externalValues;

	/**
	 * @param instanceLogID the log ID of the instance
	 * @param dataElementID the ID of the data element
	 * @param type the data type of the data element
	 * @param userDefinedType the name of its user-defined type, or {@code null}
	 * @param dataValues the values written by activities, newest first
	 * @param externalValues the external values, newest first
	 */
	public DbArchiveDataElement(final UUID instanceLogID, final int dataElementID, final AdeptDataType type,
		final String userDefinedType, final List<DbArchiveDataValue> dataValues, final List<DbArchiveExternalValue> externalValues) {
		this.instanceLogID = instanceLogID;
		this.dataElementID = dataElementID;
		this.type = type;
		this.userDefinedType = userDefinedType;
		this.dataValues = dataValues;
		this.externalValues = externalValues;
	}
}
