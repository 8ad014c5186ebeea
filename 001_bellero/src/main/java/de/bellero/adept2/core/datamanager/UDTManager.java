package de.bellero.adept2.core.datamanager;

/**
 * The management of the user-defined types that data elements may have. Part of the {@link DataManager}.
 */
public interface UDTManager
{
}
