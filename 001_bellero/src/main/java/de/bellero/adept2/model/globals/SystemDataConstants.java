package de.bellero.adept2.model.globals;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;

import java.util.UUID;

/**
 * Provides constants to access system data.
 * 
 * <p>
 * The following system data is supported:
 * <ul>
 * <li>{@link #IDENTIFIER_ID_TEMPLATE_SUPERVISOR_AGENT ID of the template supervisor agent}
 * <li>{@link #IDENTIFIER_ID_TEMPLATE_SUPERVISOR_ORGPOSITION ID of the template supervisor organizational position}
 * <li>{@link #IDENTIFIER_ID_INSTANCE_SUPERVISOR_AGENT ID of the instance supervisor agent}
 * <li>{@link #IDENTIFIER_ID_INSTANCE_SUPERVISOR_ORGPOSITION ID of the instance supervisor organizational position}
 * <li>{@link #IDENTIFIER_ID_INSTANCE_INITIATOR_AGENT ID of the instance initiator agent}
 * <li>{@link #IDENTIFIER_ID_INSTANCE_INITIATOR_ORGPOSITION ID of the instance initiator organizational position}
 * <li>{@link #IDENTIFIER_ID_NODE_PERFORMING_AGENT ID of a node's performing agent}
 * <li>{@link #IDENTIFIER_ID_NODE_PERFORMING_ORGPOSITION ID of a node's performing organizational position}
 * <li>{@link #IDENTIFIER_ID_INSTANCE_CREATION_DATE ID of the creation date of an instance}
 * <li>{@link #IDENTIFIER_ID_NODE_STAFF_ASSIGNMENT_RULE ID of a node's staff assignment rule}
 * <li>{@link #IDENTIFIER_ID_NODE_TERMINATION ID of a node's termination date}
 * <li>{@link #IDENTIFIER_ID_DATA_CONTEXT ID of a structure representing an aggregation of values of different data elements}
 * </ul>
 */
public final class SystemDataConstants
{
    /** {@link UUID} representing &quot;de.bellero.systemdata.TemplateSupervisorAgent&quot; */
    public static final UUID IDENTIFIER_ID_TEMPLATE_SUPERVISOR_AGENT = new UUID(81985529216486895L, 32932572349105940L);

    /** {@link UUID} representing &quot;de.bellero.systemdata.TemplateSupervisorOrgPosition&quot; */
    public static final UUID IDENTIFIER_ID_TEMPLATE_SUPERVISOR_ORGPOSITION = new UUID(81985529216486895L, 33013250307196948L);

    /** {@link UUID} representing &quot;de.bellero.systemdata.InstanceSupervisorAgent&quot; */
    public static final UUID IDENTIFIER_ID_INSTANCE_SUPERVISOR_AGENT = new UUID(81985529216486895L, 5910974584882964L);

    /** {@link UUID} representing &quot;de.bellero.systemdata.InstanceSupervisorOrgPosition&quot; */
    public static final UUID IDENTIFIER_ID_INSTANCE_SUPERVISOR_ORGPOSITION = new UUID(81985529216486895L, 5991652542973972L);

    /** {@link UUID} representing &quot;de.bellero.systemdata.InstanceInitiatorAgent&quot; */
    public static final UUID IDENTIFIER_ID_INSTANCE_INITIATOR_AGENT = new UUID(81985529216486895L, 4785074678040340L);

    /** {@link UUID} representing &quot;de.bellero.systemdata.InstanceInitiatorOrgPosition&quot; */
    public static final UUID IDENTIFIER_ID_INSTANCE_INITIATOR_ORGPOSITION = new UUID(81985529216486895L, 4865752636131348L);

    /** {@link UUID} of the creation date of an instance */
    public static final UUID IDENTIFIER_ID_INSTANCE_CREATION_DATE = new UUID(81985529216486895L, 8098128373171315L);

    /** {@link UUID} representing &quot;de.bellero.systemdata.NodePerformingAgent&quot; */
    public static final UUID IDENTIFIER_ID_NODE_PERFORMING_AGENT = new UUID(81985529216486895L, 37717646953187092L);

    /** {@link UUID} representing &quot;de.bellero.systemdata.NodePerformingOrgPosition&quot; */
    public static final UUID IDENTIFIER_ID_NODE_PERFORMING_ORGPOSITION = new UUID(81985529216486895L, 37798324911278100L);

    /** {@link UUID} representing &quot;de.bellero.systemdata.NodeStaffAssignmentRule&quot; */
    public static final UUID IDENTIFIER_ID_NODE_STAFF_ASSIGNMENT_RULE = new UUID(81985529216486895L, 37814060210001544L);

    /** {@link UUID} representing &quot;de.bellero.systemdata.NodeTerminationDate&quot; */
    public static final UUID IDENTIFIER_ID_NODE_TERMINATION = new UUID(81985529216486895L, 37725586147926276L);


    /** {@link UUID} representing &quot;de.bellero.systemdata.NodeID&quot; */
    public static final UUID IDENTIFIER_ID_NODE_ID = new UUID(-1L, 36028797018963997L);

    /** {@link UUID} representing &quot;de.bellero.systemdata.NodeIteration&quot; */
    public static final UUID IDENTIFIER_ID_NODE_ITERATION = new UUID(-1L, 36028797018963991L);

    /** {@link UUID} representing &quot;de.bellero.systemdata.IsActivity&quot; */
    public static final UUID IDENTIFIER_ID_IS_ACTIVITY = new UUID(-1L, 36028797018969370L);

    /** {@link UUID} representing &quot;de.bellero.systemdata.ExecutableComponentName&quot; */
    public static final UUID IDENTIFIER_ID_EC_NAME = new UUID(-1L, 36028797022915214L);

    /** {@link UUID} representing &quot;de.bellero.systemdata.ActivityTypeID&quot; */
    public static final UUID IDENTIFIER_ID_EBP_TYPE = new UUID(-1L, 38966692088381469L);

    /** {@link UUID} representing &quot;de.bellero.systemdata.NodeName&quot; */
    public static final UUID IDENTIFIER_ID_NODE_NAME = new UUID(-1L, 2251799813704334L);

    /** {@link UUID} representing &quot;de.bellero.systemdata.TemplateID&quot; */
    public static final UUID IDENTIFIER_ID_TEMPLATE_ID = new UUID(-1L, 31525197391593501L);

    /** {@link UUID} representing &quot;de.bellero.systemdata.TemplateName&quot; */
    public static final UUID IDENTIFIER_ID_TEMPLATE_NAME = new UUID(-1L, 1970324836993678L);

    /** {@link UUID} representing &quot;de.bellero.systemdata.InstanceID&quot; */
    public static final UUID IDENTIFIER_ID_INSTANCE_ID = new UUID(-1L, 4503599627370525L);

    /** {@link UUID} representing &quot;de.bellero.systemdata.InstanceLogID&quot; */
    public static final UUID IDENTIFIER_ID_INSTANCE_LOG_ID = new UUID(-1L, 4503599627372317L);

    /** {@link UUID} representing &quot;de.bellero.systemdata.InstanceName&quot; */
    public static final UUID IDENTIFIER_ID_INSTANCE_NAME = new UUID(-1L, 4503599627389582L);

    /** {@link UUID} representing &quot;de.bellero.systemdata.DataContext&quot; */
    public static final UUID IDENTIFIER_ID_DATA_CONTEXT = new UUID(-1L, 61495685543394919L);

    /** {@link UUID} representing &quot;de.bellero.systemdata.ActivityErrorCode&quot; */
    public static final UUID IDENTIFIER_ID_ACTIVITY_ERROR_CODE = new UUID(-1L, 38966754499674334L);

    /** {@link UUID} representing &quot;de.bellero.systemdata.ActivityErrorState&quot; */
    public static final UUID IDENTIFIER_ID_ACTIVITY_ERROR_STATE = new UUID(-1L, 38966754499983998L);

    /** {@link UUID} representing &quot;de.bellero.systemdata.ActivityErrorMessage&quot; */
    public static final UUID IDENTIFIER_ID_ACTIVITY_ERROR_MESSAGE = new UUID(-1L, 38966754499645013L);

    /** {@link UUID} representing &quot;de.bellero.systemdata.ActivityErrorCount&quot; */
    public static final UUID IDENTIFIER_ID_ACTIVITY_ERROR_COUNT = new UUID(-1L, 38966754500083799L);

    /**
     * Runs once when the class is initialised and binds each UUID to its name in SystemIdentifier.
     * It has to stay below the UUID fields: static initialisers run in source order, and reading a
     * static field by its simple name before its declaration does not compile.
     */
    static
    {
        // Each name here matches the one in the Javadoc of its constant, so a renamed or
        // renumbered identifier needs both places changed together.
        SystemIdentifier.register(IDENTIFIER_ID_TEMPLATE_SUPERVISOR_AGENT, "de.bellero.systemdata.TemplateSupervisorAgent", "");
        SystemIdentifier.register(IDENTIFIER_ID_TEMPLATE_SUPERVISOR_ORGPOSITION, "de.bellero.systemdata.TemplateSupervisorOrgPosition", "");
        SystemIdentifier.register(IDENTIFIER_ID_INSTANCE_SUPERVISOR_AGENT, "de.bellero.systemdata.InstanceSupervisorAgent", "");
        SystemIdentifier.register(IDENTIFIER_ID_INSTANCE_SUPERVISOR_ORGPOSITION, "de.bellero.systemdata.InstanceSupervisorOrgPosition", "");
        SystemIdentifier.register(IDENTIFIER_ID_INSTANCE_INITIATOR_AGENT, "de.bellero.systemdata.InstanceInitiatorAgent", "");
        SystemIdentifier.register(IDENTIFIER_ID_INSTANCE_INITIATOR_ORGPOSITION, "de.bellero.systemdata.InstanceInitiatorOrgPosition", "");
        SystemIdentifier.register(IDENTIFIER_ID_NODE_PERFORMING_AGENT, "de.bellero.systemdata.NodePerformingAgent", "");
        SystemIdentifier.register(IDENTIFIER_ID_NODE_PERFORMING_ORGPOSITION, "de.bellero.systemdata.NodePerformingOrgPosition", "");
        SystemIdentifier.register(IDENTIFIER_ID_NODE_STAFF_ASSIGNMENT_RULE, "de.bellero.systemdata.NodeStaffAssignmentRule", "");
        SystemIdentifier.register(IDENTIFIER_ID_NODE_TERMINATION, "de.bellero.systemdata.NodeTerminationDate", "");
        SystemIdentifier.register(IDENTIFIER_ID_NODE_ID, "de.bellero.systemdata.NodeID", "");
        SystemIdentifier.register(IDENTIFIER_ID_NODE_ITERATION, "de.bellero.systemdata.NodeIteration", "");
        SystemIdentifier.register(IDENTIFIER_ID_IS_ACTIVITY, "de.bellero.systemdata.IsActivity", "");
        SystemIdentifier.register(IDENTIFIER_ID_EC_NAME, "de.bellero.systemdata.ExecutableComponentName", "");
        SystemIdentifier.register(IDENTIFIER_ID_EBP_TYPE, "de.bellero.systemdata.ActivityTypeID", "");
        SystemIdentifier.register(IDENTIFIER_ID_NODE_NAME, "de.bellero.systemdata.NodeName", "");
        SystemIdentifier.register(IDENTIFIER_ID_TEMPLATE_ID, "de.bellero.systemdata.TemplateID", "");
        SystemIdentifier.register(IDENTIFIER_ID_TEMPLATE_NAME, "de.bellero.systemdata.TemplateName", "");
        SystemIdentifier.register(IDENTIFIER_ID_INSTANCE_ID, "de.bellero.systemdata.InstanceID", "");
        SystemIdentifier.register(IDENTIFIER_ID_INSTANCE_LOG_ID, "de.bellero.systemdata.InstanceLogID", "");
        SystemIdentifier.register(IDENTIFIER_ID_INSTANCE_NAME, "de.bellero.systemdata.InstanceName", "");
        SystemIdentifier.register(IDENTIFIER_ID_DATA_CONTEXT, "de.bellero.systemdata.DataContext", "");
        SystemIdentifier.register(IDENTIFIER_ID_ACTIVITY_ERROR_CODE, "de.bellero.systemdata.ActivityErrorCode", "");
        SystemIdentifier.register(IDENTIFIER_ID_ACTIVITY_ERROR_STATE, "de.bellero.systemdata.ActivityErrorState", "");
        SystemIdentifier.register(IDENTIFIER_ID_ACTIVITY_ERROR_MESSAGE, "de.bellero.systemdata.ActivityErrorMessage", "");
        SystemIdentifier.register(IDENTIFIER_ID_ACTIVITY_ERROR_COUNT, "de.bellero.systemdata.ActivityErrorCount", "");
    }

    /**
     * Private so the class only serves as a holder of constants.
     */
    private SystemDataConstants()
    {
        // do nothing
    }

    /** Name of user defined type {@code Data Context} */
    public static final String UDT_NAME_DATA_CONTEXT = "Data Context";

    /** Name of user defined type {@code LocalisationData} */
    public static final String UDT_NAME_LOCALISATION_DATA = "LocalisationData";

    /** Name of user defined type {@code container} */
    public static final String UDT_NAME_CONTAINER = "container";

    /** Name of user defined type {@code subtable} */
    public static final String UDT_NAME_SUBTABLE = "subtable";

    /** Name of user defined type {@code File} */
    public static final String UDT_NAME_FILE = "File";

    /** Name of user defined type {@code FileUDT} */
    public static final String UDT_NAME_FILE_UDT = "FileUDT";

    /**
     * The UDT name for lists prior to the introduction of agnostic representation using AF type and UDT name. See also
     * {@link DataElementConstants#STREAM_LIST_UDT} and {@link DataElementConstants#TABLE_LIST_UDT}.
     * 
     * @deprecated
     */
    @Deprecated
    public static final String UDT_NAME_LIST_UDT = "List";

    /**
     * The pattern for UDT names for lists prior to the introduction of agnostic representation using AF type and UDT name.
     * See also {@link DataElementConstants#STREAM_LIST_UDT} and {@link DataElementConstants#TABLE_LIST_UDT}.
     * 
     * @deprecated
     */
    @Deprecated
    public static final String UDT_NAME_PATTERN_LIST_UDT = UDT_NAME_LIST_UDT + "<%s>";

    /**
     * The UDT name for serialised lists
     * 
     * @deprecated
     */
    @Deprecated
    public static final String UDT_NAME_SER_LIST = "java.util.List";

    /**
     * The pattern for UDT names for serialised lists
     * 
     * @deprecated
     */
    @Deprecated
    public static final String UDT_NAME_PATTERN_SER_LIST = UDT_NAME_SER_LIST + "<%s>";

    /**
     * Determines whether a UDT reference is a list data element.
     * 
     * @param udtName
     *        the UDT reference
     * @return <code>true</code>, iff {@code udtName} is a list UDT
     */
    public static boolean isListUdt(String udtName)
    {
        // Any non-null name starting with "List" counts. "List<INTEGER>" gives true, while
        // "java.util.List<INTEGER>" gives false because it starts with "java". Null gives false
        // instead of throwing.
        return null != udtName && udtName.startsWith(UDT_NAME_LIST_UDT);
    }

    /**
     * Creates the UDT name for a list structure for a simple data type. Examples:
     * <ul>
     * <li>{@link AdeptDataType#INTEGER} -&gt; &quot;List&lt;INTEGER&gt;&quot;
     * <li>{@link AdeptDataType#DOUBLE} -&gt; &quot;List&lt;DOUBLE&gt;&quot;
     * <li>{@link AdeptDataType#STRING} -&gt; &quot;List&lt;STRING&gt;&quot;
     * <li>{@link AdeptDataType#USERDEFINED} -&gt; &quot;List&lt;USERDEFINED&gt;&quot;
     * </ul>
     * This works for every simple {@linkplain AdeptDataType type} except for {@link AdeptDataType#USERDEFINED} where a
     * concrete UDT is given.
     * 
     * @param innerType
     *        type of the list
     * @return the UDT name to be given to the {@link AdeptDataType#GENERIC} content of the {@link AbstractDataElement}
     * @see #getInnerType(String)
     */
    public static final String getUdtNameListUdtOfSimpleType(AdeptDataType innerType)
    {
        // The %s placeholder takes the string form of the type. A null type yields "List<null>",
        // which getInnerType rejects because "null" names no AdeptDataType constant.
        return String.format(SystemDataConstants.UDT_NAME_PATTERN_LIST_UDT, innerType);
    }

    /**
     * Creates the UDT name for a list structure for a complex data type. Examples:
     * <ul>
     * <li>&quot;foo::bar&quot; -&gt; &quot;List&lt;USERDEFINED,foo::bar&gt;&quot;
     * <li>&quot;some::other::context&quot; -&gt; &quot;List&lt;USERDEFINED,some::other::context&gt;&quot;
     * </ul>
     * This works for any UDT name or the empty reference (if {@code innerType} is {@code null}, or empty).
     * 
     * @param innerType
     *        the UDT reference
     * @return the UDT name to be given to the {@link AdeptDataType#GENERIC} content of the {@link AbstractDataElement}
     * @see #getInnerType(String)
     */
    public static final String getUdtNameListUdtOfUdt(String innerType)
    {
        // A named UDT goes after "USERDEFINED,", e.g. "foo::bar" gives
        // "List<USERDEFINED,foo::bar>". Without a value only the bare type is used,
        // "List<USERDEFINED>", which getInnerType reads back as USERDEFINED with a null UDT name.
        return String.format(SystemDataConstants.UDT_NAME_PATTERN_LIST_UDT, //
                StringTools.hasValue(innerType) ? String.format("%s,%s", AdeptDataType.USERDEFINED.name(), innerType)
                        : AdeptDataType.USERDEFINED.name());
    }

    /**
     * Determines whether a UDT reference is a serialised list data element.
     * 
     * @param udtName
     *        the UDT reference
     * @return <code>true</code>, iff {@code udtName} is a serialised list UDT
     */
    public static boolean isSerialisedList(final String udtName)
    {
        // Same prefix rule as isListUdt, but for "java.util.List"; "List<INTEGER>" gives false
        // here.
        return null != udtName && udtName.startsWith(UDT_NAME_SER_LIST);
    }

    /**
     * Creates the UDT name for a serialised list structure for a simple data type. Examples:
     * <ul>
     * <li>{@link AdeptDataType#INTEGER} -&gt; &quot;java.util.List&lt;INTEGER&gt;&quot;
     * <li>{@link AdeptDataType#DOUBLE} -&gt; &quot;java.util.List&lt;DOUBLE&gt;&quot;
     * <li>{@link AdeptDataType#STRING} -&gt; &quot;java.util.List&lt;STRING&gt;&quot;
     * <li>{@link AdeptDataType#USERDEFINED} -&gt; &quot;java.util.List&lt;USERDEFINED&gt;&quot;
     * </ul>
     * This works for every simple {@linkplain AdeptDataType type} except for {@link AdeptDataType#USERDEFINED} where a
     * concrete UDT is given.
     * 
     * @param innerType
     *        type of the serialised list
     * @return the UDT name to be given to the {@link AdeptDataType#GENERIC} content of the {@link AbstractDataElement}
     * @see #getInnerType(String)
     */
    public static final String getUdtNameListOfSimpleType(final AdeptDataType innerType)
    {
        // Same layout as the "List" form with a different prefix, so getInnerType reads both forms
        // alike.
        return String.format(SystemDataConstants.UDT_NAME_PATTERN_SER_LIST, innerType);
    }

    /**
     * Creates the UDT name for a serialised list structure for a complex data type. Examples:
     * <ul>
     * <li>&quot;foo::bar&quot; -&gt; &quot;java.util.List&lt;USERDEFINED,foo::bar&gt;&quot;
     * <li>&quot;some::other::context&quot; -&gt; &quot;java.util.List&lt;USERDEFINED,some::other::context&gt;&quot;
     * </ul>
     * This works for any UDT name or the empty reference (if {@code innerType} is {@code null}, or empty).
     * 
     * @param innerType
     *        the UDT reference
     * @return the UDT name to be given to the {@link AdeptDataType#GENERIC} content of the {@link AbstractDataElement}
     * @see #getInnerType(String)
     */
    public static final String getUdtNameListOfUdt(final String innerType)
    {
        // Same layout as getUdtNameListUdtOfUdt, e.g. "foo::bar" gives
        // "java.util.List<USERDEFINED,foo::bar>".
        return String.format(SystemDataConstants.UDT_NAME_PATTERN_SER_LIST, //
                StringTools.hasValue(innerType) ? String.format("%s,%s", AdeptDataType.USERDEFINED.name(), innerType)
                        : AdeptDataType.USERDEFINED.name());
    }

    /**
     * Extracts the type information of the inner elements of lists (also serialised lists).
     * 
     * @param udtName
     *        the UDT reference
     * @return <b>null</b> if <code>udtName</code> is not a (serialised) list; if <code>udtName</code> is too short to
     *         contain inner type information, a pair of two <b>null</b> values; otherwise the valid pair is given, and if
     *         the type part of this pair equals to {@link AdeptDataType#USERDEFINED}, then the UDT name is the second
     *         part of the pair, otherwise it is <b>null</b>
     */
    public static Pair<AdeptDataType, String> getInnerType(final String udtName)
    {
        // Unlike isListUdt and isSerialisedList, a null udtName is not tested and fails with a
        // NullPointerException at the first startsWith call.
        Pair<AdeptDataType, String> ret = null;

        // Stays 0 for any name that is neither kind of list, which makes the method return null.
        int prefix = 0;
        if (udtName.startsWith(UDT_NAME_LIST_UDT))
            // + 1 for '<' to ensure that the recognised prefix is followed by a structure reflecting the inner type
            prefix = UDT_NAME_LIST_UDT.length() + 1;
        else if (udtName.startsWith(UDT_NAME_SER_LIST))
            // + 1 for '<' to ensure that the recognised prefix is followed by a structure reflecting the inner type
            prefix = UDT_NAME_SER_LIST.length() + 1;

        // The prefix length includes the '<': 5 for "List<" and 15 for "java.util.List<".
        if (prefix > 0)
        {
            AdeptDataType adt = null;
            String innerUdtName = null;

            // A name ending at or before the '<', such as "List" or "List<", still yields a pair,
            // but with both parts null. Otherwise the last character is dropped without checking
            // that it is '>', so "List<INTEGER>" leaves "INTEGER".
            if (prefix < udtName.length())
            {
                // - 1 for '>' to ensure that the recognised suffix is preceded by a structure reflecting the inner type
                innerUdtName = udtName.substring(prefix, udtName.length() - 1);

                // The comma marks a named UDT. "USERDEFINED,foo::bar" becomes USERDEFINED with
                // "foo::bar" after cutting the 12 characters of "USERDEFINED,". A bare
                // "USERDEFINED" falls to the else branch and keeps a null name.
                if (innerUdtName.startsWith(AdeptDataType.USERDEFINED + ","))
                {
                    adt = AdeptDataType.USERDEFINED;
                    innerUdtName = innerUdtName.substring(AdeptDataType.USERDEFINED.name().length() + 1);
                }
                else
                {
                    // Text that names no AdeptDataType constant makes valueOf throw
                    // IllegalArgumentException, so a malformed inner part does not yield a pair.
                    adt = AdeptDataType.valueOf(innerUdtName);
                    innerUdtName = null;
                }
            }
            // For a list the pair is always returned, even when both parts are null; only names
            // that are not lists give null.
            ret = new Pair<>(adt, innerUdtName);
        }

        return ret;
    }
}
