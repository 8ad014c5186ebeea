package de.bellero.ilm.model.execution;

import de.bellero.ilm.model.common.ParameterValue;

import java.io.Serializable;
import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

/** Transfer object of the input data of an activity: the values of its input parameters. */
@XmlType(name = "InputDataContext")
public class InputDataContext implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The values of the input parameters, <code>null</code> if there are none. */
	public List<@Valid ParameterValue> values;
}
