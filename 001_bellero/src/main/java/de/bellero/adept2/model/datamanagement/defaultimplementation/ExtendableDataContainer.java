/*
 * Wraps another data container and lets callers add named parameters that the wrapped container
 * does not know. Every parameter read and write asks the wrapped container first. Only when it
 * throws NoSuchParameterException does the call fall back to the input or output parameters held
 * through the memory-based superclass. Virtual parameters are registered with
 * injectVirtualParameter. Retrieve calls choose the input or output side by access type, and the
 * single-argument forms use READ. Stores the wrapped container rejects go to setOutParam.
 * Instance, node, savepoint and session-state calls only forward to the wrapped container.
 */
package de.bellero.adept2.model.datamanagement.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.HashCalc;

import java.io.Serializable;
import java.net.URI;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Special {@link DataContainer} implementation that delegates to an underlying {@link DataContainer} and additionally
 * allows to inject virtual parameters that are not known to the underlying container. Virtual parameters are kept in
 * the memory of this container; parameters unknown to the underlying container are read from and written to these
 * virtual parameters.
 */
public class ExtendableDataContainer extends AbstractMemoryBasedDataContainer implements DataContainer
{
   /**
    * Serial ID.
    */
   private static final long serialVersionUID = -1727301794103893704L;

   /**
    * Wrapped container, asked first by every parameter operation and the sole target of the
    * instance, savepoint and session-state methods. Because it is always asked first, a name it
    * knows hides any virtual parameter of the same name.
    */
   private final DataContainer delegate;

   /**
    * The given container is stored as the fixed delegate; it is not checked or copied here.
    */
   public ExtendableDataContainer(DataContainer parentDataContainer)
   {
      this.delegate = parentDataContainer;
   }

   /**
    * Adds a new virtual parameter that is not provided by the underlying data container.
    * 
    * @param parameterName
    *           The name of the virtual parameter that shall be registered.
    * @param parameterType
    *           The data type of the parameter to be registered. If you pass <code>null</code> as the type, the value
    *           must be <code>null</code> as well and the new parameter will be registered as 'Unknown'.
    * @param accessType
    *           The access type of the virtual parameter to be registered. Read access types register an input
    *           parameter, write access types register an output parameter.
    * @param value
    *           The value to be registered. If you pass <code>null</code>, the parameter is registered as Null.
    * @throws IllegalArgumentException
    *            If no type but a value is passed.
    */
   public void injectVirtualParameter(String parameterName, ProcessConstants.AdeptDataType parameterType,
                                      ActivityConstants.AccessType accessType, Serializable value)
   {
      // This check runs before the access type is looked at. For example, ("x", null, READ, "a")
      // fails with IllegalArgumentException, while ("x", null, READ, null) is accepted and
      // registers x as Unknown.
      if (parameterType == null && value != null)
      {
         String errorMessage =
            String.format("You must specify the ADEPTType for the given parameter '%s', "
               + "that corresponds to the passed value, or you must pass 'null' as the value "
               + "in order to set the given parameter to Null!", parameterName);
         throw new IllegalArgumentException(errorMessage);
      }

      // Read kinds register an input parameter and write kinds an output parameter. Within each
      // side, a missing type registers Unknown, a missing value registers Null, and otherwise the
      // typed value is added. For example, ("x", STRING, WRITE, null) ends in addOutParamNull. A
      // null accessType makes this switch throw NullPointerException.
      switch (accessType)
      {
         case READ:
         case SYSTEM_READ:
            if (parameterType == null)
            {
               addInParamUnknown(parameterName);
            }
            else if (value == null)
            {
               addInParamNull(parameterName, parameterType);
            }
            else
            {
               addInParam(parameterName, parameterType, value);
            }
            break;

         case WRITE:
         case SYSTEM_WRITE:
            if (parameterType == null)
            {
               addOutParamUnknown(parameterName);
            }
            else if (value == null)
            {
               addOutParamNull(parameterName, parameterType);
            }
            else
            {
               addOutParam(parameterName, parameterType, value);
            }
            break;

         // Any access type other than the four listed lands here.
         default:
            throw new AssertionError("An unknown access type was found!");
      }
   }

   @Override
   public boolean isReadOnly()
   {
      // Reports writable without asking the delegate, so this answer can differ from the wrapped
      // container's own.
      return false;
   }

   /**
    * This method and the node, savepoint and session-state methods below only forward to the
    * delegate. The virtual parameters play no part in them.
    */
   @Override
   public UUID getInstanceID() {
      return this.delegate.getInstanceID();
   }

   @Override
   public int getNodeID() {
      return this.delegate.getNodeID();
   }

   @Override
   public int getNodeIteration() {
      return this.delegate.getNodeIteration();
   }

   /**
    * Only the delegate is told about the savepoint; this object's virtual parameters are not
    * passed along.
    */
   @Override
   public void setSavepoint(SessionToken session, String savepointId) {
      this.delegate.setSavepoint(session, savepointId);
   }

   @Override
   public Map<String, ProcessConstants.AdeptDataType> getUnsavedTypes() {
      return this.delegate.getUnsavedTypes();
   }

   @Override
   public Collection<String> getUnsavedIgnoredParameters(String savepoint) {
      return this.delegate.getUnsavedIgnoredParameters(savepoint);
   }

   /**
    * The map comes from the delegate alone, so values stored only as virtual output parameters do
    * not appear in it.
    */
   @Override
   public Map<String, Serializable> getUnsavedValues(String savepoint) {
      return this.delegate.getUnsavedValues(savepoint);
   }

   @Override
   public byte[] getUnsavedSessionState(String savepoint) {
      return this.delegate.getUnsavedSessionState(savepoint);
   }

   @Override
   public List<String> getUnsavedSavepoints() {
      return this.delegate.getUnsavedSavepoints();
   }

   @Override
   public void savedSavepoints(String[] savepoints) {
      this.delegate.savedSavepoints(savepoints);
   }

   @Override
   public String getLastSavepoint(SessionToken session) {
      return this.delegate.getLastSavepoint(session);
   }

   @Override
   public List<String> getSavepoints(SessionToken session) {
      return this.delegate.getSavepoints(session);
   }

   @Override
   public boolean isNull(SessionToken session, String parameterName)
      throws NoSuchParameterException
   {
      // Uses READ, so a name the delegate does not know is looked up among the virtual input
      // parameters.
      return this.isNull(session, parameterName, ActivityConstants.AccessType.READ);
   }

   /**
    * The delegate answers first. Only when it reports an unknown name are this container's own
    * type and value maps consulted, and the access type picks the input or output side.
    */
   public boolean isNull(SessionToken session, String parameterName, ActivityConstants.AccessType accessType)
      throws NoSuchParameterException
   {
      boolean isNull;

      try
      {
         isNull = this.delegate.isNull(session, parameterName);
      }
      catch (NoSuchParameterException e)
      {
         Map<String, ProcessConstants.AdeptDataType> parameterNameToTypeMapping;
         Map<String, Serializable> parameterNameToValueMapping;

         // Read kinds select the input maps and write kinds the output maps. The two maps are then
         // consulted for the same name.
         switch (accessType)
         {
            case READ:
            case SYSTEM_READ:
               parameterNameToTypeMapping = this.getInputParameterTypes();
               parameterNameToValueMapping = this.getInputParameterValues();
               break;

            case WRITE:
            case SYSTEM_WRITE:
               parameterNameToTypeMapping = this.getOutputParameterTypes();
               parameterNameToValueMapping = this.getOutputParameterValues();
               break;

            default:
               throw new AssertionError("An unknown access type was found!");
         }

         // A name absent from the chosen type map is unknown on both levels. It is reported again
         // with this container's own message.
         if (parameterNameToTypeMapping.containsKey(parameterName) == false)
         {
            String msg = String.format("There is no parameter '%s'!", parameterName);
            throw new NoSuchParameterException(msg, parameterName);
         }

         // Counts as Null when either the registered type or the value is null. For example, a
         // name mapped to STRING with a null value gives true, and STRING with "a" gives false.
         isNull = parameterNameToTypeMapping.get(parameterName) == null
            || parameterNameToValueMapping.get(parameterName) == null;
      }

      return isNull;
   }

   @Override
   public byte[] restoreSessionState(SessionToken session, String savepoint)
   {
      return this.delegate.restoreSessionState(session, savepoint);
   }

   @Override
   public boolean retrieveBoolean(SessionToken session, String parameterName)
      throws InvalidDataTypeException, NoSuchParameterException
   {
      // Uses READ, so a name unknown to the delegate is read from the virtual input parameters.
      return this.retrieveBoolean(session, parameterName, ActivityConstants.AccessType.READ);
   }

   /**
    * All typed reads with an access type follow this pattern. The delegate is tried first, and an
    * InvalidDataTypeException it throws passes through with no virtual lookup. Only
    * NoSuchParameterException leads to getInParam or getOutParam with the expected data type.
    */
   public boolean retrieveBoolean(SessionToken session, String parameterName, ActivityConstants.AccessType accessType)
      throws InvalidDataTypeException, NoSuchParameterException
   {
      boolean value;

      try
      {
         value = this.delegate.retrieveBoolean(session, parameterName);
      }
      catch (NoSuchParameterException e)
      {
         switch (accessType)
         {
            case READ:
            case SYSTEM_READ:
               // The Boolean returned is unboxed into the primitive result.
               value = (Boolean) this.getInParam(parameterName, ProcessConstants.AdeptDataType.BOOLEAN);
               break;

            case WRITE:
            case SYSTEM_WRITE:
               value = (Boolean) this.getOutParam(parameterName, ProcessConstants.AdeptDataType.BOOLEAN);
               break;

            default:
               throw new AssertionError("An unknown access type was found!");
         }
      }

      return value;
   }

   @Override
   public Date retrieveDate(SessionToken session, String parameterName)
      throws InvalidDataTypeException, NoSuchParameterException
   {
      // Uses READ, so the fallback reads the virtual input parameters.
      return this.retrieveDate(session, parameterName, ActivityConstants.AccessType.READ);
   }

   public Date retrieveDate(SessionToken session, String parameterName, ActivityConstants.AccessType accessType)
      throws InvalidDataTypeException, NoSuchParameterException
   {
      Date value;

      try
      {
         value = this.delegate.retrieveDate(session, parameterName);
      }
      catch (NoSuchParameterException e)
      {
         switch (accessType)
         {
            case READ:
            case SYSTEM_READ:
               // DATE parameters are expected to hold java.util.Date values.
               value = (Date) this.getInParam(parameterName, ProcessConstants.AdeptDataType.DATE);
               break;

            case WRITE:
            case SYSTEM_WRITE:
               value = (Date) this.getOutParam(parameterName, ProcessConstants.AdeptDataType.DATE);
               break;

            default:
               throw new AssertionError("An unknown access type was found!");
         }
      }

      return value;
   }

   @Override
   public double retrieveFloat(SessionToken session, String parameterName)
      throws InvalidDataTypeException, NoSuchParameterException
   {
      // Uses READ, so the fallback reads the virtual input parameters.
      return this.retrieveFloat(session, parameterName, ActivityConstants.AccessType.READ);
   }

   public double retrieveFloat(SessionToken session, String parameterName, ActivityConstants.AccessType accessType)
      throws InvalidDataTypeException, NoSuchParameterException
   {
      double value;

      try
      {
         value = this.delegate.retrieveFloat(session, parameterName);
      }
      catch (NoSuchParameterException e)
      {
         switch (accessType)
         {
            case READ:
            case SYSTEM_READ:
               // FLOAT values are held as Double here and INTEGER values as Long, matching the
               // double and long return types.
               value = (Double) this.getInParam(parameterName, ProcessConstants.AdeptDataType.FLOAT);
               break;

            case WRITE:
            case SYSTEM_WRITE:
               value = (Double) this.getOutParam(parameterName, ProcessConstants.AdeptDataType.FLOAT);
               break;

            default:
               throw new AssertionError("An unknown access type was found!");
         }
      }

      return value;
   }

   @Override
   public long retrieveInteger(SessionToken session, String parameterName)
      throws InvalidDataTypeException, NoSuchParameterException
   {
      // Uses READ, so the fallback reads the virtual input parameters.
      return this.retrieveInteger(session, parameterName, ActivityConstants.AccessType.READ);
   }

   public long retrieveInteger(SessionToken session, String parameterName, ActivityConstants.AccessType accessType)
      throws InvalidDataTypeException, NoSuchParameterException
   {
      long value;

      try
      {
         value = this.delegate.retrieveInteger(session, parameterName);
      }
      catch (NoSuchParameterException e)
      {
         switch (accessType)
         {
            case READ:
            case SYSTEM_READ:
               value = (Long) this.getInParam(parameterName, ProcessConstants.AdeptDataType.INTEGER);
               break;

            case WRITE:
            case SYSTEM_WRITE:
               value = (Long) this.getOutParam(parameterName, ProcessConstants.AdeptDataType.INTEGER);
               break;

            default:
               throw new AssertionError("An unknown access type was found!");
         }
      }

      return value;
   }

   @Override
   public String retrieveString(SessionToken session, String parameterName)
      throws InvalidDataTypeException, NoSuchParameterException
   {
      // Uses READ, so the fallback reads the virtual input parameters.
      return this.retrieveString(session, parameterName, ActivityConstants.AccessType.READ);
   }

   public String retrieveString(SessionToken session, String parameterName, ActivityConstants.AccessType accessType)
      throws InvalidDataTypeException, NoSuchParameterException
   {
      String value;

      try
      {
         value = this.delegate.retrieveString(session, parameterName);
      }
      catch (NoSuchParameterException e)
      {
         switch (accessType)
         {
            case READ:
            case SYSTEM_READ:
               value = (String) this.getInParam(parameterName, ProcessConstants.AdeptDataType.STRING);
               break;

            case WRITE:
            case SYSTEM_WRITE:
               value = (String) this.getOutParam(parameterName, ProcessConstants.AdeptDataType.STRING);
               break;

            default:
               throw new AssertionError("An unknown access type was found!");
         }
      }

      return value;
   }

   @Override
   public UDTValue retrieveUDT(SessionToken session, String parameterName)
      throws InvalidDataTypeException, NoSuchParameterException
   {
      // Uses READ, so the fallback reads the virtual input parameters.
      return this.retrieveUDT(session, parameterName, ActivityConstants.AccessType.READ);
   }

   public UDTValue retrieveUDT(SessionToken session, String parameterName, ActivityConstants.AccessType accessType)
      throws InvalidDataTypeException, NoSuchParameterException
   {
      UDTValue value;

      try
      {
         value = this.delegate.retrieveUDT(session, parameterName);
      }
      catch (NoSuchParameterException e)
      {
         switch (accessType)
         {
            case READ:
            case SYSTEM_READ:
               // USERDEFINED is the data type under which UDTValue parameters are read.
               value = (UDTValue) this.getInParam(parameterName, ProcessConstants.AdeptDataType.USERDEFINED);
               break;

            case WRITE:
            case SYSTEM_WRITE:
               value = (UDTValue) this.getOutParam(parameterName, ProcessConstants.AdeptDataType.USERDEFINED);
               break;

            default:
               throw new AssertionError("An unknown access type was found!");
         }
      }

      return value;
   }

   @Override
   public URI retrieveURI(SessionToken session, String parameterName)
      throws InvalidDataTypeException, NoSuchParameterException
   {
      // Uses READ, so the fallback reads the virtual input parameters.
      return this.retrieveURI(session, parameterName, ActivityConstants.AccessType.READ);
   }

   public URI retrieveURI(SessionToken session, String parameterName, ActivityConstants.AccessType accessType)
      throws InvalidDataTypeException, NoSuchParameterException
   {
      URI value;

      try
      {
         value = this.delegate.retrieveURI(session, parameterName);
      }
      catch (NoSuchParameterException e)
      {
         switch (accessType)
         {
            case READ:
            case SYSTEM_READ:
               value = (URI) this.getInParam(parameterName, ProcessConstants.AdeptDataType.URI);
               break;

            case WRITE:
            case SYSTEM_WRITE:
               value = (URI) this.getOutParam(parameterName, ProcessConstants.AdeptDataType.URI);
               break;

            default:
               throw new AssertionError("An unknown access type was found!");
         }
      }

      return value;
   }

   /**
    * A name unknown to the delegate is marked Null on the virtual output side. ignoredValue later
    * reads that mark back through getOutParamNull.
    */
   @Override
   public void ignoreValue(SessionToken session, String parameterName)
      throws NoSuchParameterException
   {
      try
      {
         this.delegate.ignoreValue(session, parameterName);
      }
      catch (NoSuchParameterException e)
      {
         this.setOutParamNull(parameterName);
      }
   }

   /**
    * Every store writes through the delegate first. Only a name the delegate does not know goes to
    * setOutParam, so stores never touch the virtual input parameters. The other store methods
    * below follow the same pattern.
    */
   @Override
   public void storeBoolean(SessionToken session, String parameterName, boolean value)
      throws InvalidDataTypeException, NoSuchParameterException
   {
      try
      {
         // An InvalidDataTypeException from the delegate is not caught, so a type clash on a known
         // name is never redirected to a virtual parameter.
         this.delegate.storeBoolean(session, parameterName, value);
      }
      catch (NoSuchParameterException e)
      {
         this.setOutParam(parameterName, value);
      }
   }

   @Override
   public void storeDate(SessionToken session, String parameterName, Date value)
      throws InvalidDataTypeException, NoSuchParameterException
   {
      try
      {
         this.delegate.storeDate(session, parameterName, value);
      }
      catch (NoSuchParameterException e)
      {
         this.setOutParam(parameterName, value);
      }
   }

   @Override
   public void storeFloat(SessionToken session, String parameterName, double value)
      throws InvalidDataTypeException, NoSuchParameterException
   {
      try
      {
         this.delegate.storeFloat(session, parameterName, value);
      }
      catch (NoSuchParameterException e)
      {
         this.setOutParam(parameterName, value);
      }
   }

   @Override
   public void storeInteger(SessionToken session, String parameterName, long value)
      throws InvalidDataTypeException, NoSuchParameterException
   {
      try
      {
         this.delegate.storeInteger(session, parameterName, value);
      }
      catch (NoSuchParameterException e)
      {
         this.setOutParam(parameterName, value);
      }
   }

   /**
    * Session state is stored only on the delegate; nothing is kept in this container.
    */
   @Override
   public void storeSessionState(SessionToken session, byte[] sessionState)
   {
      this.delegate.storeSessionState(session, sessionState);
   }

   @Override
   public void storeString(SessionToken session, String parameterName, String value)
      throws InvalidDataTypeException, NoSuchParameterException
   {
      try
      {
         this.delegate.storeString(session, parameterName, value);
      }
      catch (NoSuchParameterException e)
      {
         this.setOutParam(parameterName, value);
      }
   }

   @Override
   public void storeUDT(SessionToken session, String parameterName, UDTValue value)
      throws InvalidDataTypeException, NoSuchParameterException
   {
      try
      {
         this.delegate.storeUDT(session, parameterName, value);
      }
      catch (NoSuchParameterException e)
      {
         this.setOutParam(parameterName, value);
      }
   }

   @Override
   public void storeURI(SessionToken session, String parameterName, URI value)
      throws InvalidDataTypeException, NoSuchParameterException
   {
      try
      {
         this.delegate.storeURI(session, parameterName, value);
      }
      catch (NoSuchParameterException e)
      {
         this.setOutParam(parameterName, value);
      }
   }

   /**
    * The stored* methods read back what the store methods wrote. The delegate is asked first, then
    * the virtual output parameters, never the input side.
    */
   @Override
   public boolean ignoredValue(String parameterName)
      throws NoSuchParameterException
   {
      try
      {
         return this.delegate.ignoredValue(parameterName);
      }
      catch (NoSuchParameterException ex)
      {
         return this.getOutParamNull(parameterName);
      }
   }

   @Override
   public long storedInteger(String parameterName)
      throws InvalidDataTypeException, NoSuchParameterException
   {
      try
      {
         return this.delegate.storedInteger(parameterName);
      }
      catch (NoSuchParameterException ex)
      {
         // Objects.requireNonNullElse turns a null result from getOutParam into 0L, so the method
         // returns 0 rather than unboxing null.
         return Objects.requireNonNullElse(
            (Long) this.getOutParam(parameterName, ProcessConstants.AdeptDataType.INTEGER), 0L);
      }
   }

   @Override
   public double storedFloat(String parameterName)
      throws InvalidDataTypeException, NoSuchParameterException
   {
      try
      {
         return this.delegate.storedFloat(parameterName);
      }
      catch (NoSuchParameterException ex)
      {
         // Same fallback as storedInteger, with 0.0 as the default for a null result.
         return Objects.requireNonNullElse(
            (Double) this.getOutParam(parameterName, ProcessConstants.AdeptDataType.FLOAT), 0.0);
      }
   }

   @Override
   public boolean storedBoolean(String parameterName)
      throws InvalidDataTypeException, NoSuchParameterException
   {
      try
      {
         return this.delegate.storedBoolean(parameterName);
      }
      catch (NoSuchParameterException ex)
      {
         // Same fallback as storedInteger, with false as the default for a null result.
         return Objects.requireNonNullElse(
            (Boolean) this.getOutParam(parameterName, ProcessConstants.AdeptDataType.BOOLEAN), false);
      }
   }

   @Override
   public String storedString(String parameterName)
      throws InvalidDataTypeException, NoSuchParameterException
   {
      try
      {
         return this.delegate.storedString(parameterName);
      }
      catch (NoSuchParameterException ex)
      {
         // Object-typed results are returned as they are, null included. No default applies to
         // String, Date, URI or UDT values.
         return (String) this.getOutParam(parameterName, ProcessConstants.AdeptDataType.STRING);
      }
   }

   @Override
   public Date storedDate(String parameterName)
      throws InvalidDataTypeException, NoSuchParameterException
   {
      try
      {
         return this.delegate.storedDate(parameterName);
      }
      catch (NoSuchParameterException ex)
      {
          return (Date) this.getOutParam(parameterName, ProcessConstants.AdeptDataType.DATE);
      }
   }

   @Override
   public URI storedURI(String parameterName)
      throws InvalidDataTypeException, NoSuchParameterException
   {
      try
      {
         return this.delegate.storedURI(parameterName);
      }
      catch (NoSuchParameterException ex)
      {
         return (URI) this.getOutParam(parameterName, ProcessConstants.AdeptDataType.URI);
      }
   }

   @Override
   public UDTValue storedUDT(String parameterName)
      throws InvalidDataTypeException, NoSuchParameterException
   {
      try
      {
         return this.delegate.storedUDT(parameterName);
      }
      catch (NoSuchParameterException ex)
      {
         return (UDTValue) this.getOutParam(parameterName, ProcessConstants.AdeptDataType.USERDEFINED);
      }
   }

   @Override
   public boolean subEquals(Object obj)
   {
      // Only when the inherited comparison agrees is the delegate compared.
      boolean ret = super.subEquals(obj);
      if (ret == false)
      {
         return ret;
      }

      ExtendableDataContainer other = (ExtendableDataContainer) obj;
      // Objects.equals treats two null delegates as equal and a single null as unequal.
      ret &= Objects.equals(this.delegate, other.delegate);
      return ret;
   }

   @Override
   public int subHashCode()
   {
      // Feeds the same parts subEquals compares, the inherited state and the delegate, so equal
      // containers get equal hashes.
      HashCalc hash = new HashCalc(this.getClass());
      hash.feed(super.subHashCode());
      hash.feed(this.delegate);
      return hash.hashCode();
   }
}
