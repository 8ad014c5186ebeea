/*
 * Rebuilds runtime-environment objects from DOM nodes: task and activity states by enum name,
 * session contexts, data contexts and two application exception types. Each method walks the child
 * elements of its node in document order with XMLHelperTools.getElement and nextElement, reading
 * required elements by position and optional ones by tag name. unmarshalSimpleSessionContext hands
 * its data context to unmarshalSerialisableDataContext and its nested references, activities and
 * enquiries to the process model and execution unmarshallers, passing on the factories it
 * receives. Session and data contexts are built through the given RuntimeEnvironmentFactory, while
 * the exceptions are constructed directly.
 */
package de.bellero.adept2.xml1.model.runtimeenvironment;

import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.runtimeenvironment.ActivityState;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironmentFactory;
import de.bellero.adept2.model.runtimeenvironment.SerialisableDataContext;
import de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext;
import de.bellero.adept2.model.runtimeenvironment.TaskState;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.xml.XMLHelperTools;
import de.bellero.adept2.xml1.model.common.CMNUnmarshaller;
import de.bellero.adept2.xml1.model.execution.EXMUnmarshaller;
import de.bellero.adept2.xml1.model.processmodel.PMUnmarshaller;
import de.bellero.adept2.xml1.util.BasicUnmarshaller;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RTMUnmarshaller {

    /**
     * 
     * @param node
     *            The serialised {@link TaskState}.
     * @return The according {@link TaskState}.
     */
    public static TaskState unmarshalTaskState(Node node) {
        // Enum valueOf needs the exact constant name, so text with surrounding whitespace or an
        // unknown name throws IllegalArgumentException rather than returning a default.
        return TaskState.valueOf(node.getTextContent());
    }

    /**
     * 
     * @param node
     *            The serialised {@link ActivityState.State}.
     * @return The deserialised {@link ActivityState.State}.
     */
    public static ActivityState.State unmarshalState(Node node) {
        // Same exact-name rule as unmarshalTaskState: any text that is not a State constant name
        // throws IllegalArgumentException.
        return ActivityState.State.valueOf(node.getTextContent());
    }

    /**
     * 
     * @param node
     *            The serialised {@link ActivityState.State} array.
     * @return The deserialised {@link ActivityState.State} array.
     */
    public static ActivityState.State[] unmarshalStateList(Node node) {

        List<ActivityState.State> list = new ArrayList<>();
        // Each element child becomes one state in document order, and the loop ends when no
        // further element is found, so a node with no element children gives an empty array.
        for (Element child = XMLHelperTools.getElement(node.getFirstChild()); child != null; child = XMLHelperTools
            .nextElement(child)) {
            list.add(unmarshalState(child));
        }
        // The array is sized to the list, so toArray fills and returns it in the same order the
        // elements were read.
        return list.toArray(new ActivityState.State[list.size()]);
    }

    /**
     * 
     * @param ref
     *            The used {@link RuntimeEnvironmentFactory}.
     * @param pmf
     *            The used {@link ProcessModelFactory}.
     * @param ef
     *            The used {@link ExecutionFactory}.
     * @param node
     *            The serialised {@link SimpleSessionContext}.
     * @return The deserialised {@link SimpleSessionContext}.
     * @throws IOException
     *             In case any bytes cannot be unmarshalled.
     */
    public static SimpleSessionContext unmarshalSimpleSessionContext(RuntimeEnvironmentFactory ref, ProcessModelFactory pmf,
            ExecutionFactory ef, Node node) throws IOException {

        Element child = XMLHelperTools.getElement(node.getFirstChild());

        // The first child element is always taken as the session id by position, whatever its tag
        // name, so the writer must put the id first.
        String sessionID = child.getTextContent();
        child = XMLHelperTools.nextElement(child);

        // Defaults for optional elements: every reference stays null if its element is absent.
        String savepoint = null;
        EBPInstanceReference ebpIR = null;
        SerialisableDataContext dataContext = null;
        ActivityInstance activity = null;
        // Execution mode starts as PRODUCTION and only changes when a testMode or viewOnly flag
        // reads true.
        ProcessConstants.ExecutionMode executionMode = ProcessConstants.ExecutionMode.PRODUCTION;
        Enquiry currentEnquiry = null;
        Enquiry repliedEnquiry = null;
        // An absent userAttributes element leaves the immutable empty map from
        // Collections.emptyMap, so callers must not try to add to it.
        Map<String, String> userAttributes = Collections.emptyMap();

        // After the id, the optional elements may come in any order; unknown tags are skipped, and
        // a repeated tag overwrites the earlier value.
        while (child != null) {
            if (XMLHelperTools.hasTagName(child, "savepoint")) {
                savepoint = child.getTextContent();
            }
            else if (XMLHelperTools.hasTagName(child, "ebpIR")) {
                ebpIR = PMUnmarshaller.unmarshalEBPInstanceReference(pmf, child);
            }
            else if (XMLHelperTools.hasTagName(child, "dataContext")) {
                dataContext = unmarshalSerialisableDataContext(ref, child);
            }
            else if (XMLHelperTools.hasTagName(child, "activityInstance")) {
                activity = EXMUnmarshaller.unmarshalActivityInstance(pmf, ef, child);
            }
            else if (XMLHelperTools.hasTagName(child, "testMode")) {
                // A false flag leaves the mode unchanged. If testMode true is followed by viewOnly
                // true, the later element wins and the result is VIEW_ONLY; in the reverse order
                // it is COMPONENT_TEST.
                if (BasicUnmarshaller.unmarshalBoolean(child)) {
                    executionMode = ProcessConstants.ExecutionMode.COMPONENT_TEST;
                }
            }
            else if (XMLHelperTools.hasTagName(child, "viewOnly")) {
                if (BasicUnmarshaller.unmarshalBoolean(child)) {
                    executionMode = ProcessConstants.ExecutionMode.VIEW_ONLY;
                }
            }
            else if (XMLHelperTools.hasTagName(child, "currentEnquiry")) {
                currentEnquiry = EXMUnmarshaller.unmarshalEnquiry(ef, child);
            }
            else if (XMLHelperTools.hasTagName(child, "repliedEnquiry")) {
                repliedEnquiry = EXMUnmarshaller.unmarshalEnquiry(ef, child);
            }
            else if (XMLHelperTools.hasTagName(child, "userAttributes")) {
                userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
            }

            child = XMLHelperTools.nextElement(child);
        }

        // Whether a savepoint element was present selects the factory overload; the other overload
        // receives no savepoint argument at all.
        if (savepoint != null) {
            return ref.createSimpleSessionContext(sessionID, savepoint, ebpIR, dataContext, activity, executionMode,
                    currentEnquiry, repliedEnquiry, userAttributes);
        }
        else {
            return ref.createSimpleSessionContext(sessionID, ebpIR, dataContext, activity, executionMode, currentEnquiry,
                    repliedEnquiry, userAttributes);
        }
    }

    /**
     * 
     * @param ref
     *            The used {@link RuntimeEnvironmentFactory}.
     * @param node
     *            The serialised {@link SerialisableDataContext}.
     * @return The deserialised {@link SerialisableDataContext}.
     * @throws IOException
     *             In case any bytes cannot be unmarshalled.
     */
    public static SerialisableDataContext unmarshalSerialisableDataContext(RuntimeEnvironmentFactory ref, Node node)
            throws IOException {

        // Layout is fixed: the read-only flag comes first by position, then the optional
        // inputParameters, then the optional outputParameters, each matched by tag.
        Node child = XMLHelperTools.getElement(node.getFirstChild());

        boolean isReadOnly = BasicUnmarshaller.unmarshalBoolean(child);
        // Advancing past the flag is required so that the tag check below sees the element after
        // it.
        child = XMLHelperTools.nextElement(child);

        Map<String, ProcessConstants.AdeptDataType> inputTypes;
        Map<String, Serializable> inputParameters;
        if (XMLHelperTools.hasTagName(child, "inputParameters")) {
            Pair<Map<String, ProcessConstants.AdeptDataType>, Map<String, Serializable>> parameters = CMNUnmarshaller
                .unmarshalParameterValues(child);
            inputTypes = parameters.getFirst();
            inputParameters = parameters.getSecond();

            // Advancing is done only when inputParameters existed, so an absent section lets the
            // same element be tested as outputParameters.
            child = XMLHelperTools.nextElement(child);
        }
        else {
            // A missing section becomes fresh, mutable empty HashMaps for both the types and the
            // values, never null.
            inputTypes = new HashMap<String, ProcessConstants.AdeptDataType>();
            inputParameters = new HashMap<String, Serializable>();
        }

        Map<String, ProcessConstants.AdeptDataType> outputTypes;
        Map<String, Serializable> outputParameters;
        if (XMLHelperTools.hasTagName(child, "outputParameters")) {
            Pair<Map<String, ProcessConstants.AdeptDataType>, Map<String, Serializable>> parameters = CMNUnmarshaller
                .unmarshalParameterValues(child);
            outputTypes = parameters.getFirst();
            // outputParameters is the last element read, so the cursor is not advanced here.
            outputParameters = parameters.getSecond();
        }
        else {
            outputTypes = new HashMap<String, ProcessConstants.AdeptDataType>();
            outputParameters = new HashMap<String, Serializable>();
        }

        return ref.createSerialisableDataContext(isReadOnly, inputTypes, inputParameters, outputTypes, outputParameters);
    }

    /**
     * 
     * @param node
     *            The serialised {@link ApplicationFailedException}.
     * @return The deserialised {@link ApplicationFailedException}.
     */
    public static ApplicationFailedException unmarshalApplicationFailedException(Node node) {

        // The message stays null unless a leading message element is present.
        String msg = null;
        Node child = XMLHelperTools.getElement(node.getFirstChild());
        if (XMLHelperTools.hasTagName(child, "message")) {
            msg = child.getTextContent();
            child = XMLHelperTools.nextElement(child);
        }

        // The state is read from whichever element follows the optional message, by position and
        // not by tag name.
        String state = child.getTextContent();
        child = XMLHelperTools.nextElement(child);

        // The error code is read by unmarshalInteger and widened to long for the constructor, so
        // values are limited to the int range.
        long errCode = BasicUnmarshaller.unmarshalInteger(child);

        return new ApplicationFailedException(msg, state, errCode);
    }

    /**
     * 
     * @param node
     *            The serialised {@link ApplicationEnvironmentException}.
     * @return The deserialised {@link ApplicationEnvironmentException}.
     */
    public static ApplicationEnvironmentException unmarshalApplicationEnvironmentException(Node node) {

        // As with the failed-application exception, the message is optional and only recognised as
        // the first child element.
        String msg = null;
        Node child = XMLHelperTools.getElement(node.getFirstChild());
        if (XMLHelperTools.hasTagName(child, "message")) {
            msg = child.getTextContent();
            child = XMLHelperTools.nextElement(child);
        }

        // Without a message, the first child element is read as the error code.
        long errCode = BasicUnmarshaller.unmarshalInteger(child);

        return new ApplicationEnvironmentException(msg, errCode);
    }
}
