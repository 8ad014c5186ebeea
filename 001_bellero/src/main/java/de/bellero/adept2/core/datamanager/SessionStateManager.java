package de.bellero.adept2.core.datamanager;

/**
 * Keeps the session states of the applications that execute activities. Part of the {@link DataManager}.
 */
public interface SessionStateManager
{
}
