/*
 * Keeps one Container and one Subtable per name for a runtime context, creating each from stored
 * bytes or from fresh XML. A create method ignores a name that is already present, so the first
 * instance wins. It registers the name with the context's data manager as a Container or Subtable
 * source only when it adds it. Lookups return null for unknown names, and the exists methods let
 * callers check first.
 */
package de.bellero.adept2.extensions.webforms.environments.udts;

import de.bellero.adept2.extensions.webforms.environments.Helper;
import de.bellero.adept2.extensions.webforms.environments.RuntimeContext;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class UDTManager {

	/**
	 * contains Container Element Name, Container pairs
	 */
	private Map<String,Container> containerElements;
	/**
	 * contains Subtable Element Name, Subtable Element pairs
	 */
	private Map<String,Subtable> subtableElements;
	
	/**
	 * Supplies the logger handed to new objects and the data manager they are registered with.
	 */
	private final RuntimeContext rc;
		
	
	public UDTManager(RuntimeContext rc) {
		this.rc = rc;
		
		containerElements = new HashMap<String, Container>();
		subtableElements = new HashMap<String, Subtable>();
	}
	
	public void createExistingContainer(String name, byte[] byteArray) {
		// The bytes are parsed before the duplicate check, so a repeated name is still parsed but
		// changes nothing.
		Element containerXML = Helper.byteArrayToElement(byteArray, rc.getLogger());
		
		if(!containerElements.containsKey(name)) {
			Container newContainer = new Container(name, containerXML);
			containerElements.put(name, newContainer);
			rc.getDataManager().addDataSourceToUDTType(name, "Container");
		}		
	}
	
	public void createNewContainer(String name, Element containerElement) {
		if (!containerElements.containsKey(name)) {			
			Container newContainer = new Container(name, containerElement);
			containerElements.put(name, newContainer);
			rc.getDataManager().addDataSourceToUDTType(name, "Container");
		}
	}
	
	public boolean containerExists(String name) {
		return containerElements.containsKey(name);		
	}
	
	public Container getContainer(String name) {
		return containerElements.get(name);
	}
	
	
	public void createExistingSubtable(String name, byte[] byteArray) {
		if(!subtableElements.containsKey(name)) {
			Subtable subtable = new Subtable(name, byteArray, rc.getLogger());
			subtableElements.put(name, subtable);
			rc.getDataManager().addDataSourceToUDTType(name, "Subtable");
		}		
	}
	
	/**
	 * For a name already present, the stored subtable is returned and subtableXML is not used.
	 */
	public Subtable createNewSubtable(String name, Element subtableXML) {
		if (!subtableElements.containsKey(name)) {
			Subtable newSubtable = new Subtable(name, subtableXML, rc.getLogger());
			subtableElements.put(name, newSubtable);
			rc.getDataManager().addDataSourceToUDTType(name, "Subtable");
			return newSubtable;
		}
		return subtableElements.get(name);
	}
	
	public boolean subtableExists(String name) {
		return subtableElements.containsKey(name);
	}
	
	public Subtable getSubtable(String name) {
		return subtableElements.get(name);
	}
}
