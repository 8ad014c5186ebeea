/*
 * Terminates the server side of the communication stack for invocation messages. Each incoming
 * message first passes a version check against the communication service. It is then resolved to a
 * registered callback object or an exported service and attached to the message. Last, it runs
 * through the optional interceptor into an inner ActualInvocation layer. Concurrent deliveries
 * carrying the same invocation id share one computation through a ResultExchange kept in
 * currentRequests. Later arrivals wait for the first one's reply or failure instead of invoking
 * the target again.
 */
package de.bellero.adept2.base.communication.invocation;

import de.bellero.adept2.base.communication.ADEPT2CallbackExport;
import de.bellero.adept2.base.communication.CallbackObjectNotRegistered;
import de.bellero.adept2.base.communication.CommStackInterceptor;
import de.bellero.adept2.base.communication.CommunicationService;
import de.bellero.adept2.base.communication.CommunicationStack;
import de.bellero.adept2.base.communication.CommunicationStackException;
import de.bellero.adept2.base.communication.CommunicationStackTerminator;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.util.threading.ResultExchange;
import de.bellero.adept2.util.types.Pair;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

public class InvocationSkeleton extends
								CommunicationStackTerminator<InvocationMessage, InvocationReplyMessage>
{
	/** communication service. */
	private final CommunicationService<?, ?, ?, ?>											communicationService;
	/** stack interceptor. */
	protected final CommStackInterceptor<InvocationMessage, InvocationMessage, InvocationReplyMessage, InvocationReplyMessage>	interceptor;
	/** actual invocation. */
	protected final CommunicationStack<InvocationMessage, InvocationReplyMessage>			commStack;
	/** Suppress the server stack requirement. */
	protected final boolean																	suppressServerStack;

	/** Annotation cache. */
	protected final Map<Class<?>, Boolean>													sspAnnotCache;

	/** Current invocation-id->result-exchange map. */
	protected final ConcurrentMap<Pair<String, Long>, ResultExchange<InvocationReplyMessage>>	currentRequests;


	/**
	 * Constructor.
	 * 
	 * @param communicationService
	 *        communication service.
	 * @param interceptor
	 *        stack interceptor of lower layer. may be <code>null</code>.
	 * @param suppressServerStack
	 *        <code>true</code> to generally suppress the server stack requirement.
	 * @param sspAnnotCache
	 *        Annotation cache.
	 * @param logService
	 *        log service
	 */
	public InvocationSkeleton(CommunicationService<?, ?, ?, ?> communicationService, CommStackInterceptor<InvocationMessage, InvocationMessage, InvocationReplyMessage, InvocationReplyMessage> interceptor, boolean suppressServerStack, Map<Class<?>, Boolean> sspAnnotCache, LogService logService)
	{
		super(logService);
		this.communicationService = communicationService;
		this.interceptor = interceptor;
		// Innermost layer that does the actual invocation; when an interceptor is set, the
		// interceptor wraps this layer.
		this.commStack = new ActualInvocation(logService);
		this.suppressServerStack = suppressServerStack;
		this.sspAnnotCache = sspAnnotCache;
		// Holds one entry per invocation id only while that invocation is being processed.
		this.currentRequests = new ConcurrentHashMap<Pair<String, Long>, ResultExchange<InvocationReplyMessage>>();
	}


	@Override
	public InvocationReplyMessage processInputAndReturn(URI remoteIdentifier, InvocationMessage message) throws CommunicationStackException
	{
		String version = this.communicationService.getVersion();

		// Either version being null rejects the message, and otherwise the two strings must be
		// exactly equal.
		if (null == message.getVersion() || null == version || !version.equals(message.getVersion()))
		{
			String msg =
			        "The skeleton (usually the server or a server application) has version '%s' (your platform has '%s %s') but the stub "
					        + "(usually the client or the client application) has version '%s'. Stub and skeleton need to have the same version.";
			// The release pair is used only to build the error text.
			Pair<String, String> pair = this.communicationService.getRelease();
			msg = String.format(msg, version, pair.getFirst(), pair.getSecond(), message.getVersion());

			throw new CommunicationStackException(msg);
		}

		if (this.logger.isLoggable(Level.FINE))
		{
			String msg = "MessageHandler: Processes message with id %d.";

			this.logger.fine(String.format(msg, Long.valueOf(message.getMessageID())));
		}

		InvocationReplyMessage replyMessage = null;
		Pair<String, Long> invId = message.getInvocationId();
		ResultExchange<InvocationReplyMessage> re = new ResultExchange<InvocationReplyMessage>();
		ResultExchange<InvocationReplyMessage> current;

		// putIfAbsent is atomic, so exactly one thread per invocation id installs its exchange and
		// does the work. Any other thread with the same id gets the existing exchange back and
		// waits on it.
		current = this.currentRequests.putIfAbsent(invId, re);

		if (null != current)
		{
			// the same invocation is already being processed, wait for its result
			try
			{
				// Blocks until the owning thread either ends or fails the shared computation.
				replyMessage = current.get();
			}
			catch (ExecutionException ee)
			{
				// The cause is rethrown unchanged when it is a RuntimeException, an Error or a
				// CommunicationStackException, so waiters see the same failure as the owner. Any
				// other cause is wrapped.
				Throwable cause = ee.getCause();

				if (cause instanceof RuntimeException)
				{
					throw (RuntimeException) cause;
				}

				if (cause instanceof Error)
				{
					throw (Error) cause;
				}

				if (cause instanceof CommunicationStackException)
				{
					throw (CommunicationStackException) cause;
				}

				throw new CommunicationStackException("No reply message specified!", cause);
			}
			catch (InterruptedException ie)
			{
				throw new CommunicationStackException("Interrupted while waiting for reply message!", ie);
			}

		}
		else
		{
			try
			{
				String msg = "Processing invocation '%s.%d' with message '%d' failed.";
				msg = String.format(msg, invId.getFirst(), invId.getSecond(), Long.valueOf(message.getMessageID()));
				// Preset failure for the finally block. A checked CommunicationStackException from
				// the steps below is not caught here, yet waiters must still be released. For
				// example, invocation ("a", 7) with message 42 gives "Processing invocation 'a.7'
				// with message '42' failed."
				Throwable t = new CommunicationStackException(msg);

				try
				{
					// The target object is resolved before the interceptor runs, so an unknown
					// callback or service fails here.
					setMessageProcessor(remoteIdentifier, message);

					if (null != this.interceptor)
					{
						replyMessage = this.interceptor.process(remoteIdentifier, message, this.commStack);
					}
					else
					{
						replyMessage = this.commStack.process(remoteIdentifier, message);
					}

					// The reply goes to waiters first; t is cleared only afterwards, so the
					// finally block gets null on success and a throwable on any failure.
					re.endComputation(replyMessage);
					t = null;
				}
				catch (RuntimeException rte)
				{
					// Records the real exception so that waiting threads receive the same
					// instance.
					t = rte;
					throw rte;
				}
				catch (Error err)
				{
					t = err;
					throw err;
				}
				finally
				{
					// are we about to fail the computation somehow?
					re.failComputation(t);
				}
			}
			finally
			{
				// The entry is removed on success and on failure alike, so a message with this id
				// that arrives after removal starts a new computation.
				this.currentRequests.remove(invId);
			}
		}

		// A null reply, whether computed here or received from another thread, is reported as an
		// error.
		if (replyMessage == null)
		{
			throw new CommunicationStackException("No reply message specified!");
		}
		else
		{
			return replyMessage;
		}
	}


	/**
	 * @param remoteIdentifier
	 *        remote skeleton identifier
	 * @param invocationMessage
	 *        invocation message
	 * @throws CommunicationStackException
	 *         when no callback object or exported service is found for the given message.
	 */
	private void setMessageProcessor(URI remoteIdentifier, InvocationMessage invocationMessage) throws CommunicationStackException
	{
		Object usingObject = null;
		Class<?> usingInterface = null;

		if (invocationMessage.isCallback())
		{
			URI callbackURI = invocationMessage.getRemoteServiceIdentifier();

			ADEPT2CallbackExport callbackExport = this.communicationService.getADEPT2CallbackExport();

			// The callback export maps the callback URI to an interface and object pair.
			Pair<Class<?>, Object> pair = callbackExport.getCallback(callbackURI);

			if (null != pair)
			{
				usingObject = pair.getSecond();
				usingInterface = pair.getFirst();
			}

			// A missing pair, object or interface is logged only at info level and raised as
			// CallbackObjectNotRegistered.
			if (null == pair || null == usingObject || null == usingInterface)
			{
				String warningMessage = String
				        .format("Cannot process callback message '%s', No callback object for callback identifier '%s' registered yet or any longer!", invocationMessage,
				                callbackURI);

				this.logger.info(warningMessage);

				throw new CallbackObjectNotRegistered(warningMessage, callbackURI);
			}
		}
		else
		{
			// The interface and the object are looked up separately by the same service
			// identifier, and both must be found.
			usingInterface =
			        this.communicationService.getADEPT2ServiceExport().getRemoteInterfaceForExportedService(invocationMessage.getRemoteServiceIdentifier());
			usingObject = this.communicationService.getADEPT2ServiceExport().getExportedService(invocationMessage.getRemoteServiceIdentifier());

			if (null == usingObject || null == usingInterface)
			{
				String msg = String.format("Remote service identified by '%s' cannot be found!", invocationMessage.getRemoteServiceIdentifier());

				this.logger.severe(msg);
				throw new CommunicationStackException(msg);
			}
		}


		// Attaches the resolved object, interface and call context to the message before it enters
		// the stack.
		invocationMessage.setServerSideObjects(usingObject, usingInterface, this.communicationService, remoteIdentifier, this.suppressServerStack, this.sspAnnotCache);
	}


	/**
	 * This layer owns no resources, so there is nothing to release on shutdown.
	 */
	@Override
    protected void shutdownStackLayer()
    {
    }
}
// end of class InvocationSkeleton
