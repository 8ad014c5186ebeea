package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * An activity template definition, the last layer of the activity repository; an attribute it does not
 * set ({@code null}) is inherited from the earlier layers.
 */
public interface StorageActivityTemplateDefinition
extends PluginDataContainer, UserAttributeContainer {

	/** @return the name of the executable component */
	String getExecutableComponentName();

	/** @return the name of the operation */
	String getOperationName();

	/** @return the name of the configuration set, or {@code null} */
	String getConfigurationSetName();

	/** @return the ID of the definition, which the activity template takes */
	UUID getID();

	/** @return the name */
	String getName();

	/** @return the description */
	String getDescription();

	/** @return whether the description is inherited */
	boolean isDescriptionInherited();

	/** @return the developer description */
	String getDeveloperDescription();

	/** @return whether the developer description is inherited */
	boolean isDeveloperDescriptionInherited();

	/** @return the life-cycle state */
	State getState();

	/** @return the implementation class */
	String getImplementationClass();

	/** @return whether the implementation class is inherited */
	boolean isImplementationClassInherited();

	/** @return the class path entries of this layer, empty if none */
	List<String> getClassPath();

	/** @return how the class loader is shared */
	ClassLoaderUsage getClassLoaderUsage();

	/** @return whether the class loader usage is inherited */
	boolean isClassLoaderUsageInherited();

	/** @return the signature of a system component */
	byte[] getSystemComponent();

	/** @return whether the system component is inherited */
	boolean isSystemComponentInherited();

	/** @return the GUI context ID */
	String getGUIContextID();

	/** @return whether the GUI context ID is inherited */
	boolean isGUIContextIDInherited();

	/** @return the execution control properties */
	ExecutionControlProperties getExecutionControlProperties();

	/** @return whether the execution control properties are inherited */
	boolean areExecutionControlPropertiesInherited();

	/**
	 * @return whether the activity can be shown without being executed; {@code false} if inherited
	 */
	boolean supportsViewOnly();

	/** @return whether the view-only support is inherited */
	boolean isSupportsViewOnlyInherited();

	/** @return whether the activity can be executed as a test; {@code false} if inherited */
	boolean supportsTestExecution();

	/** @return whether the test execution support is inherited */
	boolean isSupportsTestExecutionInherited();

	/** @return the icon ID */
	UUID getIconID();

	/** @return whether the icon ID is inherited */
	boolean isIconIDInherited();

	/** @return the licence information */
	String getLicenceInformation();

	/** @return whether the licence information is inherited */
	boolean isLicenceInformationInherited();

	/** @return the configuration description, or {@code null} */
	StorageConfigurationDescription getConfigurationDescription();

	/** @return the configuration, or {@code null} */
	StorageActivityConfiguration getConfiguration();

	/** @return the test configuration, or {@code null} */
	StorageActivityConfiguration getTestConfiguration();

	/** @return the parameter change policy */
	ParameterChangePolicy getParameterChangePolicy();

	/** @return whether the parameter change policy is inherited */
	boolean isParameterChangePolicyInherited();

	/**
	 * @param type {@link AccessType#READ} for inputs, {@link AccessType#WRITE} for outputs
	 * @return the parameters of this type by name, empty if none
	 */
	Map<String, StorageActivityModelParameter> getParameters(AccessType type);

	/** @return the parameter templates by template name, empty if none */
	Map<String, StorageParameterTemplate> getParameterTemplates();

	/** @return the staff assignment rule */
	String getStaffAssignmentRule();

	/** @return whether the staff assignment rule is inherited */
	boolean isStaffAssignmentRuleInherited();
}
