package de.bellero.adept2.base.registry;

import de.bellero.adept2.base.communication.GlobalInvocationResolver;
import de.bellero.adept2.base.communication.InvocationTarget;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.types.Pair;

import java.net.URI;

/**
 * The invocation target of <code>global:</code> URIs: it resolves a URI to a local URI and hands the call to the
 * invocation target of the communication service reaching it.
 */
public class GlobalInvocationTarget implements InvocationTarget
{
	private final GlobalInvocationResolver resolver;

	public GlobalInvocationTarget( GlobalInvocationResolver resolver )
	{
		this.resolver = ArgChecks.notNull( resolver, "resolver" );
	}

	@Override
	public InvocationHandling getInvocationHandling( URI serviceURI, URI registeredUri )
	{
		Pair<InvocationTarget, URI> target = resolver.getInvocationTarget( serviceURI );
		InvocationHandling ret = target.getFirst().getInvocationHandling( target.getSecond(), registeredUri );
		ret.setGlobalInvocationResolver( resolver );
		return ret;
	}

	@Override
	public String getInstanceNameFromServiceUri( URI serviceURI )
	{
		Pair<InvocationTarget, URI> target = resolver.getInvocationTarget( serviceURI );
		return target.getFirst().getInstanceNameFromServiceUri( target.getSecond() );
	}
}
