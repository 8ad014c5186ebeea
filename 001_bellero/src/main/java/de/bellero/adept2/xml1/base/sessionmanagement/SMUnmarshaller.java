package de.bellero.adept2.xml1.base.sessionmanagement;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.XMLImportTools;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the session management values of the xml1 documents: qualified agents in the form that
 * {@link XMLImportTools#getQualifiedAgent(Element)} reads.
 */
public class SMUnmarshaller {

	/**
	 * @param node the node holding the agent
	 * @return the agent
	 */
	public static QualifiedAgent unmarshalQualifiedAgent(final Node node) {
		return XMLImportTools.getQualifiedAgent((Element) node);
	}

	/**
	 * @param node the node whose element children are agents
	 * @return the agents
	 */
	public static Set<QualifiedAgent> unmarshalQualifiedAgentSet(final Node node) {
		final Set<QualifiedAgent> ret = new HashSet<>();
		for (Element child = XMLHelperTools.getElement(node.getFirstChild()); child != null;
			child = XMLHelperTools.nextElement(child)) {
			ret.add(unmarshalQualifiedAgent(child));
		}
		return ret;
	}
}
