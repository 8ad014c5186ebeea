/*
 * Builds the model factory registry for the tests on first use and returns the shared instance
 * after that. registry() first asks for the "Test" process model factory; the result is thrown
 * away. Only when that lookup throws ServiceNotKnownException does it build a Commons
 * Configuration, which names a factory interface for ten components and a default in-memory
 * implementation for five of them. It then passes that configuration to
 * UrlConfigurationManager.createRegistry. Because the method is static synchronized, the lookup
 * and the build run for one caller at a time.
 */
package de.bellero.adept2.model;

import de.bellero.adept2.base.registry.UrlConfigurationManager;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.model.activitymodel.defaultimplementation.DefaultActivityModelFactory;
import de.bellero.adept2.model.execution.defaultimplementation.DefaultExecutionFactory;
import de.bellero.adept2.model.processmodel.defaultimplementation.DefaultProcessModelFactory;
import de.bellero.adept2.model.runtimeenvironment.defaultimplementation.DefaultRuntimeEnvironmentFactory;
import de.bellero.adept2.model.worklistmodel.defaultimplementation.DefaultWorklistModelFactory;

import java.util.Map;

import org.apache.commons.configuration2.BaseConfiguration;
import org.apache.commons.configuration2.Configuration;

/** Gives the tests the model factory registry, created from a configuration as the platform does when there is none yet. */
public final class TestModelFactories {

	/**
	 * Never instantiated; callers use only the static registry().
	 */
	private TestModelFactories() {
	}

	/** @return the registry, whose in-memory factory implementations are configured */
	public static synchronized ModelFactoryRegistry registry() throws Exception {
		try {
			// This lookup only detects whether a registry already serves "Test". When it succeeds,
			// the build below is skipped and the existing registry is returned.
			ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory("Test");
		} catch (final ServiceNotKnownException e) {
			final Configuration conf = new BaseConfiguration();
			for (final String type : new String[] { "activitymodel.ActivityModel", "execution.Execution", "filter.Filter",
				"graphical.GraphicalModel", "inittab.InitTab", "common.i18n.Localisation", "common.systemdata.SystemDataFormatter",
				"worklistmodel.WorklistModel", "processmodel.ProcessModel", "runtimeenvironment.RuntimeEnvironment" }) {
				// Takes the text after the last dot and appends "Factory". For example,
				// "activitymodel.ActivityModel" becomes "ActivityModelFactory" and
				// "common.i18n.Localisation" becomes "LocalisationFactory".
				final String name = type.substring(type.lastIndexOf('.') + 1) + "Factory";
				// For the first entry this sets "Components.ActivityModelFactory" to
				// "de.bellero.adept2.model.activitymodel.ActivityModelFactory". The full dotted
				// type, package part included, goes into the class name.
				conf.setProperty("Components." + name, "de.bellero.adept2.model." + type + "Factory");
			}
			// Only the process model, activity model, execution, worklist model and runtime
			// environment factories get an Implementation entry. Filter, GraphicalModel, InitTab,
			// Localisation and SystemDataFormatter get none here.
			conf.setProperty("ProcessModelFactory.Implementation", DefaultProcessModelFactory.class.getName());
			conf.setProperty("ActivityModelFactory.Implementation", DefaultActivityModelFactory.class.getName());
			conf.setProperty("ExecutionFactory.Implementation", DefaultExecutionFactory.class.getName());
			conf.setProperty("WorklistModelFactory.Implementation", DefaultWorklistModelFactory.class.getName());
			conf.setProperty("RuntimeEnvironmentFactory.Implementation", DefaultRuntimeEnvironmentFactory.class.getName());
			// The same configuration goes both to the manager's constructor, alongside an empty
			// map, and to createRegistry. The returned value is not kept; the registry is read
			// back through getModelFactoryRegistry below.
			new UrlConfigurationManager(conf, Map.of()).createRegistry(ModelFactoryRegistry.class, conf, null);
		}
		return ModelFactoryRegistry.getModelFactoryRegistry();
	}
}
