/*
 * Client-side stub that delivers execution messages to a remote REST endpoint by posting them to
 * "execution-message". dispatch waits for a 200 reply carrying a ReplyMessage, while notify
 * expects a 204 with no body. Both methods serialise the message to JSON with getJsonFor and
 * register server-error replies to surface as IlmException. They turn a serialisation failure or
 * an IlmException into an InternalServiceException whose message names the request.
 */
package de.bellero.ilm.ws.rest.core.runtimeservice;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.ilm.core.runtimeservice.ExecutionMessageRespondingCallback;
import de.bellero.ilm.model.runtimeenvironment.messages.execution.ExecutionMessage;
import de.bellero.ilm.model.runtimeenvironment.messages.execution.ReplyMessage;
import de.bellero.ilm.util.IlmException;
import de.bellero.ilm.ws.rest.base.service.AbstractRestStub;

import java.io.IOException;
import java.net.URL;
import java.util.function.Supplier;

import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.Response.Status.Family;

public class ExecutionMessageNotificationRestStub extends AbstractRestStub
		implements ExecutionMessageRespondingCallback
{

	public ExecutionMessageNotificationRestStub(URL url, Supplier<ObjectMapper> om, LogService logService)
	{
		// The API version sent by this stub is the same literal as the VERSION of the REST root
		// resources.
		super(url, "3.0.0", om, logService);
	}

	@Override
	public ReplyMessage<?> dispatch(ExecutionMessage message)
	{
		Request req = post("execution-message");
		try
		{
			// Serialising against ExecutionMessage.class fixes the JSON type used for the body
			// instead of leaving it to the message's runtime class.
			req.setBody(getJsonFor(ExecutionMessage.class, message));
		}
		catch (IOException ioe)
		{
			String msg = "Creating the JSON string failed for execution message "
					+ "(session ID: '%s', message ID: %d) to be sent as body via '%s'.";
			// The session ID and message ID are read before any network call, so the error message
			// identifies the message even though nothing was sent.
			msg = String.format(msg, message.sessionId, message.messageId, req);
			throw new InternalServiceException(msg, ioe);
		}

		// Registered before getResponse, so a server-error reply ends up as the IlmException
		// handled just below instead of an unexpected status.
		req.addExceptionalResponse(Family.SERVER_ERROR, true, IlmException.class);
		try
		{
			// Only a 200 is accepted as success, and the body is read as the raw ReplyMessage
			// type, so the generic parameter is unchecked.
			return req.getResponse(Status.OK, ReplyMessage.class);
		}
		catch (IlmException ie)
		{
			String msg = "An unexpected exception occurred when retrieving" + " the response of the '%s'.";
			msg = String.format(msg, req);
			throw new InternalServiceException(msg, ie);
		}
	}

	@Override
	public void notify(ExecutionMessage message)
	{
		Request req = post("execution-message");
		try
		{
			req.setBody(getJsonFor(ExecutionMessage.class, message));
		}
		catch (IOException ioe)
		{
			String msg = "Creating the JSON string failed for execution message "
					+ "(session ID: '%s', message ID: %d) to be sent as body via '%s'.";
			msg = String.format(msg, message.sessionId, message.messageId, req);
			throw new InternalServiceException(msg, ioe);
		}

		req.addExceptionalResponse(Family.SERVER_ERROR, true, IlmException.class);
		try
		{
			// Expects 204 and passes no body type because notify reads no reply.
			req.getResponse(Status.NO_CONTENT, null);
		}
		catch (IlmException ie)
		{
			String msg = "An unexpected exception occurred when retrieving" + " the response of the '%s'.";
			msg = String.format(msg, req);
			throw new InternalServiceException(msg, ie);
		}
	}
}
