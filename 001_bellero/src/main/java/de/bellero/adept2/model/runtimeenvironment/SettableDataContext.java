/*
 * Holds process parameter values in one name-keyed map and guards access with two declaration
 * maps: reads go through the input declarations, while writes and read-backs go through the output
 * declarations. Inputs are registered together with a value via addInputParameter, and outputs are
 * registered empty via addOutputParameter. Every accessor first checks that the name is declared
 * on the right side with the requested AdeptDataType before touching the value map. Because inputs
 * and outputs share the single value map, a name declared on both sides has one slot, so storing
 * the output overwrites the input value.
 */
package de.bellero.adept2.model.runtimeenvironment;

import de.bellero.adept2.model.common.defaultimplementation.SerialisablePluginDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.util.HashCalc;

import java.io.Serializable;
import java.net.URI;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Writable in every state: isReadOnly is false and no store method checks any mode flag.
 */
public class SettableDataContext extends SerialisablePluginDataContainer implements DataContext
{
  /**
   * Fixed serial version, so serialised instances only load against a class declaring the same
   * value.
   */
  private static final long serialVersionUID = 2194464382554050559L;

  /**
   * Current value per parameter name, shared by inputs and outputs; a null entry and a missing key
   * both read as null, so isNull and ignoredValue cannot tell them apart.
   */
  protected final HashMap<String, Serializable> values;
  /**
   * Declared inputs by name; only names here pass the checks of isNull and the retrieve methods.
   */
  protected final HashMap<String, ProcessModelParameter> inputParams;
  /**
   * Declared outputs by name; only names here pass the checks of ignoreValue and the store and
   * stored methods.
   */
  protected final HashMap<String, ProcessModelParameter> outputParams;

  public SettableDataContext()
  {
    this.values = new HashMap<String, Serializable>();
    this.inputParams = new HashMap<String, ProcessModelParameter>();
    this.outputParams = new HashMap<String, ProcessModelParameter>();
  }

  public SettableDataContext(Map<String, Serializable> values, Map<String, ProcessModelParameter> inputParams,
      Map<String, ProcessModelParameter> outputParams)
  {
    // Copies the three maps shallowly, so later changes to the caller's maps do not reach this
    // context, though the contained values and parameters are shared; a null map argument throws
    // NullPointerException. Unlike addInputParameter, this constructor does not type-check the
    // entries.
    this.values = new HashMap<String, Serializable>(values);
    this.inputParams = new HashMap<String, ProcessModelParameter>(inputParams);
    this.outputParams = new HashMap<String, ProcessModelParameter>(outputParams);
  }

  public void addInputParameter(ProcessModelParameter param, Serializable value)
  {
    // Checks before both puts, so a value of the wrong class leaves the context unchanged;
    // re-adding a name replaces both its declaration and its value.
    checkType(value, param.getDataType());

    this.inputParams.put(param.getName(), param);
    this.values.put(param.getName(), value);
  }

  public void addOutputParameter(ProcessModelParameter param)
  {
    // No value is stored, so ignoredValue answers true for this name until a store method writes
    // one.
    this.outputParams.put(param.getName(), param);
  }

  public Map<String, Serializable> getValues()
  {
    // Read-only view, not a copy: later stores and ignoreValue calls show through it.
    return Collections.unmodifiableMap(this.values);
  }

  /**
   * Validates by casting: a value of the wrong class throws ClassCastException, while null passes
   * every case because casting null always succeeds. For example, a Long passes for INTEGER but an
   * Integer fails. The local variables exist only to make the casts happen.
   */
  protected void checkType(Object value, AdeptDataType expectedType)
  {
    switch (expectedType)
    {
      case INTEGER:
      {
        Long val = (Long) value;
        break;
      }
      case FLOAT:
      {
        Double val = (Double) value;
        break;
      }
      case BOOLEAN:
      {
        Boolean val = (Boolean) value;
        break;
      }
      case STRING:
      {
        String val = (String) value;
        break;
      }
      case DATE:
      {
        Date val = (Date) value;
        break;
      }
      case URI:
      {
        URI val = (URI) value;
        break;
      }
      case USERDEFINED:
      {
        UDTValue val = (UDTValue) value;
        break;
      }
      // Reached by any AdeptDataType not listed above, raising an AssertionError rather than a
      // checked exception.
      default:
      {
        String msg = String.format(
            "Data type %s is not yet supported. This seems to be a programming error.", expectedType);
        throw new AssertionError(msg);
      }
    }
  }

  /************************************ InputDataContext **************************************/

  @Override
  public boolean isNull(String parameterName) throws NoSuchParameterException
  {
    // An undeclared name throws, even if the value map holds an entry for it.
    this.checkInputExistence(parameterName);

    return this.values.get(parameterName) == null;
  }

  @Override
  public long retrieveIntegerParameterValue(String parameterName) throws InvalidDataTypeException,
      NoSuchParameterException
  {
    // The primitive return unboxes the stored Long, so a null input value raises
    // NullPointerException; check isNull first. The same holds for the float and boolean retrieve
    // methods.
    this.checkInputExistenceAndType(parameterName, AdeptDataType.INTEGER);

    return (Long) this.values.get(parameterName);
  }

  @Override
  public double retrieveFloatParameterValue(String parameterName) throws InvalidDataTypeException,
      NoSuchParameterException
  {
    this.checkInputExistenceAndType(parameterName, AdeptDataType.FLOAT);

    return (Double) this.values.get(parameterName);
  }

  @Override
  public boolean retrieveBooleanParameterValue(String parameterName) throws InvalidDataTypeException,
      NoSuchParameterException
  {
    this.checkInputExistenceAndType(parameterName, AdeptDataType.BOOLEAN);

    return (Boolean) this.values.get(parameterName);
  }

  @Override
  public String retrieveStringParameterValue(String parameterName) throws InvalidDataTypeException,
      NoSuchParameterException
  {
    this.checkInputExistenceAndType(parameterName, AdeptDataType.STRING);

    // Object-typed retrieve methods like this one return null for a null value instead of
    // throwing.
    return (String) this.values.get(parameterName);
  }

  @Override
  public Date retrieveDateParameterValue(String parameterName) throws InvalidDataTypeException,
      NoSuchParameterException
  {
    this.checkInputExistenceAndType(parameterName, AdeptDataType.DATE);

    return (Date) this.values.get(parameterName);
  }

  @Override
  public URI retrieveURIParameterValue(String parameterName) throws InvalidDataTypeException,
      NoSuchParameterException
  {
    this.checkInputExistenceAndType(parameterName, AdeptDataType.URI);

    return (URI) this.values.get(parameterName);
  }

  @Override
  public UDTValue retrieveUDTParameterValue(String parameterName) throws InvalidDataTypeException,
      NoSuchParameterException
  {
    this.checkInputExistenceAndType(parameterName, AdeptDataType.USERDEFINED);

    return (UDTValue) this.values.get(parameterName);
  }

  protected void checkInputExistence(String parameterName) throws NoSuchParameterException
  {
    if (!this.inputParams.containsKey(parameterName))
    {
      String msg = String.format("Input parameter '%s' is unknown.", parameterName);
      throw new NoSuchParameterException(msg, parameterName);
    }
  }

  /**
   * Existence is tested first, so an undeclared name yields NoSuchParameterException; only then is
   * the declared type compared. For example, a STRING parameter read as INTEGER yields
   * InvalidDataTypeException naming both types.
   */
  protected void checkInputExistenceAndType(String parameterName, AdeptDataType expectedType)
      throws InvalidDataTypeException, NoSuchParameterException
  {
    if (!this.inputParams.containsKey(parameterName))
    {
      String msg = String.format("Input parameter '%s' of type %s is unknown.", parameterName, expectedType);
      throw new NoSuchParameterException(msg, parameterName);
    }
    if (this.inputParams.containsKey(parameterName) && this.inputParams.get(parameterName).getDataType() != expectedType)
    {
      throw new InvalidDataTypeException(parameterName, expectedType, this.inputParams.get(parameterName).getDataType());
    }
  }

  /************************************ DataContext **************************************/

  @Override
  public boolean isReadOnly()
  {
    return false;
  }

  @Override
  public void ignoreValue(String parameterName) throws NoSuchParameterException
  {
    // Only outputs can be ignored; the null written here also hides any input value under the same
    // name from the retrieve methods.
    this.checkOutputExistence(parameterName);

    this.values.put(parameterName, null);
  }

  @Override
  public boolean ignoredValue(String parameterName) throws NoSuchParameterException
  {
    // Also true for an output that was never stored, since a missing key reads as null.
    this.checkOutputExistence(parameterName);

    return this.values.get(parameterName) == null;
  }

  @Override
  public void storeIntegerParameterValue(String parameterName, long val) throws InvalidDataTypeException,
      NoSuchParameterException
  {
    this.checkOutputExistenceAndType(parameterName, AdeptDataType.INTEGER);

    // The long is autoboxed to Long, matching the cast used when it is read back.
    this.values.put(parameterName, val);
  }

  @Override
  public long storedIntegerParameterValue(String parameterName) throws InvalidDataTypeException,
      NoSuchParameterException
  {
    // Sentinel returned when the value is null: Integer.MIN_VALUE widened to long, -2147483648. A
    // stored -2147483648 reads back the same, so use ignoredValue to tell the two apart.
    long ret = Integer.MIN_VALUE;

    // The check runs before the value is read, so an unknown or mistyped name throws instead of
    // returning the sentinel.
    this.checkOutputExistenceAndType(parameterName, AdeptDataType.INTEGER);

    if (this.values.get(parameterName) != null)
    {
      ret = (Long) this.values.get(parameterName);
    }

    return ret;
  }

  @Override
  public void storeFloatParameterValue(String parameterName, double val) throws InvalidDataTypeException,
      NoSuchParameterException
  {
    this.checkOutputExistenceAndType(parameterName, AdeptDataType.FLOAT);

    this.values.put(parameterName, val);
  }

  @Override
  public double storedFloatParameterValue(String parameterName) throws InvalidDataTypeException,
      NoSuchParameterException
  {
    // NaN is the answer for an ignored or unset float output.
    double ret = Double.NaN;

    this.checkOutputExistenceAndType(parameterName, AdeptDataType.FLOAT);

    if (this.values.get(parameterName) != null)
    {
      ret = (Double) this.values.get(parameterName);
    }

    return ret;
  }

  @Override
  public void storeBooleanParameterValue(String parameterName, boolean val) throws InvalidDataTypeException,
      NoSuchParameterException
  {
    this.checkOutputExistenceAndType(parameterName, AdeptDataType.BOOLEAN);

    this.values.put(parameterName, val);
  }

  @Override
  public boolean storedBooleanParameterValue(String parameterName) throws InvalidDataTypeException,
      NoSuchParameterException
  {
    // False is the answer for an ignored or unset boolean output, the same as a stored false;
    // ignoredValue separates the two.
    boolean ret = false;

    this.checkOutputExistenceAndType(parameterName, AdeptDataType.BOOLEAN);

    if (this.values.get(parameterName) != null)
    {
      ret = (Boolean) this.values.get(parameterName);
    }

    return ret;
  }

  @Override
  public void storeStringParameterValue(String parameterName, String str) throws InvalidDataTypeException,
      NoSuchParameterException
  {
    this.checkOutputExistenceAndType(parameterName, AdeptDataType.STRING);

    // Storing null here has the same effect as ignoreValue.
    this.values.put(parameterName, str);
  }

  @Override
  public String storedStringParameterValue(String parameterName) throws InvalidDataTypeException,
      NoSuchParameterException
  {
    this.checkOutputExistenceAndType(parameterName, AdeptDataType.STRING);

    // Reference-typed stored methods pass null through for an ignored or unset output.
    return (String) this.values.get(parameterName);
  }

  @Override
  public void storeDateParameterValue(String parameterName, Date d) throws InvalidDataTypeException,
      NoSuchParameterException
  {
    this.checkOutputExistenceAndType(parameterName, AdeptDataType.DATE);

    this.values.put(parameterName, d);
  }

  @Override
  public Date storedDateParameterValue(String parameterName) throws InvalidDataTypeException, NoSuchParameterException
  {
    this.checkOutputExistenceAndType(parameterName, AdeptDataType.DATE);

    return (Date) this.values.get(parameterName);
  }

  @Override
  public void storeURIParameterValue(String parameterName, URI uri) throws InvalidDataTypeException,
      NoSuchParameterException
  {
    this.checkOutputExistenceAndType(parameterName, AdeptDataType.URI);

    this.values.put(parameterName, uri);
  }

  @Override
  public URI storedURIParameterValue(String parameterName) throws InvalidDataTypeException, NoSuchParameterException
  {
    this.checkOutputExistenceAndType(parameterName, AdeptDataType.URI);

    return (URI) this.values.get(parameterName);
  }

  @Override
  public void storeUDTParameterValue(String parameterName, UDTValue udt) throws InvalidDataTypeException,
      NoSuchParameterException
  {
    this.checkOutputExistenceAndType(parameterName, AdeptDataType.USERDEFINED);

    this.values.put(parameterName, udt);
  }

  @Override
  public UDTValue storedUDTParameterValue(String parameterName) throws InvalidDataTypeException,
      NoSuchParameterException
  {
    this.checkOutputExistenceAndType(parameterName, AdeptDataType.USERDEFINED);

    return (UDTValue) this.values.get(parameterName);
  }

  protected void checkOutputExistence(String parameterName) throws NoSuchParameterException
  {
    if (!this.outputParams.containsKey(parameterName))
    {
      String msg = String.format("Output parameter '%s' is unknown.", parameterName);
      throw new NoSuchParameterException(msg, parameterName);
    }
  }

  protected void checkOutputExistenceAndType(String parameterName, AdeptDataType expectedType)
      throws InvalidDataTypeException, NoSuchParameterException
  {
    // Mirrors checkInputExistenceAndType, but against the output declarations.
    if (!this.outputParams.containsKey(parameterName))
    {
      String msg = String.format("Output parameter '%s' of type %s is unknown.", parameterName, expectedType);
      throw new NoSuchParameterException(msg, parameterName);
    }
    if (this.outputParams.containsKey(parameterName)
        && this.outputParams.get(parameterName).getDataType() != expectedType)
    {
      throw new InvalidDataTypeException(parameterName, expectedType, this.outputParams.get(parameterName).getDataType());
    }
  }


  /************************************ Object **************************************/
  @Override
  public boolean subEquals(Object obj)
  {
    // Exact class comparison, so an instance of a subclass never equals a plain
    // SettableDataContext, even with equal maps.
    boolean ret = obj != null && this.getClass().equals(obj.getClass());
    if (!ret)
    {
      return ret;
    }

    SettableDataContext other = (SettableDataContext) obj;
    // HashMap equality compares entries by value, so two contexts with the same names,
    // declarations and values are equal regardless of insertion order.
    ret &= this.values.equals(other.values);
    ret &= this.inputParams.equals(other.inputParams);
    ret &= this.outputParams.equals(other.outputParams);

    return ret;
  }

  @Override
  public int subHashCode()
  {
    // Feeds the class and the same three maps that subEquals compares; a field added to one of
    // these two methods belongs in the other as well.
    HashCalc hash = new HashCalc(this.getClass());
    hash.feed(this.values);
    hash.feed(this.inputParams);
    hash.feed(this.outputParams);

    return hash.hashCode();
  }
}
