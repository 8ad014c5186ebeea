package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.DataElement;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A data element of the in-memory model; the template changes its values.
 */
public class DefaultDataElement
extends AbstractModelElement
implements DataElement {

	private static final long serialVersionUID = 1L;

	final int id;

	private final String name;

	private final AdeptDataType dataType;

	private final String description;

	private final String udtName;

	private final UUID iconID;

	UUID identifierID;

	private final boolean isPublic;

	private final boolean isVirtual;

	/**
	 * @param id the data element ID
	 * @param name the name
	 * @param dataType the data type
	 * @param description the description
	 * @param udtName the name of the user-defined type
	 * @param iconID the icon ID
	 * @param identifierID the identifier ID
	 * @param isPublic whether the element is public
	 * @param isVirtual whether the element is virtual
	 * @param supportedPlugins the supported plug-ins, may be {@code null}
	 * @param pluginDatas the plug-in data, may be {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 */
	public DefaultDataElement(final int id, final String name, final AdeptDataType dataType, final String description,
		final String udtName, final UUID iconID, final UUID identifierID, final boolean isPublic, final boolean isVirtual,
		final Map<String, Set<String>> supportedPlugins, final Map<String, PluginData> pluginDatas,
		final Map<String, String> userAttributes) {
		super(supportedPlugins, pluginDatas, userAttributes);
		this.id = id;
		this.name = name;
		this.dataType = dataType;
		this.description = description;
		this.udtName = udtName;
		this.iconID = iconID;
		this.identifierID = identifierID;
		this.isPublic = isPublic;
		this.isVirtual = isVirtual;
	}

	/**
	 * Copies a data element under another ID.
	 *
	 * @param id the ID of the copy
	 * @param other the data element to copy
	 */
	DefaultDataElement(final int id, final DataElement other) {
		this(id, other.getName(), other.getDataType(), other.getDescription(), other.getUDTName(), other.getIconID(),
			other.getIdentifierID(), other.isPublic(), other.isVirtual(), other.getSupportedPlugins(), other.getPluginDatas(),
			other.getUserAttributes());
	}

	@Override
	public int getID() {
		return this.id;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public AdeptDataType getDataType() {
		return this.dataType;
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	@Override
	public String getUDTName() {
		return this.udtName;
	}

	@Override
	public UUID getIconID() {
		return this.iconID;
	}

	@Override
	public UUID getIdentifierID() {
		return this.identifierID;
	}

	@Override
	public boolean isPublic() {
		return this.isPublic;
	}

	@Override
	public boolean isVirtual() {
		return this.isVirtual;
	}

	/** @return the name and the ID, the text of the element in messages */
	@Override
	public String toString() {
		return String.format("'%s' (%d)", this.name, this.id);
	}
}
