/*
 * Generates Java source files for one database table from its column metadata, read from the
 * Oracle data dictionary view USER_TAB_COLS through NodeCollection. buildClass turns each column
 * row into a typed setter, a typed getter and a setNull call, and gathers key columns into one
 * addPrimaryColumns call. It then assembles four classes: a generic base class extending Node, a
 * business class extending that base, a base collection extending NodeCollection, and a collection
 * subclass. Each class is written through TextFileUtil. toCamelCase derives both the accessor
 * suffixes and the class names.
 */
package com.priteria.util;

import com.priteria.core.Node;
import com.priteria.core.NodeCollection;
import com.priteria.jdbc.OracleUtil;

import org.json.JSONObject;

public class NodeUtils {

    /**
     * Runs buildClass once per entry of the fixed table list, and each run writes four source
     * files for that table.
     */
    public static void main(String[] args) throws Exception {
        String[] tables = {"FC_ACTION_PLAN_DUMP"};

        for (String t : tables) {
            buildClass(t);
        }
    }

    /**
     * The table parameter is reassigned from each row's TABLE_NAME, so after the loop it holds the
     * name as the dictionary stores it. With no rows it stays as passed in and the classes get no
     * accessors.
     */
    public static void buildClass(String table) {
        String rawColName = "", className = "";
        String typeName = "", paramName = "val";
        String initProperties = "", setMethod = "", getMethod = "";
        String settors = "", gettors = "";
        String primaryColumns = "";
        String baseClass = "";
        String colbaseClass = "";
        String colbusClass = "";
        String busClass = "";
        String businessPackage = "com.priteria.business.object";
        String basePackage = businessPackage + ".base";

        NodeCollection c = new NodeCollection<>("USER_TAB_COLS");
        // Sorting by DATA_TYPE and then COLUMN_NAME fixes the order of the generated setters and
        // getters. Type mapping: NUMBER(8,2) or NUMBER with no scale becomes double, NUMBER(10,0)
        // and up becomes long, NUMBER(9,0) and below becomes int. Any other type becomes String.
        // IS_PRIMARY counts primary-key constraints on the column, so 1 marks a key column.
        c.setConnection(OracleUtil.getConnection(OracleUtil.buildConnectionProperties(OracleUtil.OracleUrls.CHARLIEDEMS, OracleUtil.OracleUsers.CHARLIEDEMS, OracleUtil.OraclePasswords.CHARLIEDEMS)))
                .where("IN:TABLE_NAME:" + table)
                .orderBy("DATA_TYPE ASC", "COLUMN_NAME ASC")
                .select("TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "DATA_SCALE"
                        , "(CASE WHEN DATA_TYPE = 'VARCHAR2' OR DATA_TYPE = 'BLOB' OR DATA_TYPE = 'CLOB' THEN 'String' "
                        + "WHEN DATA_TYPE = 'NUMBER' THEN CASE WHEN DATA_SCALE IS NULL OR DATA_SCALE > 0 THEN 'double' ELSE CASE WHEN DATA_PRECISION > 9 THEN 'long' ELSE 'int' END END "
                        + "WHEN DATA_TYPE = 'DATE' THEN 'Date' "
                        + "WHEN DATA_TYPE LIKE 'TIMESTAMP(_)' OR DATA_TYPE = 'DATETIME' THEN 'Timestamp' "
                        + "ELSE 'String' END) AS TYPE_NAME"
                        , "(SELECT COUNT(*) AS IS_PRIMARY FROM (SELECT COLS.COLUMN_NAME,COLS.TABLE_NAME FROM USER_CONS_COLUMNS COLS, USER_CONSTRAINTS CONS WHERE CONS.CONSTRAINT_TYPE = 'P' AND COLS.CONSTRAINT_NAME = CONS.CONSTRAINT_NAME AND COLS.OWNER = CONS.OWNER) t1 WHERE t1.COLUMN_NAME = USER_TAB_COLS.COLUMN_NAME AND t1.TABLE_NAME = USER_TAB_COLS.TABLE_NAME) AS IS_PRIMARY");

        // When the query fails, the error log is printed and no file is written.
        if (!c.getQuerySuccess()) {
            System.err.println(c.getErrorLogs());
            return;
        }

        // The collection is used as a raw type, so the result of toArray needs the cast to Node[].
        for (Node n : (Node[]) c.toArray(new Node[0])) {
            JSONObject json = n.toJson();
            table = json.optString("TABLE_NAME");
            rawColName = json.optString("COLUMN_NAME");
            // Here className holds the column's accessor suffix, for example ORDER_ID gives
            // OrderId. The variable is reused for the table's class name after the loop.
            className = toCamelCase(rawColName, "_");
            typeName = json.optString("TYPE_NAME");

            // The parameter name is the first letter of the type, for example "double" gives "d".
            paramName = typeName.substring(0, 1).toLowerCase();

            // Worked example: a NUMBER(10,0) column ORDER_ID maps to long, giving public T
            // setOrderId(long l){set("ORDER_ID",l);return (T)this;}. Date and Timestamp get a
            // java.sql. prefix because the generated base class imports only Node.
            setMethod = String.format("public T set%s(%s %s){set(\"%s\",%s);return (T)this;}", className, ((typeName.equalsIgnoreCase("Date") || typeName.equalsIgnoreCase("Timestamp")) ? "java.sql." : "") + typeName, paramName, rawColName, paramName);
            // Setters accumulate one per line, each indented by a tab, with no line break before
            // the first.
            settors = String.format("%s%s", settors, (settors.isEmpty() ? "" : "\n") + "\t" + setMethod);

            // The getter delegates to the Node getter named after the camel-cased type, so long
            // gives getLong("ORDER_ID"), String gives getString and Timestamp gives getTimestamp.
            getMethod = String.format("public %s get%s(){return get%s(\"%s\");}", ((typeName.equalsIgnoreCase("Date") || typeName.equalsIgnoreCase("Timestamp")) ? "java.sql." : "") + typeName, className, toCamelCase(typeName), rawColName);
            gettors = String.format("%s%s", gettors, (gettors.isEmpty() ? "" : "\n") + "\t" + getMethod);

            // Builds a fluent chain: the first column gives setNull("A"), and each later column
            // adds a new line starting with .setNull, so the calls appended after the loop
            // continue the same chain.
            initProperties = String.format("%s%ssetNull(\"%s\")", initProperties, (initProperties.isEmpty() ? "" : "\n\t\t."), rawColName);

            // A count of 1 marks a primary-key column. Key columns are collected as quoted,
            // comma-separated names such as "ID","SEQ".
            if (json.optInt("IS_PRIMARY") == 1) {
                if (!primaryColumns.isEmpty()) {
                    primaryColumns += ",";
                }

                primaryColumns += "\"" + rawColName + "\"";
            }
        }

        // Without key columns the addPrimaryColumns call is left out entirely.
        primaryColumns = (primaryColumns.isEmpty() ? "" : "\n\t\t.addPrimaryColumns(" + primaryColumns + ")");
        // Wraps the chain in an overriding initProperties. It sets every column to null, sets the
        // table name, registers the key columns, and calls resetDirtyProperties last, after all
        // the setNull calls.
        initProperties = String.format("\t@Override\n\tpublic T initProperties()\n\t{\n\t\t%s\n\t\t.setTable(\"%s\")%s\n\t\t.resetDirtyProperties();\n\n\t\treturn (T)this;\n\t}", initProperties, table, primaryColumns);

        // The class name comes from the table name, for example FC_ACTION_PLAN_DUMP gives
        // FcActionPlanDump.
        className = toCamelCase(table, "_");
        baseClass = String.format("//BASE\npackage %s;\n\nimport com.priteria.core.Node;\n\npublic class %sBase<T extends Node> extends Node<T>\n{\n", basePackage, className);
        baseClass = baseClass
                + initProperties
                + "\n\n\t// SETTORS\n"
                + settors
                + "\n\t// END OF SETTORS\n"
                + "\n\t// GETTORS\n"
                + gettors
                + "\n\t// END OF GETTORS";
        baseClass = baseClass + "\n}";

        // The business class passes itself as T, so the base setters' (T)this casts return the
        // concrete type and calls can be chained.
        busClass = String.format("package %s;\n\nimport %s.%sBase;\n\npublic class %s extends %sBase<%s>\n{\n"
                + "\t/* Put your business logic in here */"
                + "\n}", businessPackage, basePackage, className, className, className, className);

        // Base and business classes go to a base subfolder and a business folder of one fixed
        // output directory, matching their two packages.
        TextFileUtil.writeTo("C:/tmp/business/base/" + className + "Base.java", baseClass);
        TextFileUtil.writeTo("C:/tmp/business/" + className + ".java", busClass);

        // The base collection repeats the same initProperties, setters and getters, and it imports
        // the business class for getInstance.
        colbaseClass = String.format("//BASE\npackage %s;\n\nimport %s.%s;\nimport com.priteria.core.NodeCollection;\n\npublic class %sBaseCollection<T extends NodeCollection> extends NodeCollection<T>\n{\n", basePackage, businessPackage, className, className);
        colbaseClass = colbaseClass
                + initProperties
                + "\n\n\t// SETTORS\n"
                + settors
                + "\n\t// END OF SETTORS\n"
                + "\n\t// GETTORS\n"
                + gettors
                + "\n\t// END OF GETTORS";
        // getInstance returns a new business object, which ties each collection class to its
        // element class.
        colbaseClass = String.format("%s\n\n\t@Override\n\tpublic %s getInstance() {return new %s();}\n}", colbaseClass, className, className);

        colbusClass = String.format("package %s;\n\nimport %s.%sBaseCollection;\n\npublic class %sCollection extends %sBaseCollection<%sCollection>\n{\n"
                + "\t/* Put your business logic in here */"
                + "\n}", businessPackage, basePackage, className, className, className, className);

        TextFileUtil.writeTo("C:/tmp/business/base/" + className + "BaseCollection.java", colbaseClass);
        TextFileUtil.writeTo("C:/tmp/business/" + className + "Collection.java", colbusClass);
    }

    public static String toCamelCase(String name) {
        return toCamelCase(name, " ");
    }

    /**
     * Splits on the delimiter as a regular expression ("_" and " " match themselves). Each piece
     * then gets its first letter upper-cased and the rest lower-cased, so long gives Long and
     * ACTION_PLAN gives ActionPlan. Every piece must be non-empty: a leading or doubled delimiter,
     * or an empty name, leaves an empty piece, and substring(0, 1) throws.
     */
    public static String toCamelCase(String name, String delimiter) {
        String cc = "";

        for (String piece : name.split(delimiter)) {
            cc += piece.substring(0, 1).toUpperCase() + piece.substring(1).toLowerCase();
        }

        return cc;
    }
}
