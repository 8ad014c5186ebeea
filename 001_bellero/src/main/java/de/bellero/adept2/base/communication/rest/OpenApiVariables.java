package de.bellero.adept2.base.communication.rest;

import java.util.Map;

/**
 * The replacements the OpenAPI documents of the REST web applications get, set by the REST export when it deploys
 * a web application.
 */
public final class OpenApiVariables
{
	/** Replacements in the texts of a document, such as <code>{hostName}</code> and <code>{servletName}</code>. */
	public static Map<String, String> variousRepl;

	/** Replacements in the URLs of the external documentation, such as <code>{javadocServlet}</code>. */
	public static Map<String, String> extDocRepl;

	private OpenApiVariables()
	{
	}
}
