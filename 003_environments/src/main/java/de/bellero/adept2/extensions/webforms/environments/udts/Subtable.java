/*
 * Holds a table of rows as a DOM tree and exposes it as a Subtable user defined type, serialized
 * through Helper. The tree is either parsed from bytes or built empty from a schema element. Its
 * root carries Column definitions under Schema, and its data as Row children keyed by an id
 * attribute, each holding Element children with a name and a value. Row 0 is the view-only row:
 * inserts into it are dropped, and getRowCount leaves it out when it comes first.
 */
package de.bellero.adept2.extensions.webforms.environments.udts;

import de.bellero.adept2.extensions.webforms.environments.Helper;
import de.bellero.adept2.extensions.webforms.environments.XMLTools;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Subtable User Defined Data Type
 */
public class Subtable implements UDTValue {

	private static final long serialVersionUID = 6719426745634821184L;
			
	/** Name of the Subtable */
	private String name;
	
	private Element subtableXML;
	
	/**
	 * Name of the subtable view; starts empty and changes only through setSubtableView.
	 */
	private String subtableView;
	
	private Logger logger;
	
	
	/**
	 * Parses the bytes into the root element through Helper; no schema is built here, so
	 * getDataType depends on what the bytes contain.
	 */
	Subtable(String name, byte[] serialisedSubtable, Logger logger) {
		this.name = name;
		subtableView = "";
		this.logger = logger;
		
		subtableXML = Helper.byteArrayToElement(serialisedSubtable, logger);
	}
	
	
	/**
	 * Builds an empty tree from the schema: each Element child of schemaXml becomes a Column
	 * copying its name and type. For example, two fields give a Subtable root with a Schema
	 * holding two Columns and no rows. Any failure is rethrown unchecked.
	 */
	Subtable(String name, Element schemaXml, Logger logger) {		
		this.name = name;
		subtableView = "";
		this.logger = logger;
		
		// create empty UDT
		try {
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document document = db.newDocument();
			
			subtableXML = document.createElement("Subtable");			
			document.appendChild(subtableXML);

			subtableXML.setAttribute("name", this.name);
			
			Element schemaElem = document.createElement("Schema");
			subtableXML.appendChild(schemaElem);
			
			Element [] columns = XMLTools.getChildElementsByTagName(schemaXml, "Element");
			for (Element column: columns) {
				Element columnElem = document.createElement("Column");
				schemaElem.appendChild(columnElem);
				columnElem.setAttribute("name", column.getAttribute("name"));
				columnElem.setAttribute("type", column.getAttribute("type"));
			}
		} 
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	
	@Override
	public String getUserDefinedType() {
		return "Subtable";
	}

	@Override
	public byte[] getValueAsArray() {
		return Helper.nodeToByteArray(subtableXML);
	}

	@Override
	public InputStream getValueAsStream() {
		return new ByteArrayInputStream(getValueAsArray());
	}
	
	@Override
	public String toString() {
		return Helper.nodeToString(subtableXML);
	}

	public void insertValueIntoUDT(String name, String value, int row) {
		if (row == 0) {
			// ignore values for row 0, this is the view only row
			return;
		}
		
		Document document = subtableXML.getOwnerDocument();
		
		// search for existing row with the given id attribute
		Element currentRowNode = XMLTools.getChildElementWithAttributeValue(subtableXML, "id", Integer.toString(row));
		if (currentRowNode == null) {
			currentRowNode = document.createElement("Row");
			currentRowNode.setAttribute("id", Integer.toString(row));				
			subtableXML.appendChild(currentRowNode);			
		}		
			
		// Each call appends a new Element to the row, and the Row with its id is created on first
		// use; an entry of the same name already in that row is not replaced.
		Element currentElement = document.createElement("Element");
		currentElement.setAttribute("name", name);
		currentElement.setAttribute("value", value);
		currentRowNode.appendChild(currentElement);		
	}	
	
	public void clearSubtableRows() {
		// remove all children with name = "Row" from the subtable element
		for (Element row: XMLTools.getChildElementsByTagName(subtableXML, "Row")) {
			subtableXML.removeChild(row);
		}
	}
	
	public String getValueFromUDT(String name, int row) {
		logger.fine("[debug] Subtable:getValueFromUDT - name: " + name + ", row: " + row);
		Element rowElement = XMLTools.getChildElementWithAttributeValue(subtableXML, "id", Integer.toString(row));
		// A missing row or column raises a RuntimeException naming the subtable, row and column
		// instead of returning null.
		if (rowElement == null) {
			String msg = "Subtable '%s', row %d does not exist.";
			msg = String.format(msg, this.name, row);
			throw new RuntimeException(msg);
		}
		else {
			Element elementNode = XMLTools.getChildElementWithAttributeValue(rowElement, "name", name);
			if (elementNode == null) {
				String msg = "Subtable '%s', row %d, column '%s' does not exist.";
				msg = String.format(msg, this.name, row, name);
				throw new RuntimeException(msg);
			}
			else {
				return elementNode.getAttribute("value");
			}
		}
	}
	
	public ProcessConstants.AdeptDataType getDataType(String name) {
		Element schema = XMLTools.getChildElementByTagName(subtableXML, "Schema");
		if (schema != null) {
			// new style subtable containing a schema element
			Element column = XMLTools.getChildElementWithAttributeValue(schema, "name", name);
			if (column == null) {
				String msg = "The column '%s' does not exist in the subtable.";
				msg = String.format(msg, name);
				throw new RuntimeException(msg);
			}
			else {
				try {
					return ProcessConstants.AdeptDataType.valueOf(column.getAttribute("type"));
				} 
				catch(IllegalArgumentException ex) {
					return ProcessConstants.AdeptDataType.STRING;
				}
			}
		}
		else {
			// old style subtable without schema
			// we assume all elements to be of type STRING
			return ProcessConstants.AdeptDataType.STRING;
		}
	}

	
	public int getRowCount() {
		Element[] rows = XMLTools.getChildElementsByTagName(subtableXML, "Row");
		int rowCount = rows.length;
		if (rowCount > 0) {
			// Only the first Row is checked for id 0: rows with ids 0, 1 and 2 count as 2, but a
			// view row placed later is counted.
			if (rows[0].getAttribute("id").equals("0")) {
				// skip view row
				rowCount--;
			}
		}
		return rowCount;
	}
	
	public void setSubtableView(String name) {
		subtableView = name;
	}
	
	public String getSubtableView() {
		return subtableView;
	}
}
