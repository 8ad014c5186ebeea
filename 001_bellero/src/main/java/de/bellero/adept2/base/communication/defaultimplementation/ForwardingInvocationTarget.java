/*
 * Implements InvocationTarget by passing work to collaborators supplied at construction. Each
 * getInvocationHandling call builds an InvocationHandling from the stored delegate and callback
 * export plus the two given URIs. Instance-name lookups go straight to the remote object
 * identifier factory.
 */
package de.bellero.adept2.base.communication.defaultimplementation;

import de.bellero.adept2.base.communication.ADEPT2CallbackExport;
import de.bellero.adept2.base.communication.ADEPT2RemoteObjectIdentifierFactory;
import de.bellero.adept2.base.communication.InvocationTarget;
import de.bellero.adept2.base.communication.invocation.InvocationDelegate;

import java.net.URI;

public class ForwardingInvocationTarget implements InvocationTarget
{

	/** invocation delegate. */
	protected final InvocationDelegate	invDel;
	/** callback export. */
	protected final ADEPT2CallbackExport cbExp;
	/** remote object identifier factory. */
	protected final ADEPT2RemoteObjectIdentifierFactory	roif;


	/**
	 * Constructor.
	 * 
	 * @param invocationDelegate
	 * @param callbackExport
	 * @param roiFactory
	 */
	public ForwardingInvocationTarget(InvocationDelegate invocationDelegate, ADEPT2CallbackExport callbackExport, ADEPT2RemoteObjectIdentifierFactory roiFactory)
	{
		this.invDel = invocationDelegate;
		this.cbExp = callbackExport;
		this.roif = roiFactory;
	}


	@Override
	public InvocationHandling getInvocationHandling(URI remId, URI regId)
	{
		// A new handling object is created on every call and nothing is cached, so the two URIs
		// belong only to the returned object.
		return new InvocationHandling(this.invDel, this.cbExp, remId, regId);
	}


	@Override
	public String getInstanceNameFromServiceUri(URI remId)
	{
		// Whatever the factory returns, null included, is returned unchanged.
		return this.roif.getInstanceNameFromServiceURI(remId);
	}

}
// end of class ForwardingInvocationTarget
