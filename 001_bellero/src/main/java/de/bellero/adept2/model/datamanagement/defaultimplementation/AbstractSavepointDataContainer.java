package de.bellero.adept2.model.datamanagement.defaultimplementation;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.HashCalc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A data container that keeps savepoints of an activity: at each named savepoint the values of
 * the output parameters and the session state of the application. The savepoint {@code null}
 * stands for the current values and session state. Savepoints set since the container was last
 * stored are unsaved until {@link #savedSavepoints(String[])} is called.
 */
public abstract class AbstractSavepointDataContainer
extends AbstractMemoryBasedDataContainer {

	private static final long serialVersionUID = 1L;

	private byte[] sessionState;

	private final List<String> savepoints = new ArrayList<>();

	private final List<String> unsavedSavepoints = new ArrayList<>();

	private final Map<String, Map<String, Serializable>> spOutParamValues = new HashMap<>();

	private final Map<String, byte[]> spSessionStates = new HashMap<>();

	/**
	 * @param inTypes the input parameters with their types, may be {@code null}
	 * @param inValues their values that are not {@code null}, may be {@code null}
	 * @param outTypes the output parameters with their types, may be {@code null}
	 * @param outValues their values that are not {@code null}, may be {@code null}
	 * @param sessionState the current session state, may be {@code null}
	 * @param savepoints the savepoints in the order they were set, may be {@code null}
	 * @param unsavedSavepoints the savepoints not stored yet, may be {@code null}
	 * @param spOutParamValues the output values by savepoint, may be {@code null}
	 * @param spSessionStates the session states by savepoint, may be {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 */
	protected AbstractSavepointDataContainer(final Map<String, AdeptDataType> inTypes,
		final Map<String, Serializable> inValues, final Map<String, AdeptDataType> outTypes,
		final Map<String, Serializable> outValues, final byte[] sessionState, final List<String> savepoints,
		final List<String> unsavedSavepoints, final Map<String, Map<String, Serializable>> spOutParamValues,
		final Map<String, byte[]> spSessionStates, final Map<String, String> userAttributes) {
		this(inTypes, inValues, outTypes, outValues, sessionState, savepoints, unsavedSavepoints, spOutParamValues,
			spSessionStates, null, null, userAttributes);
	}

	/**
	 * @param inTypes the input parameters with their types, may be {@code null}
	 * @param inValues their values that are not {@code null}, may be {@code null}
	 * @param outTypes the output parameters with their types, may be {@code null}
	 * @param outValues their values that are not {@code null}, may be {@code null}
	 * @param sessionState the current session state, may be {@code null}
	 * @param savepoints the savepoints in the order they were set, may be {@code null}
	 * @param unsavedSavepoints the savepoints not stored yet, may be {@code null}
	 * @param spOutParamValues the output values by savepoint, may be {@code null}
	 * @param spSessionStates the session states by savepoint, may be {@code null}
	 * @param supportedPlugins the supported plug-ins, may be {@code null}
	 * @param pluginData the plug-in data, may be {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 */
	protected AbstractSavepointDataContainer(final Map<String, AdeptDataType> inTypes,
		final Map<String, Serializable> inValues, final Map<String, AdeptDataType> outTypes,
		final Map<String, Serializable> outValues, final byte[] sessionState, final List<String> savepoints,
		final List<String> unsavedSavepoints, final Map<String, Map<String, Serializable>> spOutParamValues,
		final Map<String, byte[]> spSessionStates, final Map<String, Set<String>> supportedPlugins,
		final Map<String, PluginData> pluginData, final Map<String, String> userAttributes) {
		super(inTypes, inValues, outTypes, outValues, supportedPlugins, pluginData, userAttributes);
		this.sessionState = sessionState;
		if (savepoints != null) {
			this.savepoints.addAll(savepoints);
		}
		if (unsavedSavepoints != null) {
			this.unsavedSavepoints.addAll(unsavedSavepoints);
		}
		if (spOutParamValues != null) {
			for (final Map.Entry<String, Map<String, Serializable>> entry : spOutParamValues.entrySet()) {
				this.spOutParamValues.put(entry.getKey(), new HashMap<>(entry.getValue()));
			}
		}
		if (spSessionStates != null) {
			this.spSessionStates.putAll(spSessionStates);
		}
	}

	/** @param state the current session state of the application */
	protected void storeSessionState(final byte[] state) {
		this.sessionState = state;
	}

	/**
	 * @param savepoint a savepoint, {@code null} for the current state
	 * @return the session state at the savepoint, or {@code null}
	 */
	protected byte[] restoreSessionState(final String savepoint) {
		return savepoint == null ? this.sessionState : this.spSessionStates.get(savepoint);
	}

	/**
	 * Keeps the current output values and session state under a savepoint. A savepoint set again
	 * under the same name replaces the earlier one and becomes the last one.
	 *
	 * @param savepoint the name of the savepoint
	 */
	protected void setSavepoint(final String savepoint) {
		this.spOutParamValues.put(savepoint, getOutputParameterValues());
		if (this.sessionState != null) {
			this.spSessionStates.put(savepoint, this.sessionState);
		} else {
			this.spSessionStates.remove(savepoint);
		}
		this.savepoints.remove(savepoint);
		this.savepoints.add(savepoint);
		this.unsavedSavepoints.remove(savepoint);
		this.unsavedSavepoints.add(savepoint);
	}

	/** @return the savepoints in the order they were set */
	protected List<String> getSavepoints() {
		return new ArrayList<>(this.savepoints);
	}

	/** @return the savepoint set last, or {@code null} */
	protected String getLastSavepoint() {
		return this.savepoints.isEmpty() ? null : this.savepoints.get(this.savepoints.size() - 1);
	}

	/**
	 * @param savepoint a savepoint, {@code null} for the current values
	 * @return the output values at the savepoint that are not ignored
	 */
	protected Map<String, Serializable> getUnsavedValues(final String savepoint) {
		if (savepoint == null) {
			return getOutputParameterValues();
		}
		return new HashMap<>(this.spOutParamValues.getOrDefault(savepoint, Map.of()));
	}

	/**
	 * @param savepoint a savepoint, {@code null} for the current values
	 * @return the output parameters ignored at the savepoint
	 */
	protected Collection<String> getUnsavedIgnoredParameters(final String savepoint) {
		final Collection<String> ret = new ArrayList<>(getOutputParameterTypes().keySet());
		ret.removeAll(getUnsavedValues(savepoint).keySet());
		return ret;
	}

	/**
	 * @param savepoint a savepoint, {@code null} for the current state
	 * @return the session state at the savepoint, or {@code null}
	 */
	protected byte[] getUnsavedSessionState(final String savepoint) {
		return restoreSessionState(savepoint);
	}

	/** @return the savepoints not stored yet, in the order they were set */
	protected List<String> getUnsavedSavepoints() {
		return new ArrayList<>(this.unsavedSavepoints);
	}

	/** @param names the savepoints that have been stored */
	protected void savedSavepoints(final String[] names) {
		this.unsavedSavepoints.removeAll(Arrays.asList(names));
	}

	@Override
	public boolean subEquals(final Object obj) {
		if (!super.subEquals(obj)) {
			return false;
		}
		final AbstractSavepointDataContainer other = (AbstractSavepointDataContainer) obj;
		if (!Arrays.equals(this.sessionState, other.sessionState) || !this.savepoints.equals(other.savepoints)
			|| !this.spOutParamValues.equals(other.spOutParamValues)
			|| !this.spSessionStates.keySet().equals(other.spSessionStates.keySet())) {
			return false;
		}
		for (final Map.Entry<String, byte[]> entry : this.spSessionStates.entrySet()) {
			if (!Arrays.equals(entry.getValue(), other.spSessionStates.get(entry.getKey()))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int subHashCode() {
		final HashCalc hash = new HashCalc(getClass());
		hash.feed(super.subHashCode());
		hash.feed(Arrays.hashCode(this.sessionState));
		hash.feed(this.savepoints);
		hash.feed(Objects.hash(this.spOutParamValues.keySet()));
		return hash.hashCode();
	}
}
