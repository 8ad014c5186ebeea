package de.bellero.adept2.model.common;

/**
 * Provides the model viewer classes declared for plug-in data.
 */
public interface ModelViewerProvider
{
	/**
	 * @return the model viewer class declared for the plug-in, <code>null</code> if there is none
	 */
	Class<?> getModelViewerClass( String pluginID );
}
