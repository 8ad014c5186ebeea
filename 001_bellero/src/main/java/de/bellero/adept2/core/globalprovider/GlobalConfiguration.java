package de.bellero.adept2.core.globalprovider;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.communication.ProxyAllow;

import java.util.List;
import java.util.Set;

/**
 * Interface of components managing global configuration settings. Configuration
 * can be done for a complete namespace, for EndpointConfigurations within such
 * a namespace and for Activities (i.e., operations) provided by
 * EndpointConfigurations. When accessing configuration settings for activities,
 * where both Activity level settings and EndpointConfiguration level setting
 * exist, the Activity level settings overwrite the EndpointConfiguration level
 * and the EndpointConfiguration level settings overwrite the namespace
 * settings. Therefore, all keys are checked for (existence and) overwriting,
 * starting at the namespace level up to the activity level (NAMESPACE > EC >
 * ACTIVITY).
 */
@ProxyAllow
public interface GlobalConfiguration
{

	/**
	 * Returns a set of all namespaces for which configurations exist for the given
	 * session. Additionally, the empty string will be returned as namespace for the
	 * global configuration.
	 * 
	 * If the size of this collection is critical to the memory usage, a
	 * {@link RemoteIterator} should be used instead.
	 * 
	 * @param sessionToken The {@link SessionToken} to be used.
	 * @return A set of all namespaces.
	 */
	Set<String> getNamespaces(SessionToken sessionToken);
	
	/**
	 * Returns a {@link RemoteIterator} for all namespaces for which configurations
	 * exist for the given session. The empty string will be provided as (first)
	 * namespace for the global configuration.
	 * @param sessionToken The {@link SessionToken} to be used.
	 * @return A {@link RemoteIterator} for all namespaces.
	 */
	RemoteIterator<List<String>> getNamespacesIterator(SessionToken sessionToken);	


	/**
	 * This method returns the Configuration for the given namespace. It
	 * respects the order of precedence with the EndpointConfiguration
	 * configuration.
	 * 
	 * Empty string as namespace returns a copy of the global configuration. Any
	 * modifications of this Configuration object will not result in changes of
	 * the globally stored configuration.
	 * 
	 * @param sessionToken The {@link SessionToken} to be used.
	 * 
	 * @param namespace This parameter specifies the namespace of the requested
	 *        Configuration object.
	 * 
	 * @return The {@link Configuration} for the given parameters.
	 */
	Configuration getConfiguration(SessionToken sessionToken, String namespace);

	/**
	 * Returns the test Configuration for the given namespace. It
	 * respects the order of precedence with the EndpointConfiguration test
	 * configuration.
	 * 
	 * Empty string as namespace returns a reference of all test configurations for all namespaces
	 * 
	 * @param sessionToken The {@link SessionToken} to be used.
	 * @param namespace This parameter specifies the namespace of the requested
	 *        Configuration object.
	 * @return The {@link Configuration} for the given parameters.
	 */
	Configuration getTestConfiguration(SessionToken sessionToken, String namespace);
	
	
	/**
	 * This method returns the Configuration for the given namespace and EndpointConfiguration.
	 * It respects the order of precedence with the Activity configuration.
	 * 
	 * Empty String as EndpointConfiguration name returns the specified
	 * namespace configuration. Any modifications of this
	 * Configuration object will not result in changes of the globally
	 * stored configuration.
	 * 
	 * @param sessionToken The {@link SessionToken} to be used.
	 * 
	 * @param namespace This parameter specifies the namespace where
	 *        the requested EndpointConfiguration is be located.
	 * 
	 * @param endpointConfigurationName This parameter specifies the
	 *        name of the EndpointConfiguration for which the
	 *        configuration data will be returned.
	 * 
	 * @return The {@link Configuration} for the given namespace and EndpointConfiguration
	 */
	Configuration getConfiguration(SessionToken sessionToken, String namespace, String endpointConfigurationName);

	/**
	 * This method returns the test Configuration for the given namespace and EndpointConfiguration.
	 * It respects the order of precedence with the Activity configuration.
	 * 
	 * @param sessionToken The {@link SessionToken} to be used.
	 * 
	 * @param namespace This parameter specifies the namespace where
	 *        the requested EndpointConfiguration is be located.
	 * 
	 * @param endpointConfigurationName This parameter specifies the
	 *        name of the EndpointConfiguration for which the
	 *        configuration data will be returned.
	 * 
	 * @return The {@link Configuration} for the given namespace and EndpointConfiguration
	 */
	Configuration getTestConfiguration(SessionToken sessionToken, String namespace, String endpointConfigurationName);

	/**
	 * This method returns the Configuration for the given namespace, EndpointConfiguration
	 * and the (Java) operation name. The Configuration is relevant for all activities provided
	 * by that operation. It respects the order of precedence with the Activity configuration.
	 * 
	 * Empty String as operationName returns the specified
	 * EndpointConfiguration configuration. Any modifications of this
	 * Configuration object will not result in changes of the globally
	 * stored configuration.
	 * 
	 * @param sessionToken The {@link SessionToken} to be used.
	 * @param namespace This parameter specifies the namespace where the requested Activity is be located.
	 * @param endpointConfigurationName This parameter specifies the name of the EndpointConfiguration where the requested Activity is located.
	 * @param operationName This parameter specifies the name of the (Java) operation of which the Activities needs this Configuration object.
	 * 
	 * @return The {@link Configuration} for the given namespace, EndpointConfiguration and operation.
	 */
	
	Configuration getConfiguration(SessionToken sessionToken, String namespace, String endpointConfigurationName, String operationName);
	
	/**
	 * This method returns the test defined Configuration for the given namespace, EndpointConfiguration
	 * and the (Java) operation name. The Configuration is relevant for all activities provided
	 * by that operation. It respects the order of precedence with the Activity configuration.
	 * 
	 * @param sessionToken The {@link SessionToken} to be used.
	 * @param namespace This parameter specifies the namespace where the requested Activity is be located.
	 * @param endpointConfigurationName This parameter specifies the name of the EndpointConfiguration where the requested Activity is located.
	 * @param operationName This parameter specifies the name of the (Java) operation of which the Activities needs this Configuration object.
	 * 
	 * @return The {@link Configuration} for the given namespace, EndpointConfiguration and operation.
	 */
	
	Configuration getTestConfiguration(SessionToken sessionToken, String namespace, String endpointConfigurationName, String operationName);

	/**
	 * This method returns the Configuration object for the given Activity.
	 * There is no specific Activity interface defined in ADEPT2 yet, hence
	 * references to specific implementations of Activity objects will result in
	 * incompatible interfaces. You should write your own exchangeable
	 * {@link GlobalConfiguration} implementation class for this method.
	 * 
	 * Empty String as Activity name returns the specified EndpointConfiguration
	 * configuration. Any modifications of this Configuration object
	 * will not result in changes of the globally stored configuration.
	 * 
	 * @param sessionToken The {@link SessionToken} to be used.
	 * @param namespace This parameter specifies the namespace where the requested Activity is be located.
	 * @param endpointConfigurationName This parameter specifies the name of the EndpointConfiguration where the requested Activity is located.
	 * @param operationName This parameter specifies the name of the (Java) operation for which the Activity needs this Configuration object.
	 * @param activityName This parameter specifies the name of an {@link Activity} third version identifier. Currently, all Activities need to provide at least one version identifier are refferred to using the second identifier, i.e., the name of the Activity behavior class.
	 * 
	 * @return The {@link Configuration} for the given EndpointConfiguration and Activity
	 */
	Configuration getConfiguration(SessionToken sessionToken, String namespace, String endpointConfigurationName, String operationName, String activityName);

	
	/**
	 * This method returns the test Configuration object for the given Activity.
	 * There is no specific Activity interface defined in ADEPT2 yet, hence
	 * references to specific implementations of Activity objects will result in
	 * incompatible interfaces. You should write your own exchangeable
	 * {@link GlobalConfiguration} implementation class for this method.
	 * 
	 * @param sessionToken The {@link SessionToken} to be used.
	 * @param namespace This parameter specifies the namespace where the requested Activity is be located.
	 * @param endpointConfigurationName This parameter specifies the name of the EndpointConfiguration where the requested Activity is located.
	 * @param operationName This parameter specifies the name of the (Java) operation for which the Activity needs this Configuration object.
	 * @param activityName This parameter specifies the name of an {@link Activity} third version identifier. Currently, all Activities need to provide at least one version identifier are refferred to using the second identifier, i.e., the name of the Activity behavior class.
	 * 
	 * @return The {@link Configuration} for the given EndpointConfiguration and Activity
	 */
	Configuration getTestConfiguration(SessionToken sessionToken, String namespace, String endpointConfigurationName, String operationName, String activityName);

	
	// SET METHODS \\
	
	void setConfiguration(SessionToken sessionToken, String namespace, Configuration configuration);

	/**
	 * Stores the test configuration of a namespace. Test settings are kept apart from the regular
	 * ones set by the matching setConfiguration and are read back only by getTestConfiguration.
	 */
	void setTestConfiguration(SessionToken sessionToken, String namespace, Configuration configuration);
	
	
	/**
	 * Stores the settings of one EndpointConfiguration within a namespace. When the getters
	 * resolve a configuration, these settings override the namespace settings and are in turn
	 * overridden by operation and activity settings.
	 */
	void setConfiguration(SessionToken sessionToken, String namespace, String endpointConfigurationName, Configuration configuration);

	/**
	 * Test variant of the EndpointConfiguration level. It is read back only by the three-name
	 * getTestConfiguration and does not change the regular EndpointConfiguration settings.
	 */
	void setTestConfiguration(SessionToken sessionToken, String namespace, String endpointConfigurationName, Configuration configuration);
	
	
	/**
	 * Stores settings for one (Java) operation of an EndpointConfiguration. They apply to every
	 * activity provided by that operation, unless an activity-level entry overrides a key.
	 */
	void setConfiguration(SessionToken sessionToken, String namespace, String endpointConfigurationName, String operationName, Configuration configuration);

	/**
	 * Test variant of the operation level. It mirrors the four-name setConfiguration but writes
	 * only the test settings.
	 */
	void setTestConfiguration(SessionToken sessionToken, String namespace, String endpointConfigurationName, String operationName, Configuration configuration);

	
	/**
	 * Activity-level setter, the most specific level, whose settings override all others. The
	 * fifth string is handed to the storage in the position the getters call activityName, so the
	 * value used when reading must be the same identifier passed here.
	 */
	void setConfiguration(SessionToken sessionToken, String namespace, String endpointConfigurationName, String operationName, String clientVersionIdentifier, Configuration configuration);

	/**
	 * Test variant of the activity level. Its value is read back by the five-name
	 * getTestConfiguration.
	 */
	void setTestConfiguration(SessionToken sessionToken, String namespace, String endpointConfigurationName, String operationName, String clientVersionIdentifier, Configuration configuration);
	
}
