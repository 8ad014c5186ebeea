package de.bellero.adept2.model.common.systemdata;

import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the parameter references, written {@code ${name}}, in string attributes.
 */
public final class SystemDataTools {

	private static final Pattern REFERENCE = Pattern.compile("\\$\\{([^{}]+)\\}");

	private SystemDataTools() {
	}

	/**
	 * @param value a string attribute, may be {@code null}
	 * @return the references in the order they occur; none for {@code null}
	 */
	public static ParameterRef[] findParameterReferences(final String value) {
		final List<ParameterRef> refs = new ArrayList<>();
		if (value != null) {
			final Matcher matcher = REFERENCE.matcher(value);
			while (matcher.find()) {
				final String name = matcher.group(1).trim();
				refs.add(new Reference(name));
			}
		}
		return refs.toArray(new ParameterRef[refs.size()]);
	}

	/**
	 * @param ref a parameter reference
	 * @param parameter a parameter
	 * @return whether the reference can refer to the parameter: it names it
	 */
	public static boolean isCompatibleParameter(final ParameterRef ref, final ProcessModelParameter parameter) {
		return ref.getName().equals(parameter.getName());
	}

	/** A reference found in a string; its text is the name. */
	private record Reference(String name) implements ParameterRef, Serializable {

		@Override
		public String getName() {
			return this.name;
		}

		@Override
		public String toString() {
			return this.name;
		}
	}
}
