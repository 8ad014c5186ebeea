package de.bellero.adept2.model.common.i18n;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A message argument that lists several arguments, separated by commas.
 */
public final class LocalisedStringCollection
implements LocalisedString {

	private final List<LocalisedString> elements;

	private LocalisedStringCollection(final Collection<? extends LocalisedString> elements) {
		this.elements = new ArrayList<>(elements);
	}

	/**
	 * @param elements the arguments to list
	 * @return an argument listing them
	 */
	public static LocalisedStringCollection loc(final Collection<? extends LocalisedString> elements) {
		return new LocalisedStringCollection(elements);
	}

	/** @return the texts of the elements, separated by commas */
	@Override
	public String toString() {
		final StringBuilder ret = new StringBuilder();
		for (final LocalisedString element : this.elements) {
			ret.append(ret.length() == 0 ? "" : ", ").append(element);
		}
		return ret.toString();
	}
}
