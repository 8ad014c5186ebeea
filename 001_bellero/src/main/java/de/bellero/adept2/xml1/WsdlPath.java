package de.bellero.adept2.xml1;

/**
 * Marks the folder of the XML web services: the web applications of these services serve their static content
 * (<code>WEB-INF/wsdl</code> with the WSDL and XSD files) from the folder of this class.
 */
public final class WsdlPath
{
	private WsdlPath()
	{
	}
}
