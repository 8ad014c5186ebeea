package de.bellero.ilm.util;

/**
 * A parameter of a web service call is missing or not valid. It names the parameter and where it was given, e.g. a
 * header.
 */
public class ParameterException extends IlmException
{
	private static final long serialVersionUID = 1L;

	/** The name of the parameter. */
	public String name;

	/** Where the parameter was given, e.g. <code>header</code>, <code>query</code> or <code>operation</code>. */
	public String location;

	public ParameterException()
	{
		super();
	}

	/**
	 * @param name
	 *            the name of the parameter
	 * @param location
	 *            where it was given
	 * @param message
	 *            what is wrong with it
	 */
	public ParameterException( String name, String location, String message )
	{
		super( message );
		this.name = name;
		this.location = location;
	}
}
