package de.bellero.adept2.model.datamanagement;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

/**
 * UDT value whose content is JSON text in UTF-8. Every constructor passes UDT_NAME to the
 * superclass, and empty content reads back as null.
 */
public class JsonUdtValue extends ADEPT2UDTValue {

  /** The name of the UDT "application/json". */
  public static final String UDT_NAME = "application/json";

  /** The serialVersionUID. */
  private static final long serialVersionUID = 1L;

  /**
   * Constructor with a {@link JSONObject}.
   *
   * @param json
   *          the JSON object to store
   */
  public JsonUdtValue(JSONObject json) {
    // toUtf8Bytes is static so it can run inside the this(...) call. A null json throws
    // NullPointerException there.
    this(toUtf8Bytes(json));
  }

  /**
   * Returns the given JSON as byte stream in UTF-8 encoding.
   *
   * @param json
   *          the JSON to serialize, must not be <code>null</code>
   * @return the byte stream, according to the Unicode standard
   */
  public static byte[] toUtf8Bytes(JSONObject json) {
    try {
      // The charset name form declares a checked exception. UTF-8 is a charset every Java platform
      // must support, so the catch below is not expected to run.
      return json.toString().getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException e) {
      throw new IllegalStateException("UTF-8 encoding unavailable", e);
    }

  }

  /**
   * Constructor with a byte array.
   *
   * @param value
   *          the actual content of the JSON
   */
  public JsonUdtValue(byte[] value) {
    super(UDT_NAME, value);
  }

  /**
   * Constructor with an {@link InputStream}.
   *
   * @param inputStream
   *          the stream containing the actual JSON
   * @param fetch
   *          <code>true</code> if the stream should be read eagerly, otherwise <code>false</code> if it should be lazily
   *          fetched
   */
  public JsonUdtValue(InputStream inputStream, boolean fetch) {
    super(UDT_NAME, inputStream, fetch);
  }

  /**
   * Constructor with an {@link InputStream} and a length.
   *
   * @param inputStream
   *          the stream containing the actual JSON
   * @param length
   *          the length of the input stream in bytes
   */
  public JsonUdtValue(InputStream inputStream, int length) {
    super(UDT_NAME, inputStream, length);
  }

  /**
   * Constructor with an {@link InputStream}.
   *
   * @param inputStream
   *          the stream containing the actual JSON
   */
  public JsonUdtValue(InputStream inputStream) {
    super(UDT_NAME, inputStream);
  }

  /**
   * Returns the value as {@link JSONObject}.
   *
   * @return the JSON contained in the value
   */
  public JSONObject getValueAsJsonObject() {
    return fromUDTValue(this);
  }

  /**
   * Returns the given {@link UDTValue} as {@link JSONObject}.
   *
   * @param udtValue
   *          the udt value containing the actual JSON
   * @return the JSON object or <code>null</code> if <code>udtValue</code> was <code>null</code>
   */
  public static JSONObject fromUDTValue(UDTValue udtValue) {
    if (null == udtValue)
      return null;

    // The constant goes first so that a null type yields the IllegalArgumentException rather than
    // a NullPointerException.
    if (!UDT_NAME.equals(udtValue.getUserDefinedType()))
      throw new IllegalArgumentException("User defined type doesn't match: " + udtValue.getUserDefinedType());

    byte[] bytes = udtValue.getValueAsArray();
    return fromByteArray(bytes);
  }

  /**
   * Returns the given bytes as {@link JSONObject}.
   *
   * @param bytes
   *          the bytes of a serialized JSON object
   * @return the JSON object, or <code>null</code> if <code>bytes</code> was empty
   */
  public static JSONObject fromByteArray(byte[] bytes) {
    // Empty content yields null instead of a parse failure. A null array throws
    // NullPointerException.
    if (bytes.length == 0)
      return null;

    try {
      // Text that is not a JSON object, such as a JSON array or malformed input, makes the
      // JSONObject constructor throw its unchecked JSONException.
      return new JSONObject(new String(bytes, "UTF-8"));
    }
    catch (UnsupportedEncodingException e) {
      throw new IllegalStateException("UTF-8 encoding unavailable", e);
    }

  }
}
