package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A subprocess embedded in a node; its parameters are the process parameters of its template.
 */
public class DefaultEmbeddedProcess
extends AbstractModelElement
implements EmbeddedProcess {

	private static final long serialVersionUID = 1L;

	private final Template template;

	private final UUID parentTemplateID;

	private final UUID ownInternalID;

	private final Configuration configuration;

	private final Configuration testConfiguration;

	private final ExecutionControlProperties executionControlProperties;

	/**
	 * @param template the embedded template
	 * @param parentTemplateID the ID of the embedding template
	 * @param ownInternalID the internal ID, or {@code null} for a new one
	 * @param configuration the configuration
	 * @param testConfiguration the test configuration
	 * @param executionControlProperties how the execution can be controlled
	 * @param pluginDataContainer the plug-in data to copy, may be {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 */
	public DefaultEmbeddedProcess(final Template template, final UUID parentTemplateID, final UUID ownInternalID,
		final Configuration configuration, final Configuration testConfiguration,
		final ExecutionControlProperties executionControlProperties, final PluginDataContainer pluginDataContainer,
		final Map<String, String> userAttributes) {
		super(pluginDataContainer, userAttributes);
		this.template = template;
		this.parentTemplateID = parentTemplateID;
		this.ownInternalID = ownInternalID == null ? UUID.randomUUID() : ownInternalID;
		this.configuration = configuration;
		this.testConfiguration = testConfiguration;
		this.executionControlProperties = executionControlProperties;
	}

	@Override
	public Template getTemplate() {
		return this.template;
	}

	/** @return the ID of the embedding template */
	public UUID getParentTemplateID() {
		return this.parentTemplateID;
	}

	/** @return the internal ID */
	public UUID getOwnInternalID() {
		return this.ownInternalID;
	}

	/** @return the configuration */
	public Configuration getConfiguration() {
		return this.configuration;
	}

	/** @return the test configuration */
	public Configuration getTestConfiguration() {
		return this.testConfiguration;
	}

	@Override
	public Set<ProcessModelParameter> getParameters(final AccessType type) {
		return this.template.getParameters(type);
	}

	@Override
	public EBPType getType() {
		return EBPType.EMBEDDED_PROCESS;
	}

	@Override
	public ExecutionControlProperties getExecutionControlProperties() {
		return this.executionControlProperties;
	}

	@Override
	public ProcessModelParameter getParameter(final String name, final AccessType type) {
		return findParameter(this.template.getParameters(type), name);
	}
}
