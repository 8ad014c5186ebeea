package de.bellero.ilm.model.runtimeenvironment;

import de.bellero.ilm.model.common.ParameterValue;
import de.bellero.ilm.model.execution.InputDataContext;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

/** Transfer object of the data of an activity in its runtime environment: the values of its input and output parameters. */
@XmlType(name = "DataContext")
public class DataContext extends InputDataContext {
	private static final long serialVersionUID = 1L;

	/** The values of the output parameters (an ignored one as null), <code>null</code> if there are none. */
	public List<@Valid ParameterValue> outputValues;
}
