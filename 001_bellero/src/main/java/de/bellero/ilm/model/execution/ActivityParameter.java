package de.bellero.ilm.model.execution;

import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.io.Serializable;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/** Transfer object of a parameter of an activity: its name, how the activity accesses it and its data type. */
@XmlType(name = "ActivityParameter")
public class ActivityParameter implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The name of the parameter. */
	@NotNull
	@XmlElement(required = true)
	public String name;

	/** How the activity accesses the parameter. */
	@NotNull
	@XmlElement(required = true)
	public AccessType accessType;

	/** The data type of the parameter. */
	@NotNull
	@XmlElement(required = true)
	public AdeptDataType dataType;

	/** The name of the user-defined type, for the type USERDEFINED. */
	public String udtName;
}
