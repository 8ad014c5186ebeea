package de.bellero.adept2.xml1.model.datamanagement;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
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
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;
import de.bellero.adept2.util.xml.XMLHelperTools;
import de.bellero.adept2.xml1.model.common.CMNUnmarshaller;
import de.bellero.adept2.xml1.util.BasicUnmarshaller;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Static helpers that rebuild data containers from their XML form. Child elements are read in a
 * fixed order with one cursor. An optional element is recognised by its tag name and moves the
 * cursor only when present, so an element out of order is never read.
 */
public class DTMUnmarshaller {

    /**
     * Unmarshals {@link InputDataContainer} from XML presentation. The data are wrapped in a
     * {@link SimpleInputDataContainer}.
     * 
     * @param element
     *            The Element storing the data.
     * @return The InputDataContainer storing the unmarshalled data.
     * @throws IOException
     *             In case any bytes cannot be unmarshalled.
     */
    public static InputDataContainer unmarshalInputDataContainer(Node element) throws IOException {
        Pair<Map<String, ProcessConstants.AdeptDataType>, Map<String, Serializable>> paramPair = CMNUnmarshaller
            .unmarshalParameterValues(XMLHelperTools.getElement(element.getFirstChild()));

        Map<String, ProcessConstants.AdeptDataType> types = paramPair.getFirst();
        Map<String, Serializable> parameters = paramPair.getSecond();

        // instantiate and return according DataContainer
        return new SimpleInputDataContainer(types, parameters);
    }

    /**
     * Unmarshals a serialised instance of a {@link DefaultInstanceDataContainer}.
     * 
     * @param serialisedData
     *            The serialised instance.
     * @return The unmarshalled {@link DefaultInstanceDataContainer}.
     * @throws IOException
     *             In case any bytes cannot be unmarshalled.
     */
    public static InstanceDataContainer unmarshalInstanceDataContainer(Node serialisedData) throws IOException {

        // Expected order is inputParameters, outputParameters, userAttributes, each optional. If
        // inputParameters is missing, the cursor stays put, so the same child is then tested for
        // outputParameters.
        Element child = XMLHelperTools.getElement(serialisedData.getFirstChild());

        // deserialise input parameters types and values / set a empty collections if no data were
        // en-/decoded
        Pair<Map<String, ProcessConstants.AdeptDataType>, Map<String, Serializable>> inParams;
        if (XMLHelperTools.hasTagName(child, "inputParameters")) {
            inParams = CMNUnmarshaller.unmarshalParameterValues(child);
            child = XMLHelperTools.nextElement(child);
        }
        else {
            // A missing element yields fresh empty maps, never null, so the container always
            // receives non-null type and value maps.
            Map<String, ProcessConstants.AdeptDataType> emptyTypes = new HashMap<String, ProcessConstants.AdeptDataType>();
            Map<String, Serializable> emptyValues = new HashMap<String, Serializable>();
            inParams = new Pair<Map<String, ProcessConstants.AdeptDataType>, Map<String, Serializable>>(emptyTypes, emptyValues);
        }

        // deserialise output parameters types and values / set a empty collections if no data were
        // en-/decoded
        Pair<Map<String, ProcessConstants.AdeptDataType>, Map<String, Serializable>> outParams;
        if (XMLHelperTools.hasTagName(child, "outputParameters")) {
            outParams = CMNUnmarshaller.unmarshalParameterValues(child);
            child = XMLHelperTools.nextElement(child);
        }
        else {
            Map<String, ProcessConstants.AdeptDataType> emptyTypes = new HashMap<String, ProcessConstants.AdeptDataType>();
            Map<String, Serializable> emptyValues = new HashMap<String, Serializable>();
            outParams = new Pair<Map<String, ProcessConstants.AdeptDataType>, Map<String, Serializable>>(emptyTypes, emptyValues);
        }

        // deserialise user defined attributes / set an empty map if no data were en-/decoded
        Map<String, String> userAttributes;
        // Nothing follows userAttributes here, so the cursor is not advanced.
        if (XMLHelperTools.hasTagName(child, "userAttributes")) {
            userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
        }
        else {
            userAttributes = new HashMap<String, String>();
        }
        return new DefaultInstanceDataContainer(inParams.getFirst(), inParams.getSecond(), outParams.getFirst(),
                outParams.getSecond(), userAttributes);
    }

    /**
     * Unmarshals a serialised instance of a {@link DefaultIndexedAccessDataContainer} wrapping the
     * given data container.
     * 
     * @param session
     *            The session token.
     * @param dc
     *            The data container wrapped by the {@link DefaultIndexedAccessDataContainer}.
     * @param serialisedData
     *            The serialised instance.
     * @return The unmarshalled {@link DefaultIndexedAccessDataContainer}.
     * @throws InvalidDataContainerException
     *             In case the {@link DefaultIndexedAccessDataContainer} cannot be created for the
     *             given data container.
     * @throws IOException
     *             In case any bytes cannot be unmarshalled.
     */
    public static IndexedAccessDataContainer unmarshalIndexedAccessDataContainer(SessionToken session, DataContainer dc,
            Node serialisedData) throws InvalidDataContainerException, IOException {

        // Each collection keeps its empty default when its element is absent, so the container
        // never receives null for them.
        Set<String> indexedInParams = new HashSet<String>(0);
        Set<String> optionalIndexedInParams = new HashSet<String>(0);
        Map<String, String> outParamUdtNames = new HashMap<String, String>(0);
        Set<String> mandatoryOutParams = new HashSet<String>(0);
        Map<String, UDTValue> outputParams = new HashMap<String, UDTValue>(0);

        Element child = XMLHelperTools.getElement(serialisedData.getFirstChild());

        // deserialise indexedInParams, optionalIndexedInParams, outParamUdtNames, mandatoryOutParams
        // / set empty collctions in case no data were en-/decoded
        if (XMLHelperTools.hasTagName(child, "indexedInParams")) {
            indexedInParams = BasicUnmarshaller.unmarshalStringSet(child);
            child = XMLHelperTools.nextElement(child);
        }
        if (XMLHelperTools.hasTagName(child, "optionalIndexedInParams")) {
            optionalIndexedInParams = BasicUnmarshaller.unmarshalStringSet(child);
            child = XMLHelperTools.nextElement(child);
        }
        if (XMLHelperTools.hasTagName(child, "outParamUdtNames")) {
            outParamUdtNames = BasicUnmarshaller.unmarshalStringMap(child);
            child = XMLHelperTools.nextElement(child);
        }
        if (XMLHelperTools.hasTagName(child, "mandatoryOutParams")) {
            mandatoryOutParams = BasicUnmarshaller.unmarshalStringSet(child);
            child = XMLHelperTools.nextElement(child);
        }

        if (XMLHelperTools.hasTagName(child, "outputParams")) {
            // deserialise types and values of the output parameters
            Pair<Map<String, ProcessConstants.AdeptDataType>, Map<String, Serializable>> outputParameter = CMNUnmarshaller
                .unmarshalParameterValues(child);
            Map<String, ProcessConstants.AdeptDataType> types = outputParameter.getFirst();
            Map<String, Serializable> values = outputParameter.getSecond();

            // merge types and values to UDTValues according to the definitions of
            // IndexedAccessDataContainer
            outputParams = new HashMap<String, UDTValue>(types.size());
            // The type map drives the merge. A name with a type but no value is stored with null.
            // A value that is not a UDTValue makes the cast throw ClassCastException.
            for (String name : types.keySet()) {
                outputParams.put(name, (UDTValue) values.get(name));
            }
            child = XMLHelperTools.nextElement(child);
        }

        // deserialise validated states
        boolean[] validated = BasicUnmarshaller.unmarshalBooleanArray(child);
        // Whatever element the cursor is at after the optional ones is read as the validated-state
        // array, so that array must always come last.
        return new DefaultIndexedAccessDataContainer(session, dc, indexedInParams, optionalIndexedInParams, outParamUdtNames,
            mandatoryOutParams, outputParams, validated);
    }

    /**
     * Unmarshals the savepoint names together with their output parameter values and session
     * states.
     */
    private static Triple<List<String>, Map<String, Map<String, Serializable>>, Map<String, byte[]>> unmarshalSavepoints(
            Node node) throws IOException {
        // Each savepoint element holds a name element, an optional outputParameters element and an
        // optional sessionState element, in this order. A savepoint without one of the optional
        // parts appears only in the list and has no entry in that map. A repeated name is listed
        // twice, but the maps keep only the later entry.
        List<String> savepoints = new ArrayList<String>();
        Map<String, Map<String, Serializable>> params = new HashMap<String, Map<String, Serializable>>();
        Map<String, byte[]> sessionStates = new HashMap<String, byte[]>();

        Element savepoint = XMLHelperTools.getElement(node.getFirstChild());
        while (savepoint != null) {
            Element child = XMLHelperTools.getElement(savepoint.getFirstChild());

            // The first child element must be the name; a savepoint element without child elements
            // leaves child null here.
            String name = child.getTextContent();
            savepoints.add(name);
            child = XMLHelperTools.nextElement(child);

            if (XMLHelperTools.hasTagName(child, "outputParameters")) {
                Pair<Map<String, ProcessConstants.AdeptDataType>, Map<String, Serializable>> parameters = CMNUnmarshaller
                    .unmarshalParameterValues(child);
                // Only the values are kept; the parameter types of a savepoint are dropped.
                params.put(name, parameters.getSecond());
                child = XMLHelperTools.nextElement(child);
            }

            if (XMLHelperTools.hasTagName(child, "sessionState")) {
                sessionStates.put(name, BasicUnmarshaller.unmarshalByteArray(child));
            }

            savepoint = XMLHelperTools.nextElement(savepoint);
        }

        return new Triple<List<String>, Map<String, Map<String, Serializable>>, Map<String, byte[]>>(savepoints, params,
                sessionStates);
    }

    /**
     * Unmarshals a serialised instance of a {@link SerialisableDataContainer}.
     * 
     * @param serialisedData
     *            The serialised instance.
     * @return The unmarshalled {@link DataContainer}.
     * @throws IOException
     *             In case any bytes cannot be unmarshalled.
     */
    public static DataContainer unmarshalDataContainer(Element serialisedData) throws IOException {

        // get the qualified name of the concrete DataContainer implementation
        String type = serialisedData.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "type");

        DataContainer ret;

        // Check whether a serialised data container is present
        if (type.endsWith("DataContainer") && !type.endsWith("InstanceDataContainer")) {

            Element child = XMLHelperTools.getElement(serialisedData.getFirstChild());

            // deserialise input parameters types and values / set a empty collections if no data
            // were en-/decoded
            Pair<Map<String, ProcessConstants.AdeptDataType>, Map<String, Serializable>> inParams;
            if (XMLHelperTools.hasTagName(child, "inputParameters")) {
                inParams = CMNUnmarshaller.unmarshalParameterValues(child);
                child = XMLHelperTools.nextElement(child);
            }
            else {
                Map<String, ProcessConstants.AdeptDataType> emptyTypes = new HashMap<String, ProcessConstants.AdeptDataType>();
                Map<String, Serializable> emptyValues = new HashMap<String, Serializable>();
                inParams = new Pair<Map<String, ProcessConstants.AdeptDataType>, Map<String, Serializable>>(emptyTypes,
                        emptyValues);
            }

            // deserialise ouput parameters types and values / set a empty collections if no data
            // were en-/decoded
            Pair<Map<String, ProcessConstants.AdeptDataType>, Map<String, Serializable>> outParams;
            if (XMLHelperTools.hasTagName(child, "outputParameters")) {
                outParams = CMNUnmarshaller.unmarshalParameterValues(child);
                child = XMLHelperTools.nextElement(child);
            }
            else {
                Map<String, ProcessConstants.AdeptDataType> emptyTypes = new HashMap<String, ProcessConstants.AdeptDataType>();
                Map<String, Serializable> emptyValues = new HashMap<String, Serializable>();
                outParams = new Pair<Map<String, ProcessConstants.AdeptDataType>, Map<String, Serializable>>(emptyTypes,
                        emptyValues);
            }

            // deserialise user defined parameters / set a empty map if no data are present
            Map<String, String> userAttributes;
            if (XMLHelperTools.hasTagName(child, "userAttributes")) {
                userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
                child = XMLHelperTools.nextElement(child);
            }
            else {
                userAttributes = new HashMap<String, String>();
            }

            // deserialise the immutability flag
            boolean readOnly = BasicUnmarshaller.unmarshalBoolean(child);
            // The immutability flag, instance id, node id and node iteration are mandatory and
            // read by position, each advancing the cursor by one element.
            child = XMLHelperTools.nextElement(child);

            // deserialise instance id, node id, node iteration
            UUID instanceID = BasicUnmarshaller.unmarshalUUID(child);
            child = XMLHelperTools.nextElement(child);
            int nodeID = BasicUnmarshaller.unmarshalInteger(child);
            child = XMLHelperTools.nextElement(child);
            int nodeIteration = BasicUnmarshaller.unmarshalInteger(child);
            child = XMLHelperTools.nextElement(child);

            // Unlike the parameter maps, an absent session state or savepoint list is passed on as
            // null rather than as an empty value.
            byte[] sessionState = null;
            if (XMLHelperTools.hasTagName(child, "currentSessionState")) {
                sessionState = BasicUnmarshaller.unmarshalByteArray(child);
                child = XMLHelperTools.nextElement(child);
            }

            List<String> savepoints = null;
            Map<String, Map<String, Serializable>> spOutparamValues = null;
            Map<String, byte[]> spSessionStates = null;
            // Savepoints are the last element, so the cursor is not advanced after them.
            if (XMLHelperTools.hasTagName(child, "savepoints")) {
                Triple<List<String>, Map<String, Map<String, Serializable>>, Map<String, byte[]>> sps = unmarshalSavepoints(child);
                savepoints = sps.getFirst();
                spOutparamValues = sps.getSecond();
                spSessionStates = sps.getThird();
            }

            ret = new SerialisableDataContainer(readOnly, instanceID, nodeID, nodeIteration, inParams.getFirst(),
                    inParams.getSecond(), outParams.getFirst(), outParams.getSecond(), sessionState, savepoints,
                    spOutparamValues, spSessionStates, userAttributes);
        }
        else {
            // datacontainer is an instance data container
            ret = unmarshalInstanceDataContainer(serialisedData);
        }

        return ret;
    }
}
