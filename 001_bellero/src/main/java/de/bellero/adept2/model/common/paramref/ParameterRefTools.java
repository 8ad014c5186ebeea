package de.bellero.adept2.model.common.paramref;

import de.bellero.adept2.model.common.systemdata.SystemDataTools;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.util.Set;

/**
 * Finds parameter references in texts such as staff assignment rules.
 */
public final class ParameterRefTools {

	private ParameterRefTools() {
	}

	/**
	 * A reference {@code ${name}} names no data type; it stands for a parameter of any of the
	 * allowed data types, so no reference is found when no data type is allowed.
	 *
	 * @param text a text, may be {@code null}
	 * @param allowedTypes the data types the referenced parameters may have
	 * @return the references in the order they occur
	 */
	public static ParameterRef[] findParameterReferences(final String text, final Set<AdeptDataType> allowedTypes) {
		return allowedTypes.isEmpty() ? new ParameterRef[0] : SystemDataTools.findParameterReferences(text);
	}
}
