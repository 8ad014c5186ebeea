package de.bellero.adept2.util;

import java.io.IOException;

/**
 * Base64 coding of binary values in text, such as XML element content. Line breaks and other
 * whitespace in the text are ignored.
 */
public final class Base64 {

	private Base64() {
	}

	/**
	 * @param bytes the bytes
	 * @return their Base64 text, in one line
	 */
	public static String encodeBytes(final byte[] bytes) {
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * @param text the Base64 text
	 * @return the bytes it encodes
	 * @throws IOException if the text is not Base64
	 */
	public static byte[] decode(final String text) throws IOException {
		try {
			return java.util.Base64.getDecoder().decode(text.replaceAll("\\s", ""));
		} catch (final IllegalArgumentException e) {
			throw new IOException("Invalid Base64 text", e);
		}
	}

	/**
	 * @param text the Base64 text of a serialised object
	 * @return the object
	 * @throws IOException if the text is not Base64 or not a serialised object
	 * @throws ClassNotFoundException if the class of the object is unknown
	 */
	public static Object decodeToObject(final String text) throws IOException, ClassNotFoundException {
		return StreamTools.fromByteArray(decode(text));
	}
}
