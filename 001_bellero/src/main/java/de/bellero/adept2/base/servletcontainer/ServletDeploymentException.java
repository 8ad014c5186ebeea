package de.bellero.adept2.base.servletcontainer;

/**
 * Thrown when a web application cannot be deployed to or undeployed from the servlet container.
 */
public class ServletDeploymentException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ServletDeploymentException( String message )
	{
		super( message );
	}

	public ServletDeploymentException( String message, Throwable cause )
	{
		super( message, cause );
	}

	public ServletDeploymentException( Throwable cause )
	{
		super( cause );
	}
}
