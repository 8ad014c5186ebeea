/*
 * Holds XML element and attribute names, plus two namespace strings, as public static final String
 * constants grouped by the part of the model they describe, with no methods or state. Every value
 * is a literal, so each field is a compile-time constant that the Java compiler copies into any
 * class that reads it. A changed value takes effect in such a class only after that class is
 * recompiled. Several fields carry the same string, such as "name", "description", "type" and
 * "isOptional", so a value met in XML does not by itself tell which constant produced it.
 */
package de.bellero.adept2.model.globals;

/**
 * XML tags and values
 */
public class XMLConstants
{

    // ///////////////////////////////////////////////////////
    //
    // Namespace URIs
    //
    // ///////////////////////////////////////////////////////
    public static final String schemaNamespace = "http://www.w3.org/2001/XMLSchema-instance";
    /**
     * The two namespace strings are the only URIs here; all other constants are bare local names.
     */
    public static final String processModelNS = "http://www.vendor.example/adept2/processmodel";

    public static final String staffAssignmentRule = "staffAssignmentRule";
    public static final String isNull = "isNull";
    public static final String id = "id";

    // ///////////////////////////////////////////////////////
    //
    // EBPrototypes & ExecutableComponents
    //
    // ///////////////////////////////////////////////////////

    // Elements in executable component package
    public static final String classPaths = "classPaths";
    /**
     * classPath is the singular of classPaths, the same container-and-item pairing used by
     * userAttributes and userAttribute, inputParameters and inputParameter, and outputParameters
     * and outputParameter.
     */
    public static final String classPath = "classPath";
    public static final String isSingleton = "isSingleton";
    public static final String classLoaderUsage = "classLoaderUsage";
    public static final String systemComponent = "systemComponent";
    public static final String supportsViewOnly = "supportsViewOnly";
    public static final String supportsTestExecution = "supportsTestExecution";

    // Attributes & Elements in EBPrototype & ExecutableComponent (basic)
    public static final String iconID = "iconID";
    public static final String configurationDescription = "configurationDescription";
    // ecName is type independent attribute (used in EC- & EBP-Package) & employed as attribute in ebPrototype
    public static final String ecName = "ecName";

    // Attributes & Elements in EBPrototype
    public static final String operationName = "operationName";
    public static final String activityName = "activityName";
    /**
     * Same string as parameterDescription; editing one value leaves the other unchanged.
     */
    public static final String description = "description";

    // Elements in ExecutableComponent
    public static final String implementationClass = "implementationClass";

    // Elements in configuration
    public static final String configurationName = "configurationName";
    public static final String parameterChangePolicy = "parameterChangePolicy";
    public static final String configuration = "configuration";
    public static final String testConfiguration = "testConfiguration";
    /**
     * In this group the Java names and the strings differ, as confEntry is written as
     * "configurationEntry" and confIsFixed as "fixed", so search by the string value when tracing
     * a tag back to its constant.
     */
    public static final String confEntry = "configurationEntry";
    public static final String confIsFixed = "fixed";
    public static final String confFromParameter = "fromParameter";
    public static final String confFromConfiguration = "fromConfiguration";
    public static final String confEntryDataType = "dataType";
    /**
     * Same string as parameterIsOptional.
     */
    public static final String confEntryIsOptional = "isOptional";
    public static final String confEntryRestriction = "restriction";

    // Attributes in EBPrototype & ExecutableComponent
    public static final String name = "name";

    // Attributes & Elements in ExecutableComponent
    public static final String ecd = "ecd";
    public static final String operation = "operation";

    // //////////////////////////////////////////////////////
    //
    //
    // Additional info (reference to entity in system like id of ebPrototype)
    //
    //
    // //////////////////////////////////////////////////////
    public static final String origin = "origin";

    // //////////////////////////////////////////////////////
    //
    //
    // Plugin data (arbitrary data by ASPs)
    //
    //
    // //////////////////////////////////////////////////////

    public static final String pluginDataContainer = "pluginDataContainer";
    public static final String pluginData = "pluginData";
    public static final String pluginDataExtensionPoint = "extensionPoint";
    public static final String pluginDataPluginID = "pluginID";
    public static final String pluginDataEntry = "pluginDataEntry";
    /**
     * Repeats "name", the value also held by name, userAttributeName and parameterName.
     */
    public static final String pluginDataName = "name";


    // //////////////////////////////////////////////////////
    //
    //
    // User-defined attribute definitions
    // (Elements & Attributes used for tag "userAttribute")
    //
    //
    // //////////////////////////////////////////////////////

    // Elements
    public static final String userAttributes = "userAttributes";
    public static final String userAttribute = "userAttribute";

    // Attributes
    public static final String userAttributeName = "name";

    // //////////////////////////////////////////////////////
    //
    //
    // Parameter definitions
    // (Elements & Attributes used for tag "parameter")
    //
    //
    // //////////////////////////////////////////////////////

    // Attributes & Elements
    public static final String parameterName = "name";
    public static final String parameterDescription = "description";
    public static final String parameterType = "type"; // form: <base type>,<udtName>, if <base type>==USERDEFINED
    public static final String udtName = "udtName";
    public static final String parameterIdentifierID = "identifierID";
    public static final String parameterAccessType = "accessType";
    public static final String parameterIsOptional = "isOptional";
    public static final String parameterIsVirtual = "isVirtual";
    /**
     * Written as "indexed", without the "is" prefix that the neighbouring flags isOptional,
     * isVirtual, isFailure, isFormEnabled and isStreamReplaceable keep in their strings.
     */
    public static final String parameterIsIndexed = "indexed";
    public static final String parameterIsFailure = "isFailure";
    public static final String parameterIsFormEnabled = "isFormEnabled";
    public static final String parameterIsStreamReplaceable = "isStreamReplaceable";
    public static final String parameterDeveloperDescription = "developerDescription";
    public static final String parameterDefaultValue = "defaultValue";

    // //////////////////////////////////////////////////////
    //
    //
    // Execution Control definitions
    //
    //
    // //////////////////////////////////////////////////////

    public static final String executionControlProperties = "executionControlProperties";
    public static final String ecpIsResettable = "isResettable";
    public static final String ecpIsSuspensible = "isSuspensible";
    public static final String ecpIsClosable = "isClosable";

    public static final String guiContextID = "guiContextID";

    // //////////////////////////////////////////////////////
    //
    //
    // Embedded Subprocess definitions
    //
    //
    // //////////////////////////////////////////////////////

    // //////////////////////////////////////////////////////
    // Parameter mapping
    // //////////////////////////////////////////////////////
    public static final String inputParameters = "inputParameters";
    public static final String inputParameter = "inputParameter";
    public static final String outputParameters = "outputParameters";
    public static final String outputParameter = "outputParameter";

    // //////////////////////////////////////////////////////
    // Embedded subprocess instance reference
    // //////////////////////////////////////////////////////
    public static final String ebpInstanceReference = "ebpInstanceReference";
    /**
     * These strings do not echo their Java names: the instance, log, template, node and iteration
     * fields become "parentInstanceID", "parentInstanceLogId", "baseTemplateID", "parentNodeID"
     * and "parentIteration". The casing of "ID" and "Id" differs between the first two strings and
     * must be matched exactly.
     */
    public static final String ebpIRinstanceID = "parentInstanceID";
    public static final String ebpIRinstanceLogId = "parentInstanceLogId";
    public static final String ebpIRtemplateID = "baseTemplateID";
    public static final String ebpIRnodeID = "parentNodeID";
    public static final String ebpIRiteration = "parentIteration";
    /**
     * Shares "type" with parameterType, the attribute that carries the base-type-and-udtName form.
     */
    public static final String ebpIRtype = "type";
    public static final String ebpIRexecutionManagerURIs = "executionManagerURIs";
    public static final String ebpIRruntimeManagerURIs = "runtimeManagerURIs";
    public static final String ebpIRuri = "uri";

    // //////////////////////////////////////////////////////
    // Qualified agent
    // //////////////////////////////////////////////////////
    public static final String qualifiedAgent = "qualifiedAgent";
    /**
     * The strings drop the "qualified" prefix, so qualifiedAgentID is written as "agentID" and
     * qualifiedOrgPositionName as "orgPositionName".
     */
    public static final String qualifiedAgentID = "agentID";
    public static final String qualifiedAgentName = "agentName";
    public static final String qualifiedOrgPositionID = "orgPositionID";
    public static final String qualifiedOrgPositionName = "orgPositionName";
    /**
     * The qa prefix exists only in Java; the strings are "locale" and "userSessionID".
     */
    public static final String qaLocale = "locale";
    public static final String qaUserSessionID = "userSessionID";
}
