package de.bellero.adept2.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Converts objects to bytes and back by Java serialisation, plain or gzipped, and reads streams into bytes.
 */
public final class StreamTools {

	private StreamTools() {
	}

	/**
	 * @param in the stream, read to its end but not closed
	 * @return the bytes read
	 * @throws IOException if the stream cannot be read
	 */
	public static byte[] copyStreamToByteArray(final InputStream in) throws IOException {
		return in.readAllBytes();
	}

	/**
	 * @param object the object, may be {@code null}
	 * @return the serialised object
	 * @throws IOException if the object cannot be serialised
	 */
	public static byte[] toByteArray(final Serializable object) throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		}
		return bytes.toByteArray();
	}

	/**
	 * @param object the object, may be {@code null}
	 * @return the serialised object, gzipped
	 * @throws IOException if the object cannot be serialised
	 */
	public static byte[] toGZippedByteArray(final Serializable object) throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytes))) {
			out.writeObject(object);
		}
		return bytes.toByteArray();
	}

	/**
	 * @param bytes a serialised object, plain or gzipped (told apart by the gzip header)
	 * @return the object
	 * @throws IOException if the bytes are not a serialised object
	 * @throws ClassNotFoundException if the class of the object is unknown
	 */
	public static Object fromByteArray(final byte[] bytes) throws IOException, ClassNotFoundException {
		return fromByteArray(bytes, null);
	}

	/**
	 * @param bytes a serialised object, plain or gzipped (told apart by the gzip header)
	 * @param filter the filter of the classes that may be read, {@code null} for the JVM's filter
	 * @return the object
	 * @throws IOException if the bytes are not a serialised object or hold a class that the filter refuses
	 * @throws ClassNotFoundException if the class of the object is unknown
	 */
	public static Object fromByteArray(final byte[] bytes, final ObjectInputFilter filter)
			throws IOException, ClassNotFoundException {
		InputStream source = new ByteArrayInputStream(bytes);
		if (bytes.length > 1 && (bytes[0] & 0xff) == 0x1f && (bytes[1] & 0xff) == 0x8b) {
			source = new BufferedInputStream(new GZIPInputStream(source));
		}
		try (ObjectInputStream in = new ObjectInputStream(source)) {
			if (null != filter) {
				in.setObjectInputFilter(filter);
			}
			return in.readObject();
		}
	}
}
