/*
 * Names a node's service registry from its configuration: resolveInstanceName reads the required
 * cluster name and the optional instance name, and the getters return names held in inherited
 * fields.
 */
package de.bellero.adept2.base.registry;

import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.util.types.Pair;

import org.apache.commons.configuration2.Configuration;

/**
 * The service registry of a node, named by its configuration.
 */
@ConfigurationDescription(properties = {
		@Property(name = "ClusterName", isRequired = true, description = "The name of the cluster the node belongs to."),
		@Property(name = "InstanceName", description = "The instance name of the registry in its cluster; default: the node name.") })
public class DefaultServiceRegistry extends ServiceRegistry
{
	public DefaultServiceRegistry( UrlConfigurationManager confMgr, Configuration configuration, Registry registry )
			throws ConfigurationException
	{
		super( confMgr, configuration, registry );
	}

	@Override
	protected Pair<String, String> resolveInstanceName( Configuration configuration ) throws ConfigurationException
	{
		String cluster = configuration.getString( "ClusterName" );
		// A value of only spaces counts as missing, so a returned cluster name is never empty; "
		// " throws here.
		if ( cluster == null || cluster.trim().isEmpty() )
		{
			throw new ConfigurationException( "The configuration key 'ClusterName' is required but has no value." );
		}
		// The instance name falls back to the inherited node name and is trimmed as well;
		// ClusterName " east " without InstanceName gives the pair (east, node name).
		return new Pair<>( cluster.trim(), configuration.getString( "InstanceName", nodeName ).trim() );
	}

	@Override
	public String getClusterName()
	{
		return clusterName;
	}

	/**
	 * @return the instance name of the registry in its cluster
	 */
	@Override
	public String getInstanceName()
	{
		// The result comes from the inherited hierarchical instance name, reduced to its simple
		// form.
		return getSimpleInstanceName( hierInstName );
	}
}
