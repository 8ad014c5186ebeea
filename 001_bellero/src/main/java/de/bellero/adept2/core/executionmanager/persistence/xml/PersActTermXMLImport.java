/*
 * Rebuilds an activity-termination record from a DOM document. The root's "type" attribute gives
 * the end state, the first child element holds a Base64-serialized SignedSecurityToken, and the
 * next element is read as an EBPInstanceReference. The sibling elements after those are optional,
 * may come in any order and are matched by tag name. Unknown tags are skipped, and a repeated tag
 * overwrites the earlier value.
 */
package de.bellero.adept2.core.executionmanager.persistence.xml;

import de.bellero.adept2.base.sessionmanagement.SignedSecurityToken;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.defaultimplementation.xml.DtmUnmarshaller;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLImportTools;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PersActTermXMLImport
{

	public static PersActTermXMLConstants.ActTerminationPersistence getActTerminationPersistenceFromDocument(Document d, ProcessModelFactory pmf) throws ClassNotFoundException, IOException
	{
		String clusterName = null;
		DataContainer dc = null;
		String errorMsg = null;
		String errorCode = null;
		// These defaults are kept when the matching element is absent: errorId stays
		// Long.MIN_VALUE and termTime falls back to the moment of import.
		long errorId = Long.MIN_VALUE;
		long termTime = System.currentTimeMillis();

		Element e = d.getDocumentElement();

		byte endState = Byte.parseByte(e.getAttribute("type"));

		e = XMLHelperTools.getElement(e.getFirstChild());
		SignedSecurityToken sst = (SignedSecurityToken) Base64.decodeToObject(e.getTextContent());

		e = XMLHelperTools.nextElement(e);
		EBPInstanceReference ref = ProcessModelXMLImportTools.getEBPInstanceReference(e, pmf);

		e = XMLHelperTools.nextElement(e);
		while (e != null)
		{
			if (XMLHelperTools.hasTagName(e, "clusterName"))
			{
				clusterName = e.getTextContent();
			}
			else if (XMLHelperTools.hasTagName(e, "dataContainer"))
			{
				dc = DtmUnmarshaller.unmarshalDataContainer(e);
			}
			else if (XMLHelperTools.hasTagName(e, "errorMessage"))
			{
				errorMsg = e.getTextContent();
			}
			else if (XMLHelperTools.hasTagName(e, "state"))
			{
				// The text of a "state" element fills errorCode, while an "errorCode" element is
				// parsed as a long into errorId. Non-numeric text there or in terminationTime
				// throws NumberFormatException.
				errorCode = e.getTextContent();
			}
			else if (XMLHelperTools.hasTagName(e, "errorCode"))
			{
				errorId = Long.parseLong(e.getTextContent());
			}
			else if (XMLHelperTools.hasTagName(e, "terminationTime"))
			{
				termTime = Long.parseLong(e.getTextContent());
			}
			e = XMLHelperTools.nextElement(e);
		}
		return new PersActTermXMLConstants.ActTerminationPersistence(endState,sst,ref,clusterName,dc,errorMsg,errorCode,errorId,termTime);
	}

}
