package de.bellero.adept2.base.licensing;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.LicenceInformation;

import java.time.Duration;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The service that holds the licence of the platform, checks its use and records violations of it.
 */
public interface LicenceManager extends ADEPT2Service
{
	/** The largest clock change that is not taken as a time inconsistency. */
	Duration MAXIMUM_ALLOWED_TIME_ADJUSTMENT = Duration.ofHours( 1L );

	/** The time zone of licence dates. */
	TimeZone UTC_TZ = TimeZone.getTimeZone( "UTC" );

	/** The locale of licence dates and messages. */
	Locale DEF_LOCALE = Locale.ENGLISH;

	/**
	 * @return the current licence
	 */
	LicenceInformation getLicenceInformation();

	/**
	 * @return the current licence, asked in a session
	 */
	LicenceInformation getLicenceInformation( SessionToken session );

	/**
	 * Sets the service that is shut down when a violation of the licence is not mended in time.
	 */
	void setViolationShutdown( SessionToken session, ADEPT2Service shutdownService );

	/**
	 * Records a violation of the licence.
	 *
	 * @param violationType
	 *            the kind of violation
	 * @param violationValue
	 *            the value that violates the licence
	 * @return whether the platform may go on
	 */
	boolean logViolation( SessionToken session, String violationType, long violationValue );

	/**
	 * @return the start of the UTC day of the time (milliseconds since the epoch)
	 */
	long getUTCMidnight( long now );

	/**
	 * @return the release name a licence must be issued for
	 */
	String getSymbolicReleaseName();
}
