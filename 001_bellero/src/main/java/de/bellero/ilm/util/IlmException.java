package de.bellero.ilm.util;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.bellero.adept2.model.communication.webservice.StackSuppressingException;
import de.bellero.ilm.base.configuration.ConfigurationException;
import de.bellero.ilm.model.common.DataConsistencyException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.UUID;

/**
 * The base of the exceptions the web services answer with: the body of an error response is its JSON form, made of
 * its public fields. An exception that is no ILM exception is answered as an ILM exception naming it in the message.
 * The property <code>subClass</code> names the concrete class.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "subClass", visible = true,
		defaultImpl = IlmException.class)
@JsonSubTypes({ @JsonSubTypes.Type(IlmException.class), @JsonSubTypes.Type(ParameterException.class),
		@JsonSubTypes.Type(ParameterTypeException.class), @JsonSubTypes.Type(DataSourceException.class),
		@JsonSubTypes.Type(ConfigurationException.class), @JsonSubTypes.Type(DataConsistencyException.class) })
@JsonAutoDetect(fieldVisibility = Visibility.PUBLIC_ONLY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE,
		setterVisibility = Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class IlmException extends Exception implements StackSuppressingException
{
	private static final long serialVersionUID = 1L;

	/** The simple name of the class, by which the JSON form names it. */
	public String subClass = getClass().getSimpleName();

	/** The message. */
	public String message;

	/** The ID of the server's log entry of the exception. */
	public UUID serverLogId;

	/** The server's stack of the exception, <code>null</code> when stacks are suppressed. */
	public String stack;

	public IlmException()
	{
		super();
	}

	public IlmException( String message )
	{
		this( message, null );
	}

	public IlmException( String message, Throwable cause )
	{
		super( message, cause );
		this.message = message;
	}

	/**
	 * @return the exception to answer for the given one: itself if it is an ILM exception, otherwise one naming it
	 */
	public static IlmException of( Exception e )
	{
		return e instanceof IlmException ? (IlmException) e : new IlmException( e.toString(), e );
	}

	@Override
	public String getMessage()
	{
		return message;
	}

	@Override
	public UUID getServerLogId()
	{
		return serverLogId;
	}

	@Override
	public void setServerLogId( UUID uuid )
	{
		serverLogId = uuid;
	}

	/**
	 * Leaves out the stack or fills in that of the cause (of this exception if it has none).
	 */
	@Override
	public void setSuppressStack( boolean b )
	{
		if ( b )
		{
			stack = null;
		}
		else
		{
			StringWriter sw = new StringWriter();
			( getCause() == null ? this : getCause() ).printStackTrace( new PrintWriter( sw ) );
			stack = sw.toString();
		}
	}
}
