/*
 * Answers typed queries about named process parameters from two maps copied at construction: one
 * gives each parameter's declared type, the other its value. Each retrieve method checks three
 * things in order: the name must exist in the type map, the declared type must match the requested
 * one, and only then is the stored value cast. Existence depends on the type map alone, so a name
 * with a type but no value counts as present and null. The same two maps drive equals and
 * hashCode.
 */
package de.bellero.adept2.model.execution.defaultimplementation;

import de.bellero.adept2.model.common.defaultimplementation.SerialisablePluginDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.HashCalc;

import java.io.Serializable;
import java.net.URI;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The default implementation for a ParameterDataContext, backed by a map of
 * parameter types and a map of parameter values.
 */
public class DefaultParameterDataContext extends SerialisablePluginDataContainer implements
        ParameterDataContext
{
    /**
     * Fixed version of the serialised form; changing it makes previously serialised instances fail
     * to deserialise.
     */
    private static final long                                serialVersionUID = 3227745136930250845L;

    /**
     * Decides which parameters exist and what type each has; every lookup checks this map first.
     */
    private HashMap<String, ProcessConstants.AdeptDataType> parameterTypes;
    /**
     * A name may map to null or be missing entirely; a value whose name has no entry in the type
     * map can never be read through the retrieve methods.
     */
    private HashMap<String, Serializable>                   parameterValues;


    /**
     * Creates the parameter context from copies of the given maps.
     * 
     * @param par_Types
     *            The parameter types
     * @param par_Values
     *            The parameter values
     */
    public DefaultParameterDataContext(Map<String, ProcessConstants.AdeptDataType> par_Types,
            Map<String, Serializable> par_Values)
    {
        // A null argument becomes an empty map, so every lookup throws NoSuchParameterException
        // instead of a NullPointerException; copying keeps later changes to the caller's map out
        // of this context.
        if (par_Types == null)
            parameterTypes = new HashMap<>();
        else
            parameterTypes = new HashMap<>(par_Types);

        if (par_Values == null)
            parameterValues = new HashMap<>();
        else
            parameterValues = new HashMap<>(par_Values);
    }


    @Override
    public Map<String, AdeptDataType> getParameters()
    {
        // Read-only view of the live map, so callers can inspect but not add or retype parameters.
        return Collections.unmodifiableMap(parameterTypes);
    }


    @Override
    public boolean isNull(String parName) throws NoSuchParameterException
    {
        // For example, with types {a: STRING} and values {}, isNull("a") returns true while
        // isNull("b") throws.
        if (!parameterTypes.containsKey(parName))
        {
            String msg = String.format("Input parameter '%s' does not exist.", parName);
            throw new NoSuchParameterException(msg, parName);
        }

        // A missing value and an explicit null value both count as null.
        return parameterValues.get(parName) == null;
    }


    @Override
    public boolean retrieveBooleanParameterValue(String parameterName)
            throws InvalidDataTypeException, NoSuchParameterException
    {
        if (!parameterTypes.containsKey(parameterName))
        {
            String msg = String.format("Input parameter '%s' does not exist.", parameterName);
            throw new NoSuchParameterException(msg, parameterName);
        }

        AdeptDataType type = parameterTypes.get(parameterName);

        if (!type.equals(AdeptDataType.BOOLEAN))
            throw new InvalidDataTypeException(parameterName, AdeptDataType.BOOLEAN, type);

        // Unboxing a missing or null value throws NullPointerException, so callers should check
        // isNull first; a non-Boolean stored under a BOOLEAN type fails with ClassCastException.
        return (Boolean) parameterValues.get(parameterName);
    }


    @Override
    public Date retrieveDateParameterValue(String parameterName)
            throws InvalidDataTypeException, NoSuchParameterException
    {
        if (!parameterTypes.containsKey(parameterName))
        {
            String msg = String.format("Input parameter '%s' does not exist.", parameterName);
            throw new NoSuchParameterException(msg, parameterName);
        }

        AdeptDataType type = parameterTypes.get(parameterName);

        if (!type.equals(AdeptDataType.DATE))
            throw new InvalidDataTypeException(parameterName, AdeptDataType.DATE, type);

        // Returns the stored Date reference itself, and null passes through without error.
        return (Date) parameterValues.get(parameterName);
    }


    @Override
    public double retrieveFloatParameterValue(String parameterName)
            throws InvalidDataTypeException, NoSuchParameterException
    {
        if (!parameterTypes.containsKey(parameterName))
        {
            String msg = String.format("Input parameter '%s' does not exist.", parameterName);
            throw new NoSuchParameterException(msg, parameterName);
        }

        AdeptDataType type = parameterTypes.get(parameterName);

        if (!type.equals(AdeptDataType.FLOAT))
            throw new InvalidDataTypeException(parameterName, AdeptDataType.FLOAT, type);

        // FLOAT values must be stored as Double; a Float or Integer here fails the cast, and a
        // null value fails on unboxing.
        return (Double) parameterValues.get(parameterName);
    }


    @Override
    public long retrieveIntegerParameterValue(String parameterName)
            throws InvalidDataTypeException, NoSuchParameterException
    {
        if (!parameterTypes.containsKey(parameterName))
        {
            String msg = String.format("Input parameter '%s' does not exist.", parameterName);
            throw new NoSuchParameterException(msg, parameterName);
        }

        AdeptDataType type = parameterTypes.get(parameterName);

        if (!type.equals(AdeptDataType.INTEGER))
            throw new InvalidDataTypeException(parameterName, AdeptDataType.INTEGER, type);

        // INTEGER values must be stored as Long, so an Integer stored under this type throws
        // ClassCastException.
        return (Long) parameterValues.get(parameterName);
    }


    @Override
    public String retrieveStringParameterValue(String parameterName)
            throws InvalidDataTypeException, NoSuchParameterException
    {
        if (!parameterTypes.containsKey(parameterName))
        {
            String msg = String.format("Input parameter '%s' does not exist.", parameterName);
            throw new NoSuchParameterException(msg, parameterName);
        }

        AdeptDataType type = parameterTypes.get(parameterName);

        if (!type.equals(AdeptDataType.STRING))
            throw new InvalidDataTypeException(parameterName, AdeptDataType.STRING, type);

        // Reference type, so a missing value returns null rather than throwing.
        return (String) parameterValues.get(parameterName);
    }


    @Override
    public UDTValue retrieveUDTParameterValue(String parameterName)
            throws InvalidDataTypeException, NoSuchParameterException
    {
        if (!parameterTypes.containsKey(parameterName))
        {
            String msg = String.format("Input parameter '%s' does not exist.", parameterName);
            throw new NoSuchParameterException(msg, parameterName);
        }

        AdeptDataType type = parameterTypes.get(parameterName);

        if (!type.equals(AdeptDataType.USERDEFINED))
            throw new InvalidDataTypeException(parameterName, AdeptDataType.USERDEFINED, type);

        // USERDEFINED parameters come back as the stored UDTValue, or null if none is set.
        return (UDTValue) parameterValues.get(parameterName);
    }


    @Override
    public URI retrieveURIParameterValue(String parameterName)
            throws InvalidDataTypeException, NoSuchParameterException
    {
        if (!parameterTypes.containsKey(parameterName))
        {
            String msg = String.format("Input parameter '%s' does not exist.", parameterName);
            throw new NoSuchParameterException(msg, parameterName);
        }

        AdeptDataType type = parameterTypes.get(parameterName);

        if (!type.equals(AdeptDataType.URI))
            throw new InvalidDataTypeException(parameterName, AdeptDataType.URI, type);

        // Returns the stored URI as is, or null when no value is set.
        return (URI) parameterValues.get(parameterName);
    }


    @Override
    public boolean equals(Object obj)
    {
        // check obj != null, then check getClass().equals(obj.getClass()), then cast obj to this type
        boolean ret = obj != null && getClass().equals(obj.getClass());
        // Exact class equality means a subclass instance never equals this class, which keeps
        // equals symmetric.
        if (!ret) return ret;
        // The cast is safe only because the class check above has passed.
        DefaultParameterDataContext other = (DefaultParameterDataContext) obj;

        // Map equality compares the entries regardless of insertion order, so contexts built from
        // differently ordered maps can still be equal.
        ret &= Objects.equals(parameterTypes, other.parameterTypes);
        if (!ret) return ret;

        // Values are compared with their own equals, so two UDTValue entries match only if that
        // class defines equality.
        ret &= Objects.equals(parameterValues, other.parameterValues);

        return ret;
    }


    @Override
    public int hashCode()
    {
        // Seeding with the class mirrors the exact-class check in equals.
        HashCalc hash = new HashCalc(getClass());

        hash.feed(parameterTypes);
        // Feeds the same two maps that equals compares, so hashCode stays consistent with equals.
        hash.feed(parameterValues);

        return hash.hashCode();
    }
}
