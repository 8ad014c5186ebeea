package de.bellero.adept2.model.activitymodel.xml;

import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.ActivityTemplate;
import de.bellero.adept2.model.activitymodel.StorageActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.StorageConfigurationSet;
import de.bellero.adept2.model.activitymodel.StorageExecutableComponentDescription;
import de.bellero.adept2.model.activitymodel.StorageOperation;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Element;

/**
 * Reads the documents of the activity model: each document holds one object as its root element,
 * which {@link ActivityModelXMLImportTools} reads through the given factory.
 */
public final class ActivityModelXMLImport {

	private ActivityModelXMLImport() {
	}

	/**
	 * @param amf the factory creating the objects
	 * @param in the document
	 * @return the activity template
	 * @throws XMLFormatException if the document is not well-formed XML
	 * @throws IOException if the document cannot be read
	 */
	public static ActivityTemplate getActivityTemplate(final ActivityModelFactory amf, final InputStream in)
		throws XMLFormatException, IOException {
		return ActivityModelXMLImportTools.getActivityTemplate(amf, root(in));
	}

	/**
	 * @param amf the factory creating the objects
	 * @param in the document
	 * @return the activity template definition
	 * @throws XMLFormatException if the document is not well-formed XML
	 * @throws IOException if the document cannot be read
	 */
	public static StorageActivityTemplateDefinition getStorageActivityTemplateDefinition(final ActivityModelFactory amf,
		final InputStream in) throws XMLFormatException, IOException {
		return ActivityModelXMLImportTools.getStorageActivityTemplateDefinition(amf, root(in));
	}

	/**
	 * @param amf the factory creating the objects
	 * @param in the document
	 * @return the executable component description
	 * @throws XMLFormatException if the document is not well-formed XML
	 * @throws IOException if the document cannot be read
	 */
	public static StorageExecutableComponentDescription getStorageExecutableComponentDescription(
		final ActivityModelFactory amf, final InputStream in) throws XMLFormatException, IOException {
		return ActivityModelXMLImportTools.getStorageExecutableComponentDescription(amf, root(in));
	}

	/**
	 * @param amf the factory creating the objects
	 * @param in the document
	 * @return the operation
	 * @throws XMLFormatException if the document is not well-formed XML
	 * @throws IOException if the document cannot be read
	 */
	public static StorageOperation getStorageOperation(final ActivityModelFactory amf, final InputStream in)
		throws XMLFormatException, IOException {
		return ActivityModelXMLImportTools.getStorageOperation(amf, root(in));
	}

	/**
	 * @param amf the factory creating the objects
	 * @param in the document
	 * @return the configuration set
	 * @throws XMLFormatException if the document is not well-formed XML
	 * @throws IOException if the document cannot be read
	 */
	public static StorageConfigurationSet getStorageConfigurationSet(final ActivityModelFactory amf, final InputStream in)
		throws XMLFormatException, IOException {
		return ActivityModelXMLImportTools.getStorageConfigurationSet(amf, root(in));
	}

	private static Element root(final InputStream in) throws XMLFormatException, IOException {
		return XMLHelperTools.getDocumentFromStream(in).getDocumentElement();
	}
}
