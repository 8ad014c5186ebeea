package de.bellero.ilm.model.datamanagement;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.datamanagement.defaultimplementation.AbstractMemoryBasedDataContainer;
import de.bellero.adept2.model.datamanagement.defaultimplementation.DefaultInstanceDataContainer;
import de.bellero.adept2.model.datamanagement.defaultimplementation.SerialisableDataContainer;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.ilm.model.common.ParameterValue;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Transformation between internal and ILM data containers
 */
public class Transformation {

  /**
   * Returns an internal data object corresponding to the given input data.
   *
   * @param dc
   *          the ilm data container to transform
   *
   * @return an internal data object corresponding to the given input data.
   */
  public static InstanceDataContainer fromIlm(DataContainer dc) {
    // Each value list becomes a pair of maps: parameter types first, parameter values second.
    // values feed the input side and outputValues feed the output side.
    Pair<Map<String, AdeptDataType>, Map<String, Serializable>> inParams = de.bellero.ilm.model.common.Transformation.createParamMaps(dc.values);
    Pair<Map<String, AdeptDataType>, Map<String, Serializable>> outParams = de.bellero.ilm.model.common.Transformation.createParamMaps(dc.outputValues);

    return new DefaultInstanceDataContainer(inParams.getFirst(), inParams.getSecond(), outParams.getFirst(), outParams.getSecond(), dc.userAttributes);
  }

  /**
   * Returns an internal data object corresponding to the given input data.
   *
   * @param wdc
   *          the writing data container to transform
   *
   * @return an internal data object corresponding to the given input data.
   */
  public static de.bellero.adept2.model.datamanagement.DataContainer fromIlm(WritingDataContainer wdc) {
    Pair<Map<String, AdeptDataType>, Map<String, Serializable>> inParams = de.bellero.ilm.model.common.Transformation.createParamMaps(wdc.values);
    Pair<Map<String, AdeptDataType>, Map<String, Serializable>> outParams = de.bellero.ilm.model.common.Transformation.createParamMaps(wdc.outputValues);

    return new SerialisableDataContainer(wdc.readOnly, wdc.instanceId, wdc.nodeId, wdc.nodeIteration, inParams.getFirst(), inParams.getSecond(),
        outParams.getFirst(), outParams.getSecond(), wdc.lastSessionState, null, null, null, wdc.userAttributes);
  }

  /**
   * @param idc
   *          the data container to transform
   * @return an ILM data object corresponding to the given input data
   *
   * @throws InvalidDataContainerException
   *           if the implementation of the given data container is not a {@link AbstractMemoryBasedDataContainer}
   */
  public static DataContainer toIlm(de.bellero.adept2.model.datamanagement.DataContainer idc) throws InvalidDataContainerException {
    // instanceof is false for null, so a null container also ends up here, and the message then
    // names the type as null.
    if (!(idc instanceof AbstractMemoryBasedDataContainer)) {
      InvalidDataContainerException idce = new InvalidDataContainerException();
      idce.message = "DataContainer is of type '%s'. Currently only subclasses of '%s' can be transformed to ILM.";
      idce.message = String.format(idce.message, null == idc ? null : idc.getClass(), AbstractMemoryBasedDataContainer.class);
      throw idce;
    }

    return fillDataContainer((AbstractMemoryBasedDataContainer) idc, new DataContainer());
  }

  /**
   * @param session
   *          the session of the client calling this method
   * @param dc
   *          the data container to transform
   * @return an ILM data object corresponding to the given input data
   *
   * @throws InvalidDataContainerException
   *           if the implementation of the given data container is not a {@link AbstractMemoryBasedDataContainer}
   */
  public static ReadingDataContainer toIlm(SessionToken session, de.bellero.adept2.model.datamanagement.DataContainer dc)
      throws InvalidDataContainerException {
    if (!(dc instanceof AbstractMemoryBasedDataContainer)) {
      InvalidDataContainerException idce = new InvalidDataContainerException();
      idce.message = "ActivityDataContainer is of type '%s'. Currently only subclasses of '%s' can be transformed to ILM.";
      idce.message = String.format(idce.message, null == dc ? null : dc.getClass(), AbstractMemoryBasedDataContainer.class);
      throw idce;
    }
    AbstractMemoryBasedDataContainer ambdc = (AbstractMemoryBasedDataContainer) dc;
    ReadingDataContainer ret = fillDataContainer(ambdc, new ReadingDataContainer());

    // adds savepoints and session states
    ret.readOnly = dc.isReadOnly();
    ret.instanceId = dc.getInstanceID();
    ret.nodeId = dc.getNodeID();
    ret.nodeIteration = dc.getNodeIteration();
    // Savepoints are looked up with the caller's session. The session states below use the same
    // session.
    List<String> list = dc.getSavepoints(session);

    // if session states exists, add these as well
    if (null != list && !list.isEmpty()) {
      // Savepoints and sessionStates are only assigned when at least one savepoint exists. Each
      // state is keyed by its savepoint name.
      ret.savepoints = list;
      ret.sessionStates = new HashMap<>(list.size());

      for (String sp : list) {
        ObjectTools.transformNullSafe(dc.restoreSessionState(session, sp), s -> ret.sessionStates.put(sp, s));
      }

      // adds session state for implicit savepoint
      ObjectTools.transformNullSafe(dc.restoreSessionState(session, null), s -> ret.implicitSpSessionState = s);

    } else {
      ObjectTools.transformNullSafe(dc.restoreSessionState(session, null), s -> ret.implicitSpSessionState = s);
    }

    return ret;
  }

  /**
   * Fills the given target instance with the given source data.
   *
   * @param <T>
   *          the type of the source
   * @param <I>
   *          the type of the target
   * @param dc
   *          the source, which must be an instance of class {@link AbstractMemoryBasedDataContainer}
   * @param ret
   *          the target, which must be an instance of class {@link DataContainer}
   *
   * @return the target instance
   */
  protected static <T extends AbstractMemoryBasedDataContainer, I extends DataContainer> I fillDataContainer(T dc, I ret) {
    // get values
    ret.values = getParamValues(dc.getInputParameterTypes(), dc.getNullInputParameters(), dc.getInputParameterValues());
    // Ignored output parameters take the place of null parameters, so they are sent as null
    // values.
    ret.outputValues = getParamValues(dc.getOutputParameterTypes(), dc.getIgnoredOutputParameters(), dc.getOutputParameterValues());

    // User attributes are set through a callback into the target instance.
    de.bellero.ilm.model.common.Transformation.toIlm(dc, u -> ret.userAttributes = u);

    return ret;
  }

  /**
   * Generates a list containing parameter values
   *
   * @param types
   *          The types of the parameters
   * @param nulls
   *          The parameters that have null values.
   * @param values
   *          The values of the parameters.
   * @return a list containing parameter values
   */
  protected static List<ParameterValue> getParamValues(Map<String, AdeptDataType> types, Collection<String> nulls, Map<String, Serializable> values) {
    // When there are no types, the result is null, not an empty list. types and nulls must not be
    // null, and values must not be null while any parameter is non-null. The list follows the
    // iteration order of the types map.
    List<ParameterValue> ret = null;

    if (!types.isEmpty()) {
      ret = new ArrayList<>(types.size());
      long intValue;
      double floatValue;
      String stringValue;
      boolean booleanValue;
      Date dateValue;
      URI uriValue;
      UDTValue udtValue;
      String udtName;

      // iterate over all parameters by adding all type information with values
      for (Entry<String, AdeptDataType> param : types.entrySet()) {
        String name = param.getKey();
        AdeptDataType type = param.getValue();
        // is this parameter null?
        boolean isNull = nulls.contains(name);

        // Every slot is reset for each parameter so that a value from the previous parameter
        // cannot leak into this one.
        intValue = 0;
        floatValue = 0;
        stringValue = null;
        booleanValue = false;
        dateValue = null;
        uriValue = null;
        udtValue = null;
        udtName = null;

        if (!isNull) {
          // set the corresponding value
          switch (type) {
            case INTEGER:
              // INTEGER values must be stored as Long and FLOAT values as Double. Unboxing a
              // missing value for a non-null INTEGER, FLOAT or BOOLEAN parameter throws
              // NullPointerException, and a value of another class throws ClassCastException.
              intValue = (Long) values.get(name);
              break;
            case FLOAT:
              floatValue = (Double) values.get(name);
              break;
            case STRING:
              stringValue = (String) values.get(name);
              break;
            case BOOLEAN:
              booleanValue = (Boolean) values.get(name);
              break;
            case DATE:
              dateValue = (Date) values.get(name);
              break;
            case URI:
              uriValue = (URI) values.get(name);
              break;
            case USERDEFINED:
              // Wrap into class with data type name
              udtValue = (UDTValue) values.get(name);
              // A non-null USERDEFINED parameter must have a value, or this call throws
              // NullPointerException.
              udtName = udtValue.getUserDefinedType();
              break;
            default:
              // Other types carry only their name, type and null flag.
              break;
          }
        }

        // add the new parameter value
        ret.add(de.bellero.ilm.model.common.Transformation.toIlm(name, type, udtName, isNull, intValue, floatValue, stringValue, booleanValue, dateValue,
            uriValue, (null != udtValue) ? udtValue.getValueAsArray() : null));
      }
    }

    return ret;
  }
}
