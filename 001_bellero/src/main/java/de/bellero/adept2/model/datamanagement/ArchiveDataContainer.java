package de.bellero.adept2.model.datamanagement;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.io.Serializable;
import java.util.Map;

/**
 * A data container whose parameters can be read all at once, to store or archive them.
 */
public interface ArchiveDataContainer {

	/** @return the input parameters with their types */
	Map<String, AdeptDataType> getInputParameterTypes();

	/** @return the values of the input parameters that are not {@code null} */
	Map<String, Serializable> getInputParameterValues();

	/** @return the output parameters with their types */
	Map<String, AdeptDataType> getOutputParameterTypes();

	/** @return the values of the output parameters that are not {@code null} */
	Map<String, Serializable> getOutputParameterValues();
}
