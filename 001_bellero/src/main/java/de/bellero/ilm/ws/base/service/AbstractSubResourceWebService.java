package de.bellero.ilm.ws.base.service;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.util.ParameterException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The base of the protocol-neutral web services: a web service calls a delegate (the exported service or a part of
 * it), converting the ILM objects of the calls. A sub web service belongs to a parent, from which it has the
 * metadata of the exported service; shutting a web service down shuts its sub web services down.
 *
 * @param <S>
 *            the type of the delegate
 */
public abstract class AbstractSubResourceWebService<S>
{
	/** The name of the session token's field that holds the security token, as a parameter names it. */
	public static final String SECURITY_TOKEN_PARAMETER = "de.bellero.ilm.base.sessionmanagement.SessionToken.token";

	private final S service;

	private final ServiceMetaData serviceMetaData;

	private final List<AbstractSubResourceWebService<?>> subWebServices = new CopyOnWriteArrayList<>();

	/**
	 * @param service
	 *            the delegate
	 * @param parent
	 *            the web service this one belongs to
	 */
	protected AbstractSubResourceWebService( S service, AbstractSubResourceWebService<?> parent )
	{
		this( service, parent.getServiceMetaData() );
		parent.subWebServices.add( this );
	}

	/**
	 * Creates a web service that belongs to none.
	 */
	protected AbstractSubResourceWebService( S service, ServiceMetaData serviceMetaData )
	{
		this.service = service;
		this.serviceMetaData = serviceMetaData;
	}

	/** @return the delegate */
	public S getService()
	{
		return service;
	}

	public ServiceMetaData getServiceMetaData()
	{
		return serviceMetaData;
	}

	public LogService getLogService()
	{
		return serviceMetaData.getLogService();
	}

	/**
	 * Converts a caller's session to the session of the exported service and checks its security token.
	 *
	 * @throws ParameterException
	 *             if the session cannot be read or its security token is not valid
	 */
	protected de.bellero.adept2.base.sessionmanagement.SessionToken fromIlm( SessionToken session ) throws ParameterException
	{
		SessionFactory sf = serviceMetaData.getSessionFactory();
		de.bellero.adept2.base.sessionmanagement.SessionToken ret = Transformation.fromIlm( sf, session );
		try
		{
			sf.checkIntegrity( ret );
		}
		catch ( SecurityTokenIntegrityException stie )
		{
			throw new ParameterException( SECURITY_TOKEN_PARAMETER, "operation", stie.getMessage() );
		}
		return ret;
	}

	/**
	 * Shuts the sub web services down; called when the service is no longer exported.
	 */
	public void shutdown()
	{
		for ( AbstractSubResourceWebService<?> sub : subWebServices )
		{
			sub.shutdown();
		}
	}
}
