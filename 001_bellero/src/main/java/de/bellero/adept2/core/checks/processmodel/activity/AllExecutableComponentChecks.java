package de.bellero.adept2.core.checks.processmodel.activity;

import de.bellero.adept2.base.service.LogService;

/**
 * The provider of the checks of executable components; it creates each check with the constructor
 * {@code (Configuration, AllExecutableComponentChecks, Registry)} and hands out the loggers of the
 * checks.
 */
public interface AllExecutableComponentChecks
extends LogService {
}
