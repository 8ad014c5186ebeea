package de.bellero.ilm.model.execution;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

/** Transfer object of an activity being executed: its parameters and its configuration. */
@XmlType(name = "ActivityInstance")
public class ActivityInstance implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The parameters of the activity. */
	public List<@Valid ActivityParameter> parameters;

	/** The values of the entries of the activity's configuration, by entry name; <code>null</code> if it has none. */
	public Map<String, String> configuration;
}
