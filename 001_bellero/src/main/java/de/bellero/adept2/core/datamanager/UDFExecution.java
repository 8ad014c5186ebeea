package de.bellero.adept2.core.datamanager;

/**
 * The execution of the functions of user-defined types. Part of the {@link DataManager}.
 */
public interface UDFExecution
{
}
