package de.bellero.adept2.base.service;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.util.ArgChecks;

import java.util.logging.Logger;

/**
 * A part of a service that does some of its work. Its dependencies count as dependencies of the service, and its
 * calls count as calls of the service.
 *
 * @param <S>
 *            the type of the service
 */
public abstract class AbstractSubService<S extends ADEPT2Service>
{
	/** The service this is a part of. */
	protected final S service;

	protected final Logger logger;

	protected AbstractSubService( S service )
	{
		this( new String[ 0 ], new String[ 0 ], service );
	}

	/**
	 * @param requiredServices
	 *            the component types of the services this part requires
	 * @param optionalServices
	 *            the component types of the services this part uses if they are declared
	 */
	protected AbstractSubService( String[] requiredServices, String[] optionalServices, S service )
	{
		this.service = ArgChecks.notNull( service, "service" );
		if ( service instanceof AbstractAuthenticatedService )
		{
			( (AbstractAuthenticatedService) service ).addDependencies( requiredServices, optionalServices );
		}
		this.logger = service instanceof LogService ? ( (LogService) service ).getClassSpecificJulLogger( getClass() )
				: Logger.getLogger( getClass().getName() );
	}

	/**
	 * Marks the begin of a call in the session, as a call of the service.
	 */
	protected void sessionActive( SessionToken session )
	{
		if ( service instanceof AbstractADEPT2Service )
		{
			( (AbstractADEPT2Service) service ).sessionActive( session );
		}
	}

	/**
	 * Marks the end of a call begun with {@link #sessionActive(SessionToken)}.
	 */
	protected void sessionFinished( SessionToken session )
	{
		if ( service instanceof AbstractADEPT2Service )
		{
			( (AbstractADEPT2Service) service ).sessionFinished( session );
		}
	}
}
