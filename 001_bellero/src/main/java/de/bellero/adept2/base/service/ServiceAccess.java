package de.bellero.adept2.base.service;

import de.bellero.adept2.base.configuration.ConfigurationException;

/**
 * The naming of the services of a registry. A hierarchical instance name has the form
 * <code>/&lt;ComponentType&gt;/&lt;SimpleInstanceName&gt;</code>.
 */
public interface ServiceAccess
{
	/**
	 * @return the hierarchical instance name of the instance of the component type
	 */
	String getHierarchicalInstanceName( String componentType, String simpleInstanceName );

	/**
	 * @return the component type named in the hierarchical instance name
	 */
	String getComponentType( String hierarchicalInstanceName );

	/**
	 * @return the simple instance name in the hierarchical instance name
	 */
	String getSimpleInstanceName( String hierarchicalInstanceName );

	/**
	 * @return the interface that the services of the component type implement
	 * @throws ConfigurationException
	 *             if the component type is not declared or its interface cannot be loaded
	 */
	Class<?> getInterfaceForComponentType( String componentType ) throws ConfigurationException;
}
