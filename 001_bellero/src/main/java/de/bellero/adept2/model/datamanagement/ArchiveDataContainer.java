package de.bellero.adept2.model.datamanagement;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.io.Serializable;
import java.util.Map;

/**
 * A data container whose parameters can be read as a whole, to store or archive them: the types
 * of all parameters and the values of those that are not {@code null} or ignored.
 */
public interface ArchiveDataContainer {

	/** @return the input parameters with their types */
	Map<String, AdeptDataType> getInputParameterTypes();

	/** @return the values of the input parameters that are not {@code null} */
	Map<String, Serializable> getInputParameterValues();

	/** @return the output parameters with their types */
	Map<String, AdeptDataType> getOutputParameterTypes();

	/** @return the values of the output parameters that are not ignored */
	Map<String, Serializable> getOutputParameterValues();
}
