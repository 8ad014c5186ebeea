package de.bellero.adept2.base.communication.rest;

import de.bellero.adept2.util.UUIDTools;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.sse.OutboundSseEvent;
import javax.ws.rs.sse.Sse;
import javax.ws.rs.sse.SseEventSink;

/**
 * Keeps the server-sent event connections the clients of the exported services have opened, by ID: the first event
 * of a connection (named {@value #SSE_NAME_CONNECTION}) holds its ID, by which the client registers for the events
 * a service sends over it.
 */
public class SseHandler
{
	/** The name of the first event of a connection, whose data is the ID of the connection. */
	public static final String SSE_NAME_CONNECTION = "sse-connection";

	private final long reconnectDelay;

	private final Map<UUID, Connection> connections = new ConcurrentHashMap<>();

	private record Connection( SseEventSink sink, Sse sse )
	{
	}

	/**
	 * @param reconnectDelay
	 *            the delay in milliseconds after which a client reconnects, sent with each event; negative for none
	 */
	public SseHandler( long reconnectDelay )
	{
		this.reconnectDelay = reconnectDelay;
	}

	/**
	 * Keeps the connection and sends its ID as its first event.
	 *
	 * @return the ID of the connection
	 */
	public UUID open( SseEventSink sink, Sse sse )
	{
		// A client that has gone shows only when a write to it fails, so the others are probed with a comment, which clients ignore.
		connections.values().removeIf( con -> con.sink().isClosed()
				|| con.sink().send( con.sse().newEventBuilder().comment( "" ).build() ).toCompletableFuture().isCompletedExceptionally() );
		UUID ret = UUIDTools.createRandomUUID();
		connections.put( ret, new Connection( sink, sse ) );
		send( ret, SSE_NAME_CONNECTION, ret.toString() );
		return ret;
	}

	/**
	 * Sends an event over a connection and waits until it is written.
	 *
	 * @param connection
	 *            the ID of the connection
	 * @param name
	 *            the name of the event
	 * @param data
	 *            the data of the event (e.g. a JSON text)
	 * @throws IllegalStateException
	 *             if there is no such connection or it has been closed (it is forgotten then) or the event cannot be
	 *             written
	 */
	public void send( UUID connection, String name, String data )
	{
		Connection con = connections.get( connection );
		if ( null == con || con.sink().isClosed() )
		{
			connections.remove( connection );
			throw new IllegalStateException( String.format( "There is no open SSE connection with the ID '%s'.", connection ) );
		}
		OutboundSseEvent.Builder event = con.sse().newEventBuilder().name( name ).data( String.class, data );
		if ( 0 <= reconnectDelay )
		{
			event.reconnectDelay( reconnectDelay );
		}
		try
		{
			con.sink().send( event.build() ).toCompletableFuture().join();
		}
		catch ( RuntimeException e )
		{
			connections.remove( connection );
			throw new IllegalStateException( String.format( "The event '%s' could not be sent over the SSE connection '%s'.", name, connection ), e );
		}
	}
}
