package de.bellero.adept2.model.common.i18n;

import java.io.Serializable;

/**
 * A message argument whose text is the same in every locale.
 */
public final class NonLocalisedString
implements LocalisedString, Serializable {

	private static final long serialVersionUID = 1L;

	private final String text;

	private NonLocalisedString(final Object value) {
		this.text = String.valueOf(value);
	}

	/**
	 * @param value any value
	 * @return an argument whose text is {@code String.valueOf(value)}
	 */
	public static NonLocalisedString nonLoc(final Object value) {
		return new NonLocalisedString(value);
	}

	@Override
	public String toString() {
		return this.text;
	}
}
