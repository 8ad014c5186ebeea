package de.bellero.adept2.model.datamanagement;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Objects;

/**
 * A value of a user-defined type held in memory. A value given as a stream is read into memory,
 * at once or when it is first needed.
 */
public class ADEPT2UDTValue
implements UDTValue {

	private static final long serialVersionUID = 1L;

	private final String userDefinedType;

	private byte[] value;

	/** The stream not read yet, {@code null} once the value is in memory. */
	private transient InputStream stream;

	/**
	 * @param userDefinedType the name of the user-defined type
	 * @param value the bytes of the value, copied
	 */
	public ADEPT2UDTValue(final String userDefinedType, final byte[] value) {
		this.userDefinedType = userDefinedType;
		this.value = value.clone();
	}

	/**
	 * @param userDefinedType the name of the user-defined type
	 * @param inputStream the bytes of the value; it is read to its end and closed
	 * @param fetch {@code true} to read the stream now, {@code false} to read it when the value is
	 *          first needed
	 * @throws UncheckedIOException if the stream cannot be read now
	 */
	public ADEPT2UDTValue(final String userDefinedType, final InputStream inputStream, final boolean fetch) {
		this.userDefinedType = userDefinedType;
		this.stream = Objects.requireNonNull(inputStream, "inputStream");
		if (fetch) {
			bytes();
		}
	}

	/**
	 * @param userDefinedType the name of the user-defined type
	 * @param inputStream the bytes of the value, of which {@code length} are read now
	 * @param length the length of the value in bytes
	 * @throws UncheckedIOException if the stream cannot be read or ends before {@code length} bytes
	 */
	public ADEPT2UDTValue(final String userDefinedType, final InputStream inputStream, final int length) {
		this.userDefinedType = userDefinedType;
		try {
			this.value = inputStream.readNBytes(length);
			if (this.value.length < length) {
				throw new EOFException(String.format("The value ends after %d of %d bytes.", this.value.length, length));
			}
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * @param userDefinedType the name of the user-defined type
	 * @param inputStream the bytes of the value; it is read now to its end and closed
	 * @throws UncheckedIOException if the stream cannot be read
	 */
	public ADEPT2UDTValue(final String userDefinedType, final InputStream inputStream) {
		this(userDefinedType, inputStream, true);
	}

	/** @return the bytes of the value, read from the stream if that has not happened yet */
	private synchronized byte[] bytes() {
		if (this.stream != null) {
			try (InputStream in = this.stream) {
				this.value = in.readAllBytes();
			} catch (final IOException e) {
				throw new UncheckedIOException(e);
			}
			this.stream = null;
		}
		return this.value;
	}

	@Override
	public String getUserDefinedType() {
		return this.userDefinedType;
	}

	@Override
	public byte[] getValueAsArray() {
		return bytes().clone();
	}

	@Override
	public InputStream getValueAsStream() {
		return new ByteArrayInputStream(bytes());
	}

	private void writeObject(final ObjectOutputStream out) throws IOException {
		bytes();
		out.defaultWriteObject();
	}

	@Override
	public boolean equals(final Object obj) {
		return obj instanceof UDTValue && Objects.equals(this.userDefinedType, ((UDTValue) obj).getUserDefinedType())
			&& Arrays.equals(bytes(), ((UDTValue) obj).getValueAsArray());
	}

	@Override
	public int hashCode() {
		return 31 * Objects.hashCode(this.userDefinedType) + Arrays.hashCode(bytes());
	}
}
