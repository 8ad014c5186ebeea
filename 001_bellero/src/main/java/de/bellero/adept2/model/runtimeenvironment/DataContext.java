/*
 * Declares the writable side of a process data context: on top of the read access inherited from
 * InputDataContext, it adds a store method and a matching stored read-back method for each of
 * seven value types, all keyed by parameter name. Every per-type method can raise
 * NoSuchParameterException for an unknown name and InvalidDataTypeException when the requested
 * type does not fit, so callers pick the method that matches the parameter's declared type.
 */
package de.bellero.adept2.model.runtimeenvironment;

import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.InputDataContext;

import java.net.URI;
import java.util.Date;

public interface DataContext extends InputDataContext {

	/**
	 * Reports whether the context accepts writes; SettableDataContext in this document answers
	 * false unconditionally.
	 */
	public boolean isReadOnly();

	/**
	 * Pairs with ignoredValue: in SettableDataContext both act only on output parameters, one
	 * clearing the value to null and the other testing for null.
	 */
	public void ignoreValue(String parameterName) throws NoSuchParameterException;

	public boolean ignoredValue(String parameterName) throws NoSuchParameterException;

	public void storeIntegerParameterValue(String parameterName, long val)
		throws InvalidDataTypeException, NoSuchParameterException;

	public long storedIntegerParameterValue(String parameterName)
		throws InvalidDataTypeException, NoSuchParameterException;

	public void storeFloatParameterValue(String parameterName, double val)
		throws InvalidDataTypeException, NoSuchParameterException;

	public double storedFloatParameterValue(String parameterName)
		throws InvalidDataTypeException, NoSuchParameterException;

	public void storeBooleanParameterValue(String parameterName, boolean val)
		throws InvalidDataTypeException, NoSuchParameterException;

	public boolean storedBooleanParameterValue(String parameterName)
		throws InvalidDataTypeException, NoSuchParameterException;

	public void storeStringParameterValue(String parameterName, String str)
		throws InvalidDataTypeException, NoSuchParameterException;

	public String storedStringParameterValue(String parameterName)
		throws InvalidDataTypeException, NoSuchParameterException;

	public void storeDateParameterValue(String parameterName, Date d)
		throws InvalidDataTypeException, NoSuchParameterException;

	public Date storedDateParameterValue(String parameterName)
		throws InvalidDataTypeException, NoSuchParameterException;

	public void storeURIParameterValue(String parameterName, URI uri)
		throws InvalidDataTypeException, NoSuchParameterException;

	public URI storedURIParameterValue(String parameterName)
		throws InvalidDataTypeException, NoSuchParameterException;

	public void storeUDTParameterValue(String parameterName, UDTValue udt)
		throws InvalidDataTypeException, NoSuchParameterException;

	public UDTValue storedUDTParameterValue(String parameterName)
		throws InvalidDataTypeException, NoSuchParameterException;

}
