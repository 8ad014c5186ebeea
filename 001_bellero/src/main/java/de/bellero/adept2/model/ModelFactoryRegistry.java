package de.bellero.adept2.model;

import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.registry.InstanceToInstanceRegistry;
import de.bellero.adept2.base.registry.UrlConfigurationManager;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.common.ModelViewerProvider;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.common.systemdata.SystemDataFormatterFactory;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.graphical.GraphicalModelFactory;
import de.bellero.adept2.model.inittab.InitTabFactory;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;
import de.bellero.adept2.util.ConfigurationTools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration2.Configuration;

/**
 * This stores implementations of different model factory components used for managing abstract models or parts thereof in
 * ADEPT2.
 */
@ConfigurationDescription(
	properties = {
		@Property(name = "Components.ProcessModelFactory", isRequired = true, description = "the process model factory"),
		@Property(name = "Components.ActivityModelFactory", isRequired = true, description = "the activity model factory"),
		@Property(name = "Components.ExecutionFactory", isRequired = true, description = "The factory for execution model."),
		@Property(name = "Components.FilterFactory", isRequired = true, description = "The factory for filters on the models."),
		@Property(name = "Components.GraphicalModelFactory", isRequired = true,
			description = "The factory for elements of the graphical model like images."),
		@Property(name = "Components.InitTabFactory", isRequired = true, description = "The factory for elements of the init tab manager."),
		@Property(name = "Components.LocalisationFactory", isRequired = true,
			description = "The factory for creating localised views on model elements."),
		@Property(name = "Components.SystemDataFormatterFactory", isRequired = true,
			description = "The factory for formatters of system data used in string attributes in model elements."),
		@Property(name = "Components.WorklistModelFactory", isRequired = true, description = "the worklist model factory"),
		@Property(name = "PluginData.Instances", description = "A comma-separated list of instance names for model viewer implementations, "
			+ "these are interfaces or classes using annotations de.bellero.adept2.model.common.viewer "
			+ "which allow to create proxy instances"
			+ "transparently providing type-safe access to plugin data.")
	}
)
public final class ModelFactoryRegistry
extends InstanceToInstanceRegistry
implements ModelViewerProvider {

	/** The set of specified model viewers that can be looked up by string identifier. */
	protected final Map<String, Class<?>> declaredModelViewers = new HashMap<String, Class<?>>();

	/**
	 * Only to support registry-less environments until we do not have to support them anymore.
	 */
	@Deprecated
	static ModelFactoryRegistry instance;

	/**
	 * Starts up the ModelFactoryRegistry object
	 *
	 * @param confMgr
	 *          the configuration manager this object will be managed with
	 * @param configuration
	 *          the configuration for this ModelFactoryRegistry object
	 * @param registry
	 *          The globally accessible instance registry.
	 * @throws ConfigurationException
	 *           if {@code configuration} is not a valid descibtion of a ModelFactoryRegistry
	 */
	public ModelFactoryRegistry(final UrlConfigurationManager confMgr, final Configuration configuration,
		final Registry registry)
	throws ConfigurationException {
		// The registry must be fully initialised by the superclass before it is published as the
		// static instance.
		super(confMgr, configuration, registry);
		// The first registry constructed becomes the static instance, and later ones never replace
		// it. It stays set until that registry is shut down.
		if (instance == null) {
			instance = this;
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void authenticateService() {
		// no authentication needed
	}

	// The superclass renews first. The viewer map is then cleared before re-reading, so instance
	// names removed from the configuration do not survive a renewal.
	@Override
	protected void renewConfiguration(final Configuration conf)
	throws ConfigurationException {
		super.renewConfiguration(conf);
			this.declaredModelViewers.clear();
			readDeclaredModelViewerClasses(conf);
	}

	/** Reads the class implementing the model viewer declared by {@code conf}. */
	protected void readDeclaredModelViewerClasses(final Configuration conf)
	throws ConfigurationException {
		// read names of the declared plugin data instances
		String key = String.format("%s.%s",
			ModelRegistryConstants.PREFIX_MODEL_FACTORY_PLUGIN_DATA, "Instances");
		// The key is "PluginData.Instances", the optional property declared on this class. The
		// returned names are the keys of the viewer map.
		List<String> pluginDataInstances = ConfigurationTools.getList(conf, key);
		for (String pluginDataInstance : pluginDataInstances) {
			// The implementation key is top level, without the "PluginData" prefix. For example,
			// instance "Foo" is read from "Foo.Implementation".
			key = String.format("%s.%s", pluginDataInstance,	"Implementation");
			String className = conf.getString(key);
			Class<?> viewerClass = null;
			// A missing or empty class name still registers the instance, mapped to null.
			if (className != null && className.length() > 0) {
				try {
					// try to load the class implementing the model viewer
					viewerClass = Class.forName(className);
				} catch (final ClassNotFoundException e) {
					// An unknown class fails the whole configuration with the instance name in the
					// message. Entries put for earlier instances remain in the map.
					final String msg = String.format("The model viewer class %s for plug-in data %s has not been found.", className, pluginDataInstance);
					throw new ConfigurationException(msg, e);
				}
			}
			// A repeated instance name reads the same key again, so it just overwrites its own
			// entry.
			this.declaredModelViewers.put(pluginDataInstance, viewerClass);
		}
	}

	/**
	 * Creates an instance of a ProcessModelFactory.
	 *
	 * @param instanceName
	 *          name of the instance from using this {@link ProcessModelFactory}
	 * @return the constructed ProcessModelFactory
	 * @throws ServiceNotKnownException
	 *           if this registry has insufficient knowledge to provide such a {@link ProcessModelFactory}
	 */
	public ProcessModelFactory getProcessModelFactory(final String instanceName)
	throws ServiceNotKnownException {
		// This and every getter below share one pattern. The factory name constant selects the
		// configured implementation, and a configuration failure is rethrown as
		// ServiceNotKnownException naming that factory, with the cause kept.
		try {
			return getUsedObjectForInstance(instanceName,
				ModelRegistryConstants.MODEL_FACTORY_PROCESS, ProcessModelFactory.class);
		} catch (final ConfigurationException ce) {
			throw new ServiceNotKnownException(
				ModelRegistryConstants.MODEL_FACTORY_PROCESS, ce);
		}
	}

	/**
	 * Creates an instance of a ActivityModelFactory.
	 *
	 * @param instanceName
	 *          name of the instance from using this {@link ActivityModelFactory}
	 * @return the constructed ActivityModelFactory
	 * @throws ServiceNotKnownException
	 *           if this registry has insufficient knowledge to provide such a {@link ActivityModelFactory}
	 */
	public ActivityModelFactory getActivityModelFactory(final String instanceName)
	throws ServiceNotKnownException {
		try {
			return getUsedObjectForInstance(instanceName,
				ModelRegistryConstants.MODEL_FACTORY_ACTIVITY, ActivityModelFactory.class);
		} catch (final ConfigurationException ce) {
			throw new ServiceNotKnownException(
				ModelRegistryConstants.MODEL_FACTORY_ACTIVITY, ce);
		}
	}

	/**
	 * Creates an instance of a WorklistModelFactory.
	 *
	 * @param instanceName
	 *          name of the instance from using this {@link WorklistModelFactory}
	 * @return the constructed WorklistModelFactory
	 * @throws ServiceNotKnownException
	 *           if this registry has insufficient knowledge to provide such a {@link WorklistModelFactory}
	 */
	public WorklistModelFactory getWorklistModelFactory(final String instanceName)
	throws ServiceNotKnownException {
		try {
			return getUsedObjectForInstance(instanceName,
				ModelRegistryConstants.MODEL_FACTORY_WORKLIST,
				WorklistModelFactory.class);
		} catch (final ConfigurationException ce) {
			throw new ServiceNotKnownException(
				ModelRegistryConstants.MODEL_FACTORY_WORKLIST, ce);
		}
	}

	/**
	 * Creates an instance of a FilterFactory.
	 *
	 * @param instanceName
	 *          name of the instance from using this {@link FilterFactory}
	 * @return the constructed FilterFactory
	 * @throws ServiceNotKnownException
	 *           if this registry has insufficient knowledge to provide such a {@link FilterFactory}
	 */
	public FilterFactory getModelFilterFactory(final String instanceName) throws ServiceNotKnownException {
		try {
			return getUsedObjectForInstance(instanceName,
				ModelRegistryConstants.MODEL_FACTORY_FILTER, FilterFactory.class);
		} catch (final ConfigurationException ce) {
			throw new ServiceNotKnownException(ModelRegistryConstants.MODEL_FACTORY_FILTER, ce);
		}
	}

	/**
	 * Creates an instance of a ExecutionFactory.
	 *
	 * @param instanceName
	 *          name of the instance from using this {@link ExecutionFactory}
	 * @return the constructed ExecutionFactory
	 * @throws ServiceNotKnownException
	 *           if this registry has insufficient knowledge to provide such a {@link ExecutionFactory}
	 */
	public ExecutionFactory getExecutionFactory(final String instanceName) throws ServiceNotKnownException {
		try {
			return getUsedObjectForInstance(instanceName,
				ModelRegistryConstants.MODEL_FACTORY_EXECUTION, ExecutionFactory.class);
		} catch (final ConfigurationException ce) {
			throw new ServiceNotKnownException(ModelRegistryConstants.MODEL_FACTORY_EXECUTION, ce);
		}
	}

	/**
	 * Creates an instance of a GraphicalModelFactory.
	 *
	 * @param instanceName
	 *          name of the instance from using this {@link GraphicalModelFactory}
	 * @return the constructed GraphicalModelFactory
	 * @throws ServiceNotKnownException
	 *           if this registry has insufficient knowledge to provide such a {@link GraphicalModelFactory}
	 */
	public GraphicalModelFactory getGraphicalModelFactory(final String instanceName)
	throws ServiceNotKnownException {
		try {
			return getUsedObjectForInstance(instanceName,
				ModelRegistryConstants.MODEL_FACTORY_GRAPHICAL,
				GraphicalModelFactory.class);
		} catch (final ConfigurationException ce) {
			throw new ServiceNotKnownException(
				ModelRegistryConstants.MODEL_FACTORY_GRAPHICAL, ce);
		}
	}

	/**
	 * Creates an instance of a InitTabFactory.
	 *
	 * @param instanceName
	 *          name of the instance from using this {@link InitTabFactory}
	 * @return the constructed InitTabFactory
	 * @throws ServiceNotKnownException
	 *           if this registry has insufficient knowledge to provide such a {@link InitTabFactory}
	 */
	public InitTabFactory getInitTabFactory(final String instanceName) throws ServiceNotKnownException {
		try {
			return getUsedObjectForInstance(instanceName,
				ModelRegistryConstants.MODEL_FACTORY_INIT_TAB, InitTabFactory.class);
		} catch (final ConfigurationException ce) {
			throw new ServiceNotKnownException(ModelRegistryConstants.MODEL_FACTORY_INIT_TAB, ce);
		}
	}

	/**
	 * Creates an instance of a LocalisationFactory.
	 *
	 * @param instanceName
	 *          name of the instance from using this {@link LocalisationFactory}
	 * @return the constructed LocalisationFactory
	 * @throws ServiceNotKnownException
	 *           if this registry has insufficient knowledge to provide such a {@link LocalisationFactory}
	 */
	public LocalisationFactory getLocalisationFactory(final String instanceName)
	throws ServiceNotKnownException {
		try {
			return getUsedObjectForInstance(instanceName,
				ModelRegistryConstants.MODEL_FACTORY_LOCALISATION, LocalisationFactory.class);
		} catch (final ConfigurationException ce) {
			throw new ServiceNotKnownException(ModelRegistryConstants.MODEL_FACTORY_LOCALISATION, ce);
		}
	}

	/**
	 * Creates an instance of a FormatterFactory.
	 *
	 * @param instanceName
	 *          name of the instance from using this object
	 * @return the constructed FormatterFactory
	 * @throws ServiceNotKnownException
	 *           if this registry has insufficient knowledge to provide such a FormatterFactory
	 */
	public SystemDataFormatterFactory getFormatterFactory(final String instanceName)
	throws ServiceNotKnownException {
		try {
			return getUsedObjectForInstance(instanceName,
				ModelRegistryConstants.MODEL_FACTORY_SYSTEM_DATA_FORMATTER,
				SystemDataFormatterFactory.class);
		} catch (final ConfigurationException ce) {
			throw new ServiceNotKnownException(
				ModelRegistryConstants.MODEL_FACTORY_SYSTEM_DATA_FORMATTER, ce);
		}
	}

	// implements ModelViewerProvider

	/** {@inheritDoc} */
	@Override
	public Class<?> getModelViewerClass(final String pluginID) {
		// Returns null both for an undeclared plugin ID and for one declared without an
		// implementation class.
		return this.declaredModelViewers.get(pluginID);
	}

	/**
	 * Only to support registry-less environments until we do not have to support them anymore.
	 */
	@Deprecated
	public static ModelFactoryRegistry getModelFactoryRegistry()
	throws ServiceNotKnownException {
		// Fails until a registry has been constructed, and again after the static registry has
		// been shut down.
		if (instance == null) {
			throw new ServiceNotKnownException("ModelFactoryRegistry", "ModelFactoryRegistry");
		}
		return instance;
	}

	//// Shutting down the registry.

	/** {@inheritDoc} */
	@Override
	public void shutdown(final boolean emergency) {

		// Disconnect from the static instance if this service is shut down.
		if (instance == this) {
			// Only the registry held as the static instance clears it, so shutting down any other
			// one leaves it untouched. It is cleared before the superclass shuts down, so static
			// lookups already fail during shutdown.
			instance = null;
		}

		super.shutdown(emergency);
	}

}
