/*
 * Generates Java source text. buildFuncs and the build*Func methods turn upper-case underscore
 * column names into CamelCase setter and getter text. main connects through a fixed settings entry
 * and asks the database function BUILDBASECLASS for the generated source of each user table. It
 * splits that source at a //BASECOLLECTION marker and writes four files per table under C:/tmp.
 */
package com.priteria.util;

import com.priteria.jdbc.OracleUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class BaseUtils
{

    /**
     * Builds setter and getter sources for the given columns.
     *
     * @param type value type of the columns
     * @param cols column names
     * @return setters followed by getters
     */
    public static String buildFuncs(String type, String[] cols)
    {
        // Every generated function starts with "\n", so each follows its header on a new line;
        // buildFuncs("String", {"FIRST_NAME"}) yields "// SETTORS\npublic void setFirstName(String
        // first_name){set(\"FIRST_NAME\", first_name);}" and then the getter block.
        String sets = "// SETTORS";
        String gets = "// GETTORS";
        for (String c : cols)
        {
            sets += buildSetFunc(type, c);
            gets += buildGetFunc(type, c);
        }

        return sets + "\n\n" + gets;
    }

    public static String buildSetFunc(String type, String col)
    {
        return buildSetFunc(type, col, false);
    }

    /**
     * Builds a setter source for a column.
     *
     * @param type value type
     * @param col column name
     * @param formatted whether to add line breaks and indentation
     * @return setter source
     */
    public static String buildSetFunc(String type, String col, boolean formatted)
    {
        String func = parseFuncName(col);
        String nl = formatted ? "\n" : "";
        String space = formatted ? "    " : "";
        // The parameter name is the column name in lower case, and set is called with the original
        // column name.
        String setfunc = "\npublic void set" + func + "(" + type + " " + col.toLowerCase() + ")";
        setfunc += nl + "{" + nl + space + "set(\"" + col + "\", " + col.toLowerCase() + ");" + nl + "}" + nl;
        return setfunc;
    }

    public static String buildGetFunc(String type, String col)
    {
        return buildGetFunc(type, col, false);
    }

    /**
     * Builds a getter source for a column.
     *
     * @param type value type
     * @param col column name
     * @param formatted whether to add line breaks and indentation
     * @return getter source
     */
    public static String buildGetFunc(String type, String col, boolean formatted)
    {
        String func = parseFuncName(col);
        String nl = formatted ? "\n" : "";
        String space = formatted ? "    " : "";
        String getfunc = "\npublic " + type + " get" + func + "()";
        // The accessor name comes from the type with its first letter upper-cased and the rest
        // lower-cased, so "int" gives getInt and "STRING" gives getString; an empty type makes
        // substring throw.
        getfunc += nl + "{" + nl + space + "return " + "get" + type.substring(0,1).toUpperCase() + type.substring(1).toLowerCase() + "(\"" + col + "\");" + nl + "}" + nl;
        return getfunc;
    }

    /**
     * Keeps each segment's first character as it is and lower-cases the rest: "FIRST_NAME" gives
     * "FirstName", but "first_name" gives "firstname"; an empty segment, as in "A__B", makes
     * charAt throw.
     */
    private static String parseFuncName(String col)
    {
        String func = "";
        for (String w : col.split("_"))
        {
            func += w.charAt(0) + w.substring(1).toLowerCase();
        }
        return func;
    }

    private static String ucwords(String words)
    {
        return ucwords(words, "_");
    }

    private static String ucwords(String words, String delimiter)
    {
        return ucwords(words.split(delimiter));
    }

    /**
     * Unlike parseFuncName, this upper-cases the first letter of each segment; an empty segment
     * makes substring throw.
     */
    private static String ucwords(String[] words)
    {
        String tmp = "";
        for (String w : words)
        {
            tmp += w.substring(0, 1).toUpperCase() + w.substring(1).toLowerCase();
        }
        return tmp;
    }

    /**
     * Generates base, collection and business class sources for every user table.
     *
     * @param args unused
     */
    public static void main(String[] args)
    {
        try
        {
            Connection conn = OracleUtil.getConnection(OracleUtil.OracleProperties.VTIEU);
            // Each row returns a table name and one text holding both generated classes, which the
            // loop splits at the //BASECOLLECTION marker.
            String query = "SELECT TABLE_NAME,BUILDBASECLASS(TABLE_NAME,'') AS CLASSES FROM USER_TABLES";
            PreparedStatement pstmt = conn.prepareStatement(query);
            ResultSet rs = pstmt.executeQuery();
            String basename = "";
            String classes = "";
            String prefix = "";
            String suffix = "";
            String baseclass = "";
            String collectionclass = "";
            while (rs.next())
            {
                prefix = "";
                suffix = "";
                basename = rs.getString("TABLE_NAME");
                // Names with an underscore keep the text before the first underscore as it is and
                // CamelCase the rest: "PR_ORDER_ITEM" becomes "PR" + "OrderItem" = "PROrderItem",
                // while "ORDERS" becomes "Orders".
                if (basename.indexOf("_") != -1)
                {
                    prefix = basename.substring(0,basename.indexOf("_"));
                }
                if (basename.indexOf("_") != -1)
                {
                    suffix = ucwords(basename.substring(basename.indexOf("_") + 1));
                }

                if (!prefix.equalsIgnoreCase("") && !suffix.equalsIgnoreCase("")) {
                    basename = prefix + suffix;
                } else {
                    basename = ucwords(basename);
                }

                classes = rs.getString("CLASSES");
                // The marker begins the collection file, and the base file ends just before it; if
                // the marker is absent, substring(0, -1) throws, and the outer catch ends the
                // whole run, skipping the remaining tables.
                TextFileUtil.writeTo("C:/tmp/base/" + basename + "Base.java", classes.substring(0,classes.indexOf("//BASECOLLECTION")));
                TextFileUtil.writeTo("C:/tmp/base/" + basename + "BaseCollection.java", classes.substring(classes.indexOf("//BASECOLLECTION")));
                // The thin subclasses go in the business.object package and extend the generated
                // classes, which they import from its base subpackage.
                baseclass = "package com.priteria.business.object;\n\n"
                        + "import com.priteria.business.object.base." + basename + "Base;\n\n"
                        + "public class " + basename + " extends " + basename + "Base {}";
                collectionclass =   "package com.priteria.business.object;\n\n"
                        + "import com.priteria.business.object.base." + basename + "BaseCollection;\n\n"
                        + "public class " + basename + "Collection extends " + basename + "BaseCollection {}";
                TextFileUtil.writeTo("C:/tmp/" + basename + ".java", baseclass);
                TextFileUtil.writeTo("C:/tmp/" + basename + "Collection.java", collectionclass);
            }
            // Reached only when every row has been written, since any exception jumps straight to
            // the catch.
            rs.close();
            pstmt.close();
            conn.close();
        }
        catch (Exception ex)
        {
            // Only the exception message goes to standard output, and the run ends.
            System.out.println(ex.getMessage());
        }
    }
}
