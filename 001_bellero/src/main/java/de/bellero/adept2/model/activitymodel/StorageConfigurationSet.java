package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.common.UserAttributeContainer;

import java.util.Map;

/**
 * A configuration set of the activity repository: configurations, their descriptions, parameter
 * templates and staff assignment rules for all activities, per executable component and per operation,
 * each layer applied after the one before.
 */
public interface StorageConfigurationSet
extends PluginDataContainer, UserAttributeContainer {

	/** @return the name of the set */
	String getName();

	/** @return the life-cycle state */
	State getState();

	/**
	 * Names an operation the set applies to.
	 *
	 * @param ecdName the name of the executable component
	 * @param operationName the name of the operation
	 */
	void addOperation(String ecdName, String operationName);

	/** @return the description for all activities, or {@code null} */
	StorageConfigurationDescription getConfigurationDescription();

	/**
	 * @param ecdName the name of an executable component
	 * @return its description, or {@code null}
	 */
	StorageConfigurationDescription getConfigurationDescription(String ecdName);

	/**
	 * @param ecdName the name of an executable component
	 * @param operationName the name of an operation
	 * @return its description, or {@code null}
	 */
	StorageConfigurationDescription getConfigurationDescription(String ecdName, String operationName);

	/**
	 * @param description the description for all activities
	 */
	void setConfigurationDescription(StorageConfigurationDescription description);

	/**
	 * @param description the description
	 * @param ecdName the name of the executable component
	 */
	void setConfigurationDescription(StorageConfigurationDescription description, String ecdName);

	/**
	 * @param description the description
	 * @param ecdName the name of the executable component
	 * @param operationName the name of the operation
	 */
	void setConfigurationDescription(StorageConfigurationDescription description, String ecdName, String operationName);

	/** @return the configuration for all activities, or {@code null} */
	StorageConfiguration getConfiguration();

	/**
	 * @param ecdName the name of an executable component
	 * @return its configuration, or {@code null}
	 */
	StorageConfiguration getConfiguration(String ecdName);

	/**
	 * @param ecdName the name of an executable component
	 * @param operationName the name of an operation
	 * @return its configuration, or {@code null}
	 */
	StorageActivityConfiguration getConfiguration(String ecdName, String operationName);

	/**
	 * @param configuration the configuration for all activities
	 */
	void setConfiguration(StorageConfiguration configuration);

	/**
	 * @param configuration the configuration
	 * @param ecdName the name of the executable component
	 */
	void setConfiguration(StorageConfiguration configuration, String ecdName);

	/**
	 * @param configuration the configuration
	 * @param ecdName the name of the executable component
	 * @param operationName the name of the operation
	 */
	void setConfiguration(StorageActivityConfiguration configuration, String ecdName, String operationName);

	/** @return the test configuration for all activities, or {@code null} */
	StorageConfiguration getTestConfiguration();

	/**
	 * @param ecdName the name of an executable component
	 * @return its test configuration, or {@code null}
	 */
	StorageConfiguration getTestConfiguration(String ecdName);

	/**
	 * @param ecdName the name of an executable component
	 * @param operationName the name of an operation
	 * @return its test configuration, or {@code null}
	 */
	StorageActivityConfiguration getTestConfiguration(String ecdName, String operationName);

	/**
	 * @param configuration the test configuration for all activities
	 */
	void setTestConfiguration(StorageConfiguration configuration);

	/**
	 * @param configuration the test configuration
	 * @param ecdName the name of the executable component
	 */
	void setTestConfiguration(StorageConfiguration configuration, String ecdName);

	/**
	 * @param configuration the test configuration
	 * @param ecdName the name of the executable component
	 * @param operationName the name of the operation
	 */
	void setTestConfiguration(StorageActivityConfiguration configuration, String ecdName, String operationName);

	/** @return the parameter templates for all activities by template name, empty if none */
	Map<String, StorageParameterTemplate> getParameterTemplates();

	/**
	 * @param ecdName the name of an executable component
	 * @return its parameter templates by template name, empty if none
	 */
	Map<String, StorageParameterTemplate> getParameterTemplates(String ecdName);

	/**
	 * @param ecdName the name of an executable component
	 * @param operationName the name of an operation
	 * @return its parameter templates by template name, empty if none
	 */
	Map<String, StorageParameterTemplate> getParameterTemplates(String ecdName, String operationName);

	/**
	 * @param templates the parameter templates for all activities; a name mapped to {@code null} names an
	 * inherited template; {@code null} removes them all
	 */
	void setParameterTemplates(Map<String, StorageParameterTemplate> templates);

	/**
	 * @param templates the parameter templates
	 * @param ecdName the name of the executable component
	 */
	void setParameterTemplates(Map<String, StorageParameterTemplate> templates, String ecdName);

	/**
	 * @param templates the parameter templates
	 * @param ecdName the name of the executable component
	 * @param operationName the name of the operation
	 */
	void setParameterTemplates(Map<String, StorageParameterTemplate> templates, String ecdName, String operationName);

	/** @return the staff assignment rule for all activities, or {@code null} */
	String getStaffAssignmentRule();

	/**
	 * @param ecdName the name of an executable component
	 * @param operationName the name of an operation
	 * @return its staff assignment rule, or {@code null}
	 */
	String getStaffAssignmentRule(String ecdName, String operationName);

	/**
	 * @param rule the staff assignment rule for all activities
	 */
	void setStaffAssignmentRule(String rule);

	/**
	 * @param rule the staff assignment rule
	 * @param ecdName the name of the executable component
	 * @param operationName the name of the operation
	 */
	void setStaffAssignmentRule(String rule, String ecdName, String operationName);
}
