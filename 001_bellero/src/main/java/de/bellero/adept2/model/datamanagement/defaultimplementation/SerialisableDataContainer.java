/*
 * Holds a data container's input and output parameters, session state and savepoints, built from
 * values handed to the constructor. Output parameters, session state, savepoints and user
 * attributes go to the superclass constructor, while input parameters are added afterwards. Reads
 * use only input parameters and writes only output parameters; the session token is never
 * consulted. When the read-only flag is set, each overriding write method throws
 * UnsupportedOperationException before touching any state.
 */
package de.bellero.adept2.model.datamanagement.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.HashCalc;

import java.io.Serializable;
import java.net.URI;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * {@link DefaultPersistedDataContainer} that additionally holds the input parameters and may be read-only, in which
 * case all modifying operations throw an {@link UnsupportedOperationException}.
 */
public class SerialisableDataContainer extends DefaultPersistedDataContainer
{
   private static final long serialVersionUID = -1770569092031592119L;

   /**
    * Fixed at construction. It decides whether every write method below is refused, and it also
    * takes part in equality and hashing.
    */
   private final boolean readOnly;

   public SerialisableDataContainer(boolean readOnly,
         UUID instanceID, int nodeID, int nodeIteration,
         Map<String, ProcessConstants.AdeptDataType> inParamTypes, Map<String, Serializable> inParamValues,
         Map<String, ProcessConstants.AdeptDataType> outParamTypes, Map<String, Serializable> outParamValues,
         byte[] sessionState,
         List<String> savepoints,
         Map<String, Map<String, Serializable>> spOutParamValues,
         Map<String, byte[]> spSessionStates,
         Map<String, String> userAttributes)
   {
      super(instanceID, nodeID, nodeIteration, outParamTypes, outParamValues, sessionState,
            savepoints, spOutParamValues, spSessionStates, userAttributes);
      this.readOnly = readOnly;

      // Input types and values are handed over here, with null in the two remaining arguments.
      // Output parameters were already passed to the superclass constructor above.
      this.initParameters(inParamTypes, inParamValues, null, null);
   }

   @Override
   public boolean isReadOnly()
   {
      return this.readOnly;
   }

   @Override
   public boolean isNull(SessionToken session, String parameterName) throws NoSuchParameterException
   {
      // Looks only at the input parameters; the session token is not used.
      return this.getInParamNull(parameterName);
   }

   @Override
   public boolean retrieveBoolean(SessionToken session, String parameterName) throws InvalidDataTypeException, NoSuchParameterException
   {
      // Each retrieve casts the stored input value to the Java type of the requested data type.
      // For example, FLOAT is read as Double and unboxed into the double result.
      return (Boolean) this.getInParam(parameterName, ProcessConstants.AdeptDataType.BOOLEAN);
   }

   @Override
   public Date retrieveDate(SessionToken session, String parameterName) throws InvalidDataTypeException, NoSuchParameterException
   {
      return (Date) this.getInParam(parameterName, ProcessConstants.AdeptDataType.DATE);
   }

   @Override
   public double retrieveFloat(SessionToken session, String parameterName) throws InvalidDataTypeException, NoSuchParameterException
   {
      return (Double) this.getInParam(parameterName, ProcessConstants.AdeptDataType.FLOAT);
   }

   @Override
   public long retrieveInteger(SessionToken session, String parameterName) throws InvalidDataTypeException, NoSuchParameterException
   {
      return (Long) this.getInParam(parameterName, ProcessConstants.AdeptDataType.INTEGER);
   }

   @Override
   public String retrieveString(SessionToken session, String parameterName) throws InvalidDataTypeException, NoSuchParameterException
   {
      return (String) this.getInParam(parameterName, ProcessConstants.AdeptDataType.STRING);
   }

   @Override
   public UDTValue retrieveUDT(SessionToken session, String parameterName) throws InvalidDataTypeException, NoSuchParameterException
   {
      return (UDTValue) this.getInParam(parameterName, ProcessConstants.AdeptDataType.USERDEFINED);
   }

   @Override
   public URI retrieveURI(SessionToken session, String parameterName) throws InvalidDataTypeException, NoSuchParameterException
   {
      return (URI) this.getInParam(parameterName, ProcessConstants.AdeptDataType.URI);
   }

   @Override
   public void ignoreValue(SessionToken session, String parameterName) throws NoSuchParameterException
   {
      // The flag is checked first, so a refused call leaves the container unchanged. Every write
      // method below repeats this guard.
      if (this.readOnly)
      {
         throw new UnsupportedOperationException();
      }
      // Ignoring a value marks the output parameter Null.
      this.setOutParamNull(parameterName);
   }

   @Override
   public void storeBoolean(SessionToken session, String parameterName, boolean value) throws InvalidDataTypeException, NoSuchParameterException
   {
      if (this.readOnly)
      {
         throw new UnsupportedOperationException();
      }
      this.setOutParam(parameterName, value);
   }

   @Override
   public void storeDate(SessionToken session, String parameterName, Date value) throws InvalidDataTypeException, NoSuchParameterException
   {
      if (this.readOnly)
      {
         throw new UnsupportedOperationException();
      }
      this.setOutParam(parameterName, value);
   }

   @Override
   public void storeFloat(SessionToken session, String parameterName, double value) throws InvalidDataTypeException, NoSuchParameterException
   {
      if (this.readOnly)
      {
         throw new UnsupportedOperationException();
      }
      this.setOutParam(parameterName, value);
   }

   @Override
   public void storeInteger(SessionToken session, String parameterName, long value) throws InvalidDataTypeException, NoSuchParameterException
   {
      if (this.readOnly)
      {
         throw new UnsupportedOperationException();
      }
      this.setOutParam(parameterName, value);
   }

   @Override
   public void storeString(SessionToken session, String parameterName, String value) throws InvalidDataTypeException, NoSuchParameterException
   {
      if (this.readOnly)
      {
         throw new UnsupportedOperationException();
      }
      this.setOutParam(parameterName, value);
   }

   @Override
   public void storeUDT(SessionToken session, String parameterName, UDTValue value) throws InvalidDataTypeException, NoSuchParameterException
   {
      if (this.readOnly)
      {
         throw new UnsupportedOperationException();
      }
      this.setOutParam(parameterName, value);
   }

   @Override
   public void storeURI(SessionToken session, String parameterName, URI value) throws InvalidDataTypeException, NoSuchParameterException
   {
      if (this.readOnly)
      {
         throw new UnsupportedOperationException();
      }
      this.setOutParam(parameterName, value);
   }

   @Override
   public void storeSessionState(SessionToken session, byte[] sessionState)
   {
      if (this.readOnly)
      {
         throw new UnsupportedOperationException();
      }
      // Calls the single-argument overload, not this method, so the call does not recurse.
      this.storeSessionState(sessionState);
   }

   @Override
   public void setSavepoint(SessionToken session, String savepoint)
   {
      if (this.readOnly)
      {
         throw new UnsupportedOperationException();
      }
      // Calls the single-argument overload after the guard, so a read-only container never records
      // a savepoint.
      this.setSavepoint(savepoint);
   }

   @Override
   public boolean subEquals(Object obj)
   {
      boolean ret = super.subEquals(obj);
      if (ret == false)
      {
         return ret;
      }

      // Casts to the DataContainer interface and compares read-only flags. Two containers that
      // differ only in that flag are therefore unequal.
      DataContainer other = (DataContainer) obj;
      ret &= (this.isReadOnly() == other.isReadOnly());
      return ret;
   }

   @Override
   public int subHashCode()
   {
      HashCalc hash = new HashCalc(this.getClass());
      hash.feed(super.subHashCode());
      // The flag is hashed as well, keeping the hash consistent with subEquals.
      hash.feed(this.isReadOnly());
      return hash.hashCode();
   }
}
