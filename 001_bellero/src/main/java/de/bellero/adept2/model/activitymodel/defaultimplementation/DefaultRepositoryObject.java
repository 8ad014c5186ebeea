package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.ATDReference;
import de.bellero.adept2.model.activitymodel.CSReference;
import de.bellero.adept2.model.activitymodel.ChangeableIconDescriptor;
import de.bellero.adept2.model.activitymodel.ChangeableResourceDescriptor;
import de.bellero.adept2.model.activitymodel.ECDReference;
import de.bellero.adept2.model.activitymodel.Identifier;
import de.bellero.adept2.model.activitymodel.OperationReference;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.processmodel.defaultimplementation.AbstractModelElement;

import java.util.Map;
import java.util.UUID;

/**
 * A named and versioned object of the activity repository that the factory creates as a reference
 * to a layer, an identifier, or an icon or resource descriptor.
 */
public class DefaultRepositoryObject
extends AbstractModelElement
implements ATDReference, CSReference, ECDReference, OperationReference, Identifier, ChangeableIconDescriptor,
	ChangeableResourceDescriptor {

	private static final long serialVersionUID = 1L;

	private final UUID id;

	private final String name;

	private final String description;

	private final long revision;

	private final State state;

	/**
	 * @param id the ID, or {@code null} for objects identified by name
	 * @param name the name
	 * @param description the description
	 * @param revision the revision
	 * @param state the life-cycle state
	 * @param pluginData the plug-in data to copy, may be {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 */
	public DefaultRepositoryObject(final UUID id, final String name, final String description, final long revision,
		final State state, final PluginDataContainer pluginData, final Map<String, String> userAttributes) {
		super(pluginData, userAttributes);
		this.id = id;
		this.name = name;
		this.description = description;
		this.revision = revision;
		this.state = state;
	}

	/** @return the ID, or {@code null} for objects identified by name */
	public UUID getID() {
		return this.id;
	}

	/** @return the name */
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

	/** @return the life-cycle state */
	public State getState() {
		return this.state;
	}
}
