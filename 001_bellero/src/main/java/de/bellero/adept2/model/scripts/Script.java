package de.bellero.adept2.model.scripts;

import java.io.Serializable;

/**
 * A script that a script service validates or evaluates.
 */
public class Script
implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String code;

	/**
	 * @param code the text of the script
	 */
	public Script(final String code) {
		this.code = code;
	}

	/** @return the text of the script */
	public String getCode() {
		return this.code;
	}

	/** @return the text of the script */
	@Override
	public String toString() {
		return this.code;
	}
}
