/*
 * Implements the global configuration service by delegating every getter and setter to one
 * SQL-backed storage object built in the constructor. This covers the namespace,
 * endpoint-configuration, operation and activity levels, for both regular and test settings. Each
 * method marks the caller's session active before the storage call and finished in a finally
 * block, so the pairing holds even when storage throws. The class adds no lookup or precedence
 * logic of its own; any merging of levels happens in the storage.
 */
package de.bellero.adept2.core.globalprovider.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.globalprovider.GlobalConfiguration;
import de.bellero.adept2.core.globalprovider.defaultimplementation.sql.SQLGlobalConfigurationStorage;
import de.bellero.adept2.core.globalprovider.defaultimplementation.storage.GlobalConfigurationStorage;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.collection.RemoteIterator;

import java.util.List;
import java.util.Set;

public class DefaultGlobalConfiguration extends AbstractSubService<DefaultGlobalProvider> implements GlobalConfiguration
{

	/**
	 * This is the sole backend for all calls and is fixed at construction, so every request to
	 * this instance goes to the same storage.
	 */
	private final GlobalConfigurationStorage storage;

	public DefaultGlobalConfiguration(DefaultGlobalProvider ownService, Registry dependencyRegistry,
			SessionToken initSession, long aliveTime) throws AbortServiceException
	{

		super(ownService);

		// The registry supplies the storage's dependencies, and the init session is the one the
		// owning provider created in init. aliveTime is the provider's configured iterator alive
		// time in milliseconds.
		this.storage = new SQLGlobalConfigurationStorage(dependencyRegistry, initSession, aliveTime, ownService);
	}

	@Override
	public Set<String> getNamespaces(SessionToken sessionToken)
	{
		// sessionActive sits before the try, so if it throws, sessionFinished is not called for a
		// session that was never marked active.
		sessionActive(sessionToken);
		try
		{
			return storage.getNamespaces(sessionToken);
		}
		finally
		{
			sessionFinished(sessionToken);
		}
	}

	@Override
	public RemoteIterator<List<String>> getNamespacesIterator(SessionToken sessionToken)
	{
		sessionActive(sessionToken);
		try
		{
			// The session is marked finished as soon as the iterator is returned, not when the
			// caller has finished reading from it.
			return storage.getNamespacesIterator(sessionToken);
		}
		finally
		{
			sessionFinished(sessionToken);
		}
	}
	
	/**
	 * This is the namespace-level lookup; the storage alone decides what a given namespace string
	 * returns.
	 */
	@Override
	public Configuration getConfiguration(SessionToken sessionToken, String namespace)
	{
		sessionActive(sessionToken);
		try
		{
			return storage.getConfiguration(sessionToken, namespace);
		}
		finally
		{
			sessionFinished(sessionToken);
		}
	}

	/**
	 * Writes go straight to storage with no checks here, so null or empty names reach it
	 * unchanged.
	 */
	@Override
	public void setConfiguration(SessionToken sessionToken, String namespace, Configuration configuration)
	{
		sessionActive(sessionToken);
		try
		{
			storage.setConfiguration(sessionToken, namespace, configuration);
		}
		finally
		{
			sessionFinished(sessionToken);
		}
	}

	/**
	 * Test settings are kept apart from the regular ones: the test getters and setters call
	 * distinct storage methods with the same arguments.
	 */
	@Override
	public Configuration getTestConfiguration(SessionToken sessionToken, String namespace)
	{
		sessionActive(sessionToken);
		try
		{
			return storage.getTestConfiguration(sessionToken, namespace);
		}
		finally
		{
			sessionFinished(sessionToken);
		}
	}

	@Override
	public void setTestConfiguration(SessionToken sessionToken, String namespace, Configuration configuration)
	{
		sessionActive(sessionToken);
		try
		{
			storage.setTestConfiguration(sessionToken, namespace, configuration);
		}
		finally
		{
			sessionFinished(sessionToken);
		}
	}

	/**
	 * This is the endpoint-configuration level, where the namespace argument selects where the
	 * endpoint configuration is looked up.
	 */
	@Override
	public Configuration getConfiguration(SessionToken sessionToken, String namespace, String endpointConfigurationName)
	{
		sessionActive(sessionToken);
		try
		{
			return storage.getConfiguration(sessionToken, namespace, endpointConfigurationName);
		}
		finally
		{
			sessionFinished(sessionToken);
		}
	}

	@Override
	public void setConfiguration(SessionToken sessionToken, String namespace, String endpointConfigurationName, Configuration configuration)
	{
		sessionActive(sessionToken);
		try
		{
			storage.setConfiguration(sessionToken, namespace, endpointConfigurationName, configuration);
		}
		finally
		{
			sessionFinished(sessionToken);
		}
	}

	@Override
	public Configuration getTestConfiguration(SessionToken sessionToken, String namespace, String endpointConfigurationName)
	{
		sessionActive(sessionToken);
		try
		{
			return storage.getTestConfiguration(sessionToken, namespace, endpointConfigurationName);
		}
		finally
		{
			sessionFinished(sessionToken);
		}
	}

	@Override
	public void setTestConfiguration(SessionToken sessionToken, String namespace, String endpointConfigurationName, Configuration configuration)
	{
		sessionActive(sessionToken);
		try
		{
			storage.setTestConfiguration(sessionToken, namespace, endpointConfigurationName, configuration);
		}
		finally
		{
			sessionFinished(sessionToken);
		}
	}

	/**
	 * This is the operation level, one step below the endpoint configuration; the three names are
	 * passed through in the order received.
	 */
	@Override
	public Configuration getConfiguration(SessionToken sessionToken, String namespace, String endpointConfigurationName,
			String operationName)
	{
		sessionActive(sessionToken);
		try
		{
			return storage.getConfiguration(sessionToken, namespace, endpointConfigurationName, operationName);
		}
		finally
		{
			sessionFinished(sessionToken);
		}
	}

	@Override
	public void setConfiguration(SessionToken sessionToken, String namespace, String endpointConfigurationName,
			String operationName, Configuration configuration)
	{
		sessionActive(sessionToken);
		try
		{
			storage.setConfiguration(sessionToken, namespace, endpointConfigurationName, operationName, configuration);
		}
		finally
		{
			sessionFinished(sessionToken);
		}
	}

	@Override
	public Configuration getTestConfiguration(SessionToken sessionToken, String namespace, String endpointConfigurationName,
			String operationName)
	{
		sessionActive(sessionToken);
		try
		{
			return storage.getTestConfiguration(sessionToken, namespace, endpointConfigurationName, operationName);
		}
		finally
		{
			sessionFinished(sessionToken);
		}
	}

	@Override
	public void setTestConfiguration(SessionToken sessionToken, String namespace, String endpointConfigurationName, String operationName, Configuration configuration)
	{
		sessionActive(sessionToken);
		try
		{
			storage.setTestConfiguration(sessionToken, namespace, endpointConfigurationName, operationName, configuration);
		}
		finally
		{
			sessionFinished(sessionToken);
		}
	}

	/**
	 * This is the activity level, the most specific of the four, and all four names are passed to
	 * storage unchanged.
	 */
	@Override
	public Configuration getConfiguration(SessionToken sessionToken, String namespace, String endpointConfigurationName,
			String operationName, String activityName)
	{
		sessionActive(sessionToken);
		try
		{
			return storage.getConfiguration(sessionToken, namespace, endpointConfigurationName, operationName, activityName);
		}
		finally
		{
			sessionFinished(sessionToken);
		}
	}

	/**
	 * The last name is forwarded to the storage setter in the activity-name position.
	 */
	@Override
	public void setConfiguration(SessionToken sessionToken, String namespace, String endpointConfigurationName,
			String operationName, String activityName, Configuration configuration)
	{
		sessionActive(sessionToken);
		try
		{
			storage.setConfiguration(sessionToken, namespace, endpointConfigurationName, operationName, activityName, configuration);
		}
		finally
		{
			sessionFinished(sessionToken);
		}
	}

	/**
	 * Reads the test counterpart of the activity-level settings, using the same session
	 * bracketing.
	 */
	@Override
	public Configuration getTestConfiguration(SessionToken sessionToken, String namespace, String endpointConfigurationName,
			String operationName, String activityName)
	{
		sessionActive(sessionToken);
		try
		{
			return storage.getTestConfiguration(sessionToken, namespace, endpointConfigurationName, operationName, activityName);
		}
		finally
		{
			sessionFinished(sessionToken);
		}
	}

	/**
	 * This is the deepest test setter. Like every method here, it returns only after
	 * sessionFinished has run for the token.
	 */
	@Override
	public void setTestConfiguration(SessionToken sessionToken, String namespace, String endpointConfigurationName,
			String operationName, String activityName, Configuration configuration)
	{
		sessionActive(sessionToken);
		try
		{
			storage.setTestConfiguration(sessionToken, namespace, endpointConfigurationName, operationName, activityName, configuration);
		}
		finally
		{
			sessionFinished(sessionToken);
		}
	}
}
