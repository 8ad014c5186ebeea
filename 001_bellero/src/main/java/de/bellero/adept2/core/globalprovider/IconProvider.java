package de.bellero.adept2.core.globalprovider;

import de.bellero.adept2.model.communication.ProxyAllow;

/**
 * The part of a {@link GlobalProvider} that provides icons. No code in this repository asks it for an icon yet, so
 * it has no operations.
 */
@ProxyAllow
public interface IconProvider
{
}
