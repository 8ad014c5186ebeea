package de.bellero.adept2.model.globals;

import java.util.ResourceBundle;

public class WorklistConstants
{
    /**
     * Usually, worklist items are only delivered if the query uni works. If the TLPs can not be answered, the very same
     * query is performed with a setting switching off all escalations. The resulting dataset will included the
     * information that it has been escalated - e.g., to put them into a warning box.
     */
    public final static String ESCALATED_DUE_TO_PROBLEMS = "EscalatedDueToProblems";

    /**
     * Modes how a client may get notified about worklist changes
     *
     */
    public static abstract class UpdateMode
    {
        /**
         * Updates are triggered by the engine itself, and the engine actively pushes them to the clients. A push avoids
         * naming clients behind a fire wall.
         */
        public final static String PUSH = "PUSH";

        /**
         * Updates are not pushed to the client, rather all changes are collected within a table. Clients may query this
         * table from time to time to detect changes. This option may as well avoid a mail storm, if frequent minor
         * changes occured.
         */
        public final static String POLL = "POLL";
    }

    /**
     * Rough-grained categories of worklist item priority. Consecutive items have a distance of 1000 in their associated
     * value. All values are propagated via TLPs to the worklist query engine of the worklist service, to enable
     * <em>soft practices</em> for interactive applications.
     */
    public enum Priority
    {
        /**
         * Default value
         */
        NOT_SET(0),

        /**
         * The worklist item is currently not actionable.
         */
        ON_HOLD(1000),

        /**
         * Very low priority.
         */
        VERY_LOW(2000),

        /** Low priority */
        LOW(3000),

        /** the default priority of active work list items */
        NORMAL(4000),

        /** High priority */
        HIGH(5000),

        /** Actions of this priority should be handled right now. */
        URGENT(6000),

        /** A priority reserved to socio-technical systems where the human should be really interrupted. */
        ACTION_REQUIRED(7000), //
        /**
         * New members go before this semicolon. Their values must ascend in declaration order,
         * 1000 apart, because toString maps a value to a name purely by counting steps of 1000.
         */
        ;

        private int priority;

        /**
         * Creates a member with given priority.
         * 
         * @param priority
         *        value to be associated with this member
         */
        private Priority(int priority)
        {
            this.priority = priority;
        }

        /**
         * @return priority value associated with this member
         */
        public int getPriority()
        {
            return priority;
        }

        /**
         * Converts given priority into a human-readable format.
         * 
         * @param bundle
         *        if it is <b>null</b> currently the default language (English) is used, otherwise it is used to look up
         *        the localisations of the enum members with &quot;name()&quot; as the key
         * @param priority
         *        the priority
         * @return more human-friendly representation of {@code priority}
         */
        public static String toString(ResourceBundle bundle, int priority)
        {
            // Index i stands for the value i * 1000, so this order must match the members'
            // declaration order.
            String[] myNames = { "not set", "on hold", "very low", "low", "normal", "high", "urgent", "action required" };

            if (null != bundle)
            {
                // The keys are the member names. A bundle lacking one of them throws
                // MissingResourceException; a partial bundle is never mixed with the English
                // defaults.
                myNames = new String[] { bundle.getString(NOT_SET.name()), bundle.getString(ON_HOLD.name()),
                        bundle.getString(VERY_LOW.name()), bundle.getString(LOW.name()), bundle.getString(NORMAL.name()),
                        bundle.getString(HIGH.name()), bundle.getString(URGENT.name()), bundle.getString(ACTION_REQUIRED.name()) };
            }

            // Anything above 7000 gets "> " plus the top name, e.g. 7500 gives "> action
            // required".
            if (priority > ACTION_REQUIRED.getPriority())
                return "> " + myNames[7];
            else
            {
                // Each pass subtracts 1000 and takes the next name until remaining turns negative,
                // so a value maps to the highest member at or below it. For example, 0 gives "not
                // set", 4500 gives "normal" and 7000 gives "action required". A negative value
                // skips the loop and gives "< not set".
                int remaining = priority;

                String res = "";
                int cur = 0;
                while (remaining >= 0 && cur < 8)
                {
                    remaining -= 1000;
                    res = myNames[cur];
                    cur++;
                }
                if (remaining > 0)
                {
                    if (cur > 0)
                        res = res + " < " + myNames[cur];
                    else
                        res = "< " + myNames[0];
                }
                else if (cur == 0)
                    res = "< " + myNames[0];

                return res;
            }
        }

        /**
         * Creates the array of localised names for the enum values based on the language setting of the given resource
         * bundle.
         * 
         * @param bundle
         *        if it is <b>null</b> currently the default language (English) is used
         * @return array of localised names
         */
        public static String[] valueLabels(ResourceBundle bundle)
        {
            // Every member value is an exact multiple of 1000, so each label is the plain name of
            // that member, in declaration order.
            String[] res = new String[values().length];
            for (int i = 0; i < values().length; i++)
                res[i] = toString(bundle, values()[i].getPriority());
            return res;
        }
    }

    /**
     * Status of a worklist item
     */
    public enum WorklistItemState
    {
        /** Available in the worklists of eligible agents */
        AVAILABLE,
        /** Assigned to an agent */
        ASSIGNED,
        /** Work started by an agent */
        STARTED,
        /** SUSPENDED by an agent */
        SUSPENDED,
        /** Enquired by an agent */
        ENQUIRED
    }

    /**
     * How much should be updated
     */
    public enum WorklistItemUpdateType
    {
        /**
         * change at a given database ID (may result in invalid client data)
         */
        CHANGED,
        /**
         * add a new item to the client (may result in ghost items)
         */
        ADDED,
        /**
         * remove given item from client (may result in worklist staying behind although having been completed)
         */
        REMOVED,

        /**
         * as ADDED or CHANGED for the items of an instance with given instance ID.
         */
        ADDED_OR_CHANGED,

        /**
         * as REMOVED by keep the instance level informaton
         */
        REMOVED_OR_NOTHING;

        /**
         * Use the most precise feedback
         * 
         * @return hard update types
         */
        public static WorklistItemUpdateType[] hardUpdateTypes()
        {
            // A new array per call, so a caller may change it without affecting other callers.
            return new WorklistItemUpdateType[] { ADDED, CHANGED, REMOVED };
        }

        /**
         * Use general update mechanisms
         * 
         * @return soft update types
         */
        public static WorklistItemUpdateType[] softUpdateTypes()
        {
            return new WorklistItemUpdateType[] { ADDED_OR_CHANGED, REMOVED_OR_NOTHING };
        }
    }

    /**
     * A worklist may contain items referencing different types of activities.
     */
    public final static class ActivityReferenceTypes
    {
        /**
         * Reference to a node of an ongoing instance or a node template.
         */
        public final static String ADEPT2Activity = "de.bellero.ADEPT2ActivityReference";

        /**
         * Reference to an activity of an LWF ongoing instance.
         */
        public final static String LWPActivity = "de.bellero.LWPActivityReference";

        /**
         * Reference to an ongoing TLPInstance. Such a worklist item will be completed, if the referenced TLPInstance
         * terminates.
         */
        public final static String TLPInstance = "de.bellero.TLPInstanceReference";

        /** Reference to an activity group */
        public final static String ActivityGroupReference = "de.bellero.ActivityGroupReference";

        /**
         * Private so the class only serves as a holder of constants.
         */
        private ActivityReferenceTypes()
        {
            // avoid instantiation
        }
    }

    /**
     * Distribution service distributes a worklist item to a set of agents. Therefore it makes use of a pre-selection
     * algorithm. All those agents may receive the item, if appropriate, or the the item may be assigned based on a
     * current workload criterion to a single agent.
     */
    public enum DistributionMethod
    {
        /** Distribute the task to all involved agents */
        ALL,

        /** Assign to one agent being next in the sequence of possible agents */
        ROUND_ROBIN,

        /** Assign to the weakest agent */
        LOAD_BALANCING
    }
}
