package de.bellero.adept2.xml1.util;

import de.bellero.adept2.model.datamanagement.defaultimplementation.xml.DtmUnmarshaller;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the simple values of the xml1 documents. The readers of single values, string maps and
 * sets, byte arrays and dates are those of {@link DtmUnmarshaller}; lists and arrays are the
 * element children of the given node, in document order.
 */
public class BasicUnmarshaller
extends DtmUnmarshaller {

	/**
	 * @param node the node holding the strings
	 * @return the text of each element child
	 */
	public static String[] unmarshalStringArray(final Node node) {
		final List<String> ret = new ArrayList<>();
		for (Element child = XMLHelperTools.getElement(node.getFirstChild()); child != null;
			child = XMLHelperTools.nextElement(child)) {
			ret.add(child.getTextContent());
		}
		return ret.toArray(new String[ret.size()]);
	}

	/**
	 * @param node the node holding the URIs
	 * @return the URI of each element child
	 */
	public static URI[] unmarshalURIArray(final Node node) {
		final List<URI> ret = new ArrayList<>();
		for (Element child = XMLHelperTools.getElement(node.getFirstChild()); child != null;
			child = XMLHelperTools.nextElement(child)) {
			ret.add(unmarshalURI(child));
		}
		return ret.toArray(new URI[ret.size()]);
	}

	/**
	 * @param node the node holding the UUIDs
	 * @return the UUID of each element child
	 */
	public static List<UUID> unmarshalUUIDList(final Node node) {
		final List<UUID> ret = new ArrayList<>();
		for (Element child = XMLHelperTools.getElement(node.getFirstChild()); child != null;
			child = XMLHelperTools.nextElement(child)) {
			ret.add(unmarshalUUID(child));
		}
		return ret;
	}
}
