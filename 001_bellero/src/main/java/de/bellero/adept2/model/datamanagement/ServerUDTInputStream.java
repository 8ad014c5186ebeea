package de.bellero.adept2.model.datamanagement;

import java.io.FilterInputStream;

/**
 * The bytes of a value of a user-defined type, as a server hands them out to be read piece by piece.
 */
public class ServerUDTInputStream
extends FilterInputStream {

	/** @param value the value whose bytes are read */
	public ServerUDTInputStream(final UDTValue value) {
		super(value.getValueAsStream());
	}
}
