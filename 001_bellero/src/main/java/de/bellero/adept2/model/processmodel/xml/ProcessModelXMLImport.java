package de.bellero.adept2.model.processmodel.xml;

import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Element;

/**
 * Reads the documents of the process model: a template or an instance as the root element, which
 * {@link ProcessModelXMLImportTools} reads through the given factories. The status of a template
 * or an instance is read from the one {@code templateStatus} or {@code instanceStatus} element of
 * the namespace {@code http://www.bellero.de/adept2/processmodel} below the root.
 */
public final class ProcessModelXMLImport {

	private ProcessModelXMLImport() {
	}

	/**
	 * @param pmf the factory creating the objects
	 * @param in the document
	 * @return the template
	 * @throws XMLFormatException if the document is not well-formed XML
	 * @throws IOException if the document cannot be read
	 */
	public static Template getTemplate(final ProcessModelFactory pmf, final InputStream in)
		throws XMLFormatException, IOException {
		return ProcessModelXMLImportTools.getTemplate(pmf, root(in));
	}

	/**
	 * @param pmf the factory creating the objects
	 * @param in the document
	 * @return the status of the template, or {@code null} if the document does not hold exactly one
	 * @throws XMLFormatException if the document is not well-formed XML
	 * @throws IOException if the document cannot be read
	 */
	public static TemplateStatus getTemplateStatus(final ProcessModelFactory pmf, final InputStream in)
		throws XMLFormatException, IOException {
		return ProcessModelXMLImportTools.getTemplateStatus(pmf, root(in));
	}

	/**
	 * @param pmf the factory creating the objects
	 * @param in the document
	 * @param template the template the instance refers to, or {@code null} if it holds its template
	 * @return the instance
	 * @throws XMLFormatException if the document is not well-formed XML
	 * @throws IOException if the document cannot be read
	 */
	public static Instance getInstance(final ProcessModelFactory pmf, final InputStream in, final Template template)
		throws XMLFormatException, IOException {
		return ProcessModelXMLImportTools.getInstance(pmf, root(in), template);
	}

	/**
	 * @param pmf the factory creating the process model objects
	 * @param ef the factory creating the execution model objects
	 * @param in the document
	 * @param template the template the instance refers to, or {@code null} if it holds its template
	 * @return the instance as the execution manager keeps it
	 * @throws XMLFormatException if the document is not well-formed XML
	 * @throws IOException if the document cannot be read
	 */
	public static ExecutableInstance getExecutableInstance(final ProcessModelFactory pmf, final ExecutionFactory ef,
		final InputStream in, final Template template) throws XMLFormatException, IOException {
		return ProcessModelXMLImportTools.getExecutableInstance(pmf, ef, root(in), template);
	}

	/**
	 * @param pmf the factory creating the objects
	 * @param in the document
	 * @return the status of the instance, or {@code null} if the document does not hold exactly one
	 * @throws XMLFormatException if the document is not well-formed XML
	 * @throws IOException if the document cannot be read
	 */
	public static InstanceStatus getInstanceStatus(final ProcessModelFactory pmf, final InputStream in)
		throws XMLFormatException, IOException {
		return ProcessModelXMLImportTools.getInstanceStatus(pmf, root(in));
	}

	private static Element root(final InputStream in) throws XMLFormatException, IOException {
		return XMLHelperTools.getDocumentFromStream(in).getDocumentElement();
	}
}
