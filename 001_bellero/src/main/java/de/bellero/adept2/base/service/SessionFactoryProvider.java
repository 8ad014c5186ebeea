package de.bellero.adept2.base.service;

import de.bellero.adept2.base.sessionmanagement.SessionFactory;

/**
 * Provides the session factory whose sessions a service accepts.
 */
public interface SessionFactoryProvider
{
	/**
	 * @return the session factory
	 */
	SessionFactory getSessionFactory();
}
