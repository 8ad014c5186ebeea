/*
 * Builds, once at class load, the fixed SQL text for reading and changing configuration rows of
 * one table, keyed by a namespace plus optional ecName, operationName and activityName. Each get
 * or set variant differs only in whether a name column is matched by a bound parameter or must be
 * NULL, so callers pick the variant matching the names they hold and bind the namespace first,
 * then the names in that order.
 */
package de.bellero.adept2.core.globalprovider.defaultimplementation.sql;

/**
 * Provides constants used in the SQL implementation.
 *
 */
final class Constants {

    /**
     * Table name
     */
    static final String TABLE = "GC_Configurations";

    /**
     * ID Sequence name
     */
    static final String ID_SEQ = "GC_ConfID";

    static final int RS_FETCH_SIZE_NAMESPACES = 50;

    static final int RS_FETCH_SIZE_CONFIGURATIONS = 50;

    /**
     * Column names used in the queries
     */
    static final class Columns {

        static final String ID = "ID_";

        static final String NAMESPACE = "namespace";

        static final String EC_NAME = "ecName";

        static final String OP_NAME = "operationName";

        static final String ACTIVITY_NAME = "activityName";

        static final String CONFIGURATION = "configuration";

        static final String TEST_CONFIGURATION = "testConfiguration";

        private Columns() {
        }
    }

    /**
     * Prepared statements.
     */
    static final class Queries {

        /**
         * Reuses positional argument 1 for both the selected and the ordered column, giving
         * "SELECT DISTINCT namespace FROM GC_Configurations ORDER BY namespace".
         */
        static final String getNamespaces = String.format(
            "SELECT DISTINCT %1$s FROM %2$s ORDER BY %1$s", Columns.NAMESPACE, TABLE);

        /**
         * Here only the namespace is bound; each following variant turns one more name, from
         * ecName inward, into "= ?", so getConfiguration_op takes three parameters.
         */
        static final String getConfiguration = GET_CONF("IS NULL", "IS NULL", "IS NULL");

        static final String getConfiguration_ecd = GET_CONF("= ?", "IS NULL", "IS NULL");

        static final String getConfiguration_op = GET_CONF("= ?", "= ?", "IS NULL");

        static final String getConfiguration_act = GET_CONF("= ?", "= ?", "= ?");

        /**
         * Appends each condition after its column; for example ("= ?", "IS NULL", "IS NULL")
         * yields "... WHERE namespace = ? AND ecName = ? AND operationName IS NULL AND
         * activityName IS NULL".
         */
        private static String GET_CONF(String ecName, String opName, String actName) {

            return String.format("SELECT %s, %s FROM %s WHERE %s = ? AND %s %s AND %s %s AND %s %s",

            Columns.CONFIGURATION, Columns.TEST_CONFIGURATION, TABLE,

            Columns.NAMESPACE,

            Columns.EC_NAME, ecName,

            Columns.OP_NAME, opName,

            Columns.ACTIVITY_NAME, actName);
        }

        static final String setConfiguration = SET_CONF("IS NULL", "IS NULL", "IS NULL");

        static final String setConfiguration_ecd = SET_CONF("= ?", "IS NULL", "IS NULL");

        static final String setConfiguration_op = SET_CONF("= ?", "= ?", "IS NULL");

        static final String setConfiguration_act = SET_CONF("= ?", "= ?", "= ?");

        /**
         * Selects all columns (including the ID) of the row matching the namespace and the given name
         * conditions.
         */
        private static String SET_CONF(String ecName, String opName, String actName) {

            // Arguments 1 to 7 are the columns, 8 the table and 9 to 11 the conditions, so the
            // namespace column is always compared with "= ?".
            return String.format("SELECT %1$s, %2$s, %3$s, %4$s, %5$s, %6$s, %7$s FROM %8$s"
                    + " WHERE %1$s = ? AND %2$s %9$s AND %3$s %10$s AND %4$s %11$s",

            Columns.NAMESPACE,

            Columns.EC_NAME,

            Columns.OP_NAME,

            Columns.ACTIVITY_NAME,

            Columns.CONFIGURATION,

            Columns.TEST_CONFIGURATION,

            Columns.ID,

            TABLE,

            ecName,

            opName,

            actName);
        }

        /**
         * Removes configurations with {@code null} values for both {@link Columns#CONFIGURATION} and
         * {@link Columns#TEST_CONFIGURATION}.
         */
        static final String CLEAN = String.format(
            "DELETE FROM %s WHERE %s IS NULL AND %s IS NULL",

            TABLE,

            Columns.CONFIGURATION,

            Columns.TEST_CONFIGURATION);

        private Queries() {
        }
    }

    private Constants() {
    }
}
