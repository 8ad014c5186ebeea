package de.bellero.adept2.base.communication;

import de.bellero.adept2.base.communication.invocation.InvocationDelegate;

import java.net.URI;

/**
 * An {@link InvocationTarget} defines how a call to a service Remote-Object identified by a {@link URI} will be handled.
 *
 */
public interface InvocationTarget {

	/**
	 * Returns the {@link InvocationHandling} which defines how an invocation to the service Remote-Object defined by
	 * {@code serviceURI} has to be handled.
	 * 
	 * @param serviceURI
	 *            The URI of the target which is called
	 * @param registeredUri
	 *            The URI under which the service was registered
	 * @return An {@link InvocationHandling} instance which defines how the provided {@code serviceURI} shall be handled
	 */
	public InvocationHandling getInvocationHandling(URI serviceURI, URI registeredUri);

	/**
	 * Extracts and returns the name of the instance that was encoded in the URI during the creation of the URI.
	 * 
	 * @param serviceURI
	 *            The URI to extract name of the instance from
	 * @return The name of this instance
	 */
	public String getInstanceNameFromServiceUri(URI serviceURI);

	/**
	 * Represents an invocation handling which defines how an invocation for the URI it has been created with has to be handled.
	 *
	 */
	public static class InvocationHandling {
		/**
		 * These fields are protected and, apart from gir, final, so subclasses can read them but
		 * cannot reassign them after construction.
		 */
		protected final InvocationDelegate invDel;
		protected final ADEPT2CallbackExport callbackExport;
		/**
		 * localUri and registeredUri can differ: the first names the service being handled, the
		 * second the URI under which clients reach it.
		 */
		protected final URI localUri;
		protected final URI registeredUri;
		/**
		 * The only mutable field. It stays null until setGlobalInvocationResolver is called, so
		 * callers of getGlobalInvocationResolver must handle null.
		 */
		protected GlobalInvocationResolver gir;

		/**
		 * Creates an instance of {@link InvocationHandling} using the provided parameters
		 * 
		 * @param invDel
		 *            The invocation delegate which shall be used for the target object method invocation
		 * @param callbackExport
		 *            The {@link ADEPT2CallbackExport} which shall be used for the export of callbacks
		 * @param localUri
		 *            The URI of the service which shall be handled
		 * @param registeredUri
		 *            The URI under which the service was registered and is available for use by clients
		 */
		public InvocationHandling(InvocationDelegate invDel, ADEPT2CallbackExport callbackExport, URI localUri, URI registeredUri) {
			// No argument is checked here; nulls are stored as given and returned unchanged by the
			// getters.
			super();
			this.invDel = invDel;
			this.callbackExport = callbackExport;
			this.localUri = localUri;
			this.registeredUri = registeredUri;
		}

		/**
		 * Returns the invocation delegate of this invocation handling.
		 * 
		 * @return The invocation delegate.
		 */
		public InvocationDelegate getInvocationDelegate() {
			return this.invDel;
		}

		/**
		 * Returns the {@link ADEPT2CallbackExport} which shall be used for exporting callback Remote-Objects
		 * 
		 * @return {@link ADEPT2CallbackExport}
		 */
		public ADEPT2CallbackExport getAdept2CallbackExport() {
			return this.callbackExport;
		}

		/**
		 * Returns the local URI for which this {@link InvocationHandling} was created, i.e. the service that shall be handled
		 * 
		 * @return The local service's URI for which this {@link InvocationHandling} was created
		 */
		public URI getLocalUri() {
			return this.localUri;
		}

		/**
		 * Returns the corresponding global invocation resolver, or {@code null} if none has been set.
		 * 
		 * @return The global invocation resolver for the targeted service or {@code null}.
		 */
		public GlobalInvocationResolver getGlobalInvocationResolver() {
			return this.gir;
		}

		/**
		 * Sets the corresponding invocation resolver for the targeted global service.
		 * 
		 * @param gir
		 *            The global invocation resolver.
		 */
		public void setGlobalInvocationResolver(GlobalInvocationResolver gir) {
			// May be called more than once; the last value wins, and passing null clears the
			// resolver again.
			this.gir = gir;
		}

		/**
		 * Returns the URI under which the service was registered and is available for use by clients.
		 * 
		 * @return The registered URI.
		 */
		public URI getRegisteredUri() {
			return this.registeredUri;
		}
	}

}
