package de.bellero.adept2.extensions.datatypes;

import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.SystemDataConstants;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A list of values of one data type, stored as a value of the user-defined type
 * {@code List<type>} (see {@link SystemDataConstants#getInnerType(String)}). The value is an XML
 * document: a {@code list} element holding one {@code value} element per entry, with the
 * attribute {@code isNull="true"} for a {@code null} entry. Integers, floats, truth values,
 * strings and URIs are written as text, dates as milliseconds since 1970 and user-defined values
 * as Base64.
 */
public class ListUdt {

	private final AdeptDataType innerType;

	private final String innerUdtName;

	private final List<Serializable> list = new ArrayList<>();

	/**
	 * @param values the values, of the type given
	 * @param innerType the data type of the values; not {@link AdeptDataType#USERDEFINED}
	 */
	public ListUdt(final List<? extends Serializable> values, final AdeptDataType innerType) {
		this.innerType = innerType;
		this.innerUdtName = null;
		this.list.addAll(values);
	}

	/**
	 * @param values the values of the user-defined type given
	 * @param innerUdtName the name of the user-defined type of the values
	 */
	public ListUdt(final List<? extends Serializable> values, final String innerUdtName) {
		this.innerType = AdeptDataType.USERDEFINED;
		this.innerUdtName = innerUdtName;
		this.list.addAll(values);
	}

	/**
	 * Reads a list from its stored value.
	 *
	 * @param value the value, of a user-defined type {@code List<type>}
	 * @throws IOException if the value cannot be read
	 * @throws XMLFormatException if the value is no list document
	 */
	public ListUdt(final UDTValue value) throws IOException, XMLFormatException {
		final Pair<AdeptDataType, String> inner = SystemDataConstants.getInnerType(value.getUserDefinedType());
		if (inner == null || inner.getFirst() == null) {
			throw new IOException("Not a list type: " + value.getUserDefinedType());
		}
		this.innerType = inner.getFirst();
		this.innerUdtName = inner.getSecond();
		final Document doc = XMLHelperTools.getDocumentFromStream(new ByteArrayInputStream(value.getValueAsArray()));
		for (Element child = XMLHelperTools.getElement(doc.getDocumentElement().getFirstChild()); child != null;
			child = XMLHelperTools.nextElement(child)) {
			this.list.add(Boolean.parseBoolean(child.getAttribute("isNull")) ? null : parse(child.getTextContent()));
		}
	}

	private Serializable parse(final String text) throws IOException {
		switch (this.innerType) {
			case INTEGER:
				return Long.valueOf(text);
			case FLOAT:
				return Double.valueOf(text);
			case BOOLEAN:
				return Boolean.valueOf(text);
			case DATE:
				return new Date(Long.parseLong(text));
			case URI:
				return URI.create(text);
			case USERDEFINED:
				return new ADEPT2UDTValue(this.innerUdtName, Base64.decode(text));
			default:
				return text;
		}
	}

	private String format(final Serializable value) {
		switch (this.innerType) {
			case DATE:
				return Long.toString(((Date) value).getTime());
			case USERDEFINED:
				return Base64.encodeBytes(((UDTValue) value).getValueAsArray());
			default:
				return value.toString();
		}
	}

	/** @return the values */
	public List<Serializable> getList() {
		return this.list;
	}

	/** @return the data type of the values and, for user-defined values, the name of their type */
	public Pair<AdeptDataType, String> getInnerType() {
		return new Pair<>(this.innerType, this.innerUdtName);
	}

	/**
	 * @return the list as a value of its user-defined type
	 * @throws IOException if the document cannot be written
	 */
	public UDTValue saveToUdtValue() throws IOException {
		final Document doc = XMLHelperTools.createDocument();
		final Element root = doc.createElement("list");
		doc.appendChild(root);
		for (final Serializable value : this.list) {
			final Element element = doc.createElement("value");
			if (value == null) {
				element.setAttribute("isNull", "true");
			} else {
				element.setTextContent(format(value));
			}
			root.appendChild(element);
		}
		final String name = this.innerType == AdeptDataType.USERDEFINED
			? SystemDataConstants.getUdtNameListUdtOfUdt(this.innerUdtName)
			: SystemDataConstants.getUdtNameListUdtOfSimpleType(this.innerType);
		return new ADEPT2UDTValue(name, XMLHelperTools.getByteArrayForDocument(doc));
	}
}
