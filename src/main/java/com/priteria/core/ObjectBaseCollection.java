/*
 * Loads, adds, updates and deletes a set of table rows, holding each row as an ObjectBase created
 * by reflection from the runtime class of _BASEOBJECT. Load either builds a SELECT or runs a
 * custom statement set through setCustomSQL and setParams, then appends one object per row to
 * _COLLECTION. The built SELECT filters on the non-empty values in _PROPERTIES and on optional
 * SQLGroup conditions, with optional sort columns. Add, Update and Delete walk _COLLECTION and
 * delegate to each object; Delete on an empty collection instead issues a DELETE built from this
 * collection's own properties. Every database path first calls GetConnection, which reuses conn or
 * fetches a new one, and closes it afterwards only when keep-alive has been turned off. _TABLE,
 * _PRIMARYCOLUMN and _BASEOBJECT are read but never assigned here, so they must be in place before
 * any load or delete.
 */
package com.priteria.core;

import com.priteria.common.DBConnection;
import com.priteria.util.ServletRequestUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Abstract, so each concrete table collection extends it. Because CreateBaseObject and
 * _findPropertySetter use reflection on runtime classes, the ObjectBase class held in _BASEOBJECT
 * needs a public no-argument constructor. Likewise, the property setters that LoadProperties can
 * reach must be public methods of the subclass.
 */
public abstract class ObjectBaseCollection {

    /**
     * @category table name
     */
    protected String _TABLE;
    /**
     * @category keep db connection alive
     */
    private boolean _KEEP_ALIVE = true;
    /**
     * Name passed to DBConnection.fetchConnection when it is non-null and non-empty; otherwise
     * GetConnection asks DBConnection for its default connection.
     */
    protected String _DSLOOKUP = null;
    /**
     * @category custom sql statement
     */
    private String _SQL = null;
    /**
     * Bound in list order to the placeholders of _SQL. It is ignored unless _SQL is non-empty, and
     * a null list binds nothing.
     */
    private ArrayList<Object> _PARAMS = null;
    

    /**
     * @category database unique key column name
     */
    protected String _PRIMARYCOLUMN;
    /**
     * @category properties/methods of object
     */
    protected LinkedHashMap _PROPERTIES = new LinkedHashMap();
    /**
     * @category dirty flag for properties that changed
     */
    protected LinkedHashMap _DIRTYFLAG = new LinkedHashMap();
    /**
     * @category collection of ObjectBase objects
     */
    protected ArrayList<ObjectBase> _COLLECTION = new ArrayList<ObjectBase>();
    /**
     * @category database connection
     */
    protected Connection conn = null;
    /**
     * @category object base
     */
    protected ObjectBase _BASEOBJECT;
    /**
     * @category invalid number for double type properties
     */
    public static final double INVALID_NUMBER = -9999;
    /**
     * @category invalid number for integer type properties
     */
    public static final int INVALID_INTEGER = -9999;
    /**
     * @category unique flag (gets rid of duplicate rows)
     */
    private boolean _UNIQUE = false;
    /**
     * @method Constructor
     */
    public ObjectBaseCollection() {
    }
    /**
     * @method Adds an ObjectBase object
     * @return Results object on what happened
     */
    public Result Add() {

        // The loop runs only when a freshly made Result reports IsSuccess. Each object's own Add
        // runs in list order and writes itself through ObjectBase, so the collection issues no SQL
        // of its own here. An empty collection returns the fresh Result unchanged.
        Result res = new Result();
        
        if(res.IsSuccess) {
            //add all objects in the collection in a loop
            if(_COLLECTION.size() > 0) {
                Iterator iterator = _COLLECTION.iterator();
                while (iterator.hasNext()) {
                    ObjectBase oObject = (ObjectBase)iterator.next();
                    if(res.IsSuccess) {
                        res = oObject.Add();
                        if(!res.IsSuccess) {
                            // Stops at the first failure and returns that object's Result, so
                            // objects before it stay added and objects after it are not tried.
                            break;
                        }
                    } else {
                        res = new Result(200, "Error adding object in collection");
                        break;
                    }
                }
            }
        }
        return res;
    }
    /**
     * @method Updates a ObjectBase object depending on its primary key
     * @return Result object on what happened
     */
    public Result Update() {

        // Unlike Add, a failed object Update does not end the loop at once. The next iteration
        // sees the failure, replaces it with code 300 and stops. A failure on the last object
        // therefore returns that object's own Result, while an earlier failure returns the generic
        // 300 Result.
        Result res = new Result();
        
        if(res.IsSuccess) {
            //update all objects in the collection in a loop
            if(_COLLECTION.size() > 0) {
                Iterator iterator = _COLLECTION.iterator();
                while (iterator.hasNext()) {
                    ObjectBase oObject = (ObjectBase)iterator.next();
                    if(res.IsSuccess) {
                        res = oObject.Update();
                    } else {
                        res = new Result(300, "Error updating object in collection");
                        break;
                    }
                }
            }
        }
        return res;
    }
    /**
     * @method Deletes an ObjectBase object depending on its primary key
     * @return Result object on what happened
     */
    public Result Delete() {

        // With objects loaded, each deletes itself through ObjectBase in list order, with the same
        // failure handling as Update but code 400. With none loaded, _Delete removes the rows
        // matching this collection's own properties, so calling Delete before Load acts on the
        // table directly.
        Result res = new Result();

        if(res.IsSuccess) {
            if(_COLLECTION.size() > 0) {
                Iterator iterator = _COLLECTION.iterator();
                while (iterator.hasNext()) {
                    ObjectBase oObject = (ObjectBase)iterator.next();
                    if(res.IsSuccess) {
                        res = oObject.Delete();
                    } else {
                        res = new Result(400, "Error deleting object in collection");
                        break;
                    }
                }
            } else {
                // delete object by its table column values
                res = this._Delete();
            }
        }
        return res;
    }

    /**
     * Builds one DELETE whose values all go through prepared-statement placeholders. With an empty
     * _PRIMARYCOLUMN, every non-null property becomes a column=? test joined by AND; otherwise
     * only the key column's value is used. Example: properties {STATUS=X, OWNER=null} with no key
     * column give DELETE FROM T WHERE STATUS=? with X as the single bound value.
     */
    private Result _Delete() {

        Result res = new Result();
        String query = "";
        String key;
        Object val;
        String AND;
        // Holds the row count from executeUpdate. Zero matched rows still counts as success; only
        // a negative count is reported as an error.
        int deleteSuccess = 0;
        //setup an array list to hold the values of the parameters
        ArrayList<Object> psVals = new ArrayList<Object>();
        PreparedStatement pstmt = null;

        //first, get the connection from the connection manager
        res = GetConnection();

        // A connection failure returns GetConnection's Result, code 100, without touching the
        // database.
        if(res.IsSuccess) {
            query = "DELETE FROM " + _TABLE + " WHERE ";
            // passed in the primary key for sql where clause
            if(_PRIMARYCOLUMN.isEmpty()) {
                // AND stays empty for the first column so the clause has no leading AND. It
                // becomes " AND " after each column is added.
                AND = "";
                for (Iterator iterator = _PROPERTIES.entrySet().iterator(); iterator.hasNext();) {
                    Map.Entry entry = (Map.Entry)iterator.next();
                    // Null values are skipped, so properties cleared by ResetAllProperties take no
                    // part in the match.
                    if (null == entry.getValue())
                    {
                        continue;
                    }
                    key = entry.getKey().toString();
                    val = entry.getValue();
                    // psVals is filled in the same order as the placeholders are written, so list
                    // index i binds to placeholder i + 1 below.
                    psVals.add(val);
                    query += AND + key + "=?";
                    AND = " AND ";
                }
            } else {
                query += _PRIMARYCOLUMN + "=?";
                // The key value is read from _PROPERTIES under the exact name stored in
                // _PRIMARYCOLUMN.
                psVals.add(_PROPERTIES.get(_PRIMARYCOLUMN));
            }
            // run the query
            try {
                //create the prepared statement object
                pstmt = conn.prepareStatement(query);

                for (int i = 0; i < psVals.size(); i++) {
                    // JDBC numbers placeholders from 1, hence i + 1; each value's binding type
                    // comes from _setPSValue.
                    _setPSValue(pstmt, i + 1, psVals.get(i));
                }
                deleteSuccess = pstmt.executeUpdate(); // actually runs the query

                if(deleteSuccess < 0) {
                    res = new Result(200, "Error deleting record from " + this._TABLE);
                } else {
                    res = new Result(0, "", true);
                }
                // Closed here on success and again in finally. The second close sits in its own
                // try, so an error from it is ignored.
                pstmt.close();
            } catch (SQLException e) {
                // The error Result carries the driver message. Code 200 is shared with the generic
                // catch below, so callers cannot tell the two apart by code.
                res = new Result(200, "Error deleting record from " + this._TABLE + ". " + e.getMessage() + " " + e.getStackTrace());
            } catch (Exception e) {
                res = new Result(200, "Error deleting record from " + this._TABLE + ". " + e.getMessage() + " " + e.getStackTrace());
            } finally {
                try {
                    if(pstmt != null)
                        pstmt.close();
                } catch (Exception e) {
                }finally{
                    // close the connection unless keep-alive is set
                if (!this._KEEP_ALIVE){
                    // Runs only after setKeepAlive(false) was called. The default keeps conn open
                    // for the next call on this collection.
                    killDb();
                }
        }
    }
}


        // Returns the Result of the last step reached: either the DELETE outcome or
        // GetConnection's error.
        return res;
    }
    /**
     * @method Loads Child Table Records Primary Key passed in
     * @param sortColumn column to apply sort on
     * @param sortOrder asc or desc
     * @param oWhereGroup collection of SQLGroup(s)
     * @return Result object on what happened
     */
    public Result Load(String sortColumn, String sortOrder, ArrayList<SQLGroup> oWhereGroup) {
        // A null or empty sort column or order becomes a null array: no ORDER BY is written
        // without a column, and the column is written without an order.
        String[] sortColumns = null;
        String[] sortOrders = null;
        if (sortColumn != null) {
            if (!sortColumn.equalsIgnoreCase("")) {
                sortColumns = new String[] {sortColumn};
            }
        }
        if (sortOrder != null) {
            if (!sortOrder.equalsIgnoreCase("")) {
                sortOrders = new String[] {sortOrder};
            }
        }
        // Hands the one-element arrays to the array overload, which does the validation and query
        // building. Example: ("NAME", "") gives sortColumns {NAME} and no orders, so the query
        // ends in ORDER BY NAME.
        return Load(sortColumns, sortOrders, oWhereGroup);
    }
    /**
     * @method Loads Child Table Records Primary Key passed in
     * @param sortColumn column to apply sort on
     * @param sortOrder asc or desc
     * @return Result object on what happened
     */
    public Result Load(String sortColumn, String sortOrder) {
        // Same conversion as the overload above, but with no where groups, so only the
        // collection's non-empty properties filter the rows.
        String[] sortColumns = null;
        String[] sortOrders = null;
        if (sortColumn != null) {
            if (!sortColumn.equalsIgnoreCase("")) {
                sortColumns = new String[] {sortColumn};
            }
        }
        if (sortOrder != null) {
            if (!sortOrder.equalsIgnoreCase("")) {
                sortOrders = new String[] {sortOrder};
            }
        }
        return Load(sortColumns, sortOrders, null);
    }
    /**
     * @method Loads based on properties values found in instantiated object
     * @return Result object on what happened
     */
    public Result Load() {
        // No sort and no groups. The SELECT is filtered only by non-empty property values, or _SQL
        // runs if one is set.
        String[] sortColumns = null;
        String[] sortOrders = null;
        return Load(sortColumns, sortOrders, null);
    }
    /**
     * @method Loads based on properties values found in instantiated object
     * @param whereGroupList ArrayList of SQLGroup
     * @return Result object on what happened
     */
    public Result Load(ArrayList<SQLGroup> whereGroupList) {
        // Applies groups without sorting, so rows come back in whatever order the database returns
        // them.
        String[] sortColumns = null;
        String[] sortOrders = null;
        return Load(sortColumns, sortOrders, whereGroupList);
    }
    /**
     * @method Loads Child Table Records Primary Key passed in
     * @param sortColumns column to apply sort on
     * @param sortOrders asc or desc
     * @param oWhereGroup ArrayList of SQLGroup
     * @return Result object on what happened
     * @category Gets a PreparedStatement to avoid SQL Injection.
     */
    public Result Load(String[] sortColumns, String[] sortOrders, ArrayList<SQLGroup> oWhereGroup)
    {
        // Builds and runs one SELECT, then appends one ObjectBase per row to _COLLECTION. The
        // steps run in order: validate arguments unless custom SQL is set, get the connection,
        // assemble WHERE from properties and groups, add ORDER BY, bind values in order, and read
        // rows. _COLLECTION is not cleared first, so calling Load twice on one collection keeps
        // the rows of both calls.
        Result res = new Result();
        String query = "";
        String params = "";
        String sort = "";
        String key;
        Object val;
        // Counts the ? placeholders written so far. Each increment is paired with one psVals
        // entry, and only the first paramCount entries are bound.
        int paramCount = 0;
        //setup an array list to hold the values of the parameters
        ArrayList<Object> psVals = new ArrayList<>();
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        // Validation covers only the text that is concatenated into the SQL: sort columns, sort
        // orders, where-group column names and date formats. Values go through placeholders and
        // are not checked here. Custom SQL skips this check and runs exactly as given.
        if(_SQL == null || _SQL.equalsIgnoreCase("")) {
            res = _checkLoadArgs(sortColumns, sortOrders, oWhereGroup);
            if(! res.IsSuccess) {
                return res;
            }
        }

        //first, get the connection from the connection manager
        res = GetConnection();

        if(res.IsSuccess){
            // A non-empty _SQL takes precedence over everything else. The sort arrays, the unique
            // flag, the properties and the groups are all ignored.
            if(_SQL != null && ! _SQL.equalsIgnoreCase("")) {
                // load based on custom SQL statement passed in
                query = _SQL;
            } else {
                // construct sql
                if(sortColumns != null) {
                    // Sort text is concatenated into the SQL and must have passed _checkLoadArgs.
                    // A column without an order is written without one.
                    for(int i = 0; i < sortColumns.length; i++) {
                        // Example: columns {NAME, ID} with orders {DESC} give " ORDER BY NAME
                        // DESC,ID". The second column has no matching order entry, so nothing
                        // follows it.
                        String order = (sortOrders != null && i < sortOrders.length && sortOrders[i] != null) ? " " + sortOrders[i] : "";
                        if(i == 0) {
                            sort += " ORDER BY " + sortColumns[i] + order;
                        } else {
                            sort += "," + sortColumns[i] + order;
                        }
                    }
                }

                // UNIQUE is Oracle's synonym for DISTINCT, so duplicate rows collapse into one
                // after SetUnique(true).
                if (_UNIQUE){
                        query = "SELECT unique * FROM " + _TABLE;
                }
                else {
                    query = "SELECT * FROM " + _TABLE;
                }

                // Every non-null, non-empty property becomes a case-insensitive LIKE test, so a
                // value may carry SQL wildcards such as % for partial matches. Example: NAME=sm%
                // adds " WHERE UPPER(NAME) LIKE UPPER(?)" and binds "sm%".
                for (Iterator iterator = _PROPERTIES.entrySet().iterator(); iterator.hasNext();) {
                    Map.Entry entry = (Map.Entry)iterator.next();
                    if (null == entry.getValue())
                    {
                        continue;
                    }
                    key = entry.getKey().toString();
                    val = entry.getValue();
                    if(! val.toString().equalsIgnoreCase("")){
                        psVals.add(val);

                        // params is empty only before the first condition, and that decides
                        // between WHERE and AND.
                        if (params.equalsIgnoreCase("")) {
                            params += " WHERE UPPER(" + key + ") LIKE UPPER(?)";
                        } else {
                            params += " AND UPPER(" + key + ") LIKE UPPER(?)";
                        }
                        paramCount++;
                    }
                }

                // Each SQLGroup becomes one parenthesised block. The first block opens with WHERE
                // when no property has written one. Later blocks join with AND when the group
                // operator is AND, and with OR for any other operator. A group's operator is
                // therefore ignored when nothing precedes it.
                if(oWhereGroup != null){
                    Iterator whereIterator = oWhereGroup.iterator();
                    while (whereIterator.hasNext()) {
                        SQLGroup whereGroup = (SQLGroup)whereIterator.next();
                        if (params.equalsIgnoreCase("")) {
                            params += " WHERE (";
                        } else {
                            if(whereGroup.getOperator().equals(SQLEnum.SQLGroupOperator.AND)) {
                                params += " AND (";
                            } else {
                                params += " OR (";
                            }
                        }

                        // Inside a group, each condition after the first is prefixed with its own
                        // getType() text, so every SQLWhere decides how it joins the one before
                        // it.
                        boolean isFirstWhere=true;
                        Iterator i = whereGroup.getWhereCollection().iterator();
                        while (i.hasNext()) {
                            SQLWhere where = (SQLWhere)i.next();
                            String paramStr = "";
                            if (! isFirstWhere) {
                                params += " " + where.getType();
                            }
                            // Each branch writes SQL for the column and the operator. For every ?
                            // it writes, it adds exactly one value to psVals and one to
                            // paramCount, which keeps the two in step for binding.
                            switch (where.getOperator()) {
                                case LIKE:
                                    // LIKE ignores the data type: it always binds the raw string,
                                    // with both sides upper-cased.
                                    params += " UPPER(" + where.getColumn() + ") LIKE UPPER(?) ";
                                    psVals.add(where.getValue());
                                    paramCount++;
                                    break;
                                case NOTEQUAL:
                                    // DATETIME columns are cast to TIMESTAMP rather than
                                    // upper-cased, so they can be compared with the timestamp cast
                                    // of to_date below. Every other type compares UPPER(column).
                                    if(where.getDataType() != SQLEnum.SQLWhereDataType.DATETIME){
                                        params += " UPPER(" + where.getColumn() + ") != ";
                                    } else {
                                        params += " CAST(" + where.getColumn() + " AS TIMESTAMP) != ";
                                    }
                                    switch (where.getDataType()) {
                                        case STRING:
                                            params += "UPPER(?)";
                                            psVals.add(where.getValue());
                                    break;
                                        case INTEGER:
                                            params += "?";
                                            // Numeric types are parsed in Java before binding. A
                                            // non-numeric value throws NumberFormatException out
                                            // of Load before any query runs.
                                            psVals.add(Integer.parseInt(where.getValue()));
                                    break;
                                        case DATE:
                                            // The format is quoted into the SQL text, which is why
                                            // _checkLoadArgs rejects formats that contain a single
                                            // quote. Example: format DD-MM-YYYY writes to_date(?,
                                            // 'DD-MM-YYYY') and binds the value as a string.
                                            params += "to_date(?, '" + where.getFormat() + "')";
                                            psVals.add(where.getValue());
                                    break;
                                        case DATETIME:
                                            params += "cast(to_date(?, '" + where.getFormat() + "') as timestamp)";
                                            psVals.add(where.getValue());
                                    break;
                                        case FLOAT:
                                            params += "?";
                                            psVals.add(Float.parseFloat(where.getValue()));
                                    break;
                                        case DOUBLE:
                                            params += "?";
                                            psVals.add(Double.parseDouble(where.getValue()));
                                    break;
                                        case TIMESTAMP:
                                            params += "?";
                                            psVals.add(where.getValue());
                                    break;
                                        default:
                                            params += "?";
                                            psVals.add(where.getValue());
                                    break;
                                    }
                                    paramCount++;
                                    break;
                                // Follows the same per-type rules as NOTEQUAL, with = in place of
                                // !=.
                                case EQUAL:
                                    if(where.getDataType() != SQLEnum.SQLWhereDataType.DATETIME){
                                        params += " UPPER(" + where.getColumn() + ") = ";
                                    } else {
                                        params += " CAST(" + where.getColumn() + " AS TIMESTAMP) = ";
                                    }
                                    switch (where.getDataType()) {
                                        case STRING:
                                            params += "UPPER(?)";
                                            psVals.add(where.getValue());
                                    break;
                                        case INTEGER:
                                            params += "?";
                                            psVals.add(Integer.parseInt(where.getValue()));
                                    break;
                                        case DATE:
                                            params += "to_date(?, '" + where.getFormat() + "')";
                                            psVals.add(where.getValue());
                                    break;
                                        case DATETIME:
                                            params += "cast(to_date(?, '" + where.getFormat() + "') as timestamp)";
                                            psVals.add(where.getValue());
                                    break;
                                        case FLOAT:
                                            params += "?";
                                            psVals.add(Float.parseFloat(where.getValue()));
                                    break;
                                        case DOUBLE:
                                            params += "?";
                                            psVals.add(Double.parseDouble(where.getValue()));
                                    break;
                                        case TIMESTAMP:
                                            params += "?";
                                            psVals.add(where.getValue());
                                    break;
                                        default:
                                            params += "?";
                                            psVals.add(where.getValue());
                                    break;
                                    }
                                    paramCount++;
                                    break;
                                // Date-like types compare the raw column, while string and number
                                // types upper-case it. In this and the other range operators, each
                                // type branch counts its own placeholder, because the sysdate
                                // branches write none.
                                case GREATERTHAN:
                                    if((where.getDataType() == SQLEnum.SQLWhereDataType.DATE) ||
                                            (where.getDataType() == SQLEnum.SQLWhereDataType.DATETIME) ||
                                            (where.getDataType() == SQLEnum.SQLWhereDataType.TIMESTAMP)){
                                        params += " " + where.getColumn() + " > ";
                                    } else {
                                        params += " UPPER(" + where.getColumn() + ") > ";
                                    }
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
                                        case DATE:
                                            // A value equal to sysdate in any case is written into
                                            // the SQL as given rather than bound, so it compares
                                            // with the database clock. Example: value SYSDATE
                                            // appends " COL > SYSDATE" and adds nothing to psVals.
                                            if(where.getValue().equalsIgnoreCase("sysdate")) {
                                                params += where.getValue();
                                            } else {
                                                params += "to_date(?, '" + where.getFormat() + "')";
                                                psVals.add(where.getValue());
                                                paramCount++;
                                            }
                                            break;
                                        case DATETIME:
                                            if(where.getValue().equalsIgnoreCase("sysdate")) {
                                                params += where.getValue();
                                            } else {
                                                // Here DATETIME uses plain to_date with no timestamp
                                                // cast, unlike in EQUAL and NOTEQUAL.
                                                params += "to_date(?, '" + where.getFormat() + "')";
                                                psVals.add(where.getValue());
                                                paramCount++;
                                            }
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
                                            if(where.getValue().equalsIgnoreCase("sysdate")) {
                                                params += where.getValue();
                                            } else {
                                                // In the range operators, TIMESTAMP values are also
                                                // read through to_date with the condition's format.
                                                // EQUAL and NOTEQUAL bind them as plain strings
                                                // instead.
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
                                // GREATERTHANEQUAL repeats the GREATERTHAN rules with >=,
                                // including the sysdate handling and the raw column for date-like
                                // types.
                                case GREATERTHANEQUAL:
                                    if((where.getDataType() == SQLEnum.SQLWhereDataType.DATE) ||
                                            (where.getDataType() == SQLEnum.SQLWhereDataType.DATETIME) ||
                                            (where.getDataType() == SQLEnum.SQLWhereDataType.TIMESTAMP)){
                                        params += " " + where.getColumn() + " >= ";
                                    } else {
                                        params += " UPPER(" + where.getColumn() + ") >= ";
                                    }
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
                                        case DATE:
                                            if(where.getValue().equalsIgnoreCase("sysdate")) {
                                                params += where.getValue();
                                            } else {
                                                params += "to_date(?, '" + where.getFormat() + "')";
                                                psVals.add(where.getValue());
                                                paramCount++;
                                            }
                                            break;
                                        case DATETIME:
                                            if(where.getValue().equalsIgnoreCase("sysdate")) {
                                                params += where.getValue();
                                            } else {
                                                params += "to_date(?, '" + where.getFormat() + "')";
                                                psVals.add(where.getValue());
                                                paramCount++;
                                            }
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
                                            if(where.getValue().equalsIgnoreCase("sysdate")) {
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
                                // LESSTHAN repeats the same rules with <.
                                case LESSTHAN:
                                    if((where.getDataType() == SQLEnum.SQLWhereDataType.DATE) ||
                                            (where.getDataType() == SQLEnum.SQLWhereDataType.DATETIME) ||
                                            (where.getDataType() == SQLEnum.SQLWhereDataType.TIMESTAMP)){
                                        params += " " + where.getColumn() + " < ";
                                    } else {
                                        params += " UPPER(" + where.getColumn() + ") < ";
                                    }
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
                                        case DATE:
                                            if(where.getValue().equalsIgnoreCase("sysdate")) {
                                                params += where.getValue();
                                            } else {
                                                params += "to_date(?, '" + where.getFormat() + "')";
                                                psVals.add(where.getValue());
                                                paramCount++;
                                            }
                                            break;
                                        case DATETIME:
                                            if(where.getValue().equalsIgnoreCase("sysdate")) {
                                                params += where.getValue();
                                            } else {
                                                params += "to_date(?, '" + where.getFormat() + "')";
                                                psVals.add(where.getValue());
                                                paramCount++;
                                            }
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
                                            if(where.getValue().equalsIgnoreCase("sysdate")) {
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
                                // LESSTHANEQUAL repeats them with <=.
                                case LESSTHANEQUAL:
                                    if((where.getDataType() == SQLEnum.SQLWhereDataType.DATE) ||
                                            (where.getDataType() == SQLEnum.SQLWhereDataType.DATETIME) ||
                                            (where.getDataType() == SQLEnum.SQLWhereDataType.TIMESTAMP)){
                                        params += " " + where.getColumn() + " <= ";
                                    } else {
                                        params += " UPPER(" + where.getColumn() + ") <= ";
                                    }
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
                                        case DATE:
                                            if(where.getValue().equalsIgnoreCase("sysdate")) {
                                                params += where.getValue();
                                            } else {
                                                params += "to_date(?, '" + where.getFormat() + "')";
                                                psVals.add(where.getValue());
                                                paramCount++;
                                            }
                                            break;
                                        case DATETIME:
                                            if(where.getValue().equalsIgnoreCase("sysdate")) {
                                                params += where.getValue();
                                            } else {
                                                params += "to_date(?, '" + where.getFormat() + "')";
                                                psVals.add(where.getValue());
                                                paramCount++;
                                            }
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
                                            if(where.getValue().equalsIgnoreCase("sysdate")) {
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
                                // The value is a single comma-separated string, and the parts are
                                // not trimmed, so "A, B" binds "A" and " B". The whole IN test
                                // sits inside an extra pair of parentheses, opened here and closed
                                // by the final list.
                                case IN:
                                    String[] valueString = where.getValue().split(",");
                                    int k;
                                    int inLimit;
                                    paramStr = "";
                                    params += "(";
                                    // split into chunks of 1000 placeholders joined by OR
                                    if (valueString.length > 1000) {
                                        // Example: 2500 values gives (2500 + 999) / 1000 = 3 chunks of
                                        // 1000, 1000 and 500, producing "( UPPER(c) IN (...) OR
                                        // UPPER(c) IN (...) OR UPPER(c) IN (...)) ".
                                        inLimit = (valueString.length + 999) / 1000;
                                        // Every chunk except the last gets exactly 1000
                                        // placeholders and a trailing OR. The last chunk covers
                                        // the remaining values, from l * 1000 to the end.
                                        for (int l = 0; l < inLimit; l++) {
                                            if (l + 1 != inLimit) {
                                                for (k = 0; k < 1000; k++) {
                                                    if (1000 == k + 1) {
                                                        paramStr += "?";
                                                    } else {
                                                        paramStr += "?,";
                                                    }
                                                    paramCount++;
                                                }
                                                params += " UPPER(" + where.getColumn() + ") IN (" + paramStr + ") OR ";
                                                paramStr = "";
                                            } else {
                                                // Starting at l * 1000 makes the last chunk hold
                                                // only the leftover values. With exactly 2000
                                                // values, inLimit is 2 and this chunk holds 1000.
                                                for (k = (l * 1000); k < valueString.length; k++) {
                                                    if (valueString.length == k + 1) {
                                                        paramStr += "?";
                                                    } else {
                                                        paramStr += "?,";
                                                    }
                                                    paramCount++;
                                                }
                                                params += " UPPER(" + where.getColumn() + ") IN (" + paramStr + ")) ";
                                            }
                                        }
                                    } else {
                                        // Up to 1000 values fit in one list. Example: A,B,C writes
                                        // "( UPPER(COL) IN (?,?,?)) ".
                                        for (k = 0; k < valueString.length; k++) {
                                            if (valueString.length == k + 1) {
                                                paramStr += "?";
                                            } else {
                                                paramStr += "?,";
                                            }
                                            paramCount++;
                                        }
                                        params += " UPPER(" + where.getColumn() + ") IN (" + paramStr + ")) ";
                                    }

                                    // Values are added only after all placeholders are written, in
                                    // their original order. This matches the chunk order, because
                                    // the chunks take consecutive slices. INTEGER values are
                                    // parsed; every other type binds the raw string.
                                    if(where.getDataType() == SQLEnum.SQLWhereDataType.INTEGER){
                                            for (k = 0; k < valueString.length; k++) {
                                                   psVals.add(Integer.parseInt(valueString[k]));
                                            }
                                    } else {
                                            for (k = 0; k < valueString.length; k++) {
                                                   psVals.add(valueString[k]);
                                            }
                                    }

                                    break;
                                case NOTIN:
                                    // NOT IN writes all of its placeholders in a single list with
                                    // no chunking and no extra parentheses. Its values are split,
                                    // parsed and bound in the same way as for IN.
                                    valueString = where.getValue().split(",");
                                    paramStr = "";
                                    for (k = 0; k < valueString.length; k++) {
                                        if (valueString.length == k + 1) {
                                            paramStr += "?";
                                        } else {
                                            paramStr += "?,";
                                        }
                                        paramCount++;
                                    }
                                    params += " UPPER(" + where.getColumn() + ") NOT IN (" + paramStr + ") ";
                                    if(where.getDataType() == SQLEnum.SQLWhereDataType.INTEGER){
                                            for (k = 0; k < valueString.length; k++) {
                                                   psVals.add(Integer.parseInt(valueString[k]));
                                            }
                                    } else {
                                            for (k = 0; k < valueString.length; k++) {
                                                   psVals.add(valueString[k]);
                                            }
                                    }

                                    break;
                                case BETWEEN:
                                    if((where.getDataType() == SQLEnum.SQLWhereDataType.DATE) ||
                                            (where.getDataType() == SQLEnum.SQLWhereDataType.DATETIME) ||
                                            (where.getDataType() == SQLEnum.SQLWhereDataType.TIMESTAMP)){
                                        params += " " + where.getColumn() + " BETWEEN ";
                                    } else {
                                        params += " UPPER(" + where.getColumn() + ") BETWEEN ";
                                    }
                                    // Only values[0] and values[1] are read as the two bounds. A
                                    // value with fewer than two comma-separated parts throws
                                    // ArrayIndexOutOfBoundsException out of Load.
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
                                            params += "? AND ?";
                                            psVals.add(Integer.parseInt(values[0]));
                                            psVals.add(Integer.parseInt(values[1]));
                                            paramCount++;
                                            paramCount++;
                                            break;
                                        case DATE:
                                        case DATETIME:
                                        case TIMESTAMP:
                                            // Either bound may be sysdate, matched in any case and
                                            // written as lowercase sysdate; only the other bound
                                            // goes through to_date. Example: SYSDATE,X gives
                                            // "sysdate AND to_date(?,'fmt')" and binds only X.
                                            if(values[0].equalsIgnoreCase("sysdate") && values[1].equalsIgnoreCase("sysdate")) {
                                                params += "sysdate AND sysdate";
                                            } else if(values[0].equalsIgnoreCase("sysdate") && !values[1].equalsIgnoreCase("sysdate")) {
                                                params += "sysdate AND to_date(?,'" + where.getFormat() + "')";
                                                psVals.add(values[1]);
                                                paramCount++;
                                            } else if(!values[0].equalsIgnoreCase("sysdate") && values[1].equalsIgnoreCase("sysdate")) {
                                                params += "to_date(?, '" + where.getFormat() + "') AND sysdate";
                                                psVals.add(values[0]);
                                                paramCount++;
                                            } else {
                                                params += "to_date(?, '" + where.getFormat() + "') AND to_date(?,'" + where.getFormat() + "')";
                                                psVals.add(values[0]);
                                                psVals.add(values[1]);
                                                paramCount++;
                                                paramCount++;

                                            }

                                            break;
                                        case FLOAT:
                                            params += "? AND ?";
                                            psVals.add(Float.parseFloat(values[0]));
                                            psVals.add(Float.parseFloat(values[1]));
                                            paramCount++;
                                            paramCount++;
                                            break;
                                        case DOUBLE:
                                            params += "? AND ?";
                                            psVals.add(Double.parseDouble(values[0]));
                                            psVals.add(Double.parseDouble(values[1]));
                                            paramCount++;
                                            paramCount++;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case ISNOTNULL:
                                    // The null tests write no placeholder and add nothing to
                                    // psVals or paramCount.
                                    params += " UPPER(" + where.getColumn() + ") IS NOT NULL ";
                                    break;
                                case ISNULL:
                                    params += " UPPER(" + where.getColumn() + ") IS NULL ";
                                    break;
                                case ISNOTNULLANDEMPTY:
                                    // Oracle reads '' as NULL, so "!= ''" is never true; a blank
                                    // value has no length instead.
                                    params += " UPPER(" + where.getColumn() + ") IS NOT NULL AND LENGTH(LTRIM(RTRIM(UPPER(" + where.getColumn() + ")))) > 0";
                                    break;
                                default:
                                    params += " UPPER(" + where.getColumn() + ") LIKE UPPER(?) ";
                                    psVals.add(where.getValue());
                                    paramCount++;
                                    break;
                            }
                            // Cleared after the first condition, so every later condition is
                            // joined by its getType() text.
                            isFirstWhere = false;
                        }
                        // Closes the parenthesis opened for this group, whether it began with
                        // WHERE, AND or OR.
                        params += ")";
                    }
                }

                // The WHERE text must come before ORDER BY, so sort is appended last.
                query += params;
                query += sort;

            }
            
            // run the query
            try {
                //create the prepared statement object
                pstmt = conn.prepareStatement(query);

                //set the prepared statement with the values from the parameter list
                if(_SQL != null && ! _SQL.equalsIgnoreCase("")) {
                    // Custom SQL binds _PARAMS one by one from index 1. The list must match the
                    // placeholders in _SQL in both count and order.
                    if(_PARAMS != null){
                        for (int i = 1; i <= _PARAMS.size(); i++) {
                            _setPSValue(pstmt, i, _PARAMS.get(i-1));
                        }
                    }
                } else {
                    // Binds the first paramCount values of psVals, each through _setPSValue.
                    for (int i = 1; i <= paramCount; i++) {
                        _setPSValue(pstmt, i, psVals.get(i-1));
                    }
                }

                rs = pstmt.executeQuery();
                ObjectBase obase;
                //while loop fills the collection of ObjectBase objects
                while(rs.next()) {
                    // When a row fails, the loop breaks and later rows are not read. Objects added
                    // before the failure stay in _COLLECTION, and the caller gets code 600.
                    if(res.IsSuccess) {
                        // A new instance is made for each row, so every row keeps its own property
                        // values.
                        obase = this.CreateBaseObject();
                        res = obase.LoadRsToObject(rs);
                        if(! res.IsSuccess) {
                            res = new Result(600, "Error loading collection object.");
                            break;
                        } else {
                            _COLLECTION.add(obase);
                        }
                    }
                }
                rs.close();
                pstmt.close();
            } catch (SQLException e) {
                // Only SQLException is caught here. Parsing errors from condition values are
                // thrown while the SQL is being built, before this try, and leave Load directly.
                res = new Result(200, "Error loading " + this._TABLE + ". " + e.getMessage() + " " + e.getStackTrace());
            } finally {

                // On success, rs and pstmt are already closed; on the failure path they may still
                // be open. Each close is wrapped separately, so an error from one does not skip
                // the other.
                try {
                    if(rs != null) {
                        rs.close();
                    }
                } catch (Exception e) { }

                try {
                    if(pstmt != null) {
                        pstmt.close();
                    }
                } catch (Exception e) { }

                // close the connection unless keep-alive is set
                if (!this._KEEP_ALIVE){
                    // Follows the same keep-alive rule as _Delete: conn is closed only after
                    // setKeepAlive(false).
                    killDb();
                }
            }
        }
        return res;
    }

    /**
     * Checks every piece of caller text that Load writes straight into SQL. It returns code 200 at
     * the first bad piece, or a fresh Result when all pass. A name is either an identifier
     * starting with a letter or underscore, followed by letters, digits, _, $ or #, or any
     * double-quoted text without quotes inside.
     */
    private Result _checkLoadArgs(String[] sortColumns, String[] sortOrders, ArrayList<SQLGroup> oWhereGroup) {
        String name = "(?:[A-Za-z_][A-Za-z0-9_$#]*|\"[^\"]+\")";
        // A column is one or more names joined by dots. Example: MY_TABLE.NAME and "Odd Col" pass,
        // while NAME;X and NAME+1 fail.
        String column = name + "(?:\\." + name + ")*";
        if(sortColumns != null) {
            for(int i = 0; i < sortColumns.length; i++) {
                String order = (sortOrders != null && i < sortOrders.length) ? sortOrders[i] : null;
                // A sort column may also be a bare number such as 2, a position in the select
                // list. An order may be empty, ASC or DESC, optionally followed by NULLS FIRST or
                // NULLS LAST, in any case. Example: desc nulls last passes, DOWN fails. A null
                // order entry is allowed; a null column is not.
                if(sortColumns[i] == null || ! sortColumns[i].trim().matches(column + "|\\d+")
                        || (order != null && ! order.trim().matches("(?i)(?:(?:ASC|DESC)(?:\\s+NULLS\\s+(?:FIRST|LAST))?|NULLS\\s+(?:FIRST|LAST))?"))) {
                    return new Result(200, "Invalid sort for " + this._TABLE);
                }
            }
        }
        if(oWhereGroup != null) {
            Iterator groupIterator = oWhereGroup.iterator();
            while (groupIterator.hasNext()) {
                SQLGroup whereGroup = (SQLGroup)groupIterator.next();
                Iterator i = whereGroup.getWhereCollection().iterator();
                while (i.hasNext()) {
                    SQLWhere where = (SQLWhere)i.next();
                    // The column of every condition must match the same pattern as the sort
                    // columns. Values are not checked, because they are bound as parameters; the
                    // only value written as text is one equal to sysdate.
                    if(where.getColumn() == null || ! where.getColumn().trim().matches(column)) {
                        return new Result(200, "Invalid column for " + this._TABLE);
                    }
                    // The format is placed inside single quotes in to_date, so a format containing
                    // a quote is refused. A null format passes.
                    if(where.getFormat() != null && where.getFormat().indexOf('\'') >= 0) {
                        return new Result(200, "Invalid format for " + this._TABLE);
                    }
                }
            }
        }
        return new Result();
    }

    // methods for getting datasource
    public void SetDataSourceLookup(String dslookup) {
        // Takes effect on the next GetConnection that needs a new connection; a conn that is
        // already open is kept.
        _DSLOOKUP = dslookup;
    }

    // methods for getting connection
    public void SetConnection(Connection connection) {
        // Supplies a connection from outside. GetConnection reuses it while it is open, and killDb
        // or a false keep-alive closes it.
        this.conn = connection;
    }

    /**
     * Returns a success Result when conn is usable. A null or closed conn is replaced from
     * DBConnection, using the _DSLOOKUP name if one is set. Failures come back as code 100 instead
     * of being thrown, so callers test IsSuccess before using conn.
     */
    protected Result GetConnection() {
        Result res;
        
        try {
            // A conn that is open is reused as it is, so a connection given through SetConnection
            // wins over _DSLOOKUP.
            if (conn == null || conn.isClosed()){
                if(_DSLOOKUP != null && ! _DSLOOKUP.isEmpty()){
                    conn = DBConnection.fetchConnection(_DSLOOKUP);
                } else {
                    conn = DBConnection.fetchConnection();
                }
            }
            
            res = new Result();
        } catch (SQLException e) {
            res = new Result(100, "SQLException: " + e.getMessage() + " " + e.getStackTrace());
        } catch (Exception e) {
            res = new Result(100, "Exception: " + e.getMessage() + " " + e.getStackTrace());
        }

        return res;
    }
    
    /**
     * Closes conn if it is open. An SQLException gives code 50 and is also logged. conn must be
     * non-null, because isClosed is called on it directly.
     */
    protected Result ClosedConnection() {
        Result res = new Result();
        
        try {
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
     * Chooses the PreparedStatement setter from the exact runtime class of val. A subclass of one
     * of these types, or any other type, is bound with setString of its toString(). val must be
     * non-null. Example: an Integer 5 goes to setInt, while a Boolean true is bound as the string
     * "true".
     */
    private void _setPSValue(PreparedStatement ps, int i, Object val) throws SQLException {
        if(val.getClass().equals(Timestamp.class)) {
            ps.setTimestamp(i, (Timestamp)val);
        } else if(val.getClass().equals(Time.class)) {
            ps.setTime(i, (Time)val);
        } else if(val.getClass().equals(Date.class)) {
            ps.setDate(i, (Date)val);
        } else if(val.getClass().equals(int.class) || val.getClass().equals(Integer.class)) {
            ps.setInt(i, Integer.parseInt("" + val));
        } else if(val.getClass().equals(BigDecimal.class)) {
            ps.setBigDecimal(i, (BigDecimal)val);
        } else if(val.getClass().equals(long.class) || val.getClass().equals(Long.class)) {
            ps.setLong(i, Long.parseLong("" + val));
        } else if(val.getClass().equals(double.class) || val.getClass().equals(Double.class)) {
            ps.setDouble(i, Double.parseDouble("" + val));
        } else if(val.getClass().equals(float.class) || val.getClass().equals(Float.class)) {
            ps.setFloat(i, Float.parseFloat("" + val));
        } else {
            ps.setString(i, val.toString());
        }
    }
    /**
     * @param prop
     * @category get property object value from database column name
     */
    public Object get(String prop) {
        // A missing property and a null one both read as an empty string; this never returns null.
        Object val = _PROPERTIES.get(prop);
        return null == val ? "" : val;
    }
    /**
     * @param key
     * @category get property string from database column name
     */
    protected String getString(String key) {
        String val = "";
        try {
            // A missing or null property throws NullPointerException at toString. It is caught
            // here, so the result stays empty.
            val = _PROPERTIES.get(key).toString();
        } catch(NullPointerException ex) {

        }
        return val;
    }
    /**
     * @param key
     * @category get property double from database column name
     */
    protected double getDouble(String key) {
        // Any value that does not parse, including the empty string of a missing property, yields
        // INVALID_NUMBER, -9999; a stored -9999 reads the same. Example: "2.5" gives 2.5, and
        // "abc" gives -9999.
        double d = INVALID_NUMBER;
        try{
            d = Double.parseDouble(this.getString(key));
        } catch (Exception ex) {

        }
        return d;
    }
    /**
     * @param key
     * @category get property integer from database column name
     */
    protected int getInt(String key) {
        // Follows the same rule with INVALID_INTEGER. A decimal string such as "2.5" does not
        // parse as an int, so it gives -9999.
        int i = INVALID_INTEGER;
        try{
            i = Integer.parseInt(this.getString(key));
        } catch (Exception ex) {

        }
        return i;
    }
    /**
     * @param key
     * @category get property long from database column name
     */
    protected long getLong(String key) {
        // The default is INVALID_INTEGER widened to long, -9999, and it is returned for any
        // unparsable or missing value.
        long l = INVALID_INTEGER;
        try{
            l = Long.parseLong(this.getString(key));
        } catch (Exception ex) {

        }
        return l;
    }
    /**
     * @param key
     * @category get property boolean from database column name
     */
    protected boolean getBoolean(String key) {
        boolean b = false;
        try{
            // parseBoolean is true only for "true" in any case. Every other string, including the
            // empty one, gives false.
            b = Boolean.parseBoolean(this.getString(key));
        } catch (Exception ex) {

        }
        return b;
    }
    /**
     * @param key
     * @category get property date from database column name
     */
    protected Date getDate(String key) {
        Date d = null;
        try{
            // A missing property reads as an empty string from get, so the cast fails and null is
            // returned. Any stored type other than Date also returns null.
            d = (Date)this.get(key);
        } catch (Exception ex) {

        }
        return d;
    }
    /**
     * @param key
     * @category get property timestamp from database column name
     */
    protected Timestamp getTimestamp(String key) {
        Timestamp d = null;
        try{
            // Follows the same rule as getDate: anything that is not a Timestamp, including a
            // missing property, gives null.
            d = (Timestamp)this.get(key);
        } catch (Exception ex) {

        }
        return d;
    }

    public String getCustomSQL() {
        // Null until setCustomSQL is called; Load treats null and empty alike.
        return _SQL;
    }

    public ArrayList<Object> getParams() {
        return _PARAMS;
    }

    /**
     * @param prop
     * @param val
     * @category set property object value from database column name
     */
    protected void set(String prop, Object val) {
        // Stores val under the column name and keeps the listed JDBC types as they are. Any other
        // class is cast to String, so a Boolean throws ClassCastException, and a null val throws
        // NullPointerException before anything is stored.
        if(val.getClass().equals(Timestamp.class)) {
            _PROPERTIES.put(prop, ((Timestamp)val));
        } else if(val.getClass().equals(Time.class)) {
            _PROPERTIES.put(prop, ((Time)val));
        } else if(val.getClass().equals(Date.class)) {
            _PROPERTIES.put(prop, ((Date)val));
        } else if(val.getClass().equals(int.class) || val.getClass().equals(Integer.class)) {
            _PROPERTIES.put(prop, ((Integer)val));
        } else if(val.getClass().equals(BigDecimal.class)) {
            _PROPERTIES.put(prop, ((BigDecimal)val));
        } else if(val.getClass().equals(long.class) || val.getClass().equals(Long.class)) {
            _PROPERTIES.put(prop, ((Long)val));
        } else if(val.getClass().equals(double.class) || val.getClass().equals(Double.class)) {
            _PROPERTIES.put(prop, ((Double)val));
        } else if(val.getClass().equals(float.class) || val.getClass().equals(Float.class)) {
            _PROPERTIES.put(prop, ((Float)val));
        } else {
            _PROPERTIES.put(prop, (String)val);
        }
        // set dirty for properties that are not unique id
        if (!this._PRIMARYCOLUMN.equalsIgnoreCase(prop)){
            // The key column is compared ignoring case and is never marked dirty, so setting only
            // the key leaves IsDirty false.
            this._DIRTYFLAG.put(prop, true);
        }
    }

    /**
     * Builds a fresh instance of _BASEOBJECT's runtime class through its public no-argument
     * constructor. Each reflection failure is logged, and null is returned.
     */
    private ObjectBase CreateBaseObject() {
        Object object = null;
        try {
            Class<?> clazz = Class.forName(_BASEOBJECT.getClass().getName());
            Constructor<?> ctor = clazz.getConstructor();
            object = ctor.newInstance();
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(ObjectBaseCollection.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NoSuchMethodException ex) {
            Logger.getLogger(ObjectBaseCollection.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(ObjectBaseCollection.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(ObjectBaseCollection.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InvocationTargetException ex) {
            Logger.getLogger(ObjectBaseCollection.class.getName()).log(Level.SEVERE, null, ex);
        }
        return (ObjectBase)object;
    }
    /**
     * A public setter of the concrete class for a loaded property. The setters that
     * ObjectBaseCollection declares itself, such as setCustomSQL and setKeepAlive, are not taken.
     */
    private Method _findPropertySetter(String methodName, Class<?> paramType) throws NoSuchMethodException {
        // getMethod finds public methods, whether declared or inherited. The getDeclaredMethod
        // probe then decides: only when ObjectBaseCollection itself declares no method with this
        // name and parameter type is the setter returned. Example: setKeepAlive(boolean) is
        // rejected, while a subclass's setName(String) is returned.
        Method setMethod = this.getClass().getMethod(methodName, paramType);
        try {
            ObjectBaseCollection.class.getDeclaredMethod(methodName, paramType);
        } catch (NoSuchMethodException ex) {
            return setMethod;
        }
        throw new NoSuchMethodException(methodName);
    }
    /**
     * @method Loads object properties from HTTPServletRequest
     * @param request HTTPServletRequest
     */
    public void LoadProperties(HttpServletRequest request) {

        // Walks every request parameter and calls the matching public setter of the subclass, so
        // parameters named after columns fill this collection's properties. An exception for one
        // parameter is swallowed, and the loop moves on to the next.
        ServletRequestUtils requestUtil = new ServletRequestUtils(request);
        for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
            try{
                String col = entry.getKey();
                Method setMethod = null;
                
                String methodName = "set";
                // The parameter name is split on underscores, and each part has its first letter
                // capitalised and the rest lower-cased. Example: FIRST_NAME and first_name both
                // give setFirstName. An empty part, as from a leading or doubled underscore, makes
                // substring throw, and that parameter is skipped.
                for(String s : col.split("_")) {
                    methodName += s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
                }

                // Setter types are tried in the order String, int, double, long, boolean, char.
                // The first type with a matching setter ends the search even when its value is
                // then not passed. Example: an int setter with a non-numeric value leaves the
                // property unset; double is not tried.
                if(setMethod == null){
                    try {
                        setMethod = _findPropertySetter(methodName, String.class);
                    } catch (NoSuchMethodException ex) {
                    }
                    if(setMethod != null) {
                        setMethod.invoke(this, requestUtil.getString(col));
                    }
                }

                if(setMethod == null){
                    try {
                        setMethod = _findPropertySetter(methodName, int.class);
                    } catch (NoSuchMethodException ex) {
                    }
                    // The call is skipped when getInt, given INVALID_INTEGER as its default,
                    // returns that value. A parameter whose value is -9999 is therefore skipped
                    // too.
                    if(setMethod != null && requestUtil.getInt(col, ObjectBaseCollection.INVALID_INTEGER) != ObjectBaseCollection.INVALID_INTEGER) {
                        setMethod.invoke(this, requestUtil.getInt(col));
                    }
                }

                if(setMethod == null){
                    try {
                        setMethod = _findPropertySetter(methodName, double.class);
                    } catch (NoSuchMethodException ex){
                    }
                    // Follows the same sentinel rule with INVALID_NUMBER for double setters.
                    if(setMethod != null && requestUtil.getDouble(col, ObjectBaseCollection.INVALID_NUMBER) != ObjectBaseCollection.INVALID_NUMBER) {
                        setMethod.invoke(this, requestUtil.getDouble(col));
                    }
                }

                if(setMethod == null){
                    try {
                        setMethod = _findPropertySetter(methodName, long.class);
                    } catch (NoSuchMethodException ex){
                    }
                    // The long result is compared with INVALID_NUMBER, a double of the same value
                    // -9999, so this check behaves like the int one.
                    if(setMethod != null && requestUtil.getLong(col, ObjectBaseCollection.INVALID_INTEGER) != ObjectBaseCollection.INVALID_NUMBER) {
                        setMethod.invoke(this, requestUtil.getLong(col));
                    }
                }

                if(setMethod == null){
                    try {
                        setMethod = _findPropertySetter(methodName, boolean.class);
                    } catch (NoSuchMethodException ex) {
                    }
                    // The boolean setter is called whenever it is found, with whatever getBoolean
                    // returns for the parameter.
                    if(setMethod != null) {
                        setMethod.invoke(this, requestUtil.getBoolean(col));
                    }
                }

                if(setMethod == null){
                    try {
                        setMethod = _findPropertySetter(methodName, char.class);
                    } catch (NoSuchMethodException ex) {
                    }
                    // Only the first character is passed; an empty value skips the call.
                    if(setMethod != null && ! requestUtil.getString(col).isEmpty()) {
                        setMethod.invoke(this, requestUtil.getString(col).charAt(0));
                    }
                }
            }catch(Exception ex){
            }
            
        }
    }
    
    /**
     * @param isUnique is set on sql loads to apply unique selection of rows only
     * @category set the unique flag
     */
    public void SetUnique(boolean isUnique){
        // Read by Load for the next generated SELECT. It has no effect while custom SQL is set.
        _UNIQUE = isUnique;
    }
    
    /**
     * @category get the unique flag value
     */
    public boolean IsUnique(){
        return _UNIQUE;
    }
    /**
     * @method reset all dirty flag back to false after update or add
     */
    public void ResetAllDirtyFlag(){
        // Entries put with an autoboxed true or false hold the cached Boolean instances, so the
        // reference comparison with Boolean.valueOf(false) matches them. Every other entry is set
        // to false. The keys are kept, so IsDirty later sees all flags false.
        for (Iterator iterator = _DIRTYFLAG.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry)iterator.next();
            if (Boolean.valueOf(false) != entry.getValue())
            {
                entry.setValue(false);
            }
        }
    }
    
    /**
     * @param column
     * @category ResetDirtyFlag column dirty back to false
     */
    public void ResetDirtyFlag(String column ) {
        // Adds the column with false if it was not already present, so IsDirty treats it as clean.
        _DIRTYFLAG.put(column, false);
    }

    /**
     * @category ResetAllProperties
    */
    public void ResetAllProperties() {

        // Keys stay and values become null. Load and _Delete skip null properties, so a reset
        // collection loads without property filters.
        for (Iterator iterator = _PROPERTIES.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry)iterator.next();
            if (null != entry.getValue())
            {
                entry.setValue(null);
            }
        }
    }
    
    public void Reset(){
        // Resets the flags first, then the values. Neither step clears _COLLECTION, conn or the
        // custom SQL.
        this.ResetAllDirtyFlag();
        this.ResetAllProperties();
    }
    
    /**
     * @category is Object Base dirty
     * @method is dirty used on object before add or update if set
     * @returns true if dirty (an object property has been set)
     */
    public boolean IsDirty() {

        boolean isDirty = false;

        // True as soon as one flag is not the cached false; an empty map gives false.
        for (Iterator iterator = _DIRTYFLAG.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry)iterator.next();
            if (Boolean.valueOf(false) != entry.getValue())
            {
                isDirty = true;
                break;
            }
        }

        return isDirty;
    }

    /**
     * @method outputs object properties in json format for remote display
    */
    public JSONObject toJson() {

        // Example: two loaded objects for table T give {"T": [obj1, obj2]}, each element coming
        // from that object's own toJson. An empty collection gives an empty array under the same
        // key.
        JSONObject jObject = new JSONObject();
        JSONArray jArray = new JSONArray();

        for (int i = 0; i < this._COLLECTION.size(); i++) {
          ObjectBase oBase = _COLLECTION.get(i);
          jArray.put(oBase.toJson());
        }
        jObject.put(this._TABLE, jArray);

        return jObject;
    }


    /**
     * @method closes the db connection
    */
    public void killDb(){
        try {
            // Errors on close are ignored, and conn is not set to null. GetConnection sees it as
            // closed next time and fetches a new one.
            if(conn != null) conn.close();
        } catch (Exception ex) {
        }

    }
    
    /**
     * @method keep db connection or close after load
     * @param yesno keep alive yes or no
    */
    public void setKeepAlive(boolean yesno){
        // The default is true. With false, Load and _Delete close conn in their finally blocks.
        // Add, Update and Delete of loaded objects go through ObjectBase and are not governed by
        // this flag here.
        this._KEEP_ALIVE = yesno;
    }

    // methods for getting custom-sql
    public void setCustomSQL(String sql) {
        // A non-empty value makes Load run it as it stands, skipping the argument checks and the
        // generated SELECT. Setting null or empty returns Load to generated queries.
        this._SQL = sql;
    }
    public void setParams(ArrayList<Object> params) {
        // Kept by reference and bound in list order whenever custom SQL runs.
        this._PARAMS = params;
    }
    public Connection getConnection(){
        // May be null before the first database call, or a closed connection after killDb.
        return conn;
    }
    
}
