package de.bellero.ilm.ws.base.service;

import de.bellero.adept2.base.service.ConfigurableService;
import de.bellero.ilm.base.configuration.ConfigurationException;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.util.ParameterException;

import java.util.List;
import java.util.Map;

/**
 * The base of the web services of configurable services: reads the configuration of the service and changes it.
 *
 * @param <S>
 *            the type of the exported service
 */
public abstract class AbstractRootResourceConfigurableWebService<S extends ConfigurableService> extends AbstractRootResourceWebService<S>
{
	protected AbstractRootResourceConfigurableWebService( S service, ServiceMetaData serviceMetaData )
	{
		super( service, serviceMetaData );
	}

	/**
	 * @return the configuration values of the service by key
	 * @throws ParameterException
	 *             if the session is not valid
	 */
	public Map<String, String> getConfiguration( SessionToken session ) throws ParameterException
	{
		return getService().getConfiguration( fromIlm( session ) );
	}

	/**
	 * @return the keys whose values can be changed
	 * @throws ParameterException
	 *             if the session is not valid
	 */
	public List<String> getChangeableConfigurationKeys( SessionToken session ) throws ParameterException
	{
		return getService().getChangeableConfigurationKeys( fromIlm( session ) );
	}

	/**
	 * Changes one configuration value.
	 *
	 * @throws ParameterException
	 *             if the session is not valid
	 * @throws ConfigurationException
	 *             if the service refuses the value
	 */
	public void setConfigurationValue( SessionToken session, String key, String value ) throws ParameterException, ConfigurationException
	{
		try
		{
			getService().setConfigurationValue( fromIlm( session ), key, value );
		}
		catch ( de.bellero.adept2.base.configuration.ConfigurationException ce )
		{
			throw new ConfigurationException( ce );
		}
	}
}
