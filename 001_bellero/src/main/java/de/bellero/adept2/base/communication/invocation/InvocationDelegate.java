package de.bellero.adept2.base.communication.invocation;

/**
 * Carries out the calls of a stub through the stub stack of a communication service. The calls themselves belong
 * to the communication service that hands the delegate out.
 */
public interface InvocationDelegate
{
}
