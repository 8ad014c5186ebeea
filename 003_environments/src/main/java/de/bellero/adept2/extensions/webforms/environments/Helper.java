package de.bellero.adept2.extensions.webforms.environments;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * Helpers of the web forms: files, font sizes and the XML of user-defined values.
 */
public final class Helper {

	private Helper() {
	}

	/**
	 * Copies a stream into a file, replacing it; a failure is logged.
	 *
	 * @param in the stream, closed afterwards
	 * @param path the path of the file
	 * @param logger the logger for a failure
	 */
	public static void inputStreamToFile(InputStream in, String path, Logger logger) {
		try (InputStream data = in) {
			Files.copy(data, Paths.get(path), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException ex) {
			logger.log(Level.SEVERE, "The file '" + path + "' could not be written.", ex);
		}
	}

	/**
	 * @param fontSize a font size in points, as the form designer gives it
	 * @return the size in pixels (96 to the inch), or the text as it is if it is no number
	 */
	public static String convertToPixel(String fontSize) {
		try {
			return Long.toString(Math.round(Double.parseDouble(fontSize.trim()) * 96 / 72));
		} catch (NumberFormatException ex) {
			return fontSize;
		}
	}

	/**
	 * @param element an element
	 * @return its XML in UTF-8
	 */
	public static byte[] nodeToByteArray(Element element) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		transform(element, new StreamResult(out));
		return out.toByteArray();
	}

	/**
	 * @param element an element
	 * @return its XML
	 */
	public static String nodeToString(Element element) {
		Writer out = new StringWriter();
		transform(element, new StreamResult(out));
		return out.toString();
	}

	private static void transform(Element element, StreamResult result) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, StandardCharsets.UTF_8.name());
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.transform(new DOMSource(element), result);
		} catch (TransformerException ex) {
			throw new IllegalStateException("The XML could not be written.", ex);
		}
	}

	/**
	 * @param xml an XML document
	 * @param logger the logger for a failure
	 * @return its root element, or {@code null} (logged) if it is no XML
	 */
	public static Element byteArrayToElement(byte[] xml, Logger logger) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "The value could not be read as XML.", ex);
			return null;
		}
	}
}
