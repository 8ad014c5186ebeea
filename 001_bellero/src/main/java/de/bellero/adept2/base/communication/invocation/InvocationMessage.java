package de.bellero.adept2.base.communication.invocation;

import de.bellero.adept2.base.communication.CommunicationService;
import de.bellero.adept2.util.types.Pair;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The call of a method of a remote object, sent from a stub to a skeleton. Arguments that are passed as callbacks
 * travel as the URIs of their export. The skeleton binds the message to the called object before it is invoked
 * ({@link #setServerSideObjects}); these objects do not travel.
 */
public class InvocationMessage implements Serializable
{
	private static final long serialVersionUID = 1L;

	private static final AtomicLong MESSAGE_IDS = new AtomicLong();

	private final String version;

	private final long messageID;

	private final String clientId;

	private final long invocationNumber;

	private final URI remoteServiceIdentifier;

	private final boolean callback;

	private final String methodName;

	private final String[] parameterTypes;

	private final Object[] arguments;

	private final URI[] callbackArguments;

	private transient Object target;

	private transient Class<?> targetInterface;

	private transient CommunicationService<?, ?, ?, ?> communicationService;

	private transient URI remoteIdentifier;

	private transient boolean suppressServerStack;

	private transient Map<Class<?>, Boolean> annotationCache;

	/**
	 * @param version
	 *            the version of the protocol of the stub
	 * @param invocationId
	 *            the ID of the client and the number of the call; a message sent again keeps it
	 * @param remoteServiceIdentifier
	 *            the URI of the called object
	 * @param callback
	 *            whether the called object is a callback object
	 * @param arguments
	 *            the arguments, <code>null</code> where an argument is passed as callback
	 * @param callbackArguments
	 *            the URIs of the arguments passed as callbacks, <code>null</code> for the others
	 */
	public InvocationMessage( String version, Pair<String, Long> invocationId, URI remoteServiceIdentifier, boolean callback,
			Method method, Object[] arguments, URI[] callbackArguments )
	{
		this.version = version;
		this.messageID = MESSAGE_IDS.incrementAndGet();
		this.clientId = invocationId.getFirst();
		this.invocationNumber = invocationId.getSecond().longValue();
		this.remoteServiceIdentifier = remoteServiceIdentifier;
		this.callback = callback;
		this.methodName = method.getName();
		this.parameterTypes = Arrays.stream( method.getParameterTypes() ).map( Class::getName ).toArray( String[]::new );
		this.arguments = arguments;
		this.callbackArguments = callbackArguments;
	}

	public String getVersion()
	{
		return version;
	}

	public long getMessageID()
	{
		return messageID;
	}

	/**
	 * @return the ID of the client and the number of the call
	 */
	public Pair<String, Long> getInvocationId()
	{
		return Pair.pair( clientId, Long.valueOf( invocationNumber ) );
	}

	public URI getRemoteServiceIdentifier()
	{
		return remoteServiceIdentifier;
	}

	public boolean isCallback()
	{
		return callback;
	}

	/**
	 * Binds the message to the objects of the server side.
	 *
	 * @param target
	 *            the called object
	 * @param targetInterface
	 *            the interface under which it is exported
	 * @param communicationService
	 *            the communication service that received the message
	 * @param remoteIdentifier
	 *            the URI of the stub side
	 * @param suppressServerStack
	 *            whether exceptions are returned without the stack of the server
	 * @param annotationCache
	 *            caches whether an interface is passed by reference, may be <code>null</code>
	 */
	public void setServerSideObjects( Object target, Class<?> targetInterface, CommunicationService<?, ?, ?, ?> communicationService,
			URI remoteIdentifier, boolean suppressServerStack, Map<Class<?>, Boolean> annotationCache )
	{
		this.target = target;
		this.targetInterface = targetInterface;
		this.communicationService = communicationService;
		this.remoteIdentifier = remoteIdentifier;
		this.suppressServerStack = suppressServerStack;
		this.annotationCache = annotationCache;
	}

	/**
	 * @return the called method of the interface of the bound object
	 * @throws NoSuchMethodException
	 *             if the interface has no such method
	 */
	Method getMethod() throws NoSuchMethodException
	{
		for ( Method m : targetInterface.getMethods() )
		{
			if ( m.getName().equals( methodName ) && Arrays.equals( parameterTypes,
					Arrays.stream( m.getParameterTypes() ).map( Class::getName ).toArray( String[]::new ) ) )
			{
				return m;
			}
		}
		throw new NoSuchMethodException( String.format( "%s.%s%s", targetInterface.getName(), methodName, Arrays.toString( parameterTypes ) ) );
	}

	Object[] getArguments()
	{
		return arguments == null ? new Object[ 0 ] : arguments.clone();
	}

	URI[] getCallbackArguments()
	{
		return callbackArguments;
	}

	Object getTarget()
	{
		return target;
	}

	CommunicationService<?, ?, ?, ?> getCommunicationService()
	{
		return communicationService;
	}

	boolean isSuppressServerStack()
	{
		return suppressServerStack;
	}

	Map<Class<?>, Boolean> getAnnotationCache()
	{
		return annotationCache;
	}

	@Override
	public String toString()
	{
		return String.format( "InvocationMessage[%d, %s.%d, %s%s.%s]", messageID, clientId, invocationNumber, callback ? "callback " : "",
				remoteServiceIdentifier, methodName );
	}
}
