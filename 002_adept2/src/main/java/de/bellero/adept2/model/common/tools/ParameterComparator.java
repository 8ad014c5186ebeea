package de.bellero.adept2.model.common.tools;

import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.util.StringTools;

import java.util.Comparator;

/**
 * Orders parameters by an entry of their configuration, such as a position: numbers by their
 * value, other values by their text, parameters without the entry last; parameters with equal
 * entries by their names.
 */
public class ParameterComparator
implements Comparator<Parameter> {

	private final String configurationKey;

	/**
	 * @param configurationKey the entry of the parameters' configuration to order by
	 */
	public ParameterComparator(final String configurationKey) {
		this.configurationKey = configurationKey;
	}

	@Override
	public int compare(final Parameter p1, final Parameter p2) {
		final String v1 = value(p1);
		final String v2 = value(p2);
		int ret;
		if (v1 == null || v2 == null) {
			ret = v1 == null ? (v2 == null ? 0 : 1) : -1;
		} else {
			final Double d1 = number(v1);
			final Double d2 = number(v2);
			if (d1 != null && d2 != null) {
				ret = Double.compare(d1, d2);
			} else if (d1 != null || d2 != null) {
				ret = d1 != null ? -1 : 1;
			} else {
				ret = v1.compareTo(v2);
			}
		}
		return ret != 0 ? ret : p1.getName().compareTo(p2.getName());
	}

	private String value(final Parameter param) {
		final ActivityConfiguration conf = param.getConfiguration();
		return conf == null ? null : StringTools.trimToNull(conf.getString(this.configurationKey));
	}

	private static Double number(final String v) {
		try {
			return Double.valueOf(v);
		} catch (final NumberFormatException e) {
			return null;
		}
	}
}
