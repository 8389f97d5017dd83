/*
 * Maps one table row onto a LinkedHashMap of column names to values and turns that map into SQL.
 * Add, Update and Delete build INSERT, UPDATE and DELETE text from the non-null entries. Load
 * builds a SELECT whose filters come from the same entries plus optional SQLGroup conditions, then
 * copies the first row back into the map through LoadRsToObject. Each statement binds its values
 * through _setPSValue in the order its placeholders were appended, on a connection that
 * GetConnection fetches lazily and that each database method closes afterwards when keep-alive is
 * off. The LoadProperties overloads fill the object from request parameters or a JSON object by
 * deriving a setter name from each key and invoking the subclass setter by reflection.
 */
package com.priteria.core;

import com.priteria.common.DBConnection;
import com.priteria.util.ServletRequestUtils;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The class contain common functions 
 *    - Load data from DB to properties
 *    - Add object to DB
 *    - Update object to DB
 *    - Provide get/set funct 
 */
public abstract class ObjectBase {

    /**
     * Table name concatenated unquoted into every INSERT, UPDATE, DELETE and generated SELECT;
     * nothing in this class assigns it, so a subclass sets it before the first database call.
     */
    protected String _TABLE; //Table name "ex: tbb_test"
    // datasource lookup to set the DS
    protected String _DSLOOKUP = null;
    /**
     * Methods call equalsIgnoreCase and isEmpty on this value, so it must be non-null before Add,
     * Update, Delete or set. An empty string means the table has no primary key: Add then asks for
     * no generated key, and Delete matches on every set property instead.
     */
    protected String _PRIMARYCOLUMN; //Primary column in table "ex: roid"
    /**
     * The insertion order of keys fixes both the column order in built SQL and the bind order. A
     * null value means unset and is skipped by Add, Update, Delete and the Load filters;
     * LoadRsToObject stores "" for SQL NULL, and Add and Update write such empties as the literal
     * ''.
     */
    protected LinkedHashMap _PROPERTIES = new LinkedHashMap(); // Hold all columns and their values
    /**
     * Column to Boolean flag: set stores true for every column but the primary one, the reset
     * methods store false, and IsDirty reads it. Add, Update and Delete do not consult it, so a
     * clean column with a non-null value is still written.
     */
    protected LinkedHashMap _DIRTYFLAG = new LinkedHashMap(); //Hold all dirty flag of each property
    /**
     * Optional SQL fragment per column that Add and Update use in place of "?". The column value
     * is still appended to the bind list, so a fragment needs exactly one "?" to keep later bind
     * indices aligned, as in to_date(?,'DD-MM-YYYY').
     */
    protected LinkedHashMap _PROPERTIESMAP = new LinkedHashMap(); // column -> custom placeholder used instead of "?"
    // connection
    protected Connection conn = null;
    /**
     * Sentinel for a missing double. Add, Update and toJson compare string forms, and "" +
     * INVALID_NUMBER is "-9999.0", so a Double property of -9999.0 counts as empty and is written
     * as '' or "".
     */
    public static final double INVALID_NUMBER = -9999d;
    /**
     * Integer counterpart: its string form "-9999" matches an Integer or Long property of -9999,
     * which is then treated as empty the same way.
     */
    public static final int INVALID_INTEGER = -9999;
    // functional control
    private boolean _UNIQUE = false; // true use select unique * from ... 
    /**
     * When false, the finally block of each database method calls killDb, and the next call makes
     * GetConnection fetch a fresh connection because the old one reports closed.
     */
    private boolean _KEEP_ALIVE = true;
    /**
     * Read only by Add: when true, the primary column's value is inserted like any other column
     * instead of being left out.
     */
    private boolean _IGNOREPRIMARYKEY = false;

    // custom SQL
    private String _SQL = null;
    /**
     * Bind values for _SQL, applied by Load in list order starting at index 1; unused when _SQL is
     * null or empty.
     */
    private ArrayList<Object> _PARAMS = null;

    /**
     * Add object to DB
     * Steps: 
     * - Get all properties which is not "" base on hashmap- should replace with field value
     * - Execute prepareStatement base on prepared query
     * - When a primary column exists -> put the generated key back into the properties
     * @return Result object "0: add successful, >0 add error"
     **/
    public Result Add() {
        // This initial Result is replaced by GetConnection's result; when that result is not a
        // success, Add returns it without touching the database.
        Result res = new Result();
        String query = "", cols = "", vals = "";
        int addSuccess = 0;
        boolean hasPrimary = false;

        // Names the primary column so the driver can return its generated value; it is passed to
        // prepareStatement only when _PRIMARYCOLUMN is non-empty.
        String generatedColumns[] = new String[]{_PRIMARYCOLUMN};
        ArrayList<Object> psVals = new ArrayList<Object>();
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        // Get connection
        res = GetConnection();
        //Check exists of primary
        if (!_PRIMARYCOLUMN.equalsIgnoreCase("")) {
            hasPrimary = true;
        }

        //Only process if connection is ok
        if (res.IsSuccess) {
            // Basic query
            query = "INSERT INTO " + this._TABLE;
            // pick every un-null property
            // build add string
            for (Map.Entry entry : (Set<Map.Entry>) _PROPERTIES.entrySet()) {
                // Null marks an unset property, so only assigned columns reach the INSERT.
                if (null != entry.getValue()) {
                    String key = entry.getKey().toString();
                    // The primary column is left out and its value is read back from the generated
                    // keys below, unless setIgnoredPrimaryKey(true) was called.
                    if (key.equalsIgnoreCase(_PRIMARYCOLUMN) && !_IGNOREPRIMARYKEY) {
                        continue;
                    }
                    String placeHolder;
                    Object val = entry.getValue();
                    // An empty value or a sentinel is written as the literal '' with nothing
                    // bound. Example: an Integer -9999 gives "-9999", equal to "" +
                    // INVALID_INTEGER, so the column gets ''.
                    if (val == null || val.toString().isEmpty() || ("" + val).equals("" + INVALID_NUMBER) || ("" + val).equals("" + INVALID_INTEGER)) {
                        placeHolder = "''";
                    } else {
                        // replace default placeholder by field value  
                        if (this._PROPERTIESMAP.get(key) == null || this._PROPERTIESMAP.get(key).toString().equalsIgnoreCase("")) {
                            placeHolder = "?";
                        } else {
                            placeHolder = this._PROPERTIESMAP.get(key).toString();
                        }
                        // Only values given a placeholder are appended, so psVals stays in step
                        // with the placeholders, in order.
                        psVals.add(val);
                    }

                    // construct string
                    if (cols.equalsIgnoreCase("")) {
                        cols += " (" + key;
                        vals += " VALUES (" + placeHolder;
                    } else {
                        cols += "," + key;
                        vals += "," + placeHolder;
                    }
                }

            }

            cols += ")";
            vals += ")";
            query += cols + vals;
            try {

                // request the generated key when a primary column exists
                if (!_PRIMARYCOLUMN.equalsIgnoreCase("")) {
                    // The column-name overload makes getGeneratedKeys return the new primary value
                    // after executeUpdate.
                    pstmt = conn.prepareStatement(query, generatedColumns);
                } else {
                    pstmt = conn.prepareStatement(query);
                }

                // JDBC parameter indexes are 1-based, hence i + 1.
                for (int i = 0; i < psVals.size(); i++) {
                    this._setPSValue(pstmt, i + 1, psVals.get(i));
                }

                addSuccess = pstmt.executeUpdate();

                // Only an update count of exactly 1 counts as success; any other count yields code
                // 200.
                if (addSuccess != 1) {
                    res = new Result(200, "Error Adding to " + _TABLE);
                } else {
                    if (hasPrimary) {
                        rs = pstmt.getGeneratedKeys();
                        // Each row of generated keys overwrites the primary property, read as int,
                        // so the last one wins and the property becomes an Integer.
                        while (rs.next()) {
                            // set primary key back object property
                            _PROPERTIES.put(_PRIMARYCOLUMN, rs.getInt(1));
                        }
                        rs.close();
                    }
                    res = new Result(0, "", false);
                }
                // Closing here and again in finally does no harm, because closing an already
                // closed JDBC statement has no effect.
                pstmt.close();
            } catch (SQLException e) {
                // Failures become code 200 carrying the message text; the exception is not
                // rethrown.
                res = new Result(200, "Error Adding to " + _TABLE + ". " + e.getMessage() + " " + e.getStackTrace());
            } catch (Exception e) {
                res = new Result(200, "Error deleting record from " + _TABLE + ". " + e.getMessage() + " " + e.getStackTrace());
            } finally {
                try {
                    if (rs != null) {
                        rs.close();
                    }
                } catch (Exception ignored) {
                }
                try {
                    if (pstmt != null) {
                        pstmt.close();
                    }
                } catch (Exception ignored) {
                }

                // Runs after success or failure, closing the shared connection when keep-alive is
                // off.
                if (!_KEEP_ALIVE) {
                    killDb();
                }
            }// end try

        }// end if collection

        return res;
    }

    /**
     * Update object to DB
     * Steps:
     * - Get all populated properties base on HashMap and build update statement should replace prop name by field value
     * - Execute prepareStatement base on prepared query and return
     * @return Result object "0: update successful, >0 update error"
     **/
    public Result Update() {
        // When no connection could be obtained, the GetConnection result is returned unchanged and
        // no SQL is built.
        Result res = new Result();
        String query = "", params = "";
        Object primaryVal = null;
        int updateSuccess = 0;

        ArrayList<Object> psVals = new ArrayList<Object>();
        PreparedStatement pstmt = null;
        // Get connection
        res = GetConnection();
        //Only process if connection is ok
        if (res.IsSuccess) {
            // Basic query
            query = "UPDATE " + _TABLE;

            // pick every un-null property
            // build add string
            for (Map.Entry entry : (Set<Map.Entry>) _PROPERTIES.entrySet()) {
                if (null != entry.getValue()) {
                    String key = entry.getKey().toString();
                    // The primary value is kept out of SET and saved for the WHERE clause. If the
                    // primary property is unset, primaryVal stays null and binding it throws
                    // inside the try, giving a code 200 result.
                    if (key.equalsIgnoreCase(_PRIMARYCOLUMN)) {
                        primaryVal = entry.getValue();
                        continue;
                    }
                    // Replace string
                    String placeHolder;
                    Object val = entry.getValue();
                    // Same empty and sentinel rule as Add: such values are written as '' with no
                    // bind.
                    if (val == null || val.toString().isEmpty() || ("" + val).equals("" + INVALID_NUMBER) || ("" + val).equals("" + INVALID_INTEGER)) {
                        placeHolder = "''";
                    } else {
                        // replace by field prop
                        if (this._PROPERTIESMAP.get(key) == null || this._PROPERTIESMAP.get(key).toString().equalsIgnoreCase("")) {
                            placeHolder = "?";
                        } else {
                            placeHolder = this._PROPERTIESMAP.get(key).toString();
                        }
                        psVals.add(val);
                    }

                    //Construct update string 
                    if (params.equalsIgnoreCase("")) {
                        // Example: roid=5, name="a", code="" with roid as primary give " SET
                        // name=?, code='' WHERE roid=?" and bind "a" then 5.
                        params += " SET " + key + "=" + placeHolder;
                    } else {
                        params += ", " + key + "=" + placeHolder;
                    }
                }
            } // end each property key

            // Appended last because the WHERE placeholder follows every SET placeholder.
            psVals.add(primaryVal);
            params += " WHERE " + _PRIMARYCOLUMN + "=?";

            query += params;

            // load 
            try {

                pstmt = conn.prepareStatement(query);

                //processing query
                for (int i = 0; i < psVals.size(); i++) {
                    this._setPSValue(pstmt, i + 1, psVals.get(i));
                }

                updateSuccess = pstmt.executeUpdate();

                // A count of 0, when no row has that key, also returns code 200, as does a count
                // above 1.
                if (updateSuccess != 1) {
                    res = new Result(200, "Error updating to " + _TABLE);
                } else {
                    res = new Result(0, "", false);
                }
                pstmt.close();

            } catch (Exception e) {
                res = new Result(200, "Error updating to " + _TABLE + ". " + e.getMessage() + " " + e.getStackTrace());
            } finally {
                //// close everything
                try {
                    if (pstmt != null) {
                        pstmt.close();
                    }
                } catch (Exception ignored) {
                }

                if (!_KEEP_ALIVE) {
                    killDb();
                }
            }

        }// end if collection

        return res;
    }

    /**
     * Delete object to DB
     * Steps:
     * - Get primary and its value then build delete query then execute prepareStatement base on prepared query and return
     * - Without a primary column, every set property is used in the where clause
     * @return Result object "0: update successful, >0 update error"
     **/
    public Result Delete() {
        Result res = new Result();
        String query = "";
        int deleteSuccess = 0;

        ArrayList<Object> psVals = new ArrayList<Object>();
        PreparedStatement pstmt = null;
        // Get connection
        res = GetConnection();
        //Only process if connection is ok
        if (res.IsSuccess) {
            // Basic query
            query = "DELETE FROM " + _TABLE + " WHERE ";

            // no primary key: match on every set property
            if (_PRIMARYCOLUMN.isEmpty()) {
                String AND = "";
                // build where string
                for (Map.Entry entry : (Set<Map.Entry>) _PROPERTIES.entrySet()) {
                    if (null != entry.getValue()) {
                        String key = entry.getKey().toString();
                        Object val = entry.getValue();

                        psVals.add(val);
                        query += AND + key + "=?";
                        AND = " AND ";
                    }
                }
            } else {
                // With a primary key only that column is matched; an unset primary binds null,
                // which throws inside the try and returns code 200.
                query += _PRIMARYCOLUMN + "=?";
                psVals.add(_PROPERTIES.get(_PRIMARYCOLUMN));
            }

            // load 
            try {

                pstmt = conn.prepareStatement(query);

                //processing query
                for (int i = 0; i < psVals.size(); i++) {
                    this._setPSValue(pstmt, i + 1, psVals.get(i));
                }
                deleteSuccess = pstmt.executeUpdate();

                // Any count other than exactly 1 returns code 200, including 0 for no matching
                // row.
                if (deleteSuccess != 1) {
                    res = new Result(200, "Error deleting record from " + _TABLE);
                } else {
                    res = new Result(0, "", true);
                }
                pstmt.close();
            } catch (SQLException e) {
                res = new Result(200, "Error deleting record from " + _TABLE + ". " + e.getMessage() + " " + e.getStackTrace());
            } catch (Exception e) {
                res = new Result(200, "Error deleting record from " + _TABLE + ". " + e.getMessage() + " " + e.getStackTrace());
            } finally {
                //// close everything
                try {
                    if (pstmt != null) {
                        pstmt.close();
                    }
                } catch (Exception ignored) {
                }
                if (!_KEEP_ALIVE) {
                    killDb();
                }
            }

        }// end if collection

        return res;
    }

    /**
     * Load data from DB base on where then populate to every prop of object
     * Steps:
     * - Get prepare statement and set all value and load the data to result set
     * - prevail the result set via a loop to fill all values map to properties
     * @return Result object "0: update successful, >0 update error"
     **/
    public Result Load(ArrayList<SQLGroup> oWhereGroup) {
        // Everything before the try block only builds text and the bind list, so a number that
        // fails to parse in a where condition, or a BETWEEN value without two bounds, throws out
        // of Load instead of becoming a Result.
        Result res = new Result();
        String query = "", params = "";
        int paramCount = 0;

        ArrayList<Object> psVals = new ArrayList<Object>();

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        // Get connection
        res = GetConnection();

        //Only process if connection is ok
        if (res.IsSuccess) {
            // A custom statement replaces the whole generated SELECT: the property filters and
            // oWhereGroup are ignored, and _PARAMS supplies the binds.
            if (this._SQL != null && !this._SQL.equalsIgnoreCase("")) {
                query = this._SQL;
            } else {
                // Basic query
                if (_UNIQUE) {
                    // UNIQUE is Oracle's synonym for DISTINCT.
                    query = "SELECT unique * FROM " + _TABLE;
                } else {
                    query = "SELECT * FROM " + _TABLE;
                }

                // build sql where string
                for (Map.Entry entry : (Set<Map.Entry>) _PROPERTIES.entrySet()) {
                    if (null != entry.getValue()) {
                        String key = entry.getKey().toString();
                        Object val = entry.getValue();

                        // Each non-empty property becomes a case-insensitive LIKE, so any % or _
                        // in the value acts as a wildcard, and a value without them matches the
                        // whole text ignoring case. Example: name="ab%" gives " WHERE UPPER(name)
                        // LIKE UPPER(?)", which matches "ABC".
                        if (!val.toString().equalsIgnoreCase("")) {
                            psVals.add(val);
                            if (params.equalsIgnoreCase("")) {
                                params += " WHERE UPPER(" + key + ") LIKE UPPER(?)";
                            } else {
                                params += " AND UPPER(" + key + ") LIKE UPPER(?)";
                            }
                            // paramCount grows with every psVals.add in this method, so at bind
                            // time it equals psVals.size().
                            paramCount++;
                        }
                    }
                }
                // where groups
                if (oWhereGroup != null) {
                    for (SQLGroup whereGroup : oWhereGroup) {
                        // The first group opens WHERE when no property filter exists, and its own
                        // operator is then unused; later groups join with AND when their operator
                        // is AND and with OR for any other operator.
                        if (params.equalsIgnoreCase("")) {
                            params += " WHERE (";
                        } else if (whereGroup.getOperator().equals(SQLEnum.SQLGroupOperator.AND)) {
                            params += " AND (";
                        } else {
                            params += " OR (";
                        }

                        boolean isFirstWhere = true;
                        for (SQLWhere where : whereGroup.getWhereCollection()) {
                            String paramStr = "";
                            if (!isFirstWhere) {
                                // The condition's type text is placed between conditions of one
                                // group, never before the first one.
                                params += " " + where.getType();
                            }
                            switch (where.getOperator()) {
                                case LIKE:
                                    params += " UPPER(" + where.getColumn() + ") LIKE UPPER(?) ";
                                    psVals.add(where.getValue());
                                    paramCount++;
                                    break;
                                case IN: {
                                    // The value is split on commas without trimming, so "1, 2"
                                    // gives " 2", which Integer.parseInt rejects for INTEGER data.
                                    String[] valueString = where.getValue().split(",");
                                    paramStr = "";
                                    // This extra parenthesis groups every chunk below, so chunks
                                    // joined by OR stay one condition; the "))" after the last
                                    // chunk or the single list balances it.
                                    params += "(";
                                    // split into chunks of 1000 values joined by OR
                                    if (valueString.length > 1000) {
                                        int inLimit = (valueString.length + 999) / 1000;
                                        for (int l = 0; l < inLimit; l++) {
                                            if (l + 1 == inLimit) {
                                                // The last chunk runs from l * 1000 to the end, and
                                                // its final "?" is detected against the full array
                                                // length.
                                                for (int i = (l * 1000); i < valueString.length; i++) {
                                                    if (valueString.length == i + 1) {
                                                        paramStr += "?";
                                                    } else {
                                                        paramStr += "?" + ",";
                                                    }
                                                    paramCount++;
                                                }
                                                params += " UPPER(" + where.getColumn() + ") IN (" + paramStr + ")) ";
                                            } else {
                                                for (int i = 0; i < 1000; i++) {
                                                    if (1000 == i + 1) {
                                                        paramStr += "?";
                                                    } else {
                                                        paramStr += "?" + ",";
                                                    }
                                                    paramCount++;
                                                }
                                                params += " UPPER(" + where.getColumn() + ") IN (" + paramStr + ") OR ";
                                                // Cleared so the next chunk starts its own
                                                // placeholder list.
                                                paramStr = "";
                                            }
                                        }
                                    } else {
                                        for (int i = 0; i < valueString.length; i++) {
                                            if (valueString.length == i + 1) {
                                                paramStr += "?";
                                            } else {
                                                paramStr += "?" + ",";
                                            }
                                            paramCount++;
                                        }
                                        params += " UPPER(" + where.getColumn() + ") IN (" + paramStr + ")) ";
                                    }

                                    // Values are appended in array order after all placeholders of
                                    // this condition, matching the chunk order. The column is
                                    // wrapped in UPPER here but the bound values are not.
                                    if (where.getDataType() == SQLEnum.SQLWhereDataType.INTEGER) {
                                        for (int i = 0; i < valueString.length; i++) {
                                            psVals.add(Integer.parseInt(valueString[i]));
                                        }
                                    } else {
                                        for (int i = 0; i < valueString.length; i++) {
                                            psVals.add(valueString[i]);
                                        }
                                    }
                                    break;
                                }
                                case NOTIN:
                                {
                                    // NOT IN builds a single list, with no chunking and no extra
                                    // parenthesis.
                                    String valueString[] = where.getValue().split(",");
                                    paramStr = "";
                                    for (int i = 0; i < valueString.length; i++) {
                                        if (valueString.length == i + 1) {
                                            paramStr += "?";
                                        } else {
                                            paramStr += "?" + ",";
                                        }
                                        paramCount++;
                                    }
                                    params += " UPPER(" + where.getColumn() + ") NOT IN (" + paramStr + ") ";

                                    if (where.getDataType() == SQLEnum.SQLWhereDataType.INTEGER) {
                                        for (int i = 0; i < valueString.length; i++) {
                                            psVals.add(Integer.parseInt(valueString[i]));
                                        }
                                    } else {
                                        for (int i = 0; i < valueString.length; i++) {
                                            psVals.add(valueString[i]);
                                        }
                                    }
                                    break;
                                }
                                case ISNULL:
                                    // IS NULL and IS NOT NULL take no bind value, so paramCount is
                                    // left unchanged.
                                    params += " UPPER(" + where.getColumn() + ") IS NULL ";
                                    break;
                                case ISNOTNULL:
                                    params += " UPPER(" + where.getColumn() + ") IS NOT NULL ";
                                    break;
                                case ISNOTNULLANDEMPTY:
                                    // Oracle reads '' as NULL, so "!= ''" is never true; a blank
                                    // value has no length instead.
                                    params += " UPPER(" + where.getColumn() + ") IS NOT NULL AND LENGTH(LTRIM(RTRIM(UPPER(" + where.getColumn() + ")))) > 0";
                                    break;
                                case BETWEEN: {
                                    params += " UPPER(" + where.getColumn() + ") BETWEEN ";
                                    // Two comma-separated bounds are expected; a value without a
                                    // comma makes values[1] throw ArrayIndexOutOfBoundsException.
                                    String[] values = where.getValue().split(",");
                                    switch (where.getDataType()) {
                                        case STRING:
                                            params += "UPPER(?) AND UPPER(?)";
                                            psVals.add(values[0]);
                                            psVals.add(values[1]);
                                            paramCount++;
                                            paramCount++;
                                            break;
                                        case INTEGER:
                                            params += "?" + " AND " + "?";
                                            psVals.add(Integer.parseInt(values[0]));
                                            psVals.add(Integer.parseInt(values[1]));
                                            paramCount++;
                                            paramCount++;
                                            break;
                                        case FLOAT:
                                            params += "?" + " AND " + "?";
                                            psVals.add(Float.parseFloat(values[0]));
                                            psVals.add(Float.parseFloat(values[1]));
                                            paramCount++;
                                            paramCount++;
                                            break;
                                        case DOUBLE:
                                            params += "?" + " AND " + "?";
                                            psVals.add(Double.parseDouble(values[0]));
                                            psVals.add(Double.parseDouble(values[1]));
                                            paramCount++;
                                            paramCount++;
                                            break;
                                        case TIMESTAMP:
                                        case DATETIME:
                                        case DATE:
                                            // A bound written as sysdate, in any case, is placed
                                            // in the SQL as Oracle's current date instead of being
                                            // bound. Example: "x,sysdate" gives "to_date(?,
                                            // '<format>') AND sysdate", with the format from
                                            // getFormat and one bind, "x".
                                            if (values[0].equalsIgnoreCase("sysdate") && values[1].equalsIgnoreCase("sysdate")) {
                                                params += "sysdate" + " AND " + "sysdate";
                                            } else if (values[0].equalsIgnoreCase("sysdate") && !values[1].equalsIgnoreCase("sysdate")) {
                                                params += "sysdate" + " AND to_date(?,'" + where.getFormat() + "')";
                                                psVals.add(values[1]);
                                                paramCount++;
                                            } else if (!values[0].equalsIgnoreCase("sysdate") && values[1].equalsIgnoreCase("sysdate")) {
                                                params += "to_date(?, '" + where.getFormat() + "') AND sysdate";
                                                psVals.add(values[0]);
                                                paramCount++;
                                            } else {
                                                params += "to_date(?, '" + where.getFormat() + "') AND " + "to_date(?,'" + where.getFormat() + "')";
                                                psVals.add(values[0]);
                                                psVals.add(values[1]);
                                                paramCount++;
                                                paramCount++;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                case EQUAL:
                                case NOTEQUAL:
                                    // DATETIME equality compares both sides as timestamps without
                                    // UPPER. Every other data type compares against UPPER of the
                                    // column. NOTEQUAL differs only in its operator.
                                    String equalOp = where.getOperator() == SQLEnum.SQLWhereOperator.EQUAL ? " = " : " != ";
                                    if (where.getDataType() != SQLEnum.SQLWhereDataType.DATETIME) {
                                        params += " UPPER(" + where.getColumn() + ")" + equalOp;
                                    } else {
                                        params += " CAST(" + where.getColumn() + " AS TIMESTAMP)" + equalOp;
                                    }

                                    switch (where.getDataType()) {
                                        // TIMESTAMP binds the raw value string to a plain "?",
                                        // leaving conversion to the database; DATE and DATETIME
                                        // parse through to_date with the condition's format.
                                        case TIMESTAMP:
                                            psVals.add(where.getValue());
                                            params += "?";
                                            break;
                                        case STRING:
                                            params += "UPPER(?)";
                                            psVals.add(where.getValue());
                                            break;
                                        case INTEGER:
                                            params += "?";
                                            psVals.add(Integer.parseInt(where.getValue()));
                                            break;
                                        case FLOAT:
                                            params += "?";
                                            psVals.add(Float.parseFloat(where.getValue()));
                                            break;
                                        case DOUBLE:
                                            params += "?";
                                            psVals.add(Double.parseDouble(where.getValue()));
                                            break;
                                        case DATETIME:
                                            // The parsed date is cast to TIMESTAMP to match the
                                            // CAST applied to the column above.
                                            params += "cast(to_date(?, '" + where.getFormat() + "') as timestamp)";
                                            psVals.add(where.getValue());
                                            break;
                                        case DATE:
                                            params += "to_date(?, '" + where.getFormat() + "')";
                                            psVals.add(where.getValue());
                                            break;
                                        default:
                                            params += "?";
                                            psVals.add(where.getValue());
                                            break;
                                    }//end switch 
                                    // Each data-type branch appends exactly one value, so one
                                    // increment covers them all.
                                    paramCount++;
                                    break;
                                // GREATERTHAN, GREATERTHANEQUAL, LESSTHAN and LESSTHANEQUAL differ
                                // only in their operator. Unlike EQUAL, TIMESTAMP here parses with
                                // to_date, and a DATE or DATETIME value of sysdate is inlined.
                                case GREATERTHAN:
                                    params += " UPPER(" + where.getColumn() + ") > ";
                                    switch (where.getDataType()) {
                                        case STRING:
                                            params += "UPPER(?)";
                                            psVals.add(where.getValue());
                                            paramCount++;
                                            break;
                                        case INTEGER:
                                            params += "?";
                                            psVals.add(Integer.parseInt(where.getValue()));
                                            paramCount++;
                                            break;
                                        case FLOAT:
                                            params += "?";
                                            psVals.add(Float.parseFloat(where.getValue()));
                                            paramCount++;
                                            break;
                                        case DOUBLE:
                                            params += "?";
                                            psVals.add(Double.parseDouble(where.getValue()));
                                            paramCount++;
                                            break;
                                        case TIMESTAMP:
                                            params += "to_date(?, '" + where.getFormat() + "')";
                                            psVals.add(where.getValue());
                                            paramCount++;
                                            break;
                                        case DATETIME:
                                        case DATE:
                                            // The inlined sysdate has no placeholder, so neither
                                            // psVals nor paramCount grows.
                                            if (where.getValue().equalsIgnoreCase("sysdate")) {
                                                params += where.getValue();
                                            } else {
                                                params += "to_date(?, '" + where.getFormat() + "')";
                                                psVals.add(where.getValue());
                                                paramCount++;
                                            }
                                            break;
                                        default:
                                            params += "?";
                                            psVals.add(where.getValue());
                                            paramCount++;
                                            break;
                                    }
                                    break;
                                case GREATERTHANEQUAL:
                                    params += " UPPER(" + where.getColumn() + ") >= ";
                                    switch (where.getDataType()) {
                                        case STRING:
                                            params += "UPPER(?)";
                                            psVals.add(where.getValue());
                                            paramCount++;
                                            break;
                                        case INTEGER:
                                            params += "?";
                                            psVals.add(Integer.parseInt(where.getValue()));
                                            paramCount++;
                                            break;
                                        case FLOAT:
                                            params += "?";
                                            psVals.add(Float.parseFloat(where.getValue()));
                                            paramCount++;
                                            break;
                                        case DOUBLE:
                                            params += "?";
                                            psVals.add(Double.parseDouble(where.getValue()));
                                            paramCount++;
                                            break;
                                        case TIMESTAMP:
                                            params += "to_date(?, '" + where.getFormat() + "')";
                                            psVals.add(where.getValue());
                                            paramCount++;
                                            break;
                                        case DATETIME:
                                        case DATE:
                                            if (where.getValue().equalsIgnoreCase("sysdate")) {
                                                params += where.getValue();
                                            } else {
                                                params += "to_date(?, '" + where.getFormat() + "')";
                                                psVals.add(where.getValue());
                                                paramCount++;
                                            }
                                            break;
                                        default:
                                            params += "?";
                                            psVals.add(where.getValue());
                                            paramCount++;
                                            break;
                                    }
                                    break;
                                case LESSTHAN:
                                    params += " UPPER(" + where.getColumn() + ") < ";
                                    switch (where.getDataType()) {
                                        case STRING:
                                            params += "UPPER(?)";
                                            psVals.add(where.getValue());
                                            paramCount++;
                                            break;
                                        case INTEGER:
                                            params += "?";
                                            psVals.add(Integer.parseInt(where.getValue()));
                                            paramCount++;
                                            break;
                                        case FLOAT:
                                            params += "?";
                                            psVals.add(Float.parseFloat(where.getValue()));
                                            paramCount++;
                                            break;
                                        case DOUBLE:
                                            params += "?";
                                            psVals.add(Double.parseDouble(where.getValue()));
                                            paramCount++;
                                            break;
                                        case TIMESTAMP:
                                            params += "to_date(?, '" + where.getFormat() + "')";
                                            psVals.add(where.getValue());
                                            paramCount++;
                                            break;
                                        case DATETIME:
                                        case DATE:
                                            if (where.getValue().equalsIgnoreCase("sysdate")) {
                                                params += where.getValue();
                                            } else {
                                                params += "to_date(?, '" + where.getFormat() + "')";
                                                psVals.add(where.getValue());
                                                paramCount++;
                                            }
                                            break;
                                        default:
                                            params += "?";
                                            psVals.add(where.getValue());
                                            paramCount++;
                                            break;
                                    }
                                    break;
                                case LESSTHANEQUAL:
                                    params += " UPPER(" + where.getColumn() + ") <= ";
                                    switch (where.getDataType()) {
                                        case STRING:
                                            params += "UPPER(?)";
                                            psVals.add(where.getValue());
                                            paramCount++;
                                            break;
                                        case INTEGER:
                                            params += "?";
                                            psVals.add(Integer.parseInt(where.getValue()));
                                            paramCount++;
                                            break;
                                        case FLOAT:
                                            params += "?";
                                            psVals.add(Float.parseFloat(where.getValue()));
                                            paramCount++;
                                            break;
                                        case DOUBLE:
                                            params += "?";
                                            psVals.add(Double.parseDouble(where.getValue()));
                                            paramCount++;
                                            break;
                                        case TIMESTAMP:
                                            params += "to_date(?, '" + where.getFormat() + "')";
                                            psVals.add(where.getValue());
                                            paramCount++;
                                            break;
                                        case DATETIME:
                                        case DATE:
                                            if (where.getValue().equalsIgnoreCase("sysdate")) {
                                                params += where.getValue();
                                            } else {
                                                params += "to_date(?, '" + where.getFormat() + "')";
                                                psVals.add(where.getValue());
                                                paramCount++;
                                            }
                                            break;
                                        default:
                                            params += "?";
                                            psVals.add(where.getValue());
                                            paramCount++;
                                            break;
                                    }
                                    break;
                                // Any other operator falls back to a case-insensitive LIKE.
                                default:
                                    params += " UPPER(" + where.getColumn() + ") LIKE UPPER(?) ";
                                    psVals.add(where.getValue());
                                    paramCount++;
                                    break;
                            }
                            isFirstWhere = false;
                        }

                        // Closes the parenthesis opened for this group.
                        params += ")";
                    }
                }
                query += params;
            }
            // load 
            try {
                pstmt = conn.prepareStatement(query);

                //Set value on preparestatement
                if (this._SQL != null && !this._SQL.equalsIgnoreCase("")) {
                    if (this._PARAMS != null) {
                        for (int i = 1; i <= this._PARAMS.size(); i++) {
                            this._setPSValue(pstmt, i, this._PARAMS.get(i - 1));
                        }
                    }
                } else {
                    // Binds values from index 1 in the order their placeholders were appended.
                    for (int i = 1; i <= paramCount; i++) {
                        this._setPSValue(pstmt, i, psVals.get(i - 1));
                    }
                }

                rs = pstmt.executeQuery();

                // Only the first row is copied into the properties; later rows are ignored. When
                // no row matches, res stays the connection result and the properties keep the
                // filter values they held.
                while (rs.next()) {
                    if (res.IsSuccess) {
                        res = this.LoadRsToObject(rs);
                        break;
                    }
                }
                rs.close();
                pstmt.close();

            } catch (SQLException e) {
                res = new Result(200, "Error loading " + _TABLE + ". " + e.getMessage() + " " + e.getStackTrace());
            } catch (Exception e) {
                res = new Result(200, "Error deleting record from " + _TABLE + ". " + e.getMessage() + " " + e.getStackTrace());
            } finally {
                //// close everything
                try {
                    if (rs != null) {
                        rs.close();
                    }
                } catch (Exception ignored) {
                }
                try {
                    if (pstmt != null) {
                        pstmt.close();
                    }
                } catch (Exception ignored) {
                }
                if (!_KEEP_ALIVE) {
                    killDb();
                }
            }

        }// end if collection

        return res;
    }

    /**
     * Call the above load without any where group
     * @return Result object "0: update successful, >0 update error"
     **/
    public Result Load() {
        return this.Load(null);
    }

    /**
     * Load data of result set to object properties 
     * @return Result object "0: update successful, >0 update error"
     **/
    protected Result LoadRsToObject(ResultSet rs) throws SQLException {
        // Existing entries are overwritten, and keys come from getColumnName, so they use the
        // driver's spelling of the name; a property set under a different case stays a separate
        // entry of the case-sensitive map.
        Result res = new Result();
        ResultSetMetaData rsmd = rs.getMetaData();
        for (int i = 1; i <= rsmd.getColumnCount(); i++) {
            // Each column type picks a getter and the Java type stored; text, binary, decimal,
            // date and time columns store "" when null or empty.
            switch (rsmd.getColumnType(i)) {
                case java.sql.Types.VARCHAR:
                case java.sql.Types.CHAR:
                case java.sql.Types.CLOB:
                case java.sql.Types.BLOB:
                case java.sql.Types.LONGNVARCHAR:
                {
                    String text = rs.getString(rsmd.getColumnName(i));
                    if (text == null || text.equalsIgnoreCase("")) {
                        _PROPERTIES.put(rsmd.getColumnName(i), "");

                    } else {
                        _PROPERTIES.put(rsmd.getColumnName(i), text);
                    }
                    break;
                }
                case java.sql.Types.LONGVARBINARY:
                case java.sql.Types.VARBINARY: {
                    byte[] oByte = rs.getBytes(rsmd.getColumnName(i));
                    if ((oByte != null) && (oByte.length > 0)) {
                        _PROPERTIES.put(rsmd.getColumnName(i), oByte);
                    } else {
                        _PROPERTIES.put(rsmd.getColumnName(i), "");
                    }
                    break;
                }
                case java.sql.Types.INTEGER:
                    _PROPERTIES.put(rsmd.getColumnName(i), rs.getInt(rsmd.getColumnName(i)));
                    break;
                // A scale of 0 loads a Long; any other scale, such as NUMBER(10,2), loads a
                // BigDecimal, or "" when null.
                case java.sql.Types.NUMERIC: {
                    if (rsmd.getScale(i) == 0) {
                        _PROPERTIES.put(rsmd.getColumnName(i), rs.getLong(rsmd.getColumnName(i)));
                    } else {
                        BigDecimal bigDecimal = rs.getBigDecimal(rsmd.getColumnName(i));
                        if (bigDecimal == null || bigDecimal.toString().equalsIgnoreCase("")) {
                            _PROPERTIES.put(rsmd.getColumnName(i), "");
                        } else {
                            _PROPERTIES.put(rsmd.getColumnName(i), bigDecimal);
                        }
                    }
                    break;
                }
                case java.sql.Types.REAL:
                    _PROPERTIES.put(rsmd.getColumnName(i), rs.getFloat(rsmd.getColumnName(i)));
                    break;
                case java.sql.Types.BINARY:
                    _PROPERTIES.put(rsmd.getColumnName(i), rs.getByte(rsmd.getColumnName(i)));
                    break;
                case java.sql.Types.BIGINT:
                    _PROPERTIES.put(rsmd.getColumnName(i), rs.getLong(rsmd.getColumnName(i)));
                    break;
                case java.sql.Types.DOUBLE:
                    _PROPERTIES.put(rsmd.getColumnName(i), rs.getDouble(rsmd.getColumnName(i)));
                    break;
                case java.sql.Types.TIME: {
                    Time oTime = rs.getTime(rsmd.getColumnName(i));
                    if (oTime == null || oTime.toString().equalsIgnoreCase("")) {
                        _PROPERTIES.put(rsmd.getColumnName(i), "");
                    } else {
                        _PROPERTIES.put(rsmd.getColumnName(i), oTime);
                    }
                    break;
                }
                case java.sql.Types.DATE: {
                    // DATE is read with getTimestamp so the time of day is kept; getDate later
                    // casts the stored value back from Timestamp.
                    Timestamp oDate = rs.getTimestamp(rsmd.getColumnName(i));
                    if (oDate == null || oDate.toString().equalsIgnoreCase("")) {
                        _PROPERTIES.put(rsmd.getColumnName(i), "");
                    } else {
                        _PROPERTIES.put(rsmd.getColumnName(i), oDate);
                    }
                    break;
                }
                case java.sql.Types.TIMESTAMP: { 
                    Timestamp oDate = rs.getTimestamp(rsmd.getColumnName(i));
                    if (oDate != null) {
                        _PROPERTIES.put(rsmd.getColumnName(i), oDate);
                    } else {
                        _PROPERTIES.put(rsmd.getColumnName(i), "");
                    }
                    break;
                }
                case java.sql.Types.BIT:
                    _PROPERTIES.put(rsmd.getColumnName(i), rs.getBoolean(rsmd.getColumnName(i)));
                    break;
                default:
                    String oDefaultString = rs.getString(rsmd.getColumnName(i));
                    if ((oDefaultString == null) || (oDefaultString.equalsIgnoreCase(""))) {
                        _PROPERTIES.put(rsmd.getColumnName(i), "");
                    } else {
                        _PROPERTIES.put(rsmd.getColumnName(i), oDefaultString);
                    }
                    break;
            }
            // wasNull refers to the getter just called, so primitive getters that return 0 or
            // false for SQL NULL are replaced by "". Example: a NULL INTEGER column gives getInt
            // 0, wasNull is true, and the property becomes "".
            if (rs.wasNull()) {
                _PROPERTIES.put(rsmd.getColumnName(i), "");
            }
        }
        res.setResult(0, false);//finished 
        return res;
    }

    //Database connection
    public void SetDataSourceLookup(String dslookup) {
        // Names the data source GetConnection asks DBConnection for; null or empty uses the
        // no-argument fetch.
        this._DSLOOKUP = dslookup;
    }

    /**
     * Supplies an external connection that GetConnection reuses while it is open; with keep-alive
     * off, killDb closes it after the next database method.
     */
    public void SetConnection(Connection connection) {
        conn = connection;
    }

    //connection helper
    protected Result GetConnection() {
        Result res;
        try {
            // An open connection is reused; a missing or closed one is replaced by a new one from
            // DBConnection. Failures return code 100 with the message.
            if (conn == null || conn.isClosed()) {
                if (_DSLOOKUP != null && !_DSLOOKUP.isEmpty()) {
                    conn = DBConnection.fetchConnection(_DSLOOKUP);
                } else {
                    conn = DBConnection.fetchConnection();
                }
            }
            res = new Result();
        } catch (SQLException ex) {
            res = new Result(100, "SQLException: " + ex.getMessage() + " " + ex.getStackTrace());
        } catch (Exception ex) {
            res = new Result(100, "Exception: " + ex.getMessage() + " " + ex.getStackTrace());
        }
        return res;
    }

    protected Result ClosedConnection() {
        Result res = new Result();
        try {
            // conn is read without a null check, so this must follow a successful GetConnection or
            // SetConnection; only SQLException is caught, returning code 50 and logging it.
            if (!conn.isClosed()) {
                conn.close();
            }
        } catch (SQLException ex) {
            res = new Result(50, "Close connection error.  " + ex.getMessage() + " " + ex.getStackTrace());
            Logger.getLogger(ObjectBase.class.getName()).log(Level.SEVERE, null, ex);
        }
        return res;
    }

    /**
     * Binds one value at 1-based index i for Add, Update, Delete and Load, choosing the setter
     * from the value's runtime class.
     */
    private void _setPSValue(PreparedStatement ps, int i, Object val) throws SQLException {
        // val must not be null. Classes are matched exactly, and any other type, Boolean included,
        // is bound as its toString() text. Bytes loaded from a binary column are bound as bytes.
        if (val.getClass().equals(Timestamp.class)) {
            ps.setTimestamp(i, (Timestamp) val);
        } else if (val.getClass().equals(Time.class)) {
            ps.setTime(i, (Time) val);
        } else if (val.getClass().equals(java.sql.Date.class)) {
            ps.setDate(i, (java.sql.Date) val);
        } else if (val.getClass().equals(int.class) || val.getClass().equals(Integer.class)) {
            // Integer, Long, Double and Float values pass through their string form and back,
            // which keeps the same value.
            ps.setInt(i, Integer.parseInt("" + val));
        } else if (val.getClass().equals(BigDecimal.class)) {
            ps.setBigDecimal(i, (BigDecimal) val);
        } else if (val.getClass().equals(byte[].class)) {
            ps.setBytes(i, (byte[]) val);
        } else if (val.getClass().equals(long.class) || val.getClass().equals(Long.class)) {
            ps.setLong(i, Long.parseLong("" + val));
        } else if (val.getClass().equals(double.class) || val.getClass().equals(Double.class)) {
            ps.setDouble(i, Double.parseDouble("" + val));
        } else if (val.getClass().equals(float.class) || val.getClass().equals(Float.class)) {
            ps.setFloat(i, Float.parseFloat("" + val));
        } else {
            ps.setString(i, val.toString());
        }
    }

    /**
     * Get property value, "" when not set
     * @return Object 
     **/
    public Object get(String prop) {
        // Absent and null properties both return "", so callers cannot tell unset from empty.
        Object val = _PROPERTIES.get(prop);
        return null == val ? "" : val;
    }

    protected String getString(String key) {
        String val = "";
        try {
            // A missing or null property throws NullPointerException on toString, which is caught,
            // leaving "".
            val = _PROPERTIES.get(key).toString();
        } catch (NullPointerException ex) {

        }
        return val;
    }

    protected double getDouble(String key) {
        double d = INVALID_NUMBER;
        try {
            // Empty or non-numeric text throws and leaves INVALID_NUMBER. Example: a BigDecimal
            // 12.50 gives "12.50" and then 12.5, while "" gives -9999.0.
            d = Double.parseDouble(this.getString(key));
        } catch (Exception ex) {
            
        }
        return d;
    }

    protected int getInt(String key) {
        int i = INVALID_INTEGER;
        try {
            // Only text that parseInt accepts gives a value: a Long of 5 gives 5, while a
            // BigDecimal "5.00" or a value past the int range returns INVALID_INTEGER.
            i = Integer.parseInt(this.getString(key));
        } catch (Exception ex) {
            
        }
        return i;
    }

    protected long getLong(String key) {
        // The default is INVALID_INTEGER widened to -9999L.
        long l = INVALID_INTEGER;
        try {
            l = Long.parseLong(this.getString(key));
        } catch (Exception ex) {
            
        }
        return l;
    }

    protected boolean getBoolean(String key) {
        boolean b = false;
        try {
            // parseBoolean does not throw: only "true" in any case gives true, so a missing
            // property gives false.
            b = Boolean.parseBoolean(this.getString(key));
        } catch (Exception ex) {
            
        }
        return b;
    }

    protected Date getDate(String key) {
        Date d = null;
        if ((this.get(key) != null) && (!this.get(key).toString().equalsIgnoreCase(""))) {
            // The cast sits outside the try, so a non-empty property of any other class, such as a
            // String or a java.sql.Date stored through set, throws ClassCastException to the
            // caller.
            Timestamp oTimestamp = (Timestamp) this.get(key);
            try {
                // The result keeps the Timestamp's full milliseconds, time of day included.
                d = new Date(oTimestamp.getTime());
            } catch (Exception ex) {
            
            }
        }
        return d;
    }
    
    protected Timestamp getTimestamp(String key) {
        Timestamp d = null;
        if ((this.get(key) != null) && (!this.get(key).toString().equalsIgnoreCase(""))) {
            try {
                // Here the cast is inside the try, so a non-Timestamp property returns null
                // instead of throwing.
                d = (Timestamp) this.get(key);
            } catch (Exception ex) {
            
            }
        }
        return d;
    }
    
    public String getCustomSQL() {
        return this._SQL;
    }

    public ArrayList<Object> getParams() {
        return this._PARAMS;
    }


    /**
     * Set value before call add/update ....
     **/
    protected void set(String prop, Object val) {
        // val must be non-null because getClass is called on it. Classes not listed are cast to
        // String, so a Boolean, byte[] or java.util.Date throws ClassCastException.
        if (val.getClass().equals(Timestamp.class)) {
            this._PROPERTIES.put(prop, (Timestamp) val);
        } else if (val.getClass().equals(Time.class)) {
            this._PROPERTIES.put(prop, (Time) val);
        } else if (val.getClass().equals(java.sql.Date.class)) {
            this._PROPERTIES.put(prop, (java.sql.Date) val);
        } else if (val.getClass().equals(int.class) || val.getClass().equals(Integer.class)) {
            this._PROPERTIES.put(prop, (Integer) val);
        } else if (val.getClass().equals(BigDecimal.class)) {
            this._PROPERTIES.put(prop, (BigDecimal) val);
        } else if (val.getClass().equals(long.class) || val.getClass().equals(Long.class)) {
            this._PROPERTIES.put(prop, (Long) val);
        } else if (val.getClass().equals(double.class) || val.getClass().equals(Double.class)) {
            this._PROPERTIES.put(prop, (Double) val);
        } else if (val.getClass().equals(float.class) || val.getClass().equals(Float.class)) {
            this._PROPERTIES.put(prop, (Float) val);
        } else {
            this._PROPERTIES.put(prop, (String) val);
        }

        // The primary column is stored without being marked dirty.
        if (!_PRIMARYCOLUMN.equalsIgnoreCase(prop)) {
            this._DIRTYFLAG.put(prop, true);
        }
    }

    /**
     * A public setter of the concrete class for a loaded property. The setters that ObjectBase
     * declares itself, such as setCustomSQL and setKeepAlive, are not taken.
     */
    private Method _findPropertySetter(String methodName, Class<?> paramType) throws NoSuchMethodException {
        // getMethod finds only public methods, declared here or inherited, with exactly this
        // parameter type.
        Method setMethod = this.getClass().getMethod(methodName, paramType);
        try {
            // If ObjectBase itself declares the same name and parameter type, the method is
            // rejected even when a subclass overrides it. Example: a key ignored_primary_key maps
            // to setIgnoredPrimaryKey(boolean), which is declared here and therefore skipped.
            ObjectBase.class.getDeclaredMethod(methodName, paramType);
        } catch (NoSuchMethodException ex) {
            return setMethod;
        }
        throw new NoSuchMethodException(methodName);
    }

    /**
     * Default set data for object property
     * @param request 
     **/
    public void LoadProperties(HttpServletRequest request) {
        // Each request parameter is applied independently; a failure on one skips it without
        // stopping the others.
        String col = "";
        ServletRequestUtils requestUtil = new ServletRequestUtils(request);
        for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
            try {
                col = entry.getKey();
                Method setMethod = null;
                String methodName = "set";
                // Splits the key on underscores and capitalises each part: first_name gives
                // setFirstName and ROID gives setRoid. An empty part, as in a__b, makes substring
                // throw and the parameter is skipped.
                for (String s : col.split("_")) {
                    methodName += s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
                }

                // Setter types are tried in the order String, int, double, long, boolean, char,
                // and the first one found decides: a found setter whose value fails its check does
                // not fall through to later types.
                if (setMethod == null) {
                    try {
                        setMethod = _findPropertySetter(methodName, String.class);
                    } catch (NoSuchMethodException ex) {

                    }
                    if (setMethod != null) {
                        setMethod.invoke(this, requestUtil.getString(col));
                        continue;
                    }
                }

                if (setMethod == null) {
                    try {
                        setMethod = _findPropertySetter(methodName, int.class);
                    } catch (NoSuchMethodException ex) {

                    }
                    if (setMethod != null) {
                        // A value equal to INVALID_INTEGER, the default passed for this read,
                        // leaves the property unset, so a real -9999 is not applied through this
                        // path.
                        if (requestUtil.getInt(col, this.INVALID_INTEGER) != this.INVALID_INTEGER) {
                            setMethod.invoke(this, requestUtil.getInt(col));
                            continue;
                        }
                    }
                }

                if (setMethod == null) {
                    try {
                        setMethod = _findPropertySetter(methodName, double.class);
                    } catch (NoSuchMethodException ex) {

                    }
                    if (setMethod != null) {
                        if (requestUtil.getDouble(col, this.INVALID_NUMBER) != this.INVALID_NUMBER) {
                            setMethod.invoke(this, requestUtil.getDouble(col));
                            continue;
                        }
                    }
                }

                if (setMethod == null) {
                    try {
                        setMethod = _findPropertySetter(methodName, long.class);
                    } catch (NoSuchMethodException ex) {

                    }
                    if (setMethod != null) {
                        // The long check uses INVALID_NUMBER cast to long, which is -9999L.
                        if (requestUtil.getLong(col, (long) this.INVALID_NUMBER) != (long) this.INVALID_NUMBER) {
                            setMethod.invoke(this, requestUtil.getLong(col));
                            continue;
                        }
                    }
                }

                if (setMethod == null) {
                    try {
                        setMethod = _findPropertySetter(methodName, boolean.class);
                    } catch (NoSuchMethodException ex) {

                    }
                    if (setMethod != null) {
                        // Boolean setters are invoked with no sentinel check.
                        setMethod.invoke(this, requestUtil.getBoolean(col));
                        continue;
                    }
                }

                if (setMethod == null) {
                    try {
                        setMethod = _findPropertySetter(methodName, char.class);
                    } catch (NoSuchMethodException ex) {

                    }
                    if (setMethod != null) {
                        // Only the first character is passed, and an empty value leaves the
                        // property unset.
                        if (!requestUtil.getString(col).isEmpty()) {
                            setMethod.invoke(this, requestUtil.getString(col).charAt(0));
                            continue;
                        }
                    }
                }
            } catch (Exception ex) {
                // Exceptions from reflection or from the setter itself skip this parameter
                // silently.
                continue;
            }
        }
    }

    /**
     * Default set data for object property
     * @param data 
     **/
    public void LoadProperties(JSONObject data) {
        String col = "";
        // names() returns null for an object with no keys, which is checked here.
        JSONArray keys = data.names();
        if (keys != null) {
            for (int i = 0; i < keys.length(); i++) {
                try {
                    col = keys.getString(i);
                    Method setMethod = null;
                    String methodName = "set";
                    for (String s : col.split("_")) {
                        methodName += s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
                    }

                    if (setMethod == null) {
                        try {
                            setMethod = _findPropertySetter(methodName, String.class);
                        } catch (NoSuchMethodException ex) {

                        }
                        if (setMethod != null) {
                            // A String setter is skipped for JSON null; optString turns other
                            // values into text, so 5 becomes "5".
                            if (!data.isNull(col)) {
                                setMethod.invoke(this, data.optString(col));
                                continue;
                            }
                        }
                    }

                    if (setMethod == null) {
                        try {
                            setMethod = _findPropertySetter(methodName, int.class);
                        } catch (NoSuchMethodException ex) {

                        }
                        if (setMethod != null) {
                            // Unlike the request overload, int, double and long setters run even
                            // when the key cannot be read as a number and then receive the
                            // sentinel; a sentinel stored unchanged is later written by Add and
                            // Update as ''.
                            setMethod.invoke(this, data.optInt(col, this.INVALID_INTEGER));
                            continue;
                        }
                    }

                    if (setMethod == null) {
                        try {
                            setMethod = _findPropertySetter(methodName, double.class);
                        } catch (NoSuchMethodException ex) {

                        }
                        if (setMethod != null) {
                            setMethod.invoke(this, data.optDouble(col, this.INVALID_NUMBER));
                            continue;
                        }
                    }

                    if (setMethod == null) {
                        try {
                            setMethod = _findPropertySetter(methodName, long.class);
                        } catch (NoSuchMethodException ex) {

                        }
                        if (setMethod != null) {
                            // The long is read through a double, so values beyond 2^53 lose
                            // precision: 9007199254740993 arrives as 9007199254740992.
                            setMethod.invoke(this, (long) data.optDouble(col, this.INVALID_NUMBER));
                            continue;
                        }
                    }

                    if (setMethod == null) {
                        try {
                            setMethod = _findPropertySetter(methodName, boolean.class);
                        } catch (NoSuchMethodException ex) {

                        }
                        if (setMethod != null) {
                            // Boolean setters run only for non-null values; optBoolean also reads
                            // the strings "true" and "false".
                            if (!data.isNull(col)) {
                                setMethod.invoke(this, data.optBoolean(col));
                                continue;
                            }
                        }
                    }

                    if (setMethod == null) {
                        try {
                            setMethod = _findPropertySetter(methodName, char.class);
                        } catch (NoSuchMethodException ex) {

                        }
                        if (setMethod != null) {
                            if (!data.isNull(col) && !data.optString(col).isEmpty()) {
                                setMethod.invoke(this, data.optString(col).charAt(0));
                                continue;
                            }
                        }
                    }
                } catch (Exception ex) {
                    continue;
                }
            }
        }
    }

    public void SetUnique(boolean isUnique) {
        // Only the generated SELECT reads this; custom SQL runs unchanged.
        this._UNIQUE = isUnique;
    }

    public boolean IsUnique() {
        return this._UNIQUE;
    }

    //For all properties that was set to True
    public void ResetAllDirtyFlag() {
        for (Map.Entry entry : (Set<Map.Entry>) this._DIRTYFLAG.entrySet()) {
            // The reference comparison works because the flags this class stores come from
            // autoboxing, which uses the cached Boolean.FALSE and Boolean.TRUE instances.
            if (Boolean.valueOf(false) != entry.getValue()) {
                entry.setValue(false);
            }
        }
    }

    public void ResetDirtyFlag(String column) {
        // Adds an entry when the column is not yet present.
        this._DIRTYFLAG.put(column, false);
    }

    public void ResetAllProperties() {
        for (Map.Entry entry : (Set<Map.Entry>) this._PROPERTIES.entrySet()) {
            if (null != entry.getValue()) {
                // Keys stay in place with null values, so later SQL skips them and the column
                // order survives for the next set.
                entry.setValue(null);
            }
        }
    }

    public void Reset() {
        this.ResetAllDirtyFlag();
        this.ResetAllProperties();
    }

    public boolean IsDirty() {
        boolean isDirty = false;
        for (Map.Entry entry : (Set<Map.Entry>) this._DIRTYFLAG.entrySet()) {
            // Any flag that is not the Boolean.FALSE instance, such as one still true after set,
            // makes the object dirty.
            if (Boolean.valueOf(false) != entry.getValue()) {
                isDirty = true;
                break;
            }
        }
        return isDirty;
    }

    /**
     * Convert all properties of object to JSONObject 
     * @return the json object
     **/
    public JSONObject toJson() {
        JSONObject jObject = new JSONObject();
        String col = "";
        Object val = null;
        for (Map.Entry<String, Object> entry : (Set<Map.Entry<String, Object>>) _PROPERTIES.entrySet()) {
            try {
                col = entry.getKey();
                val = entry.getValue();
                // Empty values and sentinels are exported as "": an Integer or Long -9999 and a
                // Double -9999.0 all become "", which then falls to the toString branch.
                if (val == null || val.toString().isEmpty() || ("" + val).equals("" + INVALID_NUMBER) || ("" + val).equals("" + INVALID_INTEGER)) {
                    val = "";
                }

                if (val.getClass().equals(Timestamp.class)) {
                    jObject.put(col, val.toString());
                } else if (val.getClass().equals(Time.class)) {
                    jObject.put(col, val.toString());
                } else if (val.getClass().equals(java.sql.Date.class)) {
                    jObject.put(col, val.toString());
                } else if (val.getClass().equals(int.class) || val.getClass().equals(Integer.class)) {
                    jObject.put(col, Integer.parseInt("" + val));
                } else if (val.getClass().equals(long.class) || val.getClass().equals(Long.class)) {
                    jObject.put(col, Long.parseLong("" + val));
                } else if (val.getClass().equals(double.class) || val.getClass().equals(Double.class) || val.getClass().equals(BigDecimal.class)) {
                    jObject.put(col, Double.parseDouble("" + val));
                } else if (val.getClass().equals(float.class) || val.getClass().equals(Float.class)) {
                    jObject.put(col, Float.parseFloat("" + val));
                } else {
                    // Other classes, Boolean included, are exported as their toString text, not as
                    // JSON booleans.
                    jObject.put(col, val.toString());
                }
            } catch (Exception ex) {
                // A put that fails, such as org.json rejecting a NaN double, stores "" for the
                // column instead.
                jObject.put(col, "");
                continue;
            }
        }
        return jObject;
    }

    public void killDb() {
        try {
            // Closes without clearing the field; GetConnection then sees it as closed and fetches
            // a new one. Close errors are ignored.
            if (conn != null) {
                conn.close();
            }
        } catch (Exception ex) {
        }
    }

    public void setKeepAlive(boolean yesno) {
        // Takes effect from the next Add, Update, Delete or Load; turning it off does not close an
        // open connection now.
        this._KEEP_ALIVE = yesno;
    }
    public void setIgnoredPrimaryKey(boolean ignored) {
        this._IGNOREPRIMARYKEY = ignored;
    }
    public Connection getConnection() {
        // Null until the first GetConnection or SetConnection, and possibly closed when keep-alive
        // is off.
        return this.conn;
    }
    public void setCustomSQL(String sql) {
        // Read by Load only; Add, Update and Delete keep building their own statements.
        this._SQL = sql;
    }
    public void setParams(ArrayList<Object> params) {
        // Bound by Load in list order to the custom SQL's placeholders.
        this._PARAMS = params;
    }
}
