package de.bellero.adept2.base.service;

import java.util.logging.Logger;

/**
 * Hands out the loggers of the classes that work for a service.
 */
public interface LogService
{
	/**
	 * @return the logger for the class
	 */
	Logger getClassSpecificJulLogger( Class<?> clazz );
}
