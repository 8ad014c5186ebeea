package de.bellero.adept2.base.configuration;

/**
 * Names shared by the configuration of the registries.
 */
public final class ConfigurationConstants
{
	private ConfigurationConstants()
	{
	}

	/**
	 * The protocols of service URIs that a registry knows itself. A URI's scheme is otherwise the instance name of
	 * the communication service that reaches it. The order is the order of preference.
	 */
	public enum CommunicationProtocol
	{
		/** A service of this registry, <code>local:/&lt;Type&gt;/&lt;Instance&gt;</code>. */
		COMM_LOCAL( "local" ),
		/** A service published at the global registry, resolved to the URIs of a communication service. */
		COMM_GLOBAL( "global" );

		private final String scheme;

		CommunicationProtocol( String scheme )
		{
			this.scheme = scheme;
		}

		/**
		 * @return the URI scheme
		 */
		public String getScheme()
		{
			return scheme;
		}

		/**
		 * @return the protocol with the scheme
		 * @throws IllegalArgumentException
		 *             if no protocol has the scheme
		 */
		public static CommunicationProtocol fromString( String scheme )
		{
			for ( CommunicationProtocol protocol : values() )
			{
				if ( protocol.scheme.equals( scheme ) )
				{
					return protocol;
				}
			}
			throw new IllegalArgumentException( "Unknown communication protocol '" + scheme + "'." );
		}
	}
}
