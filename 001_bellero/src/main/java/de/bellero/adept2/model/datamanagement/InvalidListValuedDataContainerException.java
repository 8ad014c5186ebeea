package de.bellero.adept2.model.datamanagement;

/**
 * Thrown when the list-valued parameters of a container with indexed access cannot be written
 * into the underlying container.
 */
public class InvalidListValuedDataContainerException
extends InvalidDataContainerException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param dataContainer the underlying container
	 * @param parameterName the parameter that could not be written
	 * @param cause the cause
	 */
	public InvalidListValuedDataContainerException(final DataContainer dataContainer, final String parameterName,
		final Throwable cause) {
		super(dataContainer, parameterName, cause);
	}
}
