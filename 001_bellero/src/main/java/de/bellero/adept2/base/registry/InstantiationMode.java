package de.bellero.adept2.base.registry;

/**
 * How a registry creates the object of a declared instance (key <code>&lt;Instance&gt;.InstantiationMode</code>).
 */
public enum InstantiationMode
{
	/** One object per declared instance, created on first request and kept until the registry shuts down. */
	SINGLETON
}
