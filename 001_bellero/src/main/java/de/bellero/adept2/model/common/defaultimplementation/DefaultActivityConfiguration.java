package de.bellero.adept2.model.common.defaultimplementation;

import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.util.ConfigurationTools;

import java.net.URI;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * An activity configuration held in maps: values, entries taken from input parameters and entries
 * taken from the process configuration. Values are parsed when a typed getter reads them; dates
 * in the form that {@link ConfigurationTools#parseDate(String)} reads.
 */
public class DefaultActivityConfiguration
extends DefaultConfiguration
implements ChangeableActivityConfiguration {

	private static final long serialVersionUID = 1L;

	/** The input parameter names by entry name. */
	protected final Map<String, String> fromInputParameters = new HashMap<>();

	/** The process configuration entry names by entry name. */
	protected final Map<String, String> fromProcessConfigurations = new HashMap<>();

	/**
	 * @param parent the configuration inherited from, or {@code null}
	 * @param values the values by entry name, copied; may be {@code null}
	 * @param fromInputParameters the input parameter names by entry name, copied; may be {@code null}
	 * @param fromProcessConfigurations the process configuration entry names by entry name, copied;
	 *          may be {@code null}
	 * @param fixedForChildren the entries later layers must not change, copied; may be {@code null}
	 */
	public DefaultActivityConfiguration(final ActivityConfiguration parent, final Map<String, String> values,
		final Map<String, String> fromInputParameters, final Map<String, String> fromProcessConfigurations,
		final Set<String> fixedForChildren) {
		super(parent, values, fixedForChildren);
		if (fromInputParameters != null) {
			this.fromInputParameters.putAll(fromInputParameters);
		}
		if (fromProcessConfigurations != null) {
			this.fromProcessConfigurations.putAll(fromProcessConfigurations);
		}
	}

	@Override
	protected boolean holdsLocally(final String name) {
		return this.fromInputParameters.containsKey(name) || this.fromProcessConfigurations.containsKey(name)
			|| super.holdsLocally(name);
	}

	@Override
	public Collection<String> getAllEntries() {
		final Collection<String> ret = super.getAllEntries();
		ret.addAll(this.fromInputParameters.keySet());
		ret.addAll(this.fromProcessConfigurations.keySet());
		return ret;
	}

	@Override
	public String getString(final String name) {
		return getValue(name);
	}

	@Override
	public Boolean getBoolean(final String name) {
		final String value = getValue(name);
		return value == null ? null : Boolean.valueOf(value);
	}

	@Override
	public Long getInteger(final String name) {
		final String value = getValue(name);
		return value == null ? null : Long.valueOf(value);
	}

	@Override
	public Double getFloat(final String name) {
		final String value = getValue(name);
		return value == null ? null : Double.valueOf(value);
	}

	@Override
	public URI getURI(final String name) {
		final String value = getValue(name);
		return value == null ? null : URI.create(value);
	}

	@Override
	public Date getDate(final String name) {
		final String value = getValue(name);
		return value == null ? null : ConfigurationTools.parseDate(value);
	}

	@Override
	public UDTValue getUDT(final String name) {
		final String value = getValue(name);
		return value == null ? null : new ADEPT2UDTValue(null, Base64.getDecoder().decode(value.trim()));
	}

	@Override
	public String fromInputParameter(final String name) {
		if (this.parent == null || holdsLocally(name)) {
			return this.fromInputParameters.get(name);
		}
		return ((ActivityConfiguration) this.parent).fromInputParameter(name);
	}

	@Override
	public String fromProcessConfiguration(final String name) {
		if (this.parent == null || holdsLocally(name)) {
			return this.fromProcessConfigurations.get(name);
		}
		return ((ActivityConfiguration) this.parent).fromProcessConfiguration(name);
	}

	/** @return the input parameter names held here, by entry name */
	public Map<String, String> getFromInputParameters() {
		return this.fromInputParameters;
	}

	/** @return the process configuration entry names held here, by entry name */
	public Map<String, String> getFromProcessConfigurations() {
		return this.fromProcessConfigurations;
	}
}
