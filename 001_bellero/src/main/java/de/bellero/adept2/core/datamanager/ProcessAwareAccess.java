package de.bellero.adept2.core.datamanager;

/**
 * The access of the activities of process instances to the data of their instances: the values they read and write, with savepoints. Part of the {@link DataManager}.
 */
public interface ProcessAwareAccess
{
}
