/*
 * Supplies Jersey with a bean validation configuration whose message interpolator always writes
 * messages in one locale. The locale is read from the injected configuration's ValidationLocale
 * property on each getContext call. Both interpolate variants delegate to the default provider's
 * interpolator with that fixed locale.
 */
package de.bellero.adept2.base.communication.rest.validation;

import java.util.Locale;

import javax.validation.MessageInterpolator;
import javax.validation.Validation;
import javax.ws.rs.core.Configuration;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.ContextResolver;

import org.glassfish.jersey.server.validation.ValidationConfig;

/**
 * Makes the bean validation of a REST web application write its messages in the locale of the resource config
 * property <code>ValidationLocale</code>.
 */
public class ValidationConfigurationContextResolver implements ContextResolver<ValidationConfig>
{
	@Context
	private Configuration config;

	@Override
	public ValidationConfig getContext( Class<?> type )
	{
		Object value = config == null ? null : config.getProperty( "ValidationLocale" );
		// A missing property, an absent configuration or a value that is no Locale (such as the
		// string "de") falls back to English.
		Locale locale = value instanceof Locale ? (Locale) value : Locale.ENGLISH;
		MessageInterpolator interpolator = Validation.byDefaultProvider().configure().getDefaultMessageInterpolator();
		return new ValidationConfig().messageInterpolator( new MessageInterpolator()
		{
			@Override
			public String interpolate( String messageTemplate, Context context )
			{
				return interpolator.interpolate( messageTemplate, context, locale );
			}

			@Override
			public String interpolate( String messageTemplate, Context context, Locale ignored )
			{
				// The caller's locale is disregarded, so even a locale passed in by the validator
				// cannot override the configured one.
				return interpolator.interpolate( messageTemplate, context, locale );
			}
		} );
	}
}
