/*
 * Holds the attributes of one parameter template of an activity template in package-private
 * fields, which the activity model factory in the same package fills one by one right after
 * construction. The constructor itself only hands plug-in data and user attributes on to the base
 * element. Of these fields, only the template name and the identifier ID are read here. The
 * optional, virtual and failure flags are Boolean objects, so a null passed in by the factory is
 * kept as null.
 */
package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.ATParameterTemplate;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.defaultimplementation.AbstractModelElement;

import java.util.Map;
import java.util.UUID;

/**
 * A parameter template of an activity template.
 */
public class DefaultATParameterTemplate
extends AbstractModelElement
implements ATParameterTemplate {

	private static final long serialVersionUID = 1L;

	String templateName;

	String templateDescription;

	AccessType accessType;

	String name;

	String description;

	AdeptDataType dataType;

	String udtName;

	UUID identifierID;

	Boolean optional;

	Boolean virtual;

	Boolean failure;

	String defaultValue;

	ConfigurationDescription configurationDescription;

	Configuration configuration;

	/**
	 * @param pluginData the plug-in data to copy, may be {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 */
	DefaultATParameterTemplate(final PluginDataContainer pluginData, final Map<String, String> userAttributes) {
		super(pluginData, userAttributes);
	}

	@Override
	public String getTemplateName() {
		return this.templateName;
	}

	@Override
	public UUID getIdentifierID() {
		return this.identifierID;
	}
}
