/*
 * Stores the layered data of one named, versioned configuration set: descriptions, configurations,
 * test configurations, parameter templates and staff assignment rules, each in its own map keyed
 * by the Key record. The global layer uses key (null, null), a component layer uses (ecd, null)
 * and an operation layer uses (ecd, operation). Every getter does one exact-key lookup with no
 * fallback to a wider layer, so a missing layer gives null, or an empty map for parameter
 * templates. The operations map is a separate registry filled by addOperation, and no layer lookup
 * consults it.
 */
package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.StorageActivityConfiguration;
import de.bellero.adept2.model.activitymodel.StorageConfiguration;
import de.bellero.adept2.model.activitymodel.StorageConfigurationDescription;
import de.bellero.adept2.model.activitymodel.StorageConfigurationSet;
import de.bellero.adept2.model.activitymodel.StorageParameterTemplate;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.processmodel.defaultimplementation.AbstractModelElement;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A configuration set of the in-memory activity model. Its layers are kept per executable
 * component (key {@code ecd}) and per operation (key {@code ecd} and {@code operation}).
 */
public class DefaultStorageConfigurationSet
extends AbstractModelElement
implements StorageConfigurationSet {

	private static final long serialVersionUID = 1L;

	/** The key of a layer: the component and the operation, either {@code null} for a wider layer. */
	private record Key(String ecd, String operation) implements java.io.Serializable {
	}

	/**
	 * Record equality compares components with null-safe equals, so a fresh Key(null, null) also
	 * matches this one; for example, getConfiguration(null) returns the same layer as
	 * getConfiguration().
	 */
	private static final Key GLOBAL = new Key(null, null);

	private final String name;

	private final String description;

	private final long revision;

	private final State state;

	/**
	 * Maps each component name to its operation names; the LinkedHashSet keeps the order in which
	 * names were first added and ignores repeats.
	 */
	private final Map<String, Set<String>> operations = new HashMap<>();

	private final Map<Key, StorageConfigurationDescription> descriptions = new HashMap<>();

	/**
	 * One map holds component-level StorageConfiguration values and operation-level
	 * StorageActivityConfiguration values, so the operation getters cast on read.
	 */
	private final Map<Key, StorageConfiguration> configurations = new HashMap<>();

	private final Map<Key, StorageConfiguration> testConfigurations = new HashMap<>();

	/**
	 * Each stored value is a private copy made by putTemplates, never the caller's map.
	 */
	private final Map<Key, Map<String, StorageParameterTemplate>> parameterTemplates = new HashMap<>();

	private final Map<Key, String> staffAssignmentRules = new HashMap<>();

	/**
	 * @param name the name
	 * @param description the description
	 * @param revision the revision
	 * @param state the life-cycle state
	 * @param pluginData the plug-in data to copy, may be {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 */
	public DefaultStorageConfigurationSet(final String name, final String description, final long revision, final State state,
		final PluginDataContainer pluginData, final Map<String, String> userAttributes) {
		// All layer maps start empty, so every getter returns null, or an empty map for templates,
		// until a matching setter runs.
		super(pluginData, userAttributes);
		this.name = name;
		this.description = description;
		this.revision = revision;
		this.state = state;
	}

	@Override
	public String getName() {
		return this.name;
	}

	/** @return the description */
	public String getDescription() {
		return this.description;
	}

	/** @return the revision */
	public long getRevision() {
		return this.revision;
	}

	@Override
	public State getState() {
		return this.state;
	}

	@Override
	public void addOperation(final String ecdName, final String operationName) {
		// The set for a component is created on first use. Calling addOperation("A", "x") twice
		// and then ("A", "y") leaves A mapped to [x, y].
		this.operations.computeIfAbsent(ecdName, k -> new LinkedHashSet<>()).add(operationName);
	}

	/** @return the names of the operations the set applies to, per executable component */
	public Map<String, Set<String>> getOperations() {
		// Only the outer map is read-only. Its values are the same sets that addOperation fills,
		// so they show later additions and are not wrapped.
		return Collections.unmodifiableMap(this.operations);
	}

	@Override
	public StorageConfigurationDescription getConfigurationDescription() {
		return this.descriptions.get(GLOBAL);
	}

	@Override
	public StorageConfigurationDescription getConfigurationDescription(final String ecdName) {
		// With ecdName null, this key equals GLOBAL, so the call returns the global description.
		return this.descriptions.get(new Key(ecdName, null));
	}

	@Override
	public StorageConfigurationDescription getConfigurationDescription(final String ecdName, final String operationName) {
		return this.descriptions.get(new Key(ecdName, operationName));
	}

	@Override
	public void setConfigurationDescription(final StorageConfigurationDescription description) {
		this.descriptions.put(GLOBAL, description);
	}

	@Override
	public void setConfigurationDescription(final StorageConfigurationDescription description, final String ecdName) {
		this.descriptions.put(new Key(ecdName, null), description);
	}

	@Override
	public void setConfigurationDescription(final StorageConfigurationDescription description, final String ecdName,
		final String operationName) {
		// Storing replaces any earlier description for the same pair. Storing null keeps the key
		// with a null value, which the getter cannot tell apart from an absent layer.
		this.descriptions.put(new Key(ecdName, operationName), description);
	}

	@Override
	public StorageConfiguration getConfiguration() {
		return this.configurations.get(GLOBAL);
	}

	@Override
	public StorageConfiguration getConfiguration(final String ecdName) {
		return this.configurations.get(new Key(ecdName, null));
	}

	@Override
	public StorageActivityConfiguration getConfiguration(final String ecdName, final String operationName) {
		// The cast holds for values put by the three-argument setter. With operationName null, the
		// key is the component layer, and a value there that is not a StorageActivityConfiguration
		// makes the cast throw ClassCastException.
		return (StorageActivityConfiguration) this.configurations.get(new Key(ecdName, operationName));
	}

	@Override
	public void setConfiguration(final StorageConfiguration configuration) {
		this.configurations.put(GLOBAL, configuration);
	}

	@Override
	public void setConfiguration(final StorageConfiguration configuration, final String ecdName) {
		this.configurations.put(new Key(ecdName, null), configuration);
	}

	@Override
	public void setConfiguration(final StorageActivityConfiguration configuration, final String ecdName,
		final String operationName) {
		this.configurations.put(new Key(ecdName, operationName), configuration);
	}

	@Override
	public StorageConfiguration getTestConfiguration() {
		return this.testConfigurations.get(GLOBAL);
	}

	@Override
	public StorageConfiguration getTestConfiguration(final String ecdName) {
		return this.testConfigurations.get(new Key(ecdName, null));
	}

	@Override
	public StorageActivityConfiguration getTestConfiguration(final String ecdName, final String operationName) {
		// Performs the same lookup and cast as getConfiguration(ecdName, operationName), but over
		// the separate test map.
		return (StorageActivityConfiguration) this.testConfigurations.get(new Key(ecdName, operationName));
	}

	@Override
	public void setTestConfiguration(final StorageConfiguration configuration) {
		this.testConfigurations.put(GLOBAL, configuration);
	}

	@Override
	public void setTestConfiguration(final StorageConfiguration configuration, final String ecdName) {
		this.testConfigurations.put(new Key(ecdName, null), configuration);
	}

	@Override
	public void setTestConfiguration(final StorageActivityConfiguration configuration, final String ecdName,
		final String operationName) {
		this.testConfigurations.put(new Key(ecdName, operationName), configuration);
	}

	@Override
	public Map<String, StorageParameterTemplate> getParameterTemplates() {
		// For an absent layer, getOrDefault gives an immutable empty map. A present layer returns
		// the stored copy itself, not a read-only view.
		return this.parameterTemplates.getOrDefault(GLOBAL, Collections.emptyMap());
	}

	@Override
	public Map<String, StorageParameterTemplate> getParameterTemplates(final String ecdName) {
		return this.parameterTemplates.getOrDefault(new Key(ecdName, null), Collections.emptyMap());
	}

	@Override
	public Map<String, StorageParameterTemplate> getParameterTemplates(final String ecdName, final String operationName) {
		return this.parameterTemplates.getOrDefault(new Key(ecdName, operationName), Collections.emptyMap());
	}

	@Override
	public void setParameterTemplates(final Map<String, StorageParameterTemplate> templates) {
		putTemplates(GLOBAL, templates);
	}

	@Override
	public void setParameterTemplates(final Map<String, StorageParameterTemplate> templates, final String ecdName) {
		putTemplates(new Key(ecdName, null), templates);
	}

	@Override
	public void setParameterTemplates(final Map<String, StorageParameterTemplate> templates, final String ecdName,
		final String operationName) {
		putTemplates(new Key(ecdName, operationName), templates);
	}

	/**
	 * Unlike the other setters, null removes the layer rather than storing null, so the getter
	 * then falls back to the empty map.
	 */
	private void putTemplates(final Key key, final Map<String, StorageParameterTemplate> templates) {
		if (templates == null) {
			this.parameterTemplates.remove(key);
		} else {
			// Because the map is copied, later changes to the caller's map do not reach this set;
			// a map of two templates stored here keeps two entries even if the caller then clears
			// it.
			this.parameterTemplates.put(key, new HashMap<>(templates));
		}
	}

	@Override
	public String getStaffAssignmentRule() {
		return this.staffAssignmentRules.get(GLOBAL);
	}

	@Override
	public String getStaffAssignmentRule(final String ecdName, final String operationName) {
		// Staff rules have no component-only getter or setter, but passing operationName null
		// reads and writes the (ecd, null) key.
		return this.staffAssignmentRules.get(new Key(ecdName, operationName));
	}

	@Override
	public void setStaffAssignmentRule(final String rule) {
		this.staffAssignmentRules.put(GLOBAL, rule);
	}

	@Override
	public void setStaffAssignmentRule(final String rule, final String ecdName, final String operationName) {
		this.staffAssignmentRules.put(new Key(ecdName, operationName), rule);
	}
}
