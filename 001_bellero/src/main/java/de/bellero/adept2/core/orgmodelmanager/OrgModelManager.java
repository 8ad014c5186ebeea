package de.bellero.adept2.core.orgmodelmanager;

import de.bellero.adept2.base.service.ADEPT2Service;

/**
 * The service of the organisational model (component type {@code OrgModelManager}).
 */
public interface OrgModelManager
extends ADEPT2Service, PolicyResolution {
}
