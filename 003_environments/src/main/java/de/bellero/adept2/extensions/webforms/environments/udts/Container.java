/*
 * Wraps a DOM element holding named entries as a Container user defined type, which Helper
 * serializes to bytes, a stream or a string. Entries are looked up under the element by their name
 * attribute: values are read from and written to their value attribute, and the type attribute
 * maps to an AdeptDataType with STRING as the fallback. All reads and writes act on the one held
 * element, so a later getValueAsArray reflects earlier inserts.
 */
package de.bellero.adept2.extensions.webforms.environments.udts;

import de.bellero.adept2.extensions.webforms.environments.Helper;
import de.bellero.adept2.extensions.webforms.environments.XMLTools;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.w3c.dom.Element;

/**
 * Container User Defined Data Type
 */
public class Container implements UDTValue {

	private static final long serialVersionUID = 6719426745634821184L;
			
	/** Name of the Container */
	private String containerName;
	
	private Element containerXML;
	
	
	
	/**
	 * Keeps the passed element itself and strips its id and description attributes, so the
	 * caller's node is changed in place.
	 */
	Container(String name, Element containerXML) {		
		this.containerName = name;
		this.containerXML = containerXML;
		
		// ensure that the element contains no id and description attributes
		this.containerXML.removeAttribute("id");
		this.containerXML.removeAttribute("description");
	}
	
	
	@Override
	public String getUserDefinedType() {
		return "Container";
	}

	@Override
	public byte[] getValueAsArray() {
		return Helper.nodeToByteArray(containerXML);
	}

	@Override
	public InputStream getValueAsStream() {
		return new ByteArrayInputStream(getValueAsArray());
	}
	
	@Override
	public String toString() {
		return Helper.nodeToString(containerXML);
	}

	public void insertValueIntoUDT(String name, String value) {
		Element elementNode = XMLTools.getChildElementWithAttributeValue(containerXML, "name", name);
		elementNode.setAttribute("value", value);
	}
	
	
	public String getValueFromUDT(String name) {
		return XMLTools.getChildElementWithAttributeValue(containerXML, "name", name).getAttribute("value");
	}
	
	public ProcessConstants.AdeptDataType getDataType(String name) {
		String typeString = XMLTools.getChildElementWithAttributeValue(containerXML, "name", name).getAttribute("type");
		if (typeString == null) {
			// return String as default instead of an exception if type is missing
			return ProcessConstants.AdeptDataType.STRING;
		}
		try {
			// Type text that names no AdeptDataType constant falls into the catch and gives
			// STRING. This includes an absent attribute, which DOM getAttribute returns as an
			// empty string.
			return ProcessConstants.AdeptDataType.valueOf(typeString);
		}
		catch (IllegalArgumentException ex) {
			return ProcessConstants.AdeptDataType.STRING;
		}
	}	

}
