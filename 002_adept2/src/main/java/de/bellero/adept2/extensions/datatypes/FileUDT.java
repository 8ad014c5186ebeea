package de.bellero.adept2.extensions.datatypes;

import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.SystemDataConstants;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A file as a value of the user-defined type {@code File}: its name, encoding, MIME type, size
 * and content. The value is an XML document: a {@code file} element holding the elements
 * {@code name}, {@code encoding}, {@code mimeType}, {@code size} (left out when unknown) and
 * {@code data} (the content in Base64).
 */
public class FileUDT {

	private final byte[] data;

	private final String fileName;

	private final String encoding;

	private final String mimeType;

	private final long size;

	/**
	 * @param data the content
	 * @param fileName the file name, may be {@code null}
	 * @param encoding the character encoding of a text file, may be {@code null}
	 * @param mimeType the MIME type, may be {@code null}
	 * @param size the size in bytes
	 */
	public FileUDT(final byte[] data, final String fileName, final String encoding, final String mimeType, final long size) {
		this.data = data.clone();
		this.fileName = fileName;
		this.encoding = encoding;
		this.mimeType = mimeType;
		this.size = size;
	}

	/**
	 * Reads a file from its stored value, whatever the name of its type.
	 *
	 * @param value a value written by {@link #getAsXML()}
	 * @throws IllegalArgumentException if the value is no file document
	 */
	public FileUDT(final UDTValue value) {
		try {
			final Document doc = XMLHelperTools.getDocumentFromStream(value.getValueAsStream());
			final Element root = doc.getDocumentElement();
			if (!"file".equals(root.getTagName())) {
				throw new XMLFormatException("Not a file: " + root.getTagName(), null);
			}
			this.fileName = text(root, "name");
			this.encoding = text(root, "encoding");
			this.mimeType = text(root, "mimeType");
			final String data = text(root, "data");
			this.data = data == null ? new byte[0] : Base64.decode(data);
			final String size = text(root, "size");
			this.size = size == null ? this.data.length : Long.parseLong(size);
		} catch (final IOException | XMLFormatException | NumberFormatException e) {
			throw new IllegalArgumentException("The value of type " + value.getUserDefinedType() + " is no file.", e);
		}
	}

	private static String text(final Element parent, final String name) {
		for (Element child = XMLHelperTools.getElement(parent.getFirstChild()); child != null;
			child = XMLHelperTools.nextElement(child)) {
			if (name.equals(child.getTagName())) {
				return child.getTextContent();
			}
		}
		return null;
	}

	/** @return the file name, or {@code null} */
	public String getFileName() {
		return this.fileName;
	}

	/** @return the MIME type, or {@code null} */
	public String getMimeType() {
		return this.mimeType;
	}

	/** @return the content */
	public byte[] getData() {
		return this.data.clone();
	}

	/**
	 * @return the file as a value of the type {@code File}
	 */
	public UDTValue getAsXML() {
		final Document doc = XMLHelperTools.createDocument();
		final Element root = doc.createElement("file");
		doc.appendChild(root);
		add(root, "name", this.fileName);
		add(root, "encoding", this.encoding);
		add(root, "mimeType", this.mimeType);
		add(root, "size", Long.toString(this.size));
		add(root, "data", Base64.encodeBytes(this.data));
		try {
			return new ADEPT2UDTValue(SystemDataConstants.UDT_NAME_FILE, XMLHelperTools.getByteArrayForDocument(doc));
		} catch (final IOException e) {
			throw new IllegalStateException("A file document cannot be written.", e);
		}
	}

	private static void add(final Element parent, final String name, final String value) {
		if (value != null) {
			final Element element = parent.getOwnerDocument().createElement(name);
			element.setTextContent(value);
			parent.appendChild(element);
		}
	}
}
