package de.bellero.adept2.base.registry;

/**
 * What a registry knows about a declared instance: its component type and how it is created, from an
 * implementation class or as an object handed in with the configuration.
 */
public class InstanceInformation
{
	/** The component type of the instance. */
	protected final String componentType;

	/** How the object is created, <code>null</code> when it is not created here. */
	protected final InstantiationMode instantiationMode;

	/** The name of the implementation class, <code>null</code> for an object handed in or none. */
	protected final String implementationClass;

	/** The object handed in, <code>null</code> if there is none. */
	protected final Object providedObject;

	protected InstanceInformation( String componentType, InstantiationMode instantiationMode, String implementationClass,
			Object providedObject )
	{
		this.componentType = componentType;
		this.instantiationMode = instantiationMode;
		this.implementationClass = implementationClass;
		this.providedObject = providedObject;
	}

	/**
	 * @return the component type
	 */
	public String getComponentType()
	{
		return componentType;
	}

	/**
	 * @return the name of the class of the local implementation (also for an object handed in), <code>null</code>
	 *         if there is no local implementation
	 */
	public String getImplementationClass()
	{
		return providedObject != null ? providedObject.getClass().getName() : implementationClass;
	}

	/**
	 * @return the object handed in, <code>null</code> if there is none
	 */
	public Object getProvidedObject()
	{
		return providedObject;
	}
}
