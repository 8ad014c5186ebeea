/*
 * Adapts the DataContext interface onto a DataContainer, so an application reads and writes its
 * activity's parameters straight in that container. Every method forwards to the container method
 * of matching name and returns its result; values, types and exceptions all come from the
 * container. The session token fixed at construction goes with each null check, retrieve, ignore
 * and store call, while ignoredValue, isReadOnly and the stored read-backs are asked without it.
 * The class holds no state beyond its two references.
 */
package de.bellero.adept2.model.runtimeenvironment.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.runtimeenvironment.DataContext;

import java.net.URI;
import java.util.Date;

/**
 * The data context of an application that works directly on the data container of its activity:
 * inputs are read from the container's input parameters, outputs written to its output
 * parameters, in the session given.
 */
public class DataContainerDataContext
implements DataContext {

	/**
	 * Passed on every call that checks, retrieves, ignores or stores a value, so all of them act
	 * in the one session given to the constructor.
	 */
	private final SessionToken session;

	/**
	 * Held by reference, not copied: values stored through this context are in the container
	 * itself for any other code that holds it.
	 */
	private final DataContainer container;

	/**
	 * @param session the session in which the container is used
	 * @param container the data container of the activity
	 */
	public DataContainerDataContext(final SessionToken session, final DataContainer container) {
		// Neither argument is checked here; a null container only shows as a NullPointerException
		// at the first forwarded call.
		this.session = session;
		this.container = container;
	}

	@Override
	public boolean isNull(final String parameterName) throws NoSuchParameterException {
		// An unknown name comes back from the container as NoSuchParameterException, unchanged.
		return this.container.isNull(this.session, parameterName);
	}

	@Override
	public boolean retrieveBooleanParameterValue(final String parameterName)
		throws InvalidDataTypeException, NoSuchParameterException {
		// The retrieve methods all follow this pattern: session and name go to the container, and
		// a wrong type or unknown name surfaces as the container's InvalidDataTypeException or
		// NoSuchParameterException.
		return this.container.retrieveBoolean(this.session, parameterName);
	}

	@Override
	public Date retrieveDateParameterValue(final String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
		return this.container.retrieveDate(this.session, parameterName);
	}

	@Override
	public double retrieveFloatParameterValue(final String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
		return this.container.retrieveFloat(this.session, parameterName);
	}

	@Override
	public long retrieveIntegerParameterValue(final String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
		return this.container.retrieveInteger(this.session, parameterName);
	}

	@Override
	public String retrieveStringParameterValue(final String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
		return this.container.retrieveString(this.session, parameterName);
	}

	@Override
	public UDTValue retrieveUDTParameterValue(final String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
		return this.container.retrieveUDT(this.session, parameterName);
	}

	@Override
	public URI retrieveURIParameterValue(final String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
		return this.container.retrieveURI(this.session, parameterName);
	}

	@Override
	public boolean isReadOnly() {
		// The flag is the container's own; the store methods below forward without consulting it,
		// so whether a read-only container refuses a write is up to the container.
		return this.container.isReadOnly();
	}

	@Override
	public void ignoreValue(final String parameterName) throws NoSuchParameterException {
		// Marking a value as ignored is done in the session, while the query below asks the
		// container by name alone.
		this.container.ignoreValue(this.session, parameterName);
	}

	@Override
	public boolean ignoredValue(final String parameterName) throws NoSuchParameterException {
		return this.container.ignoredValue(parameterName);
	}

	@Override
	public void storeIntegerParameterValue(final String parameterName, final long val)
		throws InvalidDataTypeException, NoSuchParameterException {
		// The store methods all follow this pattern: session, name and value go to the container,
		// which decides whether the value fits the parameter's type.
		this.container.storeInteger(this.session, parameterName, val);
	}

	@Override
	public long storedIntegerParameterValue(final String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
		// The stored read-backs, this one and the five below, pass no session, unlike the retrieve
		// methods, and answer from the container by name alone.
		return this.container.storedInteger(parameterName);
	}

	@Override
	public void storeFloatParameterValue(final String parameterName, final double val)
		throws InvalidDataTypeException, NoSuchParameterException {
		this.container.storeFloat(this.session, parameterName, val);
	}

	@Override
	public double storedFloatParameterValue(final String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
		return this.container.storedFloat(parameterName);
	}

	@Override
	public void storeBooleanParameterValue(final String parameterName, final boolean val)
		throws InvalidDataTypeException, NoSuchParameterException {
		this.container.storeBoolean(this.session, parameterName, val);
	}

	@Override
	public boolean storedBooleanParameterValue(final String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
		return this.container.storedBoolean(parameterName);
	}

	@Override
	public void storeStringParameterValue(final String parameterName, final String str)
		throws InvalidDataTypeException, NoSuchParameterException {
		this.container.storeString(this.session, parameterName, str);
	}

	@Override
	public String storedStringParameterValue(final String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
		return this.container.storedString(parameterName);
	}

	@Override
	public void storeDateParameterValue(final String parameterName, final Date d)
		throws InvalidDataTypeException, NoSuchParameterException {
		this.container.storeDate(this.session, parameterName, d);
	}

	@Override
	public Date storedDateParameterValue(final String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
		return this.container.storedDate(parameterName);
	}

	@Override
	public void storeURIParameterValue(final String parameterName, final URI uri)
		throws InvalidDataTypeException, NoSuchParameterException {
		this.container.storeURI(this.session, parameterName, uri);
	}

	@Override
	public URI storedURIParameterValue(final String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
		return this.container.storedURI(parameterName);
	}

	@Override
	public void storeUDTParameterValue(final String parameterName, final UDTValue udt)
		throws InvalidDataTypeException, NoSuchParameterException {
		// The UDT value is handed over as given, not copied, so the container receives the
		// caller's object.
		this.container.storeUDT(this.session, parameterName, udt);
	}

	@Override
	public UDTValue storedUDTParameterValue(final String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
		return this.container.storedUDT(parameterName);
	}
}
