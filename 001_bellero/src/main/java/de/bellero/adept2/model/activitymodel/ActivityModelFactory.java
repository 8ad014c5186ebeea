package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.CommonModelFactory;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.ConfigurationDescription.ConfigurationEntry;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.IconDescriptor.Dimension;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.ActivityConstants.LocallyOverrideableActivityAttribute;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Creates the objects of the activity model: the layers of the activity repository as they are
 * stored (component description, operation, configuration set, activity template definition and
 * their parts), references to them and the activity templates built from them.
 * <p>
 * In the storage layers an attribute given as {@code null} is inherited from the earlier layer.
 * Plug-in data and user attributes are copied; both may be {@code null}.
 */
public interface ActivityModelFactory
extends CommonModelFactory {

	/**
	 * @param parent the configuration inherited from, or {@code null}
	 * @param values the values by entry name
	 * @param fromParameter the input parameter names by entry name
	 * @param fromConfiguration the process configuration entry names by entry name
	 * @param fixedForChildren the entries that later layers must not change
	 * @return the configuration
	 */
	InheritedActivityConfiguration createInheritedActivityConfiguration(ActivityConfiguration parent,
		Map<String, String> values, Map<String, String> fromParameter, Map<String, String> fromConfiguration,
		Set<String> fixedForChildren);

	/**
	 * @param values the values by entry name
	 * @param fromParameter the input parameter names by entry name
	 * @param fromConfiguration the process configuration entry names by entry name
	 * @param fixedForChildren the entries that later layers must not change
	 * @return the configuration
	 */
	StorageActivityConfiguration createStorageActivityConfiguration(Map<String, String> values,
		Map<String, String> fromParameter, Map<String, String> fromConfiguration, Set<String> fixedForChildren);

	/**
	 * @param parent the configuration inherited from, or {@code null}
	 * @param values the values by entry name
	 * @param fixedForChildren the entries that later layers must not change
	 * @return the configuration
	 */
	InheritedConfiguration createInheritedConfiguration(Configuration parent, Map<String, String> values,
		Set<String> fixedForChildren);

	/**
	 * @param values the values by entry name
	 * @param fixedForChildren the entries that later layers must not change
	 * @return the configuration
	 */
	StorageConfiguration createStorageConfiguration(Map<String, String> values, Set<String> fixedForChildren);

	/**
	 * @param parent the description inherited from, or {@code null}
	 * @param entries the entries by name
	 * @return the description
	 */
	InheritedConfigurationDescription createInheritedConfigurationDescription(ConfigurationDescription parent,
		Map<String, ConfigurationEntry> entries);

	/**
	 * @param entries the entries by name; a name mapped to {@code null} removes the entry of an
	 *          earlier layer
	 * @return the description
	 */
	StorageConfigurationDescription createStorageConfigurationDescription(Map<String, ConfigurationEntry> entries);

	/**
	 * @param name the name
	 * @param description the description
	 * @param developerDescription the developer description
	 * @param dataType the data type
	 * @param udtName the name of the user-defined type
	 * @param identifierID the identifier ID
	 * @param isOptional whether the parameter is optional
	 * @param isVirtual whether the parameter is virtual
	 * @param isFailure whether a missing value fails the process
	 * @param defaultValue the default value
	 * @param configurationDescription the description of the parameter's configuration
	 * @param configuration the parameter's configuration
	 * @param pluginData the plug-in data
	 * @param userAttributes the user attributes
	 * @return the parameter
	 */
	StorageActivityModelParameter createStorageParameter(String name, String description, String developerDescription,
		AdeptDataType dataType, String udtName, UUID identifierID, Boolean isOptional, boolean isVirtual, boolean isFailure,
		String defaultValue, StorageConfigurationDescription configurationDescription,
		StorageActivityConfiguration configuration, PluginDataContainer pluginData, Map<String, String> userAttributes);

	/**
	 * @param name the name
	 * @param description the description
	 * @param developerDescription the developer description
	 * @param dataType the data type
	 * @param udtName the name of the user-defined type
	 * @param identifierID the identifier ID
	 * @param isOptional whether the parameter is optional; {@code null} for not optional
	 * @param isVirtual whether the parameter is virtual
	 * @param isFailure whether a missing value fails the process
	 * @param defaultValue the default value
	 * @param configurationDescription the description of the parameter's configuration
	 * @param configuration the parameter's configuration
	 * @param pluginData the plug-in data
	 * @param userAttributes the user attributes
	 * @return the parameter
	 */
	ATParameter createATParameter(String name, String description, String developerDescription, AdeptDataType dataType,
		String udtName, UUID identifierID, Boolean isOptional, boolean isVirtual, boolean isFailure, String defaultValue,
		ConfigurationDescription configurationDescription, ActivityConfiguration configuration, PluginDataContainer pluginData,
		Map<String, String> userAttributes);

	/**
	 * @param id the ID
	 * @param ecName the name of the executable component
	 * @param operationName the name of the operation
	 * @param configurationSetName the name of the configuration set, or {@code null}
	 * @param name the name
	 * @param description the description
	 * @param developerDescription the developer description
	 * @param state the life-cycle state
	 * @param implementationClass the implementation class
	 * @param classPath the class path entries per layer they come from
	 * @param classLoaderUsage how the class loader is shared
	 * @param systemComponentSignature the signature of a system component, or {@code null}
	 * @param guiContextID the GUI context ID
	 * @param executionControlProperties the execution control properties
	 * @param supportsViewOnly whether the activity can be shown without being executed
	 * @param supportsTestExecution whether the activity can be executed as a test
	 * @param iconID the icon ID
	 * @param origins the layer each locally overrideable attribute comes from
	 * @param licenceInformation the licence information
	 * @param configurationDescription the configuration description
	 * @param configuration the configuration
	 * @param testConfiguration the test configuration
	 * @param parameterChangePolicy the parameter change policy
	 * @param inputParameters the input parameters
	 * @param outputParameters the output parameters
	 * @param parameterTemplates the parameter templates, may be {@code null}
	 * @param staffAssignmentRule the staff assignment rule
	 * @param identifiers the identifiers of the parameters
	 * @param pluginData the plug-in data
	 * @param userAttributes the user attributes
	 * @return the activity template
	 */
	ActivityTemplate createActivityTemplate(UUID id, String ecName, String operationName, String configurationSetName,
		String name, String description, String developerDescription, State state, String implementationClass,
		Map<ActivityModelEntityType, List<String>> classPath, ClassLoaderUsage classLoaderUsage,
		byte[] systemComponentSignature, String guiContextID, ExecutionControlProperties executionControlProperties,
		boolean supportsViewOnly, boolean supportsTestExecution, UUID iconID,
		Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> origins, String licenceInformation,
		ConfigurationDescription configurationDescription, ActivityConfiguration configuration,
		ActivityConfiguration testConfiguration, ParameterChangePolicy parameterChangePolicy,
		Collection<ATParameter> inputParameters, Collection<ATParameter> outputParameters,
		Collection<ATParameterTemplate> parameterTemplates, String staffAssignmentRule, Collection<Identifier> identifiers,
		PluginDataContainer pluginData, Map<String, String> userAttributes);

	/**
	 * @param ecName the name of the executable component
	 * @param operationName the name of the operation
	 * @param configurationSetName the name of the configuration set, or {@code null}
	 * @param id the ID
	 * @param name the name
	 * @param description the description
	 * @param developerDescription the developer description
	 * @param revision the revision
	 * @param state the life-cycle state
	 * @param implementationClass the implementation class
	 * @param classPath the class path entries of this layer
	 * @param classLoaderUsage how the class loader is shared
	 * @param systemComponentSignature the signature of a system component
	 * @param guiContextID the GUI context ID
	 * @param executionControlProperties the execution control properties
	 * @param supportsViewOnly whether the activity can be shown without being executed
	 * @param supportsTestExecution whether the activity can be executed as a test
	 * @param iconID the icon ID
	 * @param licenceInformation the licence information
	 * @param configurationDescription the configuration description
	 * @param configuration the configuration
	 * @param testConfiguration the test configuration
	 * @param parameterChangePolicy the parameter change policy
	 * @param inputParameters the input parameters by name
	 * @param outputParameters the output parameters by name
	 * @param parameterTemplates the parameter templates by template name
	 * @param staffAssignmentRule the staff assignment rule
	 * @param pluginData the plug-in data
	 * @param userAttributes the user attributes
	 * @return the definition
	 */
	StorageActivityTemplateDefinition createStorageActivityTemplateDefinition(String ecName, String operationName,
		String configurationSetName, UUID id, String name, String description, String developerDescription, long revision,
		State state, String implementationClass, List<String> classPath, ClassLoaderUsage classLoaderUsage,
		byte[] systemComponentSignature, String guiContextID, ExecutionControlProperties executionControlProperties,
		Boolean supportsViewOnly, Boolean supportsTestExecution, UUID iconID, String licenceInformation,
		StorageConfigurationDescription configurationDescription, StorageActivityConfiguration configuration,
		StorageActivityConfiguration testConfiguration, ParameterChangePolicy parameterChangePolicy,
		Map<String, StorageActivityModelParameter> inputParameters, Map<String, StorageActivityModelParameter> outputParameters,
		Map<String, StorageParameterTemplate> parameterTemplates, String staffAssignmentRule, PluginDataContainer pluginData,
		Map<String, String> userAttributes);

	/**
	 * @param id the ID of the definition
	 * @param ecName the name of the executable component
	 * @param operationName the name of the operation
	 * @param configurationSetName the name of the configuration set, or {@code null}
	 * @param name the name
	 * @param description the description
	 * @param developerDescription the developer description
	 * @param revision the revision
	 * @param branch the branch, -1 for none
	 * @param state the life-cycle state
	 * @param iconID the icon ID
	 * @param pluginData the plug-in data
	 * @param userAttributes the user attributes
	 * @return the reference
	 */
	ATDReference createATDReference(UUID id, String ecName, String operationName, String configurationSetName, String name,
		String description, String developerDescription, long revision, long branch, State state, UUID iconID,
		PluginDataContainer pluginData, Map<String, String> userAttributes);

	/**
	 * @param id the ID
	 * @param name the name
	 * @param description the description
	 * @param dimensions the sizes in which the icon is stored
	 * @param revision the revision
	 * @param state the life-cycle state
	 * @param pluginData the plug-in data
	 * @param userAttributes the user attributes
	 * @return the descriptor
	 */
	ChangeableIconDescriptor createChangeableIconDescriptor(UUID id, String name, String description, Dimension[] dimensions,
		long revision, State state, PluginDataContainer pluginData, Map<String, String> userAttributes);

	/**
	 * @param id the ID
	 * @param name the name
	 * @param description the description
	 * @param revision the revision
	 * @param state the life-cycle state
	 * @param pluginData the plug-in data
	 * @param userAttributes the user attributes
	 * @return the descriptor
	 */
	ChangeableResourceDescriptor createChangeableResourceDescriptor(UUID id, String name, String description, long revision,
		State state, PluginDataContainer pluginData, Map<String, String> userAttributes);

	/**
	 * @param name the name
	 * @param description the description
	 * @param revision the revision
	 * @param state the life-cycle state
	 * @param pluginData the plug-in data
	 * @param userAttributes the user attributes
	 * @return the configuration set, without operations and layers yet
	 */
	StorageConfigurationSet createStorageConfigurationSet(String name, String description, long revision, State state,
		PluginDataContainer pluginData, Map<String, String> userAttributes);

	/**
	 * @param name the name of the configuration set
	 * @param description the description
	 * @param revision the revision
	 * @param state the life-cycle state
	 * @param operationNames the names of the operations the set applies to, per executable component
	 * @param pluginData the plug-in data
	 * @param userAttributes the user attributes
	 * @return the reference
	 */
	CSReference createCSReference(String name, String description, long revision, State state,
		Map<String, Collection<String>> operationNames, PluginDataContainer pluginData, Map<String, String> userAttributes);

	/**
	 * @param name the name of the executable component
	 * @param developerDescription the developer description
	 * @param revision the revision
	 * @param state the life-cycle state
	 * @param implementationClass the implementation class
	 * @param classPath the class path entries
	 * @param classLoaderUsage how the class loader is shared
	 * @param systemComponentSignature the signature of a system component
	 * @param guiContextID the GUI context ID
	 * @param executionControlProperties the execution control properties
	 * @param iconID the icon ID
	 * @param licenceInformation the licence information
	 * @param configurationDescription the configuration description
	 * @param parameterTemplates the parameter templates
	 * @param pluginData the plug-in data
	 * @param userAttributes the user attributes
	 * @return the component description
	 */
	StorageExecutableComponentDescription createStorageExecutableComponentDescription(String name, String developerDescription,
		long revision, State state, String implementationClass, List<String> classPath, ClassLoaderUsage classLoaderUsage,
		byte[] systemComponentSignature, String guiContextID, ExecutionControlProperties executionControlProperties,
		UUID iconID, String licenceInformation, StorageConfigurationDescription configurationDescription,
		Collection<StorageParameterTemplate> parameterTemplates, PluginDataContainer pluginData,
		Map<String, String> userAttributes);

	/**
	 * @param name the name of the executable component
	 * @param developerDescription the developer description
	 * @param revision the revision
	 * @param state the life-cycle state
	 * @param iconID the icon ID
	 * @param pluginData the plug-in data
	 * @param userAttributes the user attributes
	 * @return the reference
	 */
	ECDReference createECDReference(String name, String developerDescription, long revision, State state, UUID iconID,
		PluginDataContainer pluginData, Map<String, String> userAttributes);

	/**
	 * @param id the ID
	 * @param name the name
	 * @param description the description
	 * @param revision the revision
	 * @param state the life-cycle state
	 * @param pluginData the plug-in data
	 * @param userAttributes the user attributes
	 * @return the identifier
	 */
	Identifier createIdentifier(UUID id, String name, String description, long revision, State state,
		PluginDataContainer pluginData, Map<String, String> userAttributes);

	/**
	 * @param ecName the name of the executable component
	 * @param name the name of the operation
	 * @param description the description
	 * @param developerDescription the developer description
	 * @param revision the revision
	 * @param state the life-cycle state
	 * @param implementationClass the implementation class
	 * @param classPath the class path entries of this layer
	 * @param classLoaderUsage how the class loader is shared
	 * @param systemComponentSignature the signature of a system component
	 * @param guiContextID the GUI context ID
	 * @param executionControlProperties the execution control properties
	 * @param supportsViewOnly whether the operation can be shown without being executed
	 * @param supportsTestExecution whether the operation can be executed as a test
	 * @param iconID the icon ID
	 * @param licenceInformation the licence information
	 * @param configurationDescription the configuration description
	 * @param configuration the configuration
	 * @param testConfiguration the test configuration
	 * @param parameterChangePolicy the parameter change policy
	 * @param inputParameters the input parameters
	 * @param outputParameters the output parameters
	 * @param parameterTemplates the parameter templates by template name
	 * @param staffAssignmentRule the staff assignment rule
	 * @param pluginData the plug-in data
	 * @param userAttributes the user attributes
	 * @return the operation
	 */
	StorageOperation createStorageOperation(String ecName, String name, String description, String developerDescription,
		long revision, State state, String implementationClass, List<String> classPath, ClassLoaderUsage classLoaderUsage,
		byte[] systemComponentSignature, String guiContextID, ExecutionControlProperties executionControlProperties,
		boolean supportsViewOnly, boolean supportsTestExecution, UUID iconID, String licenceInformation,
		StorageConfigurationDescription configurationDescription, StorageActivityConfiguration configuration,
		StorageActivityConfiguration testConfiguration, ParameterChangePolicy parameterChangePolicy,
		Collection<StorageActivityModelParameter> inputParameters, Collection<StorageActivityModelParameter> outputParameters,
		Map<String, StorageParameterTemplate> parameterTemplates, String staffAssignmentRule, PluginDataContainer pluginData,
		Map<String, String> userAttributes);

	/**
	 * @param ecName the name of the executable component
	 * @param name the name of the operation
	 * @param description the description
	 * @param developerDescription the developer description
	 * @param revision the revision
	 * @param state the life-cycle state
	 * @param iconID the icon ID
	 * @param pluginData the plug-in data
	 * @param userAttributes the user attributes
	 * @return the reference
	 */
	OperationReference createOperationReference(String ecName, String name, String description, String developerDescription,
		long revision, State state, UUID iconID, PluginDataContainer pluginData, Map<String, String> userAttributes);

	/**
	 * @param templateName the name of the template
	 * @param templateDescription the description of the template
	 * @param accessType the access type of the parameters made from it
	 * @param name the name of the parameters
	 * @param description the description of the parameters
	 * @param dataType the data type
	 * @param udtName the name of the user-defined type
	 * @param identifierID the identifier ID
	 * @param isOptional whether the parameters are optional
	 * @param isVirtual whether the parameters are virtual
	 * @param isFailure whether a missing value fails the process
	 * @param defaultValue the default value
	 * @param configurationDescription the description of the parameters' configuration
	 * @param configuration the parameters' configuration
	 * @param pluginData the plug-in data
	 * @param userAttributes the user attributes
	 * @return the template
	 */
	StorageParameterTemplate createStorageParameterTemplate(String templateName, String templateDescription,
		AccessType accessType, String name, String description, AdeptDataType dataType, String udtName, UUID identifierID,
		Boolean isOptional, Boolean isVirtual, Boolean isFailure, String defaultValue,
		StorageConfigurationDescription configurationDescription, StorageConfiguration configuration,
		PluginDataContainer pluginData, Map<String, String> userAttributes);

	/**
	 * @param templateName the name of the template
	 * @param templateDescription the description of the template
	 * @param accessType the access type of the parameters made from it
	 * @param name the name of the parameters
	 * @param description the description of the parameters
	 * @param dataType the data type
	 * @param udtName the name of the user-defined type
	 * @param identifierID the identifier ID
	 * @param isOptional whether the parameters are optional
	 * @param isVirtual whether the parameters are virtual
	 * @param isFailure whether a missing value fails the process
	 * @param defaultValue the default value
	 * @param configurationDescription the description of the parameters' configuration
	 * @param configuration the parameters' configuration
	 * @param pluginData the plug-in data
	 * @param userAttributes the user attributes
	 * @return the template
	 */
	ATParameterTemplate createATParameterTemplate(String templateName, String templateDescription, AccessType accessType,
		String name, String description, AdeptDataType dataType, String udtName, UUID identifierID, Boolean isOptional,
		Boolean isVirtual, Boolean isFailure, String defaultValue, ConfigurationDescription configurationDescription,
		Configuration configuration, PluginDataContainer pluginData, Map<String, String> userAttributes);
}
