/*
 * Builds SQL selection fragments for the nodes table and the positional arguments that go with
 * them. The two WHERE-clause constants are built once by asWhereClause. Each constant pairs with
 * one asWhereValues overload, whose wrapper class returns its values in the same column order. The
 * in helpers return an IN clause with one placeholder per element, together with the elements as
 * strings, bundled in a SqlIn.
 */
package com.renrilin.crashplan.android.contentproviders;

import com.renrilin.crashplan.android.contentproviders.archive.ArchiveProviderContracts.Nodes;
import com.renrilin.crashplan.android.util.DestinationUsage;
import com.renrilin.crashplan.android.util.UniqueNode;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;

/**
 * Utility functions for converting data Cp data objects into
 * something that can be used in an SQL statement.
 */
public class DBUtils {
    /**
     * Resolves to "(device_guid = ?) AND (destination_guid = ?)", whose placeholder order matches
     * DestinationUsageForSql.asWhereValues.
     */
    public static final String DESTINATION_USAGE_WHERE_CLAUSE = asWhereClause(
            Nodes.DEVICE_GUID,
            Nodes.DESTINATION_GUID
    );

    /**
     * Three placeholders in the order device guid, file id hex, destination guid, matching
     * UniqueNodeForSql.asWhereValues.
     */
    public static final String UNIQUE_NODE_WHERE_CLAUSE = asWhereClause(
            Nodes.DEVICE_GUID,
            Nodes.FILE_ID_HEX,
            Nodes.DESTINATION_GUID
    );

    public static String asWhereClause(String column) {
        return "(" + column + " = ?)";
    }

    /**
     * Appends every column but the last with a trailing " AND ", then the last one alone, so two
     * columns give "(a = ?) AND (b = ?)". At least one column is required, because the last
     * element is always read.
     */
    public static String asWhereClause(String... columns) {
        StringBuilder clause = new StringBuilder();
        for (int i = 0; i <= columns.length - 2; i++) {
            clause.append(asWhereClause(columns[i])).append(" AND ");
        }
        clause.append(asWhereClause(columns[(columns.length - 1 )]));
        return clause.toString();
    }

    public static String[] asWhereValues(UniqueNode uniqueNode) {
        return new UniqueNodeForSql(uniqueNode).asWhereValues();
    }

    public static String[] asWhereValues(DestinationUsage destinationUsage) {
        return new DestinationUsageForSql(destinationUsage).asWhereValues();
    }

    /**
     * The clause and its argument strings are built from the same array and returned together.
     */
    public static SqlIn in(String column, Object[] elements) {
        return new SqlIn(
                inClause(column, elements),
                inValues(elements)
        );
    }

    public static SqlIn in(String column, Collection<?> c) {
        return in(column, c.toArray());
    }

    public static String inClause(String column, Object[] elements) {
        // Writes one comma-separated question mark per element, so three elements and the column
        // state give "(state IN (?,?,?))".
        String numQuestionMarks = StringUtils.repeat("?", ",", elements.length);
        String elementsQuestion = "(" + numQuestionMarks + ")";
        String inClause = "(" + column + " IN " + elementsQuestion + ")";
        return inClause;
    }

    public static String inClause(String column, Collection<?> c) {
        return inClause(column, c.toArray());
    }

    public static String[] inValues(Object[] elements) {
        // Turns each element into its string form by joining on the NUL character and splitting
        // again, giving the String[] that selection arguments take.
        String elementsConcatenated = StringUtils.join(elements, "\0");
        return StringUtils.split(elementsConcatenated, "\0");
    }

    public static String[] inValues(Collection<?> c) {
        return inValues(c.toArray());
    }

    public static class SqlIn {
        final public String inClause;
        final public String[] inValues;

        public SqlIn(String inClause, String[] inValues) {
            this.inClause = inClause;
            this.inValues = inValues;
        }
    }


    public static class DestinationUsageForSql {
        final DestinationUsage destinationUsage;

        public DestinationUsageForSql(DestinationUsage destinationUsage) {
            this.destinationUsage = destinationUsage;
        }

        public String getDestinationId() {
            return Long.toString(destinationUsage.destinationGuid);
        }

        public String getDeviceId() {
            return Long.toString(destinationUsage.deviceGuid);
        }

        public String[] asWhereValues() {
            DestinationUsageForSql usageForSql = this;
            return new String[]{
                    usageForSql.getDeviceId(),
                    usageForSql.getDestinationId()
            };
        }
    }

    public static class UniqueNodeForSql {
        final UniqueNode uniqueNode;

        public UniqueNodeForSql(UniqueNode uniqueNode) {
            this.uniqueNode = uniqueNode;
        }

        /**
         * The file id is written as hex, the form stored in the file_id_hex column.
         */
        public String getFileId() { return this.uniqueNode.fileId.asHex(); }

        public String getDestinationId() { return Long.toString(this.uniqueNode.destinationGuid); }

        public String getDeviceId() { return Long.toString(this.uniqueNode.deviceGuid); }

        /**
         * The order is device, file id, then destination, as in UNIQUE_NODE_WHERE_CLAUSE.
         */
        public String[] asWhereValues() {
            UniqueNodeForSql uniqueNodeSql = this;
            return new String[]{
                    uniqueNodeSql.getDeviceId(),
                    uniqueNodeSql.getFileId(),
                    uniqueNodeSql.getDestinationId()
            };
        }

    }
}
