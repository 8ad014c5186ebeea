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
			try {
				ret = Double.compare(Double.parseDouble(v1), Double.parseDouble(v2));
			} catch (final NumberFormatException e) {
				ret = v1.compareTo(v2);
			}
		}
		return ret != 0 ? ret : p1.getName().compareTo(p2.getName());
	}

	private String value(final Parameter param) {
		final ActivityConfiguration conf = param.getConfiguration();
		return conf == null ? null : StringTools.trimToNull(conf.getString(this.configurationKey));
	}
}
