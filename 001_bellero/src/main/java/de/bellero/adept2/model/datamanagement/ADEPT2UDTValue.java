package de.bellero.adept2.model.datamanagement;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Objects;

/**
 * A value of a user-defined type held in memory.
 */
public class ADEPT2UDTValue
implements UDTValue {

	private static final long serialVersionUID = 1L;

	private final String userDefinedType;

	private final byte[] value;

	/**
	 * @param userDefinedType the name of the user-defined type
	 * @param value the bytes of the value, copied
	 */
	public ADEPT2UDTValue(final String userDefinedType, final byte[] value) {
		this.userDefinedType = userDefinedType;
		this.value = value.clone();
	}

	@Override
	public String getUserDefinedType() {
		return this.userDefinedType;
	}

	@Override
	public byte[] getValueAsArray() {
		return this.value.clone();
	}

	@Override
	public InputStream getValueAsStream() {
		return new ByteArrayInputStream(this.value);
	}

	@Override
	public boolean equals(final Object obj) {
		return obj instanceof UDTValue && Objects.equals(this.userDefinedType, ((UDTValue) obj).getUserDefinedType())
			&& Arrays.equals(this.value, ((UDTValue) obj).getValueAsArray());
	}

	@Override
	public int hashCode() {
		return 31 * Objects.hashCode(this.userDefinedType) + Arrays.hashCode(this.value);
	}
}
