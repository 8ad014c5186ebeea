/*
 * Hosts the global-provider service. The constructor reads the iterator alive time from the Apache
 * Commons configuration, and init creates one session and builds the configuration, resource and
 * icon sub-services around it. The getters hand out those sub-services, which are null until init
 * has run. The remaining methods expose the provider's own configuration as strings and allow only
 * the iterator alive time to be changed. Such a change affects only a provider constructed
 * afterwards, since the running one keeps the value read at construction.
 */
package de.bellero.adept2.core.globalprovider.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.globalprovider.GlobalConfiguration;
import de.bellero.adept2.core.globalprovider.GlobalProvider;
import de.bellero.adept2.core.globalprovider.IconProvider;
import de.bellero.adept2.core.globalprovider.ResourceProvider;

import java.net.URI;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration2.Configuration;

/**
 * Declares a long property with a default value of 80000 ms, that is 80 seconds.
 */
@ConfigurationDescription(properties =
{
		@Property(name = DefaultGlobalProvider.CONF_ITERATOR_ALIVE_TIME, type = Property.Type.LONG, defaultValue = "80000", description = "The time in milliseconds to keep iterators of the global configuration alive, that is, the iterator holds an open connection to the corresponding result set.") })
public class DefaultGlobalProvider extends AbstractAuthenticatedService implements GlobalProvider
{

	protected final static String CONF_ITERATOR_ALIVE_TIME = "IteratorAliveTime";

	protected DefaultGlobalConfiguration globalConfiguration;
	protected DefaultResourceProvider resourceProvider;
	protected DefaultIconProvider iconProvider;
	
	// This field is read once in the constructor; later changes through setConfigurationValue do
	// not reach it.
	protected final long ITERATOR_ALIVE_TIME;

	public DefaultGlobalProvider(Configuration configuration, Registry registry) throws ConfigurationException
	{
		super(configuration, registry, new String[]
		{ "JDBCDataSource", "GlobalTransactionManager", "ActivityRepository" }, new String[0], GlobalProvider.class);
		this.ITERATOR_ALIVE_TIME = configuration.getLong(CONF_ITERATOR_ALIVE_TIME);
	}

	@Override
	public void init(URI[] localExportedServices, URI[] globalExportedServices) throws AbortServiceException
	{
		super.init(localExportedServices, globalExportedServices);

		// The single session created here is handed to all three sub-services as their init
		// session.
		SessionToken initSession = createSession();

		this.globalConfiguration = new DefaultGlobalConfiguration(this, getDependencyRegistry(), initSession, ITERATOR_ALIVE_TIME);
		this.resourceProvider = new DefaultResourceProvider(this, getDependencyRegistry(), initSession);
		this.iconProvider = new DefaultIconProvider(this, getDependencyRegistry(), initSession);
	}
	
	/**
	 * @return the configuration of this provider, a list value with its elements joined by commas
	 */
	@Override
	public Map<String, String> getConfiguration(SessionToken session)
	{
		Map<String, String> ret = new LinkedHashMap<>();
		for (Iterator<String> keys = configuration.getKeys(); keys.hasNext();)
		{
			String key = keys.next();
			Object value = configuration.getProperty(key);
			// List values are joined with commas, so a key holding [a, b] yields "a,b". Any other
			// value goes through String.valueOf, so a null value becomes "null". The LinkedHashMap
			// keeps the order in which getKeys returned the keys.
			ret.put(key, value instanceof Collection ? String.join(",", configuration.getList(String.class, key)) : String.valueOf(value));
		}
		return ret;
	}

	/**
	 * @return the alive time of the iterators, which a provider created anew (e.g. by a restart of the service in its
	 *         registry) takes
	 */
	@Override
	public List<String> getChangeableConfigurationKeys(SessionToken session)
	{
		return List.of(CONF_ITERATOR_ALIVE_TIME);
	}

	/**
	 * Changes the alive time of the iterators in the configuration of this provider, to be taken by a provider created
	 * anew.
	 *
	 * @throws ConfigurationException
	 *             if the key is another or the value is no number
	 */
	@Override
	public void setConfigurationValue(SessionToken session, String key, String value) throws ConfigurationException
	{
		if (!CONF_ITERATOR_ALIVE_TIME.equals(key))
		{
			throw new ConfigurationException(String.format("The configuration key '%s' of the global provider cannot be changed.", key));
		}
		try
		{
			// Parsing and printing the number back normalizes it, so "+007" is stored as "7". Text
			// with spaces, such as " 5", fails to parse and is rejected.
			configuration.setProperty(key, Long.toString(Long.parseLong(value)));
		}
		catch (NumberFormatException nfe)
		{
			throw new ConfigurationException(String.format("The value '%s' of the configuration key '%s' is no number.", value, key), nfe);
		}
	}

	@Override
	public GlobalConfiguration getGlobalConfiguration()
	{
		return globalConfiguration;
	}

	@Override
	public ResourceProvider getResourceProvider()
	{
		return resourceProvider;
	}

	@Override
	public IconProvider getIconProvider()
	{
		return iconProvider;
	}

}
