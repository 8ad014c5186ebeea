/*
 * Holds one layer's attributes in package-private fields that code in this package fills after
 * construction, and hands them out through the three storage interfaces. Each getter returns its
 * field as held. Each isXInherited method returns true exactly when its field is null. The two
 * flags are Boolean so that null can stand for inherited, but their getters turn null into false,
 * so a caller has to ask the inherited method to tell the two cases apart. The class path, the
 * parameters and the templates are live collections that are never replaced, so changes callers
 * make to them stay in the layer.
 */
package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.StorageActivityConfiguration;
import de.bellero.adept2.model.activitymodel.StorageActivityModelParameter;
import de.bellero.adept2.model.activitymodel.StorageActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.StorageConfigurationDescription;
import de.bellero.adept2.model.activitymodel.StorageExecutableComponentDescription;
import de.bellero.adept2.model.activitymodel.StorageOperation;
import de.bellero.adept2.model.activitymodel.StorageParameterTemplate;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.processmodel.defaultimplementation.AbstractModelElement;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One stored layer of the activity repository: an executable component description, an operation
 * or an activity template definition, as the factory creates it. An attribute held as
 * {@code null} is inherited from the earlier layer.
 */
public class DefaultStorageLayer
extends AbstractModelElement
implements StorageExecutableComponentDescription, StorageOperation, StorageActivityTemplateDefinition {

	private static final long serialVersionUID = 1L;

	String ecName;

	String operationName;

	String configurationSetName;

	UUID id;

	String name;

	String description;

	String developerDescription;

	long revision;

	State state;

	String implementationClass;

	/**
	 * Created here and never replaced, so getClassPath never returns null and always hands out
	 * this very list; it has no inherited check of its own.
	 */
	final List<String> classPath = new ArrayList<>();

	ClassLoaderUsage classLoaderUsage;

	/**
	 * Null means inherited, and the getter returns this array itself, so writing into the returned
	 * array changes the layer.
	 */
	byte[] systemComponent;

	String guiContextID;

	ExecutionControlProperties executionControlProperties;

	/**
	 * Three states: null is inherited, TRUE or FALSE is set by this layer; supportsTestExecution
	 * below works the same way.
	 */
	Boolean supportsViewOnly;

	Boolean supportsTestExecution;

	UUID iconID;

	String licenceInformation;

	StorageConfigurationDescription configurationDescription;

	StorageActivityConfiguration configuration;

	StorageActivityConfiguration testConfiguration;

	ParameterChangePolicy parameterChangePolicy;

	/**
	 * Keyed by access type, then by the string key of each parameter map; an inner map exists only
	 * after getParameters has been asked for that type.
	 */
	final Map<AccessType, Map<String, StorageActivityModelParameter>> parameters = new EnumMap<>(AccessType.class);

	final Map<String, StorageParameterTemplate> parameterTemplates = new HashMap<>();

	String staffAssignmentRule;

	/**
	 * @param pluginData the plug-in data to copy, may be {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 */
	DefaultStorageLayer(final PluginDataContainer pluginData, final Map<String, String> userAttributes) {
		// Apart from what the superclass takes, every nullable attribute starts as null, so a new
		// layer inherits all of them until set; revision starts at 0 and the collections start
		// empty.
		super(pluginData, userAttributes);
	}

	@Override
	public String getExecutableComponentName() {
		return this.ecName;
	}

	@Override
	public String getOperationName() {
		return this.operationName;
	}

	@Override
	public String getConfigurationSetName() {
		return this.configurationSetName;
	}

	@Override
	public UUID getID() {
		return this.id;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	@Override
	public boolean isDescriptionInherited() {
		// Any non-null value counts as set by this layer, even one equal to what the earlier layer
		// holds.
		return this.description == null;
	}

	@Override
	public String getDeveloperDescription() {
		return this.developerDescription;
	}

	@Override
	public boolean isDeveloperDescriptionInherited() {
		return this.developerDescription == null;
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
	public String getImplementationClass() {
		return this.implementationClass;
	}

	@Override
	public boolean isImplementationClassInherited() {
		return this.implementationClass == null;
	}

	@Override
	public List<String> getClassPath() {
		return this.classPath;
	}

	@Override
	public ClassLoaderUsage getClassLoaderUsage() {
		return this.classLoaderUsage;
	}

	@Override
	public boolean isClassLoaderUsageInherited() {
		return this.classLoaderUsage == null;
	}

	@Override
	public byte[] getSystemComponent() {
		return this.systemComponent;
	}

	@Override
	public boolean isSystemComponentInherited() {
		return this.systemComponent == null;
	}

	@Override
	public String getGUIContextID() {
		return this.guiContextID;
	}

	@Override
	public boolean isGUIContextIDInherited() {
		return this.guiContextID == null;
	}

	@Override
	public ExecutionControlProperties getExecutionControlProperties() {
		return this.executionControlProperties;
	}

	@Override
	public boolean areExecutionControlPropertiesInherited() {
		return this.executionControlProperties == null;
	}

	@Override
	public boolean supportsViewOnly() {
		// Boolean.TRUE.equals maps null to false, so an inheriting layer (supportsViewOnly ==
		// null) reports false here while isSupportsViewOnlyInherited reports true.
		return Boolean.TRUE.equals(this.supportsViewOnly);
	}

	@Override
	public boolean isSupportsViewOnlyInherited() {
		return this.supportsViewOnly == null;
	}

	@Override
	public boolean supportsTestExecution() {
		return Boolean.TRUE.equals(this.supportsTestExecution);
	}

	@Override
	public boolean isSupportsTestExecutionInherited() {
		return this.supportsTestExecution == null;
	}

	@Override
	public UUID getIconID() {
		return this.iconID;
	}

	@Override
	public boolean isIconIDInherited() {
		return this.iconID == null;
	}

	@Override
	public String getLicenceInformation() {
		return this.licenceInformation;
	}

	@Override
	public boolean isLicenceInformationInherited() {
		return this.licenceInformation == null;
	}

	@Override
	public StorageConfigurationDescription getConfigurationDescription() {
		return this.configurationDescription;
	}

	@Override
	public StorageActivityConfiguration getConfiguration() {
		return this.configuration;
	}

	@Override
	public StorageActivityConfiguration getTestConfiguration() {
		return this.testConfiguration;
	}

	@Override
	public ParameterChangePolicy getParameterChangePolicy() {
		return this.parameterChangePolicy;
	}

	@Override
	public boolean isParameterChangePolicyInherited() {
		return this.parameterChangePolicy == null;
	}

	@Override
	public Map<String, StorageActivityModelParameter> getParameters(final AccessType type) {
		// computeIfAbsent stores an empty HashMap the first time a type is asked for, so the
		// result is never null and is the stored map itself; entries put into it stay in the
		// layer. For example, asking for one type on a fresh layer leaves exactly one inner map in
		// parameters.
		return this.parameters.computeIfAbsent(type, t -> new HashMap<>());
	}

	@Override
	public Map<String, StorageParameterTemplate> getParameterTemplates() {
		return this.parameterTemplates;
	}

	@Override
	public String getStaffAssignmentRule() {
		return this.staffAssignmentRule;
	}

	@Override
	public boolean isStaffAssignmentRuleInherited() {
		return this.staffAssignmentRule == null;
	}
}
