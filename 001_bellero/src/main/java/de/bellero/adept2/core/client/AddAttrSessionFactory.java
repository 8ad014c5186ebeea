package de.bellero.adept2.core.client;

import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.base.sessionmanagement.defaultimplementation.DefaultChildSessionToken;
import de.bellero.adept2.util.UUIDTools;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * A client session factory that gives the sessions of another one additional attributes: each session is a child
 * session of the other factory's session carrying the attributes (besides those of the parent).
 */
public class AddAttrSessionFactory implements ClientSessionFactory
{
	private final ClientSessionFactory factory;

	private final Map<String, String> additionalAttributes;

	/**
	 * @param factory
	 *            the factory whose sessions get the attributes
	 * @param additionalAttributes
	 *            the attributes
	 */
	public AddAttrSessionFactory( ClientSessionFactory factory, Map<String, String> additionalAttributes )
	{
		this.factory = factory;
		this.additionalAttributes = new HashMap<>( additionalAttributes );
	}

	@Override
	public RichAgent getAuthenticatedAgent()
	{
		return factory.getAuthenticatedAgent();
	}

	@Override
	public void setClientURIs( URI[] clientURIs )
	{
		factory.setClientURIs( clientURIs );
	}

	@Override
	public SessionToken getSessionToken( URI[] callingComponent )
	{
		SessionToken parent = factory.getSessionToken( callingComponent );
		Map<String, String> attributes = new HashMap<>( parent.getAdditionalAttributes() );
		attributes.putAll( additionalAttributes );
		return new DefaultChildSessionToken( parent, UUIDTools.createRandomUUID(), parent.getChildCallingComponent(), attributes );
	}
}
