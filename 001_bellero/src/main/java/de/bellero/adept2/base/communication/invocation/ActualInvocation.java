package de.bellero.adept2.base.communication.invocation;

import de.bellero.adept2.base.communication.CommunicationService;
import de.bellero.adept2.base.communication.CommunicationStackException;
import de.bellero.adept2.base.communication.CommunicationStackTerminator;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.model.communication.ProxyFollow;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.logging.Level;

/**
 * Calls the method of an {@link InvocationMessage} on the object the skeleton bound to it. Arguments passed as
 * callbacks become callback stubs; the result of a {@link ProxyFollow} method of a {@link ProxyAllow} type is
 * exported and returned by reference. An exception of the call is returned in the reply, without the stack of the
 * server if the message says so.
 *
 * @see de.bellero.adept2.model.communication.ProxyAllow
 */
public class ActualInvocation extends CommunicationStackTerminator<InvocationMessage, InvocationReplyMessage>
{
	public ActualInvocation( LogService logService )
	{
		super( logService );
	}

	@Override
	@SuppressWarnings("unchecked")
	protected InvocationReplyMessage processInputAndReturn( URI remoteIdentifier, InvocationMessage message )
			throws CommunicationStackException
	{
		CommunicationService<?, ?, ?, ?> cs = message.getCommunicationService();
		Method method;
		try
		{
			method = message.getMethod();
		}
		catch ( NoSuchMethodException nsme )
		{
			throw new CommunicationStackException( String.format( "The message '%s' calls an unknown method.", message ), nsme );
		}
		Object[] args = message.getArguments();
		URI[] callbacks = message.getCallbackArguments();
		Class<?>[] types = method.getParameterTypes();
		for ( int i = 0; callbacks != null && i < callbacks.length && i < args.length; i++ )
		{
			if ( callbacks[ i ] != null )
			{
				args[ i ] = cs.getADEPT2CallbackStubFactory().getServiceStub( callbacks[ i ], (Class<Object>) types[ i ] );
			}
		}
		try
		{
			Object result = method.invoke( message.getTarget(), args );
			if ( result != null && method.isAnnotationPresent( ProxyFollow.class )
					&& InvocationHandler.isPassedByReference( method.getReturnType(), message.getAnnotationCache() ) )
			{
				URI reference = cs.getADEPT2CallbackExport().exportCallback( method.getReturnType(), result, true );
				return new InvocationReplyMessage( message.getMessageID(), null, reference, null );
			}
			return new InvocationReplyMessage( message.getMessageID(), result, null, null );
		}
		catch ( InvocationTargetException ite )
		{
			Throwable t = ite.getCause();
			if ( logger.isLoggable( Level.FINE ) )
			{
				logger.log( Level.FINE, String.format( "The call of '%s' threw an exception.", message ), t );
			}
			if ( message.isSuppressServerStack() )
			{
				t.setStackTrace( new StackTraceElement[ 0 ] );
			}
			return new InvocationReplyMessage( message.getMessageID(), null, null, t );
		}
		catch ( IllegalAccessException | IllegalArgumentException e )
		{
			throw new CommunicationStackException( String.format( "The message '%s' cannot be applied to its target.", message ), e );
		}
	}

	@Override
	protected void shutdownStackLayer()
	{
		// holds nothing
	}
}
