package de.bellero.adept2.base.licensing.defaultimplementation;

import de.bellero.adept2.base.licensing.ActivationData;

import java.time.LocalDate;
import java.util.logging.Logger;

/**
 * Checks that an activation belongs to a licence and is still in force: made no later than today and, for a
 * licence with an activation interval, no more than that many days ago.
 */
public class DefaultActivationHandler
{
	private final Logger logger;

	public DefaultActivationHandler( Logger logger )
	{
		this.logger = logger;
	}

	/**
	 * @return whether the activation activates the licence today
	 */
	public boolean verifyActivation( ActivationData activation, SignedLicenceInformation licence )
	{
		LocalDate today = LocalDate.now();
		LocalDate date = activation.getActivationDate();
		boolean ret = activation.getLicenceID() == licence.getLicenceID() && date != null && !date.isAfter( today )
				&& ( licence.getActivationInterval() <= 0 || !date.plusDays( licence.getActivationInterval() ).isBefore( today ) );
		if ( !ret )
		{
			logger.fine( () -> String.format( "The activation %s does not activate licence %d today.", activation.getActivationID(),
					licence.getLicenceID() ) );
		}
		return ret;
	}
}
