package de.bellero.adept2.core.globalprovider;

import de.bellero.adept2.model.communication.ProxyAllow;

/**
 * The part of a {@link GlobalProvider} that provides resources. No code in this repository asks it for a resource
 * yet, so it has no operations.
 */
@ProxyAllow
public interface ResourceProvider
{
}
