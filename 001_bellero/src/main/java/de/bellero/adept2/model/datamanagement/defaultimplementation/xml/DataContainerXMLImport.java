/*
 * Rebuilds data containers from their XML form. getDataContainerFromElement reads the instance and
 * node attributes of the root and then walks its child elements in a fixed order. If the first
 * child is unsavedTypes, the private helpers decode a text layout: types, values and savepoint
 * session states. Otherwise the values are read through CMNUnmarshaller and BasicUnmarshaller,
 * including per-savepoint output parameters and session states. Both paths end in a
 * DefaultPersistedDataContainer. getIndexedAccessDataContainerFromBytes parses raw bytes into a
 * DOM, can move the root element into the current namespace before schema validation, and hands
 * the root to DtmUnmarshaller.
 */
package de.bellero.adept2.model.datamanagement.defaultimplementation.xml;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.XMLImportTools;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.IndexedAccessDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.datamanagement.defaultimplementation.DefaultPersistedDataContainer;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;
import de.bellero.adept2.xml1.model.common.CMNUnmarshaller;
import de.bellero.adept2.xml1.util.BasicUnmarshaller;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.validation.Schema;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Importer for DataContainers and IndexedAccessDataContainers from their XML representation.
 */
@Deprecated
public class DataContainerXMLImport {

   /**
    * Returns a new PersistedDataContainer initialized from the given document.
    *
    * @param doc
    *           the XML document, which should represent the data container's state
    * @return A new DataContainer (PersistedDataContainer) representing the same state as the given document.
    * @throws ClassNotFoundException
    *            if a UDT Serializable couldn't be transformed to Object
    * @throws IOException
    *            if something went wrong while deserializing a UDT
    */
   public static DataContainer getDataContainerFromDocument(Document doc) throws ClassNotFoundException, IOException {
      Element root = doc.getDocumentElement();
      return DataContainerXMLImport.getDataContainerFromElement(root);
   }


   /**
    * Returns a new PersistedDataContainer initialized from the given element.
    *
    * @param dcElement
    *           the root element
    * @return A new DataContainer (PersistedDataContainer) representing the same state as the given document.
    * @throws ClassNotFoundException
    *            if a UDT Serializable couldn't be transformed to Object
    * @throws IOException
    *            if something went wrong while deserializing a UDT
    */
   public static DataContainer getDataContainerFromElement(Element dcElement) throws ClassNotFoundException, IOException {

      // Starts as an empty mutable list because the saved-layout branch appends to it; the other
      // branch replaces it with the list from getSavepoints.
      List<String> savepoints = new ArrayList<>();
      // allTypes and currValues stay null when their elements are absent, and null is then passed
      // on to the container.
      Map<String, AdeptDataType> allTypes = null;
      Map<String, Serializable> currValues = null;
      // Only the saved layout sets this; the unsaved layout always builds the container with a
      // null current session state.
      byte[] currSessionState = null;
      Map<String, byte[]> spSessionStates = new HashMap<String, byte[]>();
      // Filled only in the saved layout, so containers from the unsaved layout get an empty map
      // here.
      Map<String, Map<String, Serializable>> spOutParamValues = new HashMap<String, Map<String, Serializable>>();

      Map<String, String> userAttributes = null;

      // A missing or malformed attribute fails here: getAttribute returns an empty string, which
      // UUID.fromString and Integer.parseInt reject with an exception.
      UUID instanceId = UUID.fromString(dcElement.getAttribute("instanceID"));
      int nodeId = Integer.parseInt(dcElement.getAttribute("nodeID"));
      int nodeIteration = Integer.parseInt(dcElement.getAttribute("nodeIteration"));

      // Each check below compares child's tag and advances only on a match. Elements must
      // therefore appear in the order tested, and one out of place is skipped by the remaining
      // checks.
      Element child = XMLHelperTools.getElement(dcElement.getFirstChild());

      DataContainer ret = null;
      // The layout is chosen by the first child alone: unsavedTypes selects the text-decoded
      // layout, and any other tag selects the saved layout.
      if (XMLHelperTools.hasTagName(child, "unsavedTypes")) {
         allTypes = getTypesMap(child);
         child = XMLHelperTools.nextElement(child);

         // null flags are skipped
         while (XMLHelperTools.hasTagName(child, "unsavedNullValue")) {
            // Since only unsavedValues fills currValues, a parameter with a null flag and no value
            // element gets no entry at all.
            child = XMLHelperTools.nextElement(child);
         }

         if (XMLHelperTools.hasTagName(child, "unsavedValues")) {
            // getValuesMap needs the types just read: a value whose name has no type entry makes
            // the switch in getValue throw.
            currValues = getValuesMap(child, allTypes);
            child = XMLHelperTools.nextElement(child);
         }

         if (XMLHelperTools.hasTagName(child, "unsavedSessions")) {
            Pair<List<String>, Map<String, byte[]>> sessStates = getSavepoints(child);

            savepoints = sessStates.getFirst();
            spSessionStates = sessStates.getSecond();

            child = XMLHelperTools.nextElement(child);
         }

         // Only recognised right after the earlier optional elements; nothing further is read, so
         // child is not advanced.
         if (XMLHelperTools.hasTagName(child, "userAttributes")) {
            userAttributes = XMLImportTools.getUserAttributes(child);
         }

         ret = new DefaultPersistedDataContainer(instanceId, nodeId, nodeIteration, allTypes, currValues, currSessionState, savepoints, spOutParamValues,
               spSessionStates, userAttributes);

      } else {
         // saved values

         if (XMLHelperTools.hasTagName(child, "parameterTypes")) {
            // The parameter types come solely from this element; the type map returned with
            // currentParameterValues below is discarded.
            allTypes = CMNUnmarshaller.unmarshalParameterTypes(child);
            child = XMLHelperTools.nextElement(child);
         }

         if (XMLHelperTools.hasTagName(child, "currentParameterValues")) {
            Pair<Map<String, AdeptDataType>, Map<String, Serializable>> typeValues = CMNUnmarshaller.unmarshalParameterValues(child);
            currValues = typeValues.getSecond();
            child = XMLHelperTools.nextElement(child);
         }

         if (XMLHelperTools.hasTagName(child, "currentSessionState")) {
            currSessionState = BasicUnmarshaller.unmarshalByteArray(child);
            child = XMLHelperTools.nextElement(child);
         }

         if (XMLHelperTools.hasTagName(child, "unsavedSavepoints")) {
            Element curr = child;
            // Descends into the savepoint list; the outer position is recovered from curr once the
            // list is done.
            child = XMLHelperTools.getElement(curr.getFirstChild());
            while (XMLHelperTools.hasTagName(child, "savepoint")) {
               Element savepoint = child;
               // Each savepoint must start with an element whose text is its name; a savepoint
               // without child elements leaves child null and fails on getTextContent.
               child = XMLHelperTools.getElement(savepoint.getFirstChild());
               String spName = child.getTextContent();
               savepoints.add(spName);
               child = XMLHelperTools.nextElement(child);

               if (XMLHelperTools.hasTagName(child, "outputParameters")) {
                  Pair<Map<String, AdeptDataType>, Map<String, Serializable>> typeValues = CMNUnmarshaller.unmarshalParameterValues(child);
                  spOutParamValues.put(spName, typeValues.getSecond());
                  child = XMLHelperTools.nextElement(child);
               }

               if (XMLHelperTools.hasTagName(child, "sessionState")) {
                  spSessionStates.put(spName, BasicUnmarshaller.unmarshalByteArray(child));
               }

               // Advancing from the savepoint element, not from child, skips any unrecognised
               // trailing children of that savepoint.
               child = XMLHelperTools.nextElement(savepoint);
            }

            child = XMLHelperTools.nextElement(curr);
         }

         // Scans every remaining sibling, so userAttributes may sit anywhere after the savepoints;
         // if it occurs twice, the last one wins.
         while (child != null) {
            if (XMLHelperTools.hasTagName(child, "userAttributes")) {
               userAttributes = XMLImportTools.getUserAttributes(child);
            }
            child = XMLHelperTools.nextElement(child);
         }

         ret = new DefaultPersistedDataContainer(instanceId, nodeId, nodeIteration, allTypes, currValues, currSessionState, savepoints, spOutParamValues,
               spSessionStates, userAttributes);
      }

      return ret;
   }


   /**
    * Maps each child's name attribute to the data type named by its text. Empty text yields a null
    * type, and an unknown name makes valueOf throw IllegalArgumentException.
    */
   private static Map<String, AdeptDataType> getTypesMap(Element typesElement) {
      Map<String, AdeptDataType> typesMap = new HashMap<String, AdeptDataType>();
      Element child = XMLHelperTools.getElement(typesElement.getFirstChild());
      while (child != null) {
         String name = child.getAttribute("name");
         String adt = child.getTextContent();
         AdeptDataType type = null;
         if ((adt != null) && (adt.length() > 0)) {
            type = AdeptDataType.valueOf(adt);
         }
         // A null type is kept in the map, but getValue later fails on it if a value with that
         // name is present.
         typesMap.put(name, type);
         child = XMLHelperTools.nextElement(child);
      }
      return typesMap;
   }


   /**
    * Decodes each child's text with the type registered under its name attribute; a repeated name
    * keeps the last value.
    */
   private static Map<String, Serializable> getValuesMap(Element valuesElement, Map<String, AdeptDataType> types) throws ClassNotFoundException, IOException {
      Map<String, Serializable> valuesMap = new HashMap<String, Serializable>();
      Element child = XMLHelperTools.getElement(valuesElement.getFirstChild());
      while (child != null) {
         String name = child.getAttribute("name");
         valuesMap.put(name, getValue(child.getTextContent(), name, types));
         child = XMLHelperTools.nextElement(child);
      }
      return valuesMap;
   }


   private static Serializable getValue(String stringValue, String name, Map<String, AdeptDataType> types) throws ClassNotFoundException, IOException {
      Serializable value = null;
      // Switching on a null type throws NullPointerException, so every value name needs a non-null
      // type. For example, INTEGER with text "42" gives Long 42, and DATE with text "0" gives the
      // Date at 0 milliseconds since the epoch.
      switch (types.get(name)) {
         case BOOLEAN:
            value = Boolean.valueOf(stringValue);
            break;
         case DATE:
            value = new Date(Long.parseLong(stringValue));
            break;
         case FLOAT:
            value = Double.valueOf(stringValue);
            break;
         case INTEGER:
            value = Long.valueOf(stringValue);
            break;
         case STRING:
            value = stringValue;
            break;
         case URI:
            value = URI.create(stringValue);
            break;
         case USERDEFINED:
            // Base64.decodeToObject deserialises a Java object, which is where the declared
            // ClassNotFoundException and IOException arise; an object that is not a UDTValue fails
            // the cast.
            value = (UDTValue) Base64.decodeToObject(stringValue);
            break;
         default:
            // Reached by any data type constant that is not listed above.
            throw new RuntimeException("An unexpected data type was found: " + types.get(name));
      }
      return value;
   }


   private static Pair<List<String>, Map<String, byte[]>> getSavepoints(Element spsElement) throws IOException {
      // Savepoint order follows document order in the list, while the map gives each savepoint's
      // decoded session state.
      List<String> savepoints = new LinkedList<String>();
      Map<String, byte[]> sessionStates = new HashMap<String, byte[]>();

      Element child = XMLHelperTools.getElement(spsElement.getFirstChild());
      while (child != null) {
         String savepointID = child.getAttribute("savepointID");
         savepoints.add(savepointID);
         byte[] sessionState = null;
         String encodedState = child.getTextContent();
         // be downward compatible and make the identification of base64 encoded data unambiguous.
         if (encodedState.length() % 4 == 0) {
            // legacy: data is encoded in base64
            sessionState = Base64.decode(encodedState);
         } else if (encodedState.charAt(0) == 'R') {
            // data is encoded in base64 with a leading 'R' marker character
            sessionState = Base64.decode(encodedState.substring(1));
         }

         // The savepoint is recorded even with a null state; a repeated savepointID appears twice
         // in the list but keeps only its last state in the map.
         sessionStates.put(savepointID, sessionState);
         child = XMLHelperTools.nextElement(child);
      }
      return new Pair<List<String>, Map<String, byte[]>>(savepoints, sessionStates);
   }


   public static IndexedAccessDataContainer getIndexedAccessDataContainerFromBytes(byte[] bytes, Schema schema, SessionToken session, DataContainer parentData)
         throws IOException, XMLFormatException, InvalidDataContainerException {

      // Delegates with namespace migration turned off, so the document is validated against the
      // schema during parsing.
      return getIndexedAccessDataContainerFromBytes(bytes, schema, session, parentData, false);
   }


   public static IndexedAccessDataContainer getIndexedAccessDataContainerFromBytes(byte[] bytes, Schema schema, SessionToken session, DataContainer parentData,
         boolean fixRootElemNs) throws IOException, XMLFormatException, InvalidDataContainerException {

      IndexedAccessDataContainer ret = null;

      InputStream docStream = new ByteArrayInputStream(bytes);

      Element root;
      // With migration on, the document is parsed without the schema and validated only after the
      // root may have been renamed, so validation sees the root in its new namespace.
      if (fixRootElemNs) {
         Document doc = XMLHelperTools.getDocumentFromStream(docStream, null, null, true);
         root = doc.getDocumentElement();

         // Migration of FORMER namespace
         if ("http://www.bellero.de/adept2/datamanagement".equals(root.getNamespaceURI())) {
            // Declares the dm prefix for the new namespace on the root; renameNode then moves the
            // root into that namespace while keeping its qualified name.
            root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:dm", "http://bellero.de/adept2/xml1/model/datamanagement");
            doc.renameNode(root, "http://bellero.de/adept2/xml1/model/datamanagement", root.getNodeName());
            // intentionally not renaming all other elements (even not deprecated ones).
         }

         // A null schema skips validation entirely on this path.
         if (null != schema) {
            XMLHelperTools.validateDocument(doc, schema);
         }
      } else {
         Document doc = XMLHelperTools.getDocumentFromStream(docStream, schema, null, true);
         root = doc.getDocumentElement();
      }

      // Builds the container from the root element, together with the session and the given parent
      // container.
      ret = DtmUnmarshaller.unmarshalIndexedAccessDataContainer(session, parentData, root);

      return ret;
   }

}
