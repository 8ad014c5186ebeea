package de.bellero.adept2.core.processmanager;

import de.bellero.adept2.base.registry.UrlConfigurationManager;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.execution.defaultimplementation.DefaultExecutionFactory;
import de.bellero.adept2.model.filter.defaultimplementation.DefaultFilterFactory;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.defaultimplementation.DefaultChangeableTemplate;
import de.bellero.adept2.model.processmodel.defaultimplementation.DefaultProcessModelFactory;

import java.lang.reflect.Proxy;
import java.util.Map;

import org.apache.commons.configuration2.BaseConfiguration;
import org.apache.commons.configuration2.Configuration;

/** Makes the model factories from configuration and the in-memory stores, as the platform joins them. */
public abstract class StoreTestSupport {

	/** @return the model factory registry, created from a configuration when there is none yet */
	protected static synchronized ModelFactoryRegistry models() throws Exception {
		try {
			return ModelFactoryRegistry.getModelFactoryRegistry();
		} catch (final ServiceNotKnownException e) {
			final Configuration conf = new BaseConfiguration();
			for (final String type : new String[] { "activitymodel.ActivityModel", "execution.Execution", "filter.Filter",
				"graphical.GraphicalModel", "inittab.InitTab", "common.i18n.Localisation", "common.systemdata.SystemDataFormatter",
				"worklistmodel.WorklistModel", "processmodel.ProcessModel" }) {
				final String name = type.substring(type.lastIndexOf('.') + 1) + "Factory";
				conf.setProperty("Components." + name, "de.bellero.adept2.model." + type + "Factory");
			}
			conf.setProperty("ProcessModelFactory.Implementation", DefaultProcessModelFactory.class.getName());
			conf.setProperty("FilterFactory.Implementation", DefaultFilterFactory.class.getName());
			conf.setProperty("ExecutionFactory.Implementation", DefaultExecutionFactory.class.getName());
			new UrlConfigurationManager(conf, Map.of()).createRegistry(ModelFactoryRegistry.class, conf, null);
			return ModelFactoryRegistry.getModelFactoryRegistry();
		}
	}

	/** @return the process model factory */
	protected static ProcessModelFactory pmf() throws Exception {
		return models().getProcessModelFactory("Test");
	}

	/** @return a new template holding start and end node */
	protected static DefaultChangeableTemplate newTemplate(final String processType, final String version) throws Exception {
		final ProcessModelFactory pmf = pmf();
		pmf.setCreateChangeable(true);
		final DefaultChangeableTemplate ret = (DefaultChangeableTemplate) pmf.createNullTemplate(null);
		ret.setProcessType(processType);
		ret.setVersion(version);
		return ret;
	}

	/** @return a registry that hands out the given template manager (may be null) */
	protected static Registry registry(final TemplateManager templates) {
		return (Registry) Proxy.newProxyInstance(Registry.class.getClassLoader(), new Class<?>[] { Registry.class },
			(proxy, method, args) -> "getServiceOfType".equals(method.getName()) && "TemplateManager".equals(args[1]) ? templates
				: null);
	}

	/** @return an instance manager whose registry hands out the given template manager */
	protected static InstanceManager instanceManager(final TemplateManager templates) {
		return new InMemoryInstanceManager(new BaseConfiguration(), registry(templates));
	}
}
