package de.bellero.adept2.base.service;

import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.util.ArgChecks;

/**
 * Hands on the session factory of a provider without handing out the provider itself (such as a registry or a
 * service).
 */
public class SessionFactoryProviderWrapper implements SessionFactoryProvider
{
	private final SessionFactoryProvider provider;

	public SessionFactoryProviderWrapper( SessionFactoryProvider provider )
	{
		this.provider = ArgChecks.notNull( provider, "provider" );
	}

	@Override
	public SessionFactory getSessionFactory()
	{
		return provider.getSessionFactory();
	}
}
