package de.bellero.adept2.extensions.webforms.environments;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The output parameters of the activity, which the form writes.
 */
public class OutputParameterManager {

	private final Map<String, ProcessModelParameter> parameters = new LinkedHashMap<>();

	/**
	 * @param rc the context of the form
	 */
	public OutputParameterManager(RuntimeContext rc) {
		// the parameters are all it holds
	}

	/**
	 * @param params the output parameters of the activity
	 */
	public void addParameters(Set<? extends ProcessModelParameter> params) {
		for (ProcessModelParameter param : params) {
			parameters.put(param.getName(), param);
		}
	}

	/** @return the output parameters */
	public Collection<ProcessModelParameter> getParameters() {
		return parameters.values();
	}

	/**
	 * @param name the name of a parameter
	 * @return whether the form may leave it without value (so is a name that is no output parameter)
	 */
	public boolean isOptional(String name) {
		ProcessModelParameter param = parameters.get(name);
		return param == null || param.isOptional();
	}

	/**
	 * @param name the name of a parameter
	 * @return its data type, or {@code null} if it is no output parameter
	 */
	public AdeptDataType getDataType(String name) {
		ProcessModelParameter param = parameters.get(name);
		return param == null ? null : param.getDataType();
	}
}
