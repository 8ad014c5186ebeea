package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.common.UserAttributeContainer;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The description of an executable component, the first layer of the activity repository.
 */
public interface StorageExecutableComponentDescription
extends PluginDataContainer, UserAttributeContainer {

	/** @return the name of the executable component */
	String getName();

	/** @return the developer description */
	String getDeveloperDescription();

	/** @return the life-cycle state */
	State getState();

	/** @return the implementation class */
	String getImplementationClass();

	/** @return the class path entries of this layer, empty if none */
	List<String> getClassPath();

	/** @return how the class loader is shared */
	ClassLoaderUsage getClassLoaderUsage();

	/** @return the signature of a system component, or {@code null} */
	byte[] getSystemComponent();

	/** @return the GUI context ID */
	String getGUIContextID();

	/** @return the execution control properties */
	ExecutionControlProperties getExecutionControlProperties();

	/** @return the icon ID */
	UUID getIconID();

	/** @return the licence information */
	String getLicenceInformation();

	/** @return the configuration description, or {@code null} */
	StorageConfigurationDescription getConfigurationDescription();

	/** @return the parameter templates by template name, empty if none */
	Map<String, StorageParameterTemplate> getParameterTemplates();
}
