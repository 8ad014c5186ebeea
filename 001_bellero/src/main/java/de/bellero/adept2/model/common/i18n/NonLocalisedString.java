package de.bellero.adept2.model.common.i18n;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A message argument whose text is the same in every locale.
 */
public final class NonLocalisedString
implements LocalisedString, Serializable {

	private static final long serialVersionUID = 1L;

	private final String text;

	private NonLocalisedString(final Object value) {
		// An array shows its elements, as in [1, 2].
		final String deep = Arrays.deepToString(new Object[] { value });
		this.text = value != null && value.getClass().isArray() ? deep.substring(1, deep.length() - 1) : String.valueOf(value);
	}

	/**
	 * @param value any value
	 * @return an argument whose text is {@code String.valueOf(value)}, for an array the list of its elements
	 */
	public static NonLocalisedString nonLoc(final Object value) {
		return new NonLocalisedString(value);
	}

	@Override
	public String toString() {
		return this.text;
	}
}
