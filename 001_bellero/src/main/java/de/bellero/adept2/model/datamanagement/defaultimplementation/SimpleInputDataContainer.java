/*
 * Serves typed, read-only access to a fixed set of input parameters. The constructor passes the
 * given types and values to the memory-based superclass, together with two further maps that start
 * empty. Each retrieve method first rejects a blank name, then asks isNull. A null parameter
 * yields a default: 0, false or null. Otherwise the value from getInParam, looked up with the
 * expected data type, is cast to the Java type for that data type. The session argument only
 * travels from the retrieve methods into isNull, which does not use it.
 */
package de.bellero.adept2.model.datamanagement.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.datamanagement.InputDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.ArgChecks;

import java.io.Serializable;
import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SimpleInputDataContainer extends AbstractMemoryBasedDataContainer implements InputDataContainer {

   private static final long serialVersionUID = 7232127982193025238L;

   public SimpleInputDataContainer(Map<String, AdeptDataType> inParamsTypes, Map<String, Serializable> inParamsValues) {
      // Both extra maps start empty with capacity 0, so only the two maps given by the caller hold
      // any entries.
      super(inParamsTypes, inParamsValues, new HashMap<>(0), new HashMap<>(0));
   }

   @Override
   public boolean isNull(SessionToken session, String parameterName) throws NoSuchParameterException {
      ArgChecks.notBlank(parameterName, "parameterName");

      return getInParamNull(parameterName);
   }

   @Override
   public long retrieveInteger(SessionToken session, String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
      ArgChecks.notBlank(parameterName, "parameterName");
      // The null check must come first, because unboxing a null Long into the long return value
      // would throw NullPointerException.
      if (isNull(session, parameterName)) {
         return 0;
      }
      // The cast relies on INTEGER values being held as Long, which is what the XML importer's
      // getValue produces for that type.
      return (Long) getInParam(parameterName, AdeptDataType.INTEGER);
   }

   @Override
   public double retrieveFloat(SessionToken session, String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
      ArgChecks.notBlank(parameterName, "parameterName");
      if (isNull(session, parameterName)) {
         return 0;
      }
      // FLOAT values are expected as Double, matching Double.valueOf in the XML importer.
      return (Double) getInParam(parameterName, AdeptDataType.FLOAT);
   }

   @Override
   public boolean retrieveBoolean(SessionToken session, String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
      ArgChecks.notBlank(parameterName, "parameterName");
      if (isNull(session, parameterName)) {
         return false;
      }
      return (Boolean) getInParam(parameterName, AdeptDataType.BOOLEAN);
   }

   @Override
   public String retrieveString(SessionToken session, String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
      ArgChecks.notBlank(parameterName, "parameterName");
      if (isNull(session, parameterName)) {
         // For reference types a null parameter simply comes back as null, so callers cannot tell
         // it apart from a missing value by the result alone.
         return null;
      }
      return (String) getInParam(parameterName, AdeptDataType.STRING);
   }

   @Override
   public Date retrieveDate(SessionToken session, String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
      ArgChecks.notBlank(parameterName, "parameterName");
      if (isNull(session, parameterName)) {
         return null;
      }
      return (Date) getInParam(parameterName, AdeptDataType.DATE);
   }

   @Override
   public URI retrieveURI(SessionToken session, String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
      ArgChecks.notBlank(parameterName, "parameterName");
      if (isNull(session, parameterName)) {
         return null;
      }
      return (URI) getInParam(parameterName, AdeptDataType.URI);
   }

   @Override
   public UDTValue retrieveUDT(SessionToken session, String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
      ArgChecks.notBlank(parameterName, "parameterName");
      if (isNull(session, parameterName)) {
         return null;
      }
      // USERDEFINED values are expected to be UDTValue instances; anything else stored under that
      // type fails this cast.
      return (UDTValue) getInParam(parameterName, AdeptDataType.USERDEFINED);
   }

}
