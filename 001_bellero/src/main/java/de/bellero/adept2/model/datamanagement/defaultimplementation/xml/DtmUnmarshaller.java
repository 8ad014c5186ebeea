package de.bellero.adept2.model.datamanagement.defaultimplementation.xml;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.IndexedAccessDataContainer;
import de.bellero.adept2.model.datamanagement.InputDataContainer;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.datamanagement.defaultimplementation.DefaultIndexedAccessDataContainer;
import de.bellero.adept2.model.datamanagement.defaultimplementation.DefaultInstanceDataContainer;
import de.bellero.adept2.model.datamanagement.defaultimplementation.SerialisableDataContainer;
import de.bellero.adept2.model.datamanagement.defaultimplementation.SimpleInputDataContainer;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import javax.xml.XMLConstants;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * This class contains the methods used by the ADEPT2 XML library to unmarshall the data management data, that are saved in the DTM engine, into Java
 * objects. Only use this class if you are sure that you want to.
 * 
 * <strong>WARNING: This class is an internal API of the ADEPT2 library!</strong>
 */
public class DtmUnmarshaller {

    private static Schema oldSchema;

    /**
     * Loads the bundled schema once, on first use, and keeps it for all later calls; synchronized
     * so concurrent first calls do not race on the shared field. If loading fails, a warning is
     * logged and null is returned, so callers get no validation. The load is retried on the next
     * call because the field stays null.
     */
    static synchronized Schema getIadcSchema() {
        if (null == oldSchema) {
            try {
                SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
                oldSchema = schemaFactory.newSchema(DtmUnmarshaller.class.getResource("oldTypes.xsd"));
            } catch (SAXException ex) {
                String msg = "Could not load the XML Schema for the IndexedAccessDataContainer. No validation will take place.";
                LoggerTools.getLogger(DtmUnmarshaller.class).log(Level.WARNING, msg, ex);
            }
        }
        return oldSchema;
    }

    /**
     * Returns a {@link DataContainer} created from contents of the given document.
     * 
     * @param doc the document to create the {@link DataContainer} from
     * @return the generated {@link DataContainer}
     * @throws ClassNotFoundException if a class can not be resolved
     * @throws IOException if an I/O error occurs
     */
    public static DataContainer getDataContainerFromDocument(Document doc) throws ClassNotFoundException, IOException {
        DataContainer ret;
        Element root = doc.getDocumentElement();
        // Documents in the datamanagement namespace use the newer format; any other namespace is
        // read with the legacy element layout below.
        if ("http://www.bellero.de/adept2/datamanagement".equals(root.getNamespaceURI())) {
            ret = DataContainerXMLImport.getDataContainerFromDocument(doc);
        } else {
            ret = unmarshalDataContainer(root);
        }
        return ret;
    }

    /**
     * Returns an {@link IndexedAccessDataContainer} created from contents of the given byte array.
     * 
     * @param bytes the byte array to create {@link IndexedAccessDataContainer} from
     * @param schema is for XML schema validation. If <code>null</code> checking against a schema is ignored
     * @param session the current {@link SessionToken}
     * @param parentData the {@link DataContainer} to initialise the {@link IndexedAccessDataContainer} from
     * @return the new {@link IndexedAccessDataContainer}
     * @throws IOException if an I/O error occurs
     * @throws XMLFormatException if <code>schema</code> is not <code>null</code> and the XML document from <code>bytes</code> does
     *             not conform to the schema in <code>schema</code>
     * @throws InvalidDataContainerException if the {@link IndexedAccessDataContainer} can not be generated from the data in <code>bytes</code>
     */
    public static IndexedAccessDataContainer getIndexedAccessDataContainerFromBytes(byte[] bytes, Schema schema, SessionToken session, DataContainer parentData)
            throws IOException, XMLFormatException, InvalidDataContainerException {
        InputStream docStream = new ByteArrayInputStream(bytes);
        Document doc = XMLHelperTools.getDocumentFromStream(docStream, null, null, true);

        Element root = doc.getDocumentElement();
        if ("http://www.bellero.de/adept2/datamanagement".equals(root.getNamespaceURI())) {
            // Documents in the newer datamanagement namespace get their root moved into the xml1
            // namespace so that the check below sends them to the import branch. The import
            // re-reads the original bytes, so the renamed tree only decides which branch runs.
            root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, XMLConstants.XMLNS_ATTRIBUTE + ":"
                    + "dm", "http://bellero.de/adept2/xml1/model/datamanagement");
            doc.renameNode(root, "http://bellero.de/adept2/xml1/model/datamanagement", root.getNodeName());
        }
        IndexedAccessDataContainer ret;
        if ("http://bellero.de/adept2/xml1/model/datamanagement".equals(root.getNamespaceURI())) {
            // The caller's schema is ignored in this branch and the bundled schema is used
            // instead. That schema may be null if it could not be loaded.
            schema = getIadcSchema();
            ret = DataContainerXMLImport.getIndexedAccessDataContainerFromBytes(bytes, schema, session, parentData, true);
        } else {
            // Schema validation applies only to the legacy format, and only when a schema was
            // passed in.
            if (null != schema) {
                XMLHelperTools.validateDocument(doc, schema);
            }
            ret = unmarshalIndexedAccessDataContainer(session, parentData, root);
        }
        return ret;
    }

    /**
     * Unmarshals an {@link InputDataContainer}.
     * 
     * @param node the node to unmarshal the {@link InputDataContainer} from
     * @return the unmarshalled {@link InputDataContainer}
     * @throws IOException if an I/O error occurs
     */
    public static InputDataContainer unmarshalInputDataContainer(Node node) throws IOException {
        // The parameter list is the first element child. If there is none, the null node is
        // accepted and gives empty maps.
        Pair<Map<String, AdeptDataType>, Map<String, Serializable>> paramPair = unmarshalParameterValues(XMLHelperTools.getElement(node.getFirstChild()));
        Map<String, AdeptDataType> types = paramPair.getFirst();
        Map<String, Serializable> parameters = paramPair.getSecond();
        return new SimpleInputDataContainer(types, parameters);
    }

    /**
     * Unmarshals a {@link DataContainer}.
     * 
     * @param node the node to unmarshal the {@link DataContainer} from
     * @return the unmarshalled {@link DataContainer}
     * @throws IOException if an I/O error occurs
     */
    public static DataContainer unmarshalDataContainer(Element node) throws IOException {
        DataContainer ret;
        // A missing xsi:type attribute does not end in "DataContainer", so such a node is read as
        // an instance container, as is one of type "InstanceDataContainer".
        String type = node.getAttributeNS(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "type");
        if (type.endsWith("DataContainer") && !type.endsWith("InstanceDataContainer")) {
            // type is 'SerialisableDataContainer', unmarshal!

            Element child = XMLHelperTools.getElement(node.getFirstChild());
            Pair<Map<String, AdeptDataType>, Map<String, Serializable>> inParams;
            // The legacy layout is positional. The optional sections must appear in this order,
            // and the cursor only advances past a section that is present.
            if (XMLHelperTools.hasTagName(child, "inputParameters")) {
                inParams = unmarshalParameterValues(child);
                child = XMLHelperTools.nextElement(child);
            } else {
                Map<String, AdeptDataType> types = new HashMap<>();
                Map<String, Serializable> values = new HashMap<>();
                inParams = new Pair<>(types, values);
            }
            Pair<Map<String, AdeptDataType>, Map<String, Serializable>> outParams;
            if (XMLHelperTools.hasTagName(child, "outputParameters")) {
                outParams = unmarshalParameterValues(child);
                child = XMLHelperTools.nextElement(child);
            } else {
                Map<String, AdeptDataType> types = new HashMap<>();
                Map<String, Serializable> values = new HashMap<>();
                outParams = new Pair<>(types, values);
            }
            Map<String, String> userAttributes;
            if (XMLHelperTools.hasTagName(child, "userAttributes")) {
                userAttributes = unmarshalStringMap(child);
                child = XMLHelperTools.nextElement(child);
            } else {
                userAttributes = new HashMap<>();
            }
            // These four elements are required and are read by position without a tag check. If
            // one is missing, the wrong element is parsed, and a null child ends in a
            // NullPointerException.
            boolean readOnly = unmarshalBoolean(child);
            child = XMLHelperTools.nextElement(child);
            UUID instanceID = unmarshalUUID(child);
            child = XMLHelperTools.nextElement(child);
            int nodeID = unmarshalInteger(child);
            child = XMLHelperTools.nextElement(child);
            int nodeIteration = unmarshalInteger(child);
            child = XMLHelperTools.nextElement(child);
            // Unlike the parameter maps, an absent session state and absent savepoints are passed
            // on as null, not as empty collections.
            byte[] sessionState = null;
            if (XMLHelperTools.hasTagName(child, "currentSessionState")) {
                sessionState = unmarshalByteArray(child);
                child = XMLHelperTools.nextElement(child);
            }

            List<String> savepoints = null;
            Map<String, Map<String, Serializable>> spOutparamValues = null;
            Map<String, byte[]> spSessionStates = null;
            if (XMLHelperTools.hasTagName(child, "savepoints")) {
                Triple<List<String>, Map<String, Map<String, Serializable>>, Map<String, byte[]>> savepointData = unmarshalSavepoints(child);
                savepoints = savepointData.getFirst();
                spOutparamValues = savepointData.getSecond();
                spSessionStates = savepointData.getThird();
            }
            ret = new SerialisableDataContainer(readOnly, instanceID, nodeID, nodeIteration, inParams.getFirst(), inParams.getSecond(), outParams.getFirst(),
                    outParams.getSecond(), sessionState, savepoints, spOutparamValues, spSessionStates, userAttributes);

        } else {
            ret = unmarshalInstanceDataContainer(node);
        }
        return ret;
    }

    /**
     * Unmarshals an {@link InstanceDataContainer}.
     * 
     * @param node the node to unmarshal the {@link InstanceDataContainer} from
     * @return the unmarshalled {@link InstanceDataContainer}
     * @throws IOException if an I/O error occurs
     */
    public static InstanceDataContainer unmarshalInstanceDataContainer(Node node) throws IOException {
        Element child = XMLHelperTools.getElement(node.getFirstChild());
        Pair<Map<String, AdeptDataType>, Map<String, Serializable>> inParams;
        if (XMLHelperTools.hasTagName(child, "inputParameters")) {
            inParams = unmarshalParameterValues(child);
            child = XMLHelperTools.nextElement(child);
        } else {
            Map<String, AdeptDataType> types = new HashMap<>();
            Map<String, Serializable> values = new HashMap<>();
            inParams = new Pair<>(types, values);
        }
        Pair<Map<String, AdeptDataType>, Map<String, Serializable>> outParams;
        if (XMLHelperTools.hasTagName(child, "outputParameters")) {
            outParams = unmarshalParameterValues(child);
            child = XMLHelperTools.nextElement(child);
        } else {
            Map<String, AdeptDataType> types = new HashMap<>();
            Map<String, Serializable> values = new HashMap<>();
            outParams = new Pair<>(types, values);
        }
        Map<String, String> userAttributes;
        // userAttributes is the last section here, so the cursor is not advanced after it.
        if (XMLHelperTools.hasTagName(child, "userAttributes")) {
            userAttributes = unmarshalStringMap(child);
        } else {
            userAttributes = new HashMap<>();
        }
        return new DefaultInstanceDataContainer(inParams.getFirst(), inParams.getSecond(), outParams.getFirst(), outParams.getSecond(), userAttributes);
    }

    /**
     * Unmarshals an {@link IndexedAccessDataContainer}.
     * 
     * @param session the current {@link SessionToken}
     * @param dataContainer the current {@link DataContainer}
     * @param node the node to unmarshal the {@link IndexedAccessDataContainer} from
     * @return the unmarshalled {@link IndexedAccessDataContainer}
     * @throws InvalidDataContainerException if the {@link IndexedAccessDataContainer} is in an invalid state
     * @throws IOException if an I/O error occurs
     */
    public static IndexedAccessDataContainer unmarshalIndexedAccessDataContainer(SessionToken session, DataContainer dataContainer, Node node)
            throws InvalidDataContainerException, IOException {

        // These empty defaults are used for every optional section that is absent.
        Set<String> indexedInParams = new HashSet<>(0);
        Set<String> optionalIndexedInParams = new HashSet<>(0);
        Map<String, String> outParamUdtNames = new HashMap<>(0);
        Set<String> mandatoryOutParams = new HashSet<>(0);
        Map<String, UDTValue> outputParams = new HashMap<>(0);

        Element child = XMLHelperTools.getElement(node.getFirstChild());
        if (XMLHelperTools.hasTagName(child, "indexedInParams")) {
            indexedInParams = unmarshalStringSet(child);
            child = XMLHelperTools.nextElement(child);
        }
        if (XMLHelperTools.hasTagName(child, "optionalIndexedInParams")) {
            optionalIndexedInParams = unmarshalStringSet(child);
            child = XMLHelperTools.nextElement(child);
        }
        if (XMLHelperTools.hasTagName(child, "outParamUdtNames")) {
            outParamUdtNames = unmarshalStringMap(child);
            child = XMLHelperTools.nextElement(child);
        }
        if (XMLHelperTools.hasTagName(child, "mandatoryOutParams")) {
            mandatoryOutParams = unmarshalStringSet(child);
            child = XMLHelperTools.nextElement(child);
        }
        if (XMLHelperTools.hasTagName(child, "outputParams")) {
            Pair<Map<String, AdeptDataType>, Map<String, Serializable>> outputParameter = unmarshalParameterValues(child);
            Map<String, AdeptDataType> types = outputParameter.getFirst();
            Map<String, Serializable> values = outputParameter.getSecond();
            // Null parameters have no entry in the values map, so get() stores null for them.
            // Every non-null value must be a UDTValue, or the cast throws a ClassCastException.
            outputParams = new HashMap<>(types.size());
            for (String name : types.keySet()) {
                outputParams.put(name, (UDTValue) values.get(name));
            }
            child = XMLHelperTools.nextElement(child);
        }
        // The validation flags must be the last element. They are read from whatever element
        // remains, without a tag check.
        boolean[] validated = unmarshalBooleanArray(child);
        return new DefaultIndexedAccessDataContainer(session, dataContainer, indexedInParams, optionalIndexedInParams, outParamUdtNames, mandatoryOutParams,
                outputParams, validated);
    }

    /**
     * Each savepoint starts with its name as the first element, followed by optional
     * outputParameters and then an optional sessionState. Only the values of the output parameters
     * are kept, not their types. A repeated name appears twice in the list, while the maps keep
     * the last entry. A savepoint without outputParameters has no entry in the parameter map.
     */
    private static Triple<List<String>, Map<String, Map<String, Serializable>>, Map<String, byte[]>> unmarshalSavepoints(Node node) throws IOException {
        List<String> savepoints = new ArrayList<>();
        Map<String, Map<String, Serializable>> params = new HashMap<>();
        Map<String, byte[]> sessionStates = new HashMap<>();
        for (Element savepoint = XMLHelperTools.getElement(node.getFirstChild()); null != savepoint; savepoint = XMLHelperTools.nextElement(savepoint)) {

            Element child = XMLHelperTools.getElement(savepoint.getFirstChild());
            String name = child.getTextContent();
            savepoints.add(name);
            child = XMLHelperTools.nextElement(child);

            if (XMLHelperTools.hasTagName(child, "outputParameters")) {
                Pair<Map<String, AdeptDataType>, Map<String, Serializable>> parameters = unmarshalParameterValues(child);
                params.put(name, parameters.getSecond());
                child = XMLHelperTools.nextElement(child);
            }
            if (XMLHelperTools.hasTagName(child, "sessionState")) {
                sessionStates.put(name, unmarshalByteArray(child));

            }
        }

        return new Triple<>(savepoints, params, sessionStates);
    }

    /**
     * Unmarshals parameter values
     * 
     * @param node the node to unmarshal parameter values from
     * @return the unmarshalled parameter values
     */
    public static Pair<Map<String, AdeptDataType>, Map<String, Serializable>> unmarshalParameterValues(Node node) throws IOException {
        // A null node yields two empty maps. Every name gets a type, but only non-null values are
        // put into the second map, so a name that has a type and no value stands for null. For a
        // repeated name, the later type wins, and the value is replaced only if the later one is
        // not null.
        Map<String, AdeptDataType> types = new HashMap<>();
        Map<String, Serializable> parameters = new HashMap<>();
        if (null != node) {
            for (Element child = XMLHelperTools.getElement(node.getFirstChild()); null != child; child = XMLHelperTools.nextElement(child)) {
                Triple<String, AdeptDataType, Serializable> triple = unmarshalParameterValue(child);
                types.put(triple.getFirst(), triple.getSecond());
                if (null != triple.getThird()) {
                    parameters.put(triple.getFirst(), triple.getThird());
                }
            }
        }
        return new Pair<>(types, parameters);
    }

    /**
     * Unmarshals a parameter value.
     * 
     * @param node the node to unmarshal the parameter value from
     * @return the unmarshalled parameter value
     * @throws IOException if an I/O error occurs
     */
    public static Triple<String, AdeptDataType, Serializable> unmarshalParameterValue(Element node) throws IOException {
        String name = node.getAttribute("name");
        // An unknown or missing type attribute makes valueOf throw an IllegalArgumentException.
        AdeptDataType type = AdeptDataType.valueOf(node.getAttribute("type"));
        // Only "true", in any case, marks a null value. A missing attribute counts as not null.
        boolean isNull = Boolean.parseBoolean(node.getAttribute("isNull"));
        Serializable value = null;
        if (!isNull) {
            switch (type) {
                case BOOLEAN:
                    // Rejects empty text up front with a message naming the parameter, instead of
                    // a bare parse error from the converter.
                    checkForNull(name, type, node);
                    value = unmarshalBoolean(node);
                    break;
                case DATE:
                    checkForNull(name, type, node);
                    value = unmarshalDate(node);
                    break;
                case FLOAT:
                    checkForNull(name, type, node);
                    value = unmarshalDouble(node);
                    break;
                // Integers are read as long and floats as double, so the boxed values are Long and
                // Double.
                case INTEGER:
                    checkForNull(name, type, node);
                    value = unmarshalLong(node);
                    break;
                // An empty text is a valid, non-null empty string here, so no emptiness check is
                // done.
                case STRING:
                    /* null values will be empty anyway */
                    value = node.getTextContent();
                    break;
                case URI:
                    checkForNull(name, type, node);
                    value = unmarshalURI(node);
                    break;
                case USERDEFINED: {
                    checkForNull(name, type, node);
                    String udtName = node.getAttribute("udtName");
                    byte[] bytes = unmarshalByteArray(node);
                    value = new ADEPT2UDTValue(udtName, bytes);
                    break;
                }
                // Reached only for enum constants not handled above.
                default:
                    String msg = String.format("Unsupported data type '%s'!", type);
                    throw new IllegalArgumentException(msg);
            }
        }
        return new Triple<>(name, type, value);
    }

    /**
     * Only null or zero-length text is rejected. Whitespace-only text passes and then fails in the
     * type's parser.
     */
    private static void checkForNull(String name, AdeptDataType type, Element node) {
        String text = node.getTextContent();
        if (null == text || text.length() <= 0) {
            String msg = "The value '%s' of parameter '%s' is not null but it cannot be converted to type '%s'.";
            throw new IllegalArgumentException(String.format(msg, text, name, type));
        }
    }

    /**
     * Unmarshals an UUID.
     * 
     * @param node the node to unmarshal the UUID from
     * @return the unmarshalled UUID
     */
    public static UUID unmarshalUUID(Node node) {
        // Malformed text throws an IllegalArgumentException.
        return UUID.fromString(node.getTextContent());
    }

    /**
     * Unmarshals a boolean.
     * 
     * @param node the node to unmarshal the boolean from
     * @return the unmarshalled boolean
     */
    public static boolean unmarshalBoolean(Node node) {
        // Any text other than "true", ignoring case, gives false, including empty text. No error
        // is raised.
        return Boolean.parseBoolean(node.getTextContent());
    }

    /**
     * Unmarshals a boolean array from the given node.
     * 
     * @param node the {@link Node} to unmarshal the boolean array from
     * @return the unmarshalled boolean array
     */
    public static boolean[] unmarshalBooleanArray(Node node) {
        // Flags keep the document order. An element without children gives an array of length 0.
        List<Boolean> list = new ArrayList<>();
        for (Element child = XMLHelperTools.getElement(node.getFirstChild()); null != child; child = XMLHelperTools.nextElement(child)) {
            list.add(unmarshalBoolean(child));
        }
        boolean[] ret = new boolean[list.size()];
        for (int i = 0; i < ret.length; i++) {
            // Auto-unboxing. The list only ever holds non-null values from parseBoolean.
            ret[i] = list.get(i);
        }
        return ret;

    }

    /**
     * Unmarshals a double.
     * 
     * @param node the node to unmarshal the double from
     * @return the unmarshalled double
     * @throws NumberFormatException if the String does not contain a parsable double.
     */
    public static double unmarshalDouble(Node node) {
        return Double.parseDouble(node.getTextContent());
    }

    /**
     * Unmarshals an integer.
     * 
     * @param node the node to unmarshal the integer from
     * @return the unmarshalled integer
     * @throws NumberFormatException if the String does not contain a parsable int.
     */
    public static int unmarshalInteger(Node node) {
        // No trimming is done. Whitespace, or a value outside the int range such as 2147483648,
        // throws a NumberFormatException.
        return Integer.parseInt(node.getTextContent());
    }

    /**
     * Unmarshals a long.
     * 
     * @param node the node to unmarshal the long from
     * @return the unmarshalled long
     * @throws NumberFormatException if the String does not contain a parsable <code>long</code>.
     */
    public static long unmarshalLong(Node node) {
        return Long.parseLong(node.getTextContent());
    }

    /**
     * Unmarshals a String map.
     * 
     * @param node the node to unmarshal the String map from
     * @return the unmarshalled String map
     */
    public static Map<String, String> unmarshalStringMap(Node node) {
        Map<String, String> map = new HashMap<>();
        for (Element child = XMLHelperTools.getElement(node.getFirstChild()); null != child; child = XMLHelperTools.nextElement(child)) {
            // For a repeated key, the last entry wins.
            map.put(child.getAttribute("key"), child.getTextContent());
        }
        return map;
    }

    /**
     * Unmarshals a String set.
     * 
     * @param node the node to unmarshal the String set from
     * @return the unmarshalled String set
     */
    public static Set<String> unmarshalStringSet(Node node) {
        Set<String> set = new HashSet<>();
        for (Element child = XMLHelperTools.getElement(node.getFirstChild()); null != child; child = XMLHelperTools.nextElement(child)) {
            // Duplicate entries collapse into one.
            set.add(child.getTextContent());
        }
        return set;
    }

    /**
     * Unmarshals an URI from a node.
     * 
     * @param node the node to unmarshal the URI from
     * @return the unmarshalled URI
     */
    public static URI unmarshalURI(Node node) {
        // Text with invalid URI syntax throws an IllegalArgumentException.
        return URI.create(node.getTextContent());
    }

    /**
     * Unmarshals a byte array from a node.
     * 
     * @param node the node to unmarshal the byte array from
     * @return the unmarshalled byte array
     */
    public static byte[] unmarshalByteArray(Node node) throws IOException {
        return Base64.decode(node.getTextContent());
    }

    /**
     * Unmarshals a date from a node.
     * 
     * @param node the node to unmarshal the date from
     * @return the unmarshalled date
     */
    public static Date unmarshalDate(Node node) {
        return ConfigurationTools.parseDate(node.getTextContent());
    }
}
