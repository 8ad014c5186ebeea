/*
 * Holds the configuration key names that ModelFactoryRegistry uses to look up its factory
 * components, and that it reports as the service name when a lookup fails.
 */
package de.bellero.adept2.model;

/** Design time constants to avoid plain-string references on configuration keys. */
public class ModelRegistryConstants {

	/**
	 * Joined by a dot with "Instances" to give the key "PluginData.Instances", which lists the
	 * names of the plugin-data instances.
	 */
	public final static String PREFIX_MODEL_FACTORY_PLUGIN_DATA = "PluginData";

	/**
	 * Passed together with the expected interface to getUsedObjectForInstance.
	 */
	public final static String MODEL_FACTORY_PROCESS = "ProcessModelFactory";

	public final static String MODEL_FACTORY_ACTIVITY = "ActivityModelFactory";

	public final static String MODEL_FACTORY_WORKLIST = "WorklistModelFactory";

	public final static String MODEL_FACTORY_FILTER = "FilterFactory";

	public final static String MODEL_FACTORY_EXECUTION = "ExecutionFactory";

	public final static String MODEL_FACTORY_GRAPHICAL = "GraphicalModelFactory";

	public final static String MODEL_FACTORY_INIT_TAB = "InitTabFactory";

	public final static String MODEL_FACTORY_RUNTIME = "RuntimeEnvironmentFactory";

	public final static String MODEL_FACTORY_LOCALISATION = "LocalisationFactory";

	public final static String MODEL_FACTORY_SYSTEM_DATA_FORMATTER = "SystemDataFormatterFactory";

}
