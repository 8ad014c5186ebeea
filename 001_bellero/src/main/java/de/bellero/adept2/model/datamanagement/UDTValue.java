package de.bellero.adept2.model.datamanagement;

import java.io.InputStream;
import java.io.Serializable;

/**
 * A value of a user-defined type: the name of the type and the bytes of the value.
 */
public interface UDTValue
extends Serializable {

	/** @return the name of the user-defined type */
	String getUserDefinedType();

	/** @return the bytes of the value */
	byte[] getValueAsArray();

	/** @return a stream of the bytes of the value */
	InputStream getValueAsStream();
}
