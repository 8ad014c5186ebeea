package de.bellero.ilm.util;

/**
 * A parameter of a web service call cannot be read as the type it must have.
 */
public class ParameterTypeException extends ParameterException
{
	private static final long serialVersionUID = 1L;

	/** The name of the type the parameter must have. */
	public String expectedClassName;

	/** The name of the type given, <code>null</code> if unknown. */
	public String providedClassName;

	/** The name of the class of the exception that reading the parameter ended with. */
	public String causeClass;

	public ParameterTypeException()
	{
		super();
	}
}
