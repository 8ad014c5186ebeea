package de.bellero.ilm.model.common;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.io.Serializable;
import java.net.URI;
import java.util.Date;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Transfer object of the value of a parameter: its name and type and, unless it is null, its value in the field of its
 * type (a user-defined value as the bytes of the value, with the name of its type).
 */
@XmlType(name = "ParameterValue")
public class ParameterValue implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The name of the parameter. */
	@NotNull
	@XmlElement(required = true)
	public String name;

	/** The data type of the parameter. */
	@NotNull
	@XmlElement(required = true)
	public AdeptDataType type;

	/** The name of the user-defined type of the value, for the type USERDEFINED. */
	public String udtName;

	/** Whether the value is null (of an output parameter: ignored). */
	public boolean isNull;

	/** The value of the type INTEGER. */
	public Long intValue;

	/** The value of the type FLOAT. */
	public Double floatValue;

	/** The value of the type STRING. */
	public String stringValue;

	/** The value of the type BOOLEAN. */
	public Boolean booleanValue;

	/** The value of the type DATE. */
	public Date dateValue;

	/** The value of the type URI. */
	public URI uriValue;

	/** The bytes of the value of the type USERDEFINED. */
	public byte[] udtValue;
}
