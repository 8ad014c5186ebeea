package de.bellero.adept2.extensions.webforms.environments;

import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ActivityData;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The input parameters of the activity and their values as the controls show them.
 */
public class InputParameterManager {

	private final RuntimeContext rc;

	private final Map<String, ProcessModelParameter> parameters = new LinkedHashMap<>();

	private final Map<String, String> values = new HashMap<>();

	/**
	 * @param rc the context of the form
	 */
	public InputParameterManager(RuntimeContext rc) {
		this.rc = rc;
	}

	/**
	 * @param params the input parameters of the activity
	 */
	public void addParameters(Set<? extends ProcessModelParameter> params) {
		for (ProcessModelParameter param : params) {
			parameters.put(param.getName(), param);
		}
	}

	/**
	 * Reads the input values into the texts the controls show, in the agent's locale; a date is also
	 * handed to the date manager, which shows it in the format of its control; a container or
	 * sub-table is handed to the manager of the user-defined types, whose fields the controls show.
	 */
	public void createValues() {
		ActivityData actData = rc.getActivityData();
		for (ProcessModelParameter param : parameters.values()) {
			String name = param.getName();
			if (!actData.hasInputValue(name)) {
				values.put(name, "");
				continue;
			}
			Object value = actData.getInputValue(name);
			String text;
			switch (param.getDataType()) {
			case BOOLEAN:
				text = rc.getValueConverter().formatBoolean(name, (Boolean) value);
				break;
			case INTEGER:
				text = rc.getValueConverter().formatInteger(name, (Long) value);
				break;
			case FLOAT:
				text = rc.getValueConverter().formatFloat(name, (Double) value);
				break;
			case DATE:
				rc.getDateManager().setInputDate(name, (Date) value);
				text = rc.getValueConverter().formatDate(name, (Date) value);
				break;
			case USERDEFINED:
				UDTValue udtValue = (UDTValue) value;
				if ("container".equalsIgnoreCase(param.getUDTName())) {
					rc.getUDTManager().createExistingContainer(name, udtValue.getValueAsArray());
				} else if ("subtable".equalsIgnoreCase(param.getUDTName())) {
					rc.getUDTManager().createExistingSubtable(name, udtValue.getValueAsArray());
				}
				text = "";
				break;
			default:
				text = value.toString();
			}
			values.put(name, text);
		}
	}

	/**
	 * @param name the name of an input parameter
	 * @return its value as text, empty if it has none (or is a user-defined value)
	 */
	public String getInputParameterValue(String name) {
		String ret = values.get(name);
		return ret == null ? "" : ret;
	}

	/**
	 * @param name the name of a parameter
	 * @return its data type, or {@code null} if it is no input parameter
	 */
	public AdeptDataType getDataType(String name) {
		ProcessModelParameter param = parameters.get(name);
		return param == null ? null : param.getDataType();
	}
}
