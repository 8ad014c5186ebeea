/*
 * Builds the in-memory objects of the activity model from plain attribute values. The three stored
 * layers of the repository (executable component description, operation and activity template
 * definition) are all built as one class by layer(), which sets the attributes they share. Each
 * create method then sets the attributes that only its own layer has. Template definition,
 * configuration set, component and operation references, icon and resource descriptors and
 * identifiers are all built as one repository-object class. The helpers putAll, addAll and
 * putByName copy the caller's maps and collections into the new object's own containers and skip a
 * null source.
 */
package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.ATDReference;
import de.bellero.adept2.model.activitymodel.ATParameter;
import de.bellero.adept2.model.activitymodel.ATParameterTemplate;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.ActivityTemplate;
import de.bellero.adept2.model.activitymodel.CSReference;
import de.bellero.adept2.model.activitymodel.ChangeableIconDescriptor;
import de.bellero.adept2.model.activitymodel.ChangeableResourceDescriptor;
import de.bellero.adept2.model.activitymodel.ECDReference;
import de.bellero.adept2.model.activitymodel.Identifier;
import de.bellero.adept2.model.activitymodel.InheritedActivityConfiguration;
import de.bellero.adept2.model.activitymodel.InheritedConfiguration;
import de.bellero.adept2.model.activitymodel.InheritedConfigurationDescription;
import de.bellero.adept2.model.activitymodel.OperationReference;
import de.bellero.adept2.model.activitymodel.StorageActivityConfiguration;
import de.bellero.adept2.model.activitymodel.StorageActivityModelParameter;
import de.bellero.adept2.model.activitymodel.StorageActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.StorageConfiguration;
import de.bellero.adept2.model.activitymodel.StorageConfigurationDescription;
import de.bellero.adept2.model.activitymodel.StorageConfigurationSet;
import de.bellero.adept2.model.activitymodel.StorageExecutableComponentDescription;
import de.bellero.adept2.model.activitymodel.StorageOperation;
import de.bellero.adept2.model.activitymodel.StorageParameterTemplate;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.ConfigurationDescription.ConfigurationEntry;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.IconDescriptor.Dimension;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.common.defaultimplementation.DefaultCommonModelFactory;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.ActivityConstants.LocallyOverrideableActivityAttribute;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The factory of the in-memory activity model.
 */
public class DefaultActivityModelFactory
extends DefaultCommonModelFactory
implements ActivityModelFactory {

	/**
	 * Builds a configuration that keeps a link to its parent configuration. The storage variant
	 * below builds the same class with a null parent, so both kinds share one implementation and
	 * differ only in that link. The values, the parameter-sourced and configuration-sourced maps
	 * and the fixed-for-children set are passed on unchanged.
	 */
	@Override
	public InheritedActivityConfiguration createInheritedActivityConfiguration(final ActivityConfiguration parent,
		final Map<String, String> values, final Map<String, String> fromParameter, final Map<String, String> fromConfiguration,
		final Set<String> fixedForChildren) {
		return new DefaultStorageActivityConfiguration(parent, values, fromParameter, fromConfiguration, fixedForChildren);
	}

	@Override
	public StorageActivityConfiguration createStorageActivityConfiguration(final Map<String, String> values,
		final Map<String, String> fromParameter, final Map<String, String> fromConfiguration,
		final Set<String> fixedForChildren) {
		return new DefaultStorageActivityConfiguration(null, values, fromParameter, fromConfiguration, fixedForChildren);
	}

	/**
	 * Same parent-or-null pattern for plain configurations: the inherited form passes its parent
	 * and the storage form passes null. fixedForChildren names the entries that later layers must
	 * not change.
	 */
	@Override
	public InheritedConfiguration createInheritedConfiguration(final Configuration parent, final Map<String, String> values,
		final Set<String> fixedForChildren) {
		return new DefaultStorageConfiguration(parent, values, fixedForChildren);
	}

	@Override
	public StorageConfiguration createStorageConfiguration(final Map<String, String> values, final Set<String> fixedForChildren) {
		return new DefaultStorageConfiguration(null, values, fixedForChildren);
	}

	/**
	 * Same parent-or-null pattern for configuration descriptions, with one entries map and no
	 * values.
	 */
	@Override
	public InheritedConfigurationDescription createInheritedConfigurationDescription(final ConfigurationDescription parent,
		final Map<String, ConfigurationEntry> entries) {
		return new DefaultStorageConfigurationDescription(parent, entries);
	}

	@Override
	public StorageConfigurationDescription createStorageConfigurationDescription(final Map<String, ConfigurationEntry> entries) {
		return new DefaultStorageConfigurationDescription(null, entries);
	}

	@Override
	public StorageActivityModelParameter createStorageParameter(final String name, final String description,
		final String developerDescription, final AdeptDataType dataType, final String udtName, final UUID identifierID,
		final Boolean isOptional, final boolean isVirtual, final boolean isFailure, final String defaultValue,
		final StorageConfigurationDescription configurationDescription, final StorageActivityConfiguration configuration,
		final PluginDataContainer pluginData, final Map<String, String> userAttributes) {
		// Fills a fresh storage parameter field by field after construction. The optional flag is
		// a Boolean and is stored as given, so a null survives here. The virtual and failure flags
		// arrive as primitives and are boxed, so they are never null on this path.
		final DefaultStorageParameter ret = new DefaultStorageParameter(pluginData, userAttributes);
		ret.name = name;
		ret.description = description;
		ret.developerDescription = developerDescription;
		ret.dataType = dataType;
		ret.udtName = udtName;
		ret.identifierID = identifierID;
		ret.optional = isOptional;
		ret.virtual = isVirtual;
		ret.failure = isFailure;
		ret.defaultValue = defaultValue;
		ret.configurationDescription = configurationDescription;
		ret.configuration = configuration;
		return ret;
	}

	@Override
	public ATParameter createATParameter(final String name, final String description, final String developerDescription,
		final AdeptDataType dataType, final String udtName, final UUID identifierID, final Boolean isOptional,
		final boolean isVirtual, final boolean isFailure, final String defaultValue,
		final ConfigurationDescription configurationDescription, final ActivityConfiguration configuration,
		final PluginDataContainer pluginData, final Map<String, String> userAttributes) {
		// Boolean.TRUE.equals turns the nullable optional flag into the primitive the parameter
		// constructor needs. TRUE gives true, while FALSE and null both give false, so an unset
		// flag yields a required parameter.
		return new DefaultATParameter(name, description, developerDescription, dataType, udtName, identifierID,
			Boolean.TRUE.equals(isOptional), isVirtual, isFailure, defaultValue, configurationDescription, configuration,
			pluginData, userAttributes);
	}

	@Override
	public ActivityTemplate createActivityTemplate(final UUID id, final String ecName, final String operationName,
		final String configurationSetName, final String name, final String description, final String developerDescription,
		final State state, final String implementationClass, final Map<ActivityModelEntityType, List<String>> classPath,
		final ClassLoaderUsage classLoaderUsage, final byte[] systemComponentSignature, final String guiContextID,
		final ExecutionControlProperties executionControlProperties, final boolean supportsViewOnly,
		final boolean supportsTestExecution, final UUID iconID,
		final Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> origins, final String licenceInformation,
		final ConfigurationDescription configurationDescription, final ActivityConfiguration configuration,
		final ActivityConfiguration testConfiguration, final ParameterChangePolicy parameterChangePolicy,
		final Collection<ATParameter> inputParameters, final Collection<ATParameter> outputParameters,
		final Collection<ATParameterTemplate> parameterTemplates, final String staffAssignmentRule,
		final Collection<Identifier> identifiers, final PluginDataContainer pluginData, final Map<String, String> userAttributes) {
		// Builds a complete activity template in one pass: scalar attributes are assigned
		// directly, and maps and collections are copied into the template's own containers through
		// the null-skipping helpers. Those containers must already exist once the constructor
		// returns, since the helpers add into them rather than replace them. The class path is
		// kept per entity type, and origins map each locally overrideable attribute to an entity
		// type.
		final DefaultActivityTemplate ret = new DefaultActivityTemplate(pluginData, userAttributes);
		ret.id = id;
		ret.ecName = ecName;
		ret.operationName = operationName;
		ret.configurationSetName = configurationSetName;
		ret.name = name;
		ret.description = description;
		ret.developerDescription = developerDescription;
		ret.state = state;
		ret.implementationClass = implementationClass;
		putAll(ret.classPath, classPath);
		ret.classLoaderUsage = classLoaderUsage;
		ret.systemComponent = systemComponentSignature;
		ret.guiContextID = guiContextID;
		ret.executionControlProperties = executionControlProperties;
		ret.supportsViewOnly = supportsViewOnly;
		ret.supportsTestExecution = supportsTestExecution;
		ret.iconID = iconID;
		putAll(ret.origins, origins);
		ret.licenceInformation = licenceInformation;
		ret.configurationDescription = configurationDescription;
		ret.configuration = configuration;
		ret.testConfiguration = testConfiguration;
		ret.parameterChangePolicy = parameterChangePolicy;
		addAll(ret.inputParameters, inputParameters);
		addAll(ret.outputParameters, outputParameters);
		addAll(ret.parameterTemplates, parameterTemplates);
		ret.staffAssignmentRule = staffAssignmentRule;
		addAll(ret.identifiers, identifiers);
		return ret;
	}

	@Override
	public StorageActivityTemplateDefinition createStorageActivityTemplateDefinition(final String ecName,
		final String operationName, final String configurationSetName, final UUID id, final String name,
		final String description, final String developerDescription, final long revision, final State state,
		final String implementationClass, final List<String> classPath, final ClassLoaderUsage classLoaderUsage,
		final byte[] systemComponentSignature, final String guiContextID,
		final ExecutionControlProperties executionControlProperties, final Boolean supportsViewOnly,
		final Boolean supportsTestExecution, final UUID iconID, final String licenceInformation,
		final StorageConfigurationDescription configurationDescription, final StorageActivityConfiguration configuration,
		final StorageActivityConfiguration testConfiguration, final ParameterChangePolicy parameterChangePolicy,
		final Map<String, StorageActivityModelParameter> inputParameters,
		final Map<String, StorageActivityModelParameter> outputParameters,
		final Map<String, StorageParameterTemplate> parameterTemplates, final String staffAssignmentRule,
		final PluginDataContainer pluginData, final Map<String, String> userAttributes) {
		// A template definition is the last layer. layer() sets the attributes it shares with the
		// other two layers, and the definition-only attributes follow. The view-only and
		// test-execution flags are Boolean here and are stored as given, null included.
		final DefaultStorageLayer ret = layer(name, developerDescription, revision, state, implementationClass, classPath,
			classLoaderUsage, systemComponentSignature, guiContextID, executionControlProperties, iconID, licenceInformation,
			configurationDescription, pluginData, userAttributes);
		ret.ecName = ecName;
		ret.operationName = operationName;
		ret.configurationSetName = configurationSetName;
		ret.id = id;
		ret.description = description;
		ret.supportsViewOnly = supportsViewOnly;
		ret.supportsTestExecution = supportsTestExecution;
		ret.configuration = configuration;
		ret.testConfiguration = testConfiguration;
		ret.parameterChangePolicy = parameterChangePolicy;
		// Inputs go into the map returned for READ and outputs into the map returned for WRITE.
		// This relies on getParameters returning the layer's own map; the parameters would
		// otherwise not end up in the layer. A null source map adds nothing.
		putAll(ret.getParameters(AccessType.READ), inputParameters);
		putAll(ret.getParameters(AccessType.WRITE), outputParameters);
		putAll(ret.parameterTemplates, parameterTemplates);
		ret.staffAssignmentRule = staffAssignmentRule;
		return ret;
	}

	@Override
	public ATDReference createATDReference(final UUID id, final String ecName, final String operationName,
		final String configurationSetName, final String name, final String description, final String developerDescription,
		final long revision, final long branch, final State state, final UUID iconID, final PluginDataContainer pluginData,
		final Map<String, String> userAttributes) {
		// A template definition reference is built as a generic repository object from its ID,
		// name, description, revision and state. The icon and resource descriptors below are built
		// the same way.
		return new DefaultRepositoryObject(id, name, description, revision, state, pluginData, userAttributes);
	}

	@Override
	public ChangeableIconDescriptor createChangeableIconDescriptor(final UUID id, final String name, final String description,
		final Dimension[] dimensions, final long revision, final State state, final PluginDataContainer pluginData,
		final Map<String, String> userAttributes) {
		return new DefaultRepositoryObject(id, name, description, revision, state, pluginData, userAttributes);
	}

	@Override
	public ChangeableResourceDescriptor createChangeableResourceDescriptor(final UUID id, final String name,
		final String description, final long revision, final State state, final PluginDataContainer pluginData,
		final Map<String, String> userAttributes) {
		return new DefaultRepositoryObject(id, name, description, revision, state, pluginData, userAttributes);
	}

	@Override
	public StorageConfigurationSet createStorageConfigurationSet(final String name, final String description,
		final long revision, final State state, final PluginDataContainer pluginData, final Map<String, String> userAttributes) {
		// Configuration sets have their own class and are built only from name, description,
		// revision, state and the two attribute containers; their layered contents are set later
		// through the set's own setters.
		return new DefaultStorageConfigurationSet(name, description, revision, state, pluginData, userAttributes);
	}

	@Override
	public CSReference createCSReference(final String name, final String description, final long revision, final State state,
		final Map<String, Collection<String>> operationNames, final PluginDataContainer pluginData,
		final Map<String, String> userAttributes) {
		// A configuration set reference has no UUID argument, so null goes in the ID slot of the
		// repository object.
		return new DefaultRepositoryObject(null, name, description, revision, state, pluginData, userAttributes);
	}

	@Override
	public StorageExecutableComponentDescription createStorageExecutableComponentDescription(final String name,
		final String developerDescription, final long revision, final State state, final String implementationClass,
		final List<String> classPath, final ClassLoaderUsage classLoaderUsage, final byte[] systemComponentSignature,
		final String guiContextID, final ExecutionControlProperties executionControlProperties, final UUID iconID,
		final String licenceInformation, final StorageConfigurationDescription configurationDescription,
		final Collection<StorageParameterTemplate> parameterTemplates, final PluginDataContainer pluginData,
		final Map<String, String> userAttributes) {
		// An executable component description is the first layer, so layer() receives its name and
		// there is no earlier layer to link to.
		final DefaultStorageLayer ret = layer(name, developerDescription, revision, state, implementationClass, classPath,
			classLoaderUsage, systemComponentSignature, guiContextID, executionControlProperties, iconID, licenceInformation,
			configurationDescription, pluginData, userAttributes);
		// ecName mirrors name, so asking this layer for its component name gives the same value
		// that its operations carry as their component name.
		ret.ecName = name;
		// Templates arrive as a collection and are keyed by their template name. A null collection
		// adds none. Of two templates with the same name, the later one in iteration order wins,
		// because put overwrites.
		if (parameterTemplates != null) {
			for (final StorageParameterTemplate template : parameterTemplates) {
				ret.parameterTemplates.put(template.getTemplateName(), template);
			}
		}
		return ret;
	}

	@Override
	public ECDReference createECDReference(final String name, final String developerDescription, final long revision,
		final State state, final UUID iconID, final PluginDataContainer pluginData, final Map<String, String> userAttributes) {
		// The component reference has no UUID and no separate description. Null fills the ID slot,
		// and the developer description fills the description slot.
		return new DefaultRepositoryObject(null, name, developerDescription, revision, state, pluginData, userAttributes);
	}

	@Override
	public Identifier createIdentifier(final UUID id, final String name, final String description, final long revision,
		final State state, final PluginDataContainer pluginData, final Map<String, String> userAttributes) {
		return new DefaultRepositoryObject(id, name, description, revision, state, pluginData, userAttributes);
	}

	@Override
	public StorageOperation createStorageOperation(final String ecName, final String name, final String description,
		final String developerDescription, final long revision, final State state, final String implementationClass,
		final List<String> classPath, final ClassLoaderUsage classLoaderUsage, final byte[] systemComponentSignature,
		final String guiContextID, final ExecutionControlProperties executionControlProperties, final boolean supportsViewOnly,
		final boolean supportsTestExecution, final UUID iconID, final String licenceInformation,
		final StorageConfigurationDescription configurationDescription, final StorageActivityConfiguration configuration,
		final StorageActivityConfiguration testConfiguration, final ParameterChangePolicy parameterChangePolicy,
		final Collection<StorageActivityModelParameter> inputParameters,
		final Collection<StorageActivityModelParameter> outputParameters,
		final Map<String, StorageParameterTemplate> parameterTemplates, final String staffAssignmentRule,
		final PluginDataContainer pluginData, final Map<String, String> userAttributes) {
		// An operation is the second layer. Its name is both the layer name set by layer() and the
		// operation name, and ecName links it to its component.
		final DefaultStorageLayer ret = layer(name, developerDescription, revision, state, implementationClass, classPath,
			classLoaderUsage, systemComponentSignature, guiContextID, executionControlProperties, iconID, licenceInformation,
			configurationDescription, pluginData, userAttributes);
		ret.ecName = ecName;
		ret.operationName = name;
		ret.description = description;
		ret.supportsViewOnly = supportsViewOnly;
		ret.supportsTestExecution = supportsTestExecution;
		ret.configuration = configuration;
		ret.testConfiguration = testConfiguration;
		ret.parameterChangePolicy = parameterChangePolicy;
		// Unlike the definition, the operation's parameters arrive as collections and are keyed by
		// each parameter's own name via putByName. For example, inputs named a, b, a leave two
		// entries, with the second a replacing the first. Templates arrive already keyed and are
		// copied with putAll.
		putByName(ret.getParameters(AccessType.READ), inputParameters);
		putByName(ret.getParameters(AccessType.WRITE), outputParameters);
		putAll(ret.parameterTemplates, parameterTemplates);
		ret.staffAssignmentRule = staffAssignmentRule;
		return ret;
	}

	@Override
	public OperationReference createOperationReference(final String ecName, final String name, final String description,
		final String developerDescription, final long revision, final State state, final UUID iconID,
		final PluginDataContainer pluginData, final Map<String, String> userAttributes) {
		return new DefaultRepositoryObject(null, name, description, revision, state, pluginData, userAttributes);
	}

	@Override
	public StorageParameterTemplate createStorageParameterTemplate(final String templateName, final String templateDescription,
		final AccessType accessType, final String name, final String description, final AdeptDataType dataType,
		final String udtName, final UUID identifierID, final Boolean isOptional, final Boolean isVirtual,
		final Boolean isFailure, final String defaultValue, final StorageConfigurationDescription configurationDescription,
		final StorageConfiguration configuration, final PluginDataContainer pluginData, final Map<String, String> userAttributes) {
		// Copies every argument as given. The optional, virtual and failure flags stay Boolean, so
		// null is kept, which the storage template contract reads as a value inherited from the
		// earlier layer.
		final DefaultStorageParameterTemplate ret = new DefaultStorageParameterTemplate(pluginData, userAttributes);
		ret.templateName = templateName;
		ret.templateDescription = templateDescription;
		ret.accessType = accessType;
		ret.name = name;
		ret.description = description;
		ret.dataType = dataType;
		ret.udtName = udtName;
		ret.identifierID = identifierID;
		ret.optional = isOptional;
		ret.virtual = isVirtual;
		ret.failure = isFailure;
		ret.defaultValue = defaultValue;
		ret.configurationDescription = configurationDescription;
		ret.configuration = configuration;
		return ret;
	}

	@Override
	public ATParameterTemplate createATParameterTemplate(final String templateName, final String templateDescription,
		final AccessType accessType, final String name, final String description, final AdeptDataType dataType,
		final String udtName, final UUID identifierID, final Boolean isOptional, final Boolean isVirtual,
		final Boolean isFailure, final String defaultValue, final ConfigurationDescription configurationDescription,
		final Configuration configuration, final PluginDataContainer pluginData, final Map<String, String> userAttributes) {
		// Same field-by-field fill as the storage template, but into the activity-template class,
		// which takes general configurations and descriptions rather than stored ones. Null flags
		// are kept here too.
		final DefaultATParameterTemplate ret = new DefaultATParameterTemplate(pluginData, userAttributes);
		ret.templateName = templateName;
		ret.templateDescription = templateDescription;
		ret.accessType = accessType;
		ret.name = name;
		ret.description = description;
		ret.dataType = dataType;
		ret.udtName = udtName;
		ret.identifierID = identifierID;
		ret.optional = isOptional;
		ret.virtual = isVirtual;
		ret.failure = isFailure;
		ret.defaultValue = defaultValue;
		ret.configurationDescription = configurationDescription;
		ret.configuration = configuration;
		return ret;
	}

	/** @return a stored layer holding the attributes that all three layers have */
	private static DefaultStorageLayer layer(final String name, final String developerDescription, final long revision,
		final State state, final String implementationClass, final List<String> classPath,
		final ClassLoaderUsage classLoaderUsage, final byte[] systemComponentSignature, final String guiContextID,
		final ExecutionControlProperties executionControlProperties, final UUID iconID, final String licenceInformation,
		final StorageConfigurationDescription configurationDescription, final PluginDataContainer pluginData,
		final Map<String, String> userAttributes) {
		// Creates the one class that stands for all three stored layers and sets the attributes
		// they share, including the revision. The class path list is copied into the layer's own
		// list, and a null list adds nothing. Callers then set the layer-specific fields on the
		// returned object.
		final DefaultStorageLayer ret = new DefaultStorageLayer(pluginData, userAttributes);
		ret.name = name;
		ret.developerDescription = developerDescription;
		ret.revision = revision;
		ret.state = state;
		ret.implementationClass = implementationClass;
		addAll(ret.classPath, classPath);
		ret.classLoaderUsage = classLoaderUsage;
		ret.systemComponent = systemComponentSignature;
		ret.guiContextID = guiContextID;
		ret.executionControlProperties = executionControlProperties;
		ret.iconID = iconID;
		ret.licenceInformation = licenceInformation;
		ret.configurationDescription = configurationDescription;
		return ret;
	}

	/**
	 * Copies all entries when a source exists, and a null source leaves the target untouched. A
	 * key already present in the target is overwritten by the source's value.
	 */
	private static <K, V> void putAll(final Map<K, V> target, final Map<? extends K, ? extends V> source) {
		if (source != null) {
			target.putAll(source);
		}
	}

	private static <T> void addAll(final Collection<T> target, final Collection<? extends T> source) {
		if (source != null) {
			// The source is first copied into a new list, so its elements are read once in the
			// source's iteration order and then added. A null source adds nothing.
			target.addAll(new ArrayList<>(source));
		}
	}

	private static void putByName(final Map<String, StorageActivityModelParameter> target,
		final Collection<StorageActivityModelParameter> parameters) {
		if (parameters != null) {
			for (final StorageActivityModelParameter parameter : parameters) {
				// A null collection adds nothing. Each parameter is keyed by getName, and a later
				// parameter with the same name replaces the earlier one in the target map.
				target.put(parameter.getName(), parameter);
			}
		}
	}
}
