package de.bellero.adept2.model.runtimeenvironment.defaultimplementation;

import de.bellero.adept2.model.runtimeenvironment.ProgressMonitor;

import java.io.Serializable;

/**
 * The progress monitor that the runtime environment factory hands out. {@link ProgressMonitor}
 * declares no operations, so there is nothing to report to it.
 */
public class SimpleProgressMonitor
implements ProgressMonitor, Serializable {

	private static final long serialVersionUID = 1L;
}
