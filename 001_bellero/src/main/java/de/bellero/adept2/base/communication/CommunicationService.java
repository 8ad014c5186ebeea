package de.bellero.adept2.base.communication;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.util.Version;
import de.bellero.adept2.util.types.Pair;

import java.net.InetAddress;

/**
 * A service that makes services reachable over a protocol: it exports local services and creates stubs of remote
 * ones. Its instance name is the scheme of the URIs it handles.
 *
 * @param <A>
 *            the input of its skeleton stack
 * @param <B>
 *            the output of its skeleton stack
 * @param <C>
 *            the input of its stub stack
 * @param <D>
 *            the output of its stub stack
 */
public interface CommunicationService<A, B, C, D> extends ADEPT2Service
{
	/**
	 * @return the export of local services
	 */
	ADEPT2ServiceExport getADEPT2ServiceExport();

	/**
	 * @return the export of the callback objects passed to remote services
	 */
	ADEPT2CallbackExport getADEPT2CallbackExport();

	/**
	 * @return the factory of stubs of remote services
	 */
	ADEPT2StubFactory<ADEPT2Service> getADEPT2ServiceStubFactory();

	/**
	 * @return the factory of stubs of callback objects exported by a remote side
	 */
	ADEPT2StubFactory<Object> getADEPT2CallbackStubFactory();

	/**
	 * @return the stack that receives the messages of remote stubs
	 */
	CommunicationStack<A, B> getSkeletonCommunicationStack();

	/**
	 * @return the stack through which the stubs send their messages
	 */
	CommunicationStack<C, D> getStubCommunicationStack();

	/**
	 * @return the factory and checker of the URIs of this communication service
	 */
	ADEPT2RemoteObjectIdentifierFactory getADEPT2RemoteObjectIdentifierFactory();

	/**
	 * @return the target through which stubs invoke remote services
	 */
	InvocationTarget getInvocationTarget();

	/**
	 * @return the address the communication service listens on
	 */
	InetAddress getListeningAddress();

	/**
	 * @return the version of the protocol; stub and skeleton must have the same
	 */
	String getVersion();

	/**
	 * @return the release of the platform the communication service belongs to and the version of its protocol
	 */
	default Pair<String, String> getRelease()
	{
		return Pair.pair( Version.getVersionInformation( getClass() ).getFirst(), getVersion() );
	}
}
