/*
 * Checks that writeDocumentToFile validates against the given schema before touching the file. A
 * valid count document is written first. A second, invalid one then throws XMLFormatException, and
 * the file keeps its earlier content.
 */
package de.bellero.adept2.util.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Writing an XML document to a file. */
class XMLHelperToolsTest {

	@Test
	void aNodeThatFailsItsSchemaLeavesTheFileAsItWas(@TempDir final Path dir) throws Exception {
		// The schema allows a single root element count of type xs:int, so the text 3 passes and
		// three fails.
		final Schema schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(new StreamSource(new StringReader(
			"<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='count' type='xs:int'/></xs:schema>")));
		final Path file = dir.resolve("count.xml");
		XMLHelperTools.writeDocumentToFile(XMLHelperTools.getDocumentFromString("<count>3</count>", null), file.toFile(), schema);
		final String written = Files.readString(file);

		assertThrows(XMLFormatException.class, () -> XMLHelperTools.writeDocumentToFile(
			XMLHelperTools.getDocumentFromString("<count>three</count>", null), file.toFile(), schema));
		// Reading the file again and comparing with the first text shows the failed write left
		// nothing behind.
		assertEquals(written, Files.readString(file));
	}
}
