package de.bellero.adept2.util.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * An SSL socket factory that trusts every certificate, for servers whose certificate cannot be checked (only where
 * the configuration asks for it). JavaMail creates it by its class name through {@link #getDefault()}.
 */
public class OvertrustfulSSLSocketFactory extends SSLSocketFactory
{
	private final SSLSocketFactory factory;

	/**
	 * Creates a factory over a TLS context that accepts every server certificate.
	 */
	public OvertrustfulSSLSocketFactory()
	{
		TrustManager trustAll = new X509TrustManager()
		{
			@Override
			public void checkClientTrusted( X509Certificate[] chain, String authType )
			{
				// trusted
			}

			@Override
			public void checkServerTrusted( X509Certificate[] chain, String authType )
			{
				// trusted
			}

			@Override
			public X509Certificate[] getAcceptedIssuers()
			{
				return new X509Certificate[ 0 ];
			}
		};
		try
		{
			SSLContext context = SSLContext.getInstance( "TLS" );
			context.init( null, new TrustManager[] { trustAll }, new SecureRandom() );
			factory = context.getSocketFactory();
		}
		catch ( GeneralSecurityException e )
		{
			throw new IllegalStateException( "No TLS context can be made.", e );
		}
	}

	/**
	 * @return a new factory that trusts every certificate
	 */
	public static SocketFactory getDefault()
	{
		return new OvertrustfulSSLSocketFactory();
	}

	@Override
	public String[] getDefaultCipherSuites()
	{
		return factory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites()
	{
		return factory.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket() throws IOException
	{
		return factory.createSocket();
	}

	@Override
	public Socket createSocket( Socket socket, String host, int port, boolean autoClose ) throws IOException
	{
		return factory.createSocket( socket, host, port, autoClose );
	}

	@Override
	public Socket createSocket( String host, int port ) throws IOException
	{
		return factory.createSocket( host, port );
	}

	@Override
	public Socket createSocket( String host, int port, InetAddress localHost, int localPort ) throws IOException
	{
		return factory.createSocket( host, port, localHost, localPort );
	}

	@Override
	public Socket createSocket( InetAddress host, int port ) throws IOException
	{
		return factory.createSocket( host, port );
	}

	@Override
	public Socket createSocket( InetAddress address, int port, InetAddress localAddress, int localPort ) throws IOException
	{
		return factory.createSocket( address, port, localAddress, localPort );
	}
}
