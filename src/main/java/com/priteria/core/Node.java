/*
 * Maps one database table row to an ordered property map and turns it into SELECT, UPDATE, DELETE
 * and INSERT statements with JDBC placeholders. Values come in through set(), or through
 * reflective loading from a ResultSet, request parameters or JSON, which calls setters named after
 * the columns. set() records each touched column as dirty, and the query builders read those dirty
 * columns together with the primary columns and the chained filter collections. Each builder fills
 * a value list in placeholder order, and doQuery, doUpdate, doDelete or doInsert binds that list
 * by position through loadStatementParams. These methods share one connection, statement and
 * result set, and close them after each call unless keep-alive is on. Most database and reflection
 * failures are appended to an in-memory error log rather than thrown, so callers check
 * getQuerySuccess, recordFound or getErrorLogs.
 */
package com.priteria.core;

import com.priteria.common.DBConnection;
import com.priteria.util.ServletRequestUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import oracle.jdbc.OracleResultSet;

import org.apache.tomcat.util.http.fileupload.FileItem;
import org.apache.tomcat.util.http.fileupload.disk.DiskFileItem;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * T is the concrete subclass, so every fluent method returns that subclass through an unchecked
 * (T)this cast. The chaining only holds if a subclass declares itself as T, for example class Item
 * extends Node<Item>.
 */
public class Node<T extends Node>{
    /**
     * These two values stand for "no value". Checks compare text forms, "-9999.0" and "-9999", so
     * a Float -9999.0 or the String "-9999" also counts as missing, while a Double -9999.5 does
     * not.
     */
    public static final double INVALID_NUMBER = -9999.0;
    public static final int INVALID_INTEGER = -9999;
    /**
     * Column name to value, in insertion order. getProperties and cloneProperties cast this to
     * LinkedHashMap, so assigning any other Map type here would fail at the first access.
     */
    protected Map _PROPERTIES = new LinkedHashMap();
    /**
     * Both logs only grow, with entries joined by newlines. reset() does not clear them.
     */
    protected String _ERROR_LOGS = "", _LOGS = "";
    /**
     * The connection, statement and result set are shared by every do* method. closeDb closes all
     * three but clears only the connection reference.
     */
    protected Connection _CONNECTION = null;
    protected ResultSet _RS = null;
    protected PreparedStatement _PSTMT = null;
    /**
     * _MANUAL_COMMIT and _KEEP_ALIVE are switched together by autoCommitOn and autoCommitOff. The
     * two query flags are cleared at the start of every do* call through resetQueryFlags.
     */
    protected boolean _MANUAL_COMMIT = false, _KEEP_ALIVE = false, DEBUG = false, _QUERY_SUCCESS = false, _RECORD_FOUND = false;
    /**
     * A null or empty lookup name makes openDb ask DBConnection for its default connection. _TABLE
     * is pasted into the SQL text as it stands.
     */
    protected String _DATA_SOURCE_LOOKUP = null, _TABLE = "";
    /**
     * Dirty fields list each name once, in the order it was first set. That order becomes the
     * column order of INSERT and of UPDATE SET. Primary columns are left out of both and are used
     * for filters and generated keys instead.
     */
    protected List<String> _SELECTFIELDS = new ArrayList<>(), 
        _DIRTYFIELDS = new ArrayList<>(), 
        _PRIMARY_COLUMNS = new ArrayList<>(), 
        _ORDERBYS = new ArrayList<>(), 
        _GROUPBYS = new ArrayList<>();
    /**
     * The builders join these collections in list order, and each collection's own operator goes
     * before it except for the first.
     */
    protected List<NodeFilterCollection> _FILTERS = new ArrayList<>();
    
    protected T log(String msg){
        // Each entry is the current java.sql.Timestamp text, then " - ", then the message. No
        // newline precedes the first entry.
        _LOGS += (_LOGS.isEmpty() ? "" : "\n")+new Timestamp(new java.util.Date().getTime())+" - "+msg;
        return (T)this;
    }
    
    protected T errorlog(String errmsg) {
        // Index 0 of this trace is getStackTrace, index 1 is this method, and index 2 is the
        // caller, so the entry names the method that logged. Routing the call through another
        // helper would shift this to the wrong frame.
        StackTraceElement[] els = Thread.currentThread().getStackTrace();
        return errorlog(els[2], errmsg);
    }

    protected T errorlog(Exception ex) {
        // Frame 0 is where the exception was created, which can be inside the JDBC driver or
        // reflection code rather than in this class.
        StackTraceElement[] els = ex.getStackTrace();
        return errorlog(els[0],ex.getMessage());
    }

    protected T errorlog(StackTraceElement el, String errormsg) {
        _ERROR_LOGS += String.format("%s%s - Error in %s.%s on line %s: %s", 
            (_ERROR_LOGS.isEmpty() ? "" : "\n"), 
            new Timestamp(new java.util.Date().getTime()),
            el.getClassName(), 
            el.getMethodName(), 
            el.getLineNumber(), 
            errormsg
        );
        return (T)this;
    }
    
    public String getLogs(){
        return _LOGS;
    }
    
    public String getErrorLogs(){
        return _ERROR_LOGS;
    }
    
    /**
     * initProperties runs inside the superclass constructor, before the subclass's own field
     * initializers. An override therefore cannot rely on subclass fields that are initialized at
     * their declaration.
     */
    public Node(){
        initProperties();
    }
    
    public Node(String table){
        this();
        setTable(table);
    }
    
    public Node(String table, String primarycolumn){
        this(table);
        addPrimaryColumn(primarycolumn);
    }
    
    /**
     * Subclasses override this to put their column keys into the property map. The base version
     * adds nothing.
     */
    public T initProperties(){
        return (T)this;
    }
    
    public T resetProperties(){
        // Keys stay and only values become null, so a row's shape survives. The dirty list is
        // untouched, so a later insert skips these columns and a later update sets them to null.
        for (Map.Entry entry : (Set<Map.Entry>)getProperties().entrySet()) entry.setValue(null);
        return (T)this;
    }
    
    public T resetDirtyProperties(){
        // With no dirty fields, select adds no equality filters, insert lists no columns and
        // update has an empty SET.
        _DIRTYFIELDS.clear();
        return (T)this;
    }
    
    public T resetFilters(){
        _FILTERS.clear();
        return (T)this;
    }
    
    public T resetSelectFields(){
        _SELECTFIELDS.clear();
        return (T)this;
    }
    
    public T resetQueryFlags(){
        _QUERY_SUCCESS = false;
        _RECORD_FOUND = false;
        return (T)this;
    }
    
    public T resetOrderBys(){
        getOrderBys().clear();
        return (T)this;
    }
    
    public T resetGroupBys(){
        getGroupBys().clear();
        return (T)this;
    }
    
    public T reset(){
        // Table, primary columns, logs, connection and the commit mode are not touched, so one
        // node can be reused for another query on the same table.
        return (T)resetProperties().resetDirtyProperties().resetSelectFields().resetFilters().resetQueryFlags().resetOrderBys().resetGroupBys();
    }
    
    public JSONObject toJson(){
        return toJson(false);
    }
    
    public JSONObject toJson(boolean useGetMethods){
        // The loop runs over a shallow copy, so setters or getters that change properties during
        // the loop do not disturb the iteration.
        LinkedHashMap map = cloneProperties();
        JSONObject newjson = new JSONObject();
        String key = "", getMethodName = "";
        Object val = null;
        
        for (Map.Entry entry : (Set<Map.Entry>)map.entrySet()) {
            key = entry.getKey().toString();
            if(useGetMethods){
                getMethodName = "get";
                // The getter name is built like the setter names: "ORDER_ID" gives "getOrderId". A
                // getter that is missing or fails is logged, and that key is left out of the JSON.
                for (String n : key.split("_")) getMethodName += n.substring(0,1).toUpperCase() + n.substring(1).toLowerCase();
                try {
                    val = getClass().getMethod(getMethodName).invoke(this);
                    newjson.put(key, val);
                } catch (Exception ex) {
                    errorlog(ex);
                }
            }else if(entry.getValue() == null || ("" + entry.getValue()).equals("" + INVALID_NUMBER) || ("" + entry.getValue()).equals("" + INVALID_INTEGER)) {
                newjson.put(key, "");
            }else if(
                entry.getValue().getClass().equals(java.sql.Date.class) ||
                entry.getValue().getClass().equals(java.sql.Time.class) ||
                entry.getValue().getClass().equals(java.sql.Timestamp.class)
            ){
                newjson.put(key, entry.getValue().toString());
            }else{
                newjson.put(key, entry.getValue());
            }
        }
        
        return newjson;
    }
    
    @Override
    public String toString() {
        return getProperties().toString();
    }
    
    protected boolean doQuery(String query, Object values) {
        return doQuery(query, values, "defaultQueryCallback");
    }
    
    /**
     * The callback must be public and take exactly one ResultSet parameter, because doQuery looks
     * it up with getClass().getMethod by name.
     */
    public T defaultQueryCallback(ResultSet rs) {
        return (T)this;
    }

    protected boolean doQuery(String query, Object values, String callbackName) {
        boolean success = false;

        try {
            // The order is fixed: connect, clear the flags, prepare, bind the parameters, execute.
            // Only then is the callback invoked, with the live result set, which it must read
            // before it returns.
            openDb().resetQueryFlags()
                .setPreparedStatement(getConnection().prepareStatement(query))
                ._assignValues(getPreparedStatement(), values)
                .setResultSet(getPreparedStatement().executeQuery());

            // The callback is found on the runtime class, so a subclass can pass the name of its
            // own public method. An exception inside it arrives wrapped by reflection and is
            // caught below.
            java.lang.reflect.Method callback = getClass().getMethod(callbackName, ResultSet.class);
            
            callback.invoke(this, getResultSet());
            
            // success becomes true only after the callback returns. On any earlier failure the
            // result set and statement are closed by closeDb in finally, or stay open if
            // keep-alive is on.
            success = true;

            getResultSet().close();
            getPreparedStatement().close();
            
        } catch (Exception ex) {
            errorlog(ex);
        }finally{
            // With keep-alive the connection stays open for the next call on this node and must be
            // closed later through killDb.
            if(!_KEEP_ALIVE) closeDb();
        }
        
        setQuerySuccess(success);
        
        return success;
    }
    
    public boolean getKeepAlive(){
        return _KEEP_ALIVE;
    }
    
    /**
     * Nothing but autoCommitOn turns keep-alive off again.
     */
    public T keepAlive(){
        _KEEP_ALIVE = true;
        return (T)this;
    }
    
    public T killDb(){
        closeDb();
        return (T)this;
    }
    
    public T loadProperties(ResultSet rs) throws SQLException{
        // Only the current row is read; the caller must have advanced the cursor. A column such as
        // "ORDER_ID" maps to the setter name "setOrderId".
        ResultSetMetaData rsmd = rs.getMetaData();
        String colName = "", setMethodName = "";
        java.lang.reflect.Method setMethod = null;

        for (int i = 1; i <= rsmd.getColumnCount(); i++){
            colName = rsmd.getColumnName(i);

            setMethodName = "set";
            // A column name with an empty segment, such as "A__B", makes substring throw here
            // before any setter is tried.
            for (String n : colName.split("_")) setMethodName += n.substring(0,1).toUpperCase() + n.substring(1).toLowerCase();

            int type=rsmd.getColumnType(i);
            
            switch(type){
                case java.sql.Types.VARCHAR:
                case java.sql.Types.CHAR:
                // Text-like types, time-zoned timestamps included, are read as String. The String
                // setter is called if present, and the raw text is stored with set() in every
                // case.
                case java.sql.Types.TIMESTAMP_WITH_TIMEZONE:
                case java.sql.Types.CLOB:
                case java.sql.Types.LONGVARCHAR:
                     try {
                        setMethod = getClass().getMethod(setMethodName, String.class);
                        setMethod.invoke(this, rs.getString(i));
                    } catch (Exception ex) {
                    }
                    set(colName, rs.getString(i));
                    break;
                case java.sql.Types.NUMERIC:
                case java.sql.Types.INTEGER:
                case java.sql.Types.BIGINT:
                case java.sql.Types.SMALLINT:
                case java.sql.Types.TINYINT:
                case java.sql.Types.DECIMAL:
                case java.sql.Types.FLOAT:
                case java.sql.Types.DOUBLE:
                    /**
                     * try int, long, double, float and finally string 
                     */
                    setMethod = null;
                    
                    // The first of int, long, double and float that has a public setter receives
                    // the value, read with the matching getter. Once a setter is found, the later
                    // types are skipped even if its call failed.
                    if(setMethod == null){
                        try {
                            setMethod = getClass().getMethod(setMethodName, int.class);
                            setMethod.invoke(this, rs.getInt(i));
                        } catch (Exception ex) {
                        }   
                    }

                    if(setMethod == null){
                        try {
                            setMethod = getClass().getMethod(setMethodName, long.class);
                            setMethod.invoke(this, rs.getLong(i));
                        } catch (Exception ex) {
                        }   
                    }

                    if(setMethod == null){
                        try {
                            setMethod = getClass().getMethod(setMethodName, double.class);
                            setMethod.invoke(this, rs.getDouble(i));
                        } catch (Exception ex) {
                        }   
                    }

                    if(setMethod == null){
                        try {
                            setMethod = getClass().getMethod(setMethodName, float.class);
                            setMethod.invoke(this, rs.getFloat(i));
                        } catch (Exception ex) {
                        }   
                    }
                    
                    // No numeric setter exists, so the number's text is stored in the map instead.
                    if(setMethod == null){
                        set(colName, rs.getString(i));
                    }
                    break;
                case java.sql.Types.BLOB:
                     try {
                        // BLOB reading casts rs to the Oracle driver's result set, in the fallback
                        // as well, so rs must come from that driver.
                        setMethod = getClass().getMethod(setMethodName, oracle.sql.BLOB.class);
                        setMethod.invoke(this, ((OracleResultSet)rs).getBlob(i));
                    } catch (Exception ex) {
                        set(colName, ((OracleResultSet)rs).getBlob(i));
                    }
                    break;
                case java.sql.Types.BIT:
                    try {
                        // The lookup asks for the wrapper Boolean, so a setter that takes a
                        // primitive boolean is not found and the value goes to set().
                        setMethod = getClass().getMethod(setMethodName, Boolean.class);
                        setMethod.invoke(this, rs.getBoolean(i));
                    } catch (Exception ex) {
                        set(colName, rs.getBoolean(i));
                    }
                    break;
                case java.sql.Types.DATE:
                    try {
                        setMethod = getClass().getMethod(setMethodName, java.sql.Date.class);
                        setMethod.invoke(this, rs.getDate(i));
                    } catch (Exception ex) {
                        set(colName, rs.getDate(i));
                    }
                    break;
                case java.sql.Types.TIME:
                    try {
                        setMethod = getClass().getMethod(setMethodName, java.sql.Time.class);
                        setMethod.invoke(this, rs.getTime(i));
                    } catch (Exception ex) {
                        set(colName, rs.getTime(i));
                    }
                    break;
                case java.sql.Types.TIMESTAMP:
                    try {
                        setMethod = getClass().getMethod(setMethodName, java.sql.Timestamp.class);
                        setMethod.invoke(this, rs.getTimestamp(i));
                    } catch (Exception ex) {
                        set(colName, rs.getTimestamp(i));
                    }
                    break;
                default: // assume string
                    try {
                        setMethod = getClass().getMethod(setMethodName, String.class);
                        setMethod.invoke(this, rs.getString(i));
                    } catch (Exception ex) {
                    }
                    set(colName, rs.getString(i));
                    break;
            }
            
            // wasNull refers to the getter read last for this column. SQL NULL therefore ends as
            // null in the map even when a typed setter was handed a primitive default such as 0.
            if(rs.wasNull()) set(colName, null);

        }
        return (T)this;
    }
    
    /**
     * Only the first row is loaded and any further rows are ignored. If there is no row,
     * recordFound stays false, because doQuery cleared it, and an error entry is written.
     */
    public T defaultSelectCallback(ResultSet rs) throws Exception{
        if(rs.next()){
            setRecordFound(true);
            loadProperties(rs);
        }else{
            errorlog("no record found!");
        }
        
        return (T)this;
    }
    
    protected boolean doSelect(String query, Object values){
        return doQuery(query, values, "defaultSelectCallback");
    }
    
    /**
     * Values bind from position 1 in iteration order, matched by exact class: String[], Integer[],
     * ArrayList and JSONArray, and any HashMap. Any other container, including a subclass of the
     * others, binds nothing and leaves the placeholders unset; null binds nothing.
     */
    public static void loadStatementParams(PreparedStatement ps, Object values) throws SQLException, IOException{
        // psSetIndex counts placeholders from 1 in JDBC order, so the container's element order
        // must match the order of the question marks.
        if(null != values){
            Class valuesClass = values.getClass();
            int psSetIndex = 1;
            
            if(valuesClass.equals(String[].class)){
                for(String v : (String[])values){
                    setStatementValue(ps, psSetIndex, v);
                    psSetIndex++;
                }
            }else if(valuesClass.equals(Integer[].class)){
                // Each Integer is unboxed to int before it is bound.
                for(int i : (Integer[])values){
                    setStatementValue(ps, psSetIndex, i);
                    psSetIndex++;
                }
            }else if(valuesClass.equals(ArrayList.class)){
                for(int i=0,l=((ArrayList)values).size();i<l;i++){
                    Object val = ((ArrayList)values).get(i);
                    setStatementValue(ps, psSetIndex,val);
                    psSetIndex++;
                }
            }else if(valuesClass.equals(JSONArray.class)){
                for(int i=0,l=((JSONArray)values).length();i<l;i++){
                    Object val = ((JSONArray)values).get(i);
                    setStatementValue(ps, psSetIndex, val);
                    psSetIndex++;
                }
            }else if(values instanceof HashMap){
                // A map binds in its own iteration order: a LinkedHashMap in insertion order.
                Set<Map.Entry> entries = ((HashMap)values).entrySet();
                Object val = null;

                for (Map.Entry entry : entries) {
                    val = entry.getValue();
                    setStatementValue(ps, psSetIndex, val);
                    psSetIndex++;
                }
            }
        }
    }
    
    /**
     * val must not be null, because getClass is called on it first. The builders avoid this by
     * writing null values as a literal null or by skipping them.
     */
    public static void setStatementValue(PreparedStatement ps, int i, Object val) throws SQLException, IOException{
        if(val.getClass().equals(Timestamp.class)){
            ps.setTimestamp(i,(Timestamp)val);
        }else if(val.getClass().equals(java.sql.Time.class)){
            ps.setTime(i,(java.sql.Time)val);
        }else if(val.getClass().equals(java.sql.Date.class)){
            ps.setDate(i,(java.sql.Date)val);
        }else if (val.getClass().equals(int.class) || val.getClass().equals(Integer.class)) {
            // Numbers pass through their text, so an Integer 7 binds as setInt(i, 7). Types
            // without a branch, such as Boolean, bind through toString, so true becomes the text
            // "true".
            ps.setInt(i, Integer.parseInt("" + val));
        } else if (val.getClass().equals(long.class) || val.getClass().equals(Long.class)) {
            ps.setLong(i, Long.parseLong("" + val));
        } else if (val.getClass().equals(double.class) || val.getClass().equals(Double.class)) {
            ps.setDouble(i, Double.parseDouble("" + val));
        } else if (val.getClass().equals(float.class) || val.getClass().equals(Float.class)) {
            ps.setFloat(i, Float.parseFloat("" + val));
        } else if (val.getClass().equals(DiskFileItem.class) || val.getClass().equals(FileItem.class)) {
            // An uploaded file item is streamed, with its size cast to int as the stream length.
            ps.setBinaryStream(i, ((FileItem) val).getInputStream(), (int) (((FileItem) val).getSize()));
        } else {
            ps.setString(i, val.toString());
        }
    }
    
    /**
     * These wrappers let the binding helpers join a fluent chain that returns T.
     */
    protected T _assignValues(PreparedStatement ps, Object values) throws SQLException, IOException{
        loadStatementParams(ps, values);
        return (T)this;
    }
    
    protected T _setPSValue(PreparedStatement ps, int i, Object val) throws SQLException, IOException{
        setStatementValue(ps, i, val);
        return (T)this;
    }
    
    protected boolean doUpdate(String query, Object values){
        boolean success = false;
        
        try {
            // Auto-commit is switched off on the connection at every call, whatever its state
            // before.
            openDb().resetQueryFlags()
                .getConnection().setAutoCommit(false);

            // The statement is stored in the shared field before binding, so closeDb can close it
            // if binding fails.
            setPreparedStatement(getConnection().prepareStatement(query))
                ._assignValues(getPreparedStatement(), values);

            // Auto-commit is off on the connection so the row count can be checked before
            // committing. More than one affected row is rolled back and raised as an error, while
            // zero rows still counts as success; a failed commit is an error. In manual-commit mode
            // the change is left uncommitted on the connection.
            if(1 < getPreparedStatement().executeUpdate()) {
                getConnection().rollback();
                throw new SQLException("More than one row was updated!");
            }else if(autoCommitIsOn()) {
                getConnection().commit();
            }

            // The statement is closed here only on success. On failure closeDb closes it, unless
            // keep-alive is on.
            getPreparedStatement().close();

            success = true;
            
        } catch (Exception ex) {
            errorlog(ex);
        }finally{
            if(!_KEEP_ALIVE) closeDb();
        }
        
        setQuerySuccess(success);
        
        return success;
    }
    
    protected boolean doDelete(String query, Object values){
        boolean success = false;

        try {

            // Same flow as doUpdate: more than one deleted row is rolled back and logged, while
            // zero rows still returns true.
            openDb().resetQueryFlags()
                .getConnection().setAutoCommit(false);

            setPreparedStatement(getConnection().prepareStatement(query))
                ._assignValues(getPreparedStatement(), values);

            if(1 < getPreparedStatement().executeUpdate()) {
                getConnection().rollback();
                throw new SQLException("More than one row was deleted!");
            }else if(autoCommitIsOn()){
                getConnection().commit();
            }

            getPreparedStatement().close();

            success = true;
        } catch (Exception ex) {
            errorlog(ex);
        }finally{
            if(!_KEEP_ALIVE) closeDb();
        }
        
        setQuerySuccess(success);
        
        return success;
    }
    
    protected T openDb() throws Exception {
        // An existing open connection is reused, which is how keep-alive and manual-commit calls
        // share one transaction.
        if (null == getConnection() || getConnection().isClosed()) {
            if (getDataSourceLookup() != null && !getDataSourceLookup().isEmpty()) {
                setConnection(DBConnection.fetchConnection(getDataSourceLookup()));
            } else {
                setConnection(DBConnection.fetchConnection());
            }
        }
        return (T)this;
    }
    
    protected T closeDb() {
        // Closing stops at the first failure, which is logged, so later resources in this order
        // may stay open. Only the connection reference is cleared, and the statement and result
        // set keep their closed objects.
        try{
            if(null != getResultSet()) getResultSet().close();

            if(null != getPreparedStatement()) getPreparedStatement().close();
        
            if (null != getConnection()){
                getConnection().close();
                setConnection(null);
            }
        }catch(Exception ex){
            errorlog(ex);
        }
        return (T)this;
    }
    
    protected boolean doInsert(String query, Object values) {
        // By default the primary columns are the columns whose generated values are requested
        // back.
        return doInsert(query, values, getPrimaryColumns().toArray(new String[0]));
    }
    
    protected boolean doInsert(String query, Object values, String[] generatedColumns) {
        boolean success = false;
        
        try {
            openDb().resetQueryFlags()
                .getConnection().setAutoCommit(false);

            if(null != generatedColumns && generatedColumns.length>0){
                // Passing column names asks the driver to make those columns' generated values
                // available through getGeneratedKeys.
                setPreparedStatement(getConnection().prepareStatement(query, generatedColumns));
            }else{
                setPreparedStatement(getConnection().prepareStatement(query));
            }

            _assignValues(getPreparedStatement(), values);

            if(1 < getPreparedStatement().executeUpdate()) {
                getConnection().rollback();
                throw new SQLException("More than one row was deleted!");
            }else if(autoCommitIsOn()) {
                getConnection().commit();
            }

            // success is set before the key is read, so the call counts as successful once the row
            // is written, even if reading the key then fails.
            success = true;

            // A key is read back only when exactly one column was requested. It is stored as a
            // long with set(), so for ID it becomes ID=41L in the map and ID is marked dirty.
            if(null != generatedColumns && generatedColumns.length == 1){
                setResultSet(getPreparedStatement().getGeneratedKeys());
                if(getResultSet().next()) set(generatedColumns[0], getResultSet().getLong(1));
                getResultSet().close();
            }

            getPreparedStatement().close();
        } catch (Exception ex) {
            errorlog(ex);
        }finally{
            if(!_KEEP_ALIVE) closeDb();
        }
        
        setQuerySuccess(success);
        
        return success;
    }
    
    /**
     * Does nothing when there is no connection or it is closed, for example after a call that did
     * not keep the connection alive.
     */
    protected T doRollback() {
        if(null != getConnection()){
            try{
                if(!getConnection().isClosed()) getConnection().rollback();
            }catch(Exception ex){
                errorlog(ex);
            }
        }
        return (T)this;
    }
    
    protected T doCommit() {
        if(null != getConnection()){
            try{
                // If the commit fails, a rollback is attempted. A failure of that rollback is
                // ignored, and only the commit error is logged.
                if(!getConnection().isClosed()) getConnection().commit();
            }catch(Exception ex){
                errorlog(ex);
                try{
                    getConnection().rollback();
                }catch(Exception ex2){}
            }
        }
        return (T)this;
    }
    
    /**
     * Auto-commit closes the connection after each call again; manual commit keeps it open, so
     * its statements wait on it for doCommit or doRollback, then killDb.
     */
    public T autoCommitOn() {
        setManualCommit(false);
        _KEEP_ALIVE = false;
        return (T)this;
    }
    
    public T autoCommitOff() {
        // Keep-alive is needed here, because closing the connection after each statement would end
        // the open transaction.
        setManualCommit(true);
        _KEEP_ALIVE = true;
        return (T)this;
    }
    
    public T addDirtyField(String f){
        // Setting a name again does not move it, so dirty order is the order of first assignment.
        if(!getDirtyFields().contains(f)) getDirtyFields().add(f);
        return (T)this;
    }
    
    protected T setManualCommit(boolean yesno){
        _MANUAL_COMMIT = yesno;
        return (T)this;
    }
    
    protected boolean autoCommitIsOn() {
        return !_MANUAL_COMMIT;
    }

    protected boolean autoCommitIsOff() {
        return _MANUAL_COMMIT;
    }
    
    protected T setPreparedStatement(PreparedStatement pstmt){
        _PSTMT = pstmt;
        return (T)this;
    }
    
    protected T setResultSet(ResultSet rs){
        _RS = rs;
        return (T)this;
    }
    
    public T setDataSourceLookup(String dslookup){
        _DATA_SOURCE_LOOKUP = dslookup;
        return (T)this;
    }
    
    public T setConnection(Connection conn){
        _CONNECTION = conn;
        return (T)this;
    }
    
    public T setTable(String table){
        _TABLE = table;
        return (T)this;
    }
    
    public T addPrimaryColumn(String col){
        return addPrimaryColumns(col);
    }
    
    /**
     * Duplicates are not filtered, so adding a column twice puts it in buildFilters twice.
     */
    public T addPrimaryColumns(String... cols){
        getPrimaryColumns().addAll(Arrays.asList(cols));
        return (T)this;
    }
    /**
     * The column becomes dirty with a null value: update writes COL=null, insert leaves it out,
     * and a select filter writes it as the text "null".
     */
    public T setNull(String prop){
        return set(prop, null);
    }
    
    public T setQuerySuccess(boolean yesno){
        _QUERY_SUCCESS = yesno;
        return (T)this;
    }
    
    public T setRecordFound(boolean yesno){
        _RECORD_FOUND = yesno;
        return (T)this;
    }
    
    /**
     * Primitives are stored boxed. Every set marks the column dirty, even when the value did not
     * change.
     */
    public T set(String prop, int val){
        getProperties().put(prop, val);
        return addDirtyField(prop);
    }
    
    public T set(String prop, long val){
        getProperties().put(prop, val);
        return addDirtyField(prop);
    }
    
    public T set(String prop, double val){
        getProperties().put(prop, val);
        return addDirtyField(prop);
    }
    
    public T set(String prop, float val){
        getProperties().put(prop, val);
        return addDirtyField(prop);
    }
    
    public T set(String prop, Object val){
        getProperties().put(prop, val);
        return addDirtyField(prop);
    }
    
    /**
     * These getters return the live lists, so changes made by a caller go straight into the next
     * query that is built.
     */
    public List<String> getSelectFields(){
        return _SELECTFIELDS;
    }
    
    public List<String> getDirtyFields(){
        return _DIRTYFIELDS;
    }
    
    public String getDataSourceLookup(){
        return _DATA_SOURCE_LOOKUP;
    }
    
    public Connection getConnection(){
        return _CONNECTION;
    }
    
    public String getTable(){
        return _TABLE;
    }
    
    public List<String> getPrimaryColumns(){
        return _PRIMARY_COLUMNS;
    }
    
    public List<String> getOrderBys(){
        return _ORDERBYS;
    }
    
    public List<String> getGroupBys(){
        return _GROUPBYS;
    }
    
    public boolean getQuerySuccess(){
        return _QUERY_SUCCESS;
    }
    
    /**
     * True only after defaultSelectCallback found a row. Every do* call clears it first.
     */
    public boolean recordFound(){
        return _RECORD_FOUND;
    }
    
    protected ResultSet getResultSet(){
        return _RS;
    }
    
    protected LinkedHashMap getProperties(){
        return (LinkedHashMap)_PROPERTIES;
    }
    
    /**
     * The copy is shallow, so mutable values such as dates and blobs are shared with the node.
     */
    protected LinkedHashMap cloneProperties(){
        return (LinkedHashMap)((LinkedHashMap)_PROPERTIES).clone();
    }
    
    protected PreparedStatement getPreparedStatement(){
        return _PSTMT;
    }
    
    protected Object get(String prop){
        Object val = getProperties().get(prop);
        // Missing keys and null values both come back as the empty string, never as null.
        return (null == val ? "" : val);
    }
    
    protected String getString(String key){
        String val = "";
        try{
            // A missing key or null value throws here and is caught, which gives "".
            val = getProperties().get(key).toString();
        }catch(Exception ex){
        }
        return val;
    }
    
    /**
     * An empty or missing value gives INVALID_NUMBER.
     */
    protected double getDouble(String key){
        double d = INVALID_NUMBER;
        try{
            d = Double.parseDouble(getString(key));
        }catch(Exception ex){
        }
        return d;
    }
    
    /**
     * Parsing uses the value's text, so a stored Double 5.0 reads as "5.0", fails parseInt and
     * gives INVALID_INTEGER.
     */
    protected int getInt(String key){
        int i = INVALID_INTEGER;
        try{
            i = Integer.parseInt(getString(key));
        }catch(Exception ex){
        }
        return i;
    }
    
    protected long getLong(String key){
        // A failed parse gives INVALID_INTEGER widened to long, -9999L.
        long l = INVALID_INTEGER;
        try{
            l = Long.parseLong(getString(key));
        }catch(Exception ex){
        }
        return l;
    }
    
    protected boolean getBoolean(String key){
        boolean b = false;
        try{
            // Only text equal to "true", ignoring case, gives true. Anything else, including a
            // missing key, gives false.
            b = Boolean.parseBoolean(getString(key));
        }catch(Exception ex){
        }
        return b;
    }
    
    protected java.sql.Date getDate(String key){
        java.sql.Date d = null;
        try{
            // get gives "" for a missing or null value. Casting that, or a stored Timestamp, to
            // java.sql.Date fails and is caught, so the result is null.
            d = (java.sql.Date)get(key);
        }catch(Exception ex){
        }
        return d;
    }
    
    protected java.sql.Timestamp getTimestamp(String key){
        java.sql.Timestamp d = null;
        try{
            // Same rule as getDate: only a stored java.sql.Timestamp comes back, and anything else
            // gives null.
            d = (java.sql.Timestamp)get(key);
        }catch(Exception ex){
        }
        return d;
    }
    
    /**
     * A public setter of the concrete class for a loaded property. The setters that Node declares
     * itself, such as setTable, setDataSourceLookup and setNull, are not taken.
     */
    private java.lang.reflect.Method _findPropertySetter(String methodName, Class<?> paramType) throws NoSuchMethodException {
        // getMethod finds only public methods, inherited ones included. If Node declares the same
        // signature, the method is rejected, even when a subclass overrides it, so a key named
        // TABLE cannot reach setTable.
        java.lang.reflect.Method setMethod = getClass().getMethod(methodName, paramType);
        try {
            Node.class.getDeclaredMethod(methodName, paramType);
        } catch (NoSuchMethodException ex) {
            return setMethod;
        }
        throw new NoSuchMethodException(methodName);
    }
    
    public T loadProperties(HttpServletRequest request) {
        // Parameters are tried against setters in the order String, int, double, long, boolean,
        // char. Only the first type that has a setter is used, and a parameter without a matching
        // setter is ignored, with nothing stored through set().
        ServletRequestUtils requestUtil = new ServletRequestUtils(request);
        
        Map<String, String[]> map = request.getParameterMap();
        
        for (Map.Entry<String, String[]> entry : map.entrySet()) {
            try {
                String col = entry.getKey();
                java.lang.reflect.Method setMethod = null;
                
                String methodName = "set";
                // A name with an empty segment, such as "_id" or "a__b", throws inside this try,
                // so it is logged and only that parameter is skipped.
                for (String s : col.split("_")) methodName += s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
                
                /**
                * first, try String
                **/
                
                if(setMethod == null){
                    try{
                        setMethod = _findPropertySetter(methodName, String.class);
                    }catch (NoSuchMethodException ex){}

                    if(setMethod != null){
                        setMethod.invoke(this, requestUtil.getString(col));
                    }
                }
                
                /**
                * if no String setter, try int
                **/
                
                if(setMethod == null){
                    try {
                        setMethod = _findPropertySetter(methodName, int.class);
                    } catch (NoSuchMethodException ex){}

                    // The int setter is called only when getInt with the sentinel as default
                    // returns something else. A found setter still ends the chain when the call is
                    // skipped.
                    if(setMethod != null && requestUtil.getInt(col, INVALID_INTEGER) != INVALID_INTEGER){
                        setMethod.invoke(this, requestUtil.getInt(col));
                    }
                }
                
                /**
                * if no int setter, try double
                **/
                
                if(setMethod == null){
                    try {
                        setMethod = _findPropertySetter(methodName, double.class);
                    } catch (NoSuchMethodException ex) {}
                    
                    if(setMethod != null && requestUtil.getDouble(col,INVALID_NUMBER) != INVALID_NUMBER) {
                        setMethod.invoke(this, requestUtil.getDouble(col));
                    }
                }
                
                /**
                * if no double setter, try long
                **/
                
                if(setMethod == null){
                    try {
                        setMethod = _findPropertySetter(methodName, long.class);
                    } catch (NoSuchMethodException ex) {}
                    
                    if (setMethod != null && requestUtil.getLong(col, INVALID_INTEGER) != INVALID_INTEGER) {
                        setMethod.invoke(this, requestUtil.getLong(col));
                    }
                }
                
                /**
                * if no long setter, try boolean
                **/
                
                if(setMethod == null){
                    try {
                        setMethod = _findPropertySetter(methodName, boolean.class);
                    } catch (NoSuchMethodException ex) {}
                    
                    if (setMethod != null) {
                        setMethod.invoke(this, requestUtil.getBoolean(col));
                    }
                }
                
                /**
                * if no boolean setter, try char
                **/
                
                if(setMethod == null){
                    try {
                        setMethod = _findPropertySetter(methodName, char.class);
                    } catch (NoSuchMethodException ex) {}
                    
                    if (setMethod != null && !requestUtil.getString(col).isEmpty()) {
                        setMethod.invoke(this, requestUtil.getString(col).charAt(0));
                    }
                }
                
            }catch(Exception ex){
                errorlog(ex);
            }
        }
        return (T)this;
    }
    
    public T loadProperties(Map map){
        // The map is wrapped in a JSONObject, so its values follow the same setter rules as JSON
        // input.
        return loadProperties(new JSONObject(map));
    }
    
    public T loadProperties(JSONObject data){
        // names() is null for an object with no keys, which sets nothing.
        JSONArray keys = data.names();
        for (int i = 0; keys != null && i < keys.length(); ++i) {
            try {
                String col = keys.getString(i);
                
                java.lang.reflect.Method setMethod = null;
                
                String methodName = "set";
                for (String s : col.split("_")) methodName += s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
                
                /**
                * first, try String
                **/
                
                if(setMethod == null){
                    try{
                        setMethod = _findPropertySetter(methodName, String.class);
                    }catch (NoSuchMethodException ex){}

                    if(setMethod != null && !data.isNull(col)){
                        // optString gives the text of any value, so a JSON number 12 reaches a
                        // String setter as "12". A JSON null calls no setter.
                        setMethod.invoke(this, data.optString(col));
                    }
                }
                
                /**
                * if no String setter, try int
                **/
                
                if(setMethod == null){
                    try {
                        setMethod = _findPropertySetter(methodName, int.class);
                    } catch (NoSuchMethodException ex){}

                    if(setMethod != null){
                        // Unlike request loading, the int setter is always called. A missing or
                        // non-numeric value passes INVALID_INTEGER, which a later update writes as
                        // null.
                        setMethod.invoke(this, data.optInt(col, INVALID_INTEGER));
                    }
                }
                
                /**
                * if no int setter, try double
                **/
                
                if(setMethod == null){
                    try {
                        setMethod = _findPropertySetter(methodName, double.class);
                    } catch (NoSuchMethodException ex) {}
                    
                    if(setMethod != null) {
                        setMethod.invoke(this, data.optDouble(col,INVALID_NUMBER));
                    }
                }
                
                /**
                * if no double setter, try long
                **/
                
                if(setMethod == null){
                    try {
                        setMethod = _findPropertySetter(methodName, long.class);
                    } catch (NoSuchMethodException ex) {}
                    
                    if (setMethod != null) {
                        // The value is read as a double and truncated, so 12.9 becomes 12 and the
                        // default -9999.0 becomes -9999, which equals INVALID_INTEGER.
                        setMethod.invoke(this,(long)data.optDouble(col, INVALID_NUMBER));
                    }
                }
                
                /**
                * if no long setter, try boolean
                **/
                
                if(setMethod == null){
                    try {
                        setMethod = _findPropertySetter(methodName, boolean.class);
                    } catch (NoSuchMethodException ex) {}
                    
                    if (setMethod != null && !data.isNull(col)) {
                        setMethod.invoke(this, data.optBoolean(col));
                    }
                }
                
                /**
                * if no boolean setter, try char
                **/
                
                if(setMethod == null){
                    try {
                        setMethod = _findPropertySetter(methodName, char.class);
                    } catch (NoSuchMethodException ex) {}
                    
                    if (setMethod != null && !data.isNull(col) && !data.optString(col).isEmpty()) {
                        setMethod.invoke(this, data.optString(col).charAt(0));
                    }
                }
            }catch(Exception ex){
                errorlog(ex);
            }
        }
        return (T)this;
    }
    
    public T select(){
        // "*" is added to the select fields, which stay in place for later selects until
        // resetSelectFields.
        return select("*");
    }
    
    public T select(String... fields){
        // Fields pile up across calls without duplicates, so select("A") and then select("B")
        // queries A and B together.
        for(String f : fields) if(!getSelectFields().contains(f)) getSelectFields().add(f);
        List psVals = new ArrayList();
        
        // The WHERE clause comes from every dirty field and every filter collection. Only the
        // first row is loaded, and the success flag shows whether the query ran.
        if(!doQuery(buildSelectQuery(psVals), psVals, "defaultSelectCallback")){
            errorlog("Error in select query");
        }
        return (T)this;
    }
    
    public T update(){
        // The filter text comes from buildFilters: the primary columns, or the dirty fields when
        // no primary column is set.
        return update(buildFilters());
    }
    
    public T update(String... filters){
        List psVals = new ArrayList();
        
        // where() adds to the node's filters. The collection added here applies to this update only
        // and is taken off again, so a later update or delete does not repeat it.
        if(!doUpdate(where(filters).buildUpdateQuery(psVals), psVals)){
            errorlog("Error in update query");
        }
        // Removing the last collection assumes it is the one where(filters) just added.
        getFilters().remove(getFilters().size() - 1);
        return (T)this;
    }
    
    /**
     * fields is a copy of the primary-column list. When no primary column is set, the dirty fields
     * are the filter columns for this call only. Example: ID holding 5 and SEQ holding 2 give
     * "EQ:ID:5&&EQ:SEQ:2".
     */
    protected String buildFilters(){
        String filters = "", and = "", filter="";
        
        List<String> fields = new ArrayList<>(getPrimaryColumns());
        
        if (fields.size() == 0) {
            for (String f : getDirtyFields()) {
                if (!fields.contains(f)) {
                    fields.add(f);
                }
            }
        }
        
        for (String col : fields) {
            filter = String.format("EQ:%s:%s", col, getProperties().get(col));
            filters = String.format("%s%s%s", filters, and, filter).trim();
            and = "&&";
        }
        
        return filters;
    }
    
    public T delete(){
        // Uses the same key filters as update(), from buildFilters.
        return delete(buildFilters());
    }
    
    public T delete(String... filters){
        List psVals = new ArrayList();

        // where() adds one collection, which buildDeleteQuery joins with any filters already
        // present. It is removed again afterwards, as in update.
        if(!doDelete(where(filters).buildDeleteQuery(psVals), psVals)){
            errorlog("Error in update query");
        }
        getFilters().remove(getFilters().size() - 1);
        return (T)this;
    }
    
    public T insert(){
        // Values follow the column order of the dirty list. With exactly one primary column, its
        // generated key is set back on success.
        List psVals = new ArrayList();
      
        if(!doInsert(buildInsertQuery(psVals), psVals)){
            errorlog("Error in insert query");
        }
        return (T)this;
    }
    
    public List<NodeFilterCollection> getFilters(){
        return _FILTERS;
    }
    
    public T addFilter(NodeFilterCollection nfc){
        // The collection keeps whatever operator it already has.
        getFilters().add(nfc);
        return (T)this;
    }
    
    public T and(NodeFilterCollection nfc){
        // The passed collection itself is changed to AND and stored, not a copy of it.
        nfc.setOperator("AND");
        addFilter(nfc);
        return (T)this;
    }
    
    public T and(String... filters){
        String allFilters = "", AND = "";
        
        for(String f : filters){
            // Strings are joined into one collection: and("EQ:A:1", "EQ:B:2") gives
            // "EQ:A:1&&EQ:B:2", which is handed to NodeFilterCollection.
            allFilters = String.format("%s%s%s", allFilters, AND, f).trim();
            AND = "&&";
        }
        
        and(new NodeFilterCollection(allFilters));
        return (T)this;
    }
    
    public T and(String col, int val){
        // and("ID", 5) builds "EQ:ID:5". Double values use Java's text form, so 2.5 gives
        // "EQ:X:2.5".
        and("EQ:"+col+":"+val);
        return (T)this;
    }
    
    public T and(String col, long val){
        and("EQ:"+col+":"+val);
        return (T)this;
    }
    
    public T and(String col, double val){
        and("EQ:"+col+":"+val);
        return (T)this;
    }
    
    public T and(String col, float val){
        and("EQ:"+col+":"+val);
        return (T)this;
    }
    
    public T and(String col, java.sql.Date d){
        // The ":date" suffix is added after the value, and a null date adds no filter.
        if(d != null) and("EQ:"+col+":"+d.toString()+":date");
        return (T)this;
    }
    
    public T and(String col, java.sql.Timestamp ts){
        if(ts != null) and("EQ:"+col+":"+ts.toString()+":timestamp");
        return (T)this;
    }
    
    public T where(NodeFilterCollection nfc){
        // where is the same as and, because the builders write no operator before the first
        // collection.
        and(nfc);
        return (T)this;
    }
    
    public T where(String... filters){
        and(filters);
        return (T)this;
    }
    
    public T where(String col, int val){
        and(col, val);
        return (T)this;
    }
    
    public T where(String col, long val){
        and(col, val);
        return (T)this;
    }
    
    public T where(String col, double val){
        and(col, val);
        return (T)this;
    }
    
    public T where(String col, float val){
        and(col, val);
        return (T)this;
    }
    
    public T where(String col, java.sql.Date d){
        if(d != null) and(col, d);
        return (T)this;
    }
    
    public T where(String col, java.sql.Timestamp ts){
        if(ts != null) and(col, ts);
        return (T)this;
    }
    
    public T or(NodeFilterCollection nfc){
        nfc.setOperator("OR");
        addFilter(nfc);
        return (T)this;
    }
    
    /**
     * Within one OR collection the strings are still joined with "&&". OR applies only between
     * this collection and the one before it.
     */
    public T or(String... filters){
        String allFilters = "", AND = "";
        
        for(String f : filters){
            allFilters = String.format("%s%s%s", allFilters, AND, f).trim();
            AND = "&&";
        }
        
        or(new NodeFilterCollection(allFilters));
        return (T)this;
    }
    
    public T or(String col, int val){
        or("EQ:"+col+":"+val);
        return (T)this;
    }
    
    public T or(String col, long val){
        or("EQ:"+col+":"+val);
        return (T)this;
    }
    
    public T or(String col, double val){
        or("EQ:"+col+":"+val);
        return (T)this;
    }
    
    public T or(String col, float val){
        or("EQ:"+col+":"+val);
        return (T)this;
    }
    
    public T or(String col, java.sql.Date d){
        // Date and timestamp values get the same suffixes as in and(), and null adds nothing.
        if(d != null) or("EQ:"+col+":"+d.toString()+":date");
        return (T)this;
    }
    
    public T or(String col, java.sql.Timestamp ts){
        if(ts != null) or("EQ:"+col+":"+ts.toString()+":timestamp");
        return (T)this;
    }
    
    public T orderBy(String... cols){
        // Columns pile up across calls until resetOrderBys, duplicates included.
        _ORDERBYS.addAll(Arrays.asList(cols));
        return (T)this;
    }
    
    public T groupBy(String... cols){
        _GROUPBYS.addAll(Arrays.asList(cols));
        return (T)this;
    }
    
    /**
     * The query is built in this order: select fields, then dirty-field equality filters, then the
     * node's filters, then GROUP BY and ORDER BY. psVals receives values in the same order as the
     * placeholders.
     */
    public String buildSelectQuery(List psVals){
        String fields = "", wheres = "", comma = "", andor = "", filters = "", groupbys = "", orderbys = "";
        
        for(String f : getSelectFields().toArray(new String[0])){
            fields += comma + f.trim();
            comma = ",";
        }
        
        if(!getDirtyFields().isEmpty()){
            for(String f : getDirtyFields().toArray(new String[0])){
                if(getProperties().containsKey(f)){
                    // A dirty field is used as a filter only if it still has a key in the map. A
                    // null value is written as the text "null".
                    filters = String.format("%s%sEQ:%s:%s", filters, andor, f, getProperties().get(f));
                    andor = "&&";
                }
            }
            
            NodeFilterCollection nfc2 = new NodeFilterCollection(filters);
            
            // wheres is still empty at this point, so the dirty-field collection never gets a
            // leading operator.
            andor = wheres.isEmpty() ? "" : nfc2.getOperator();
            wheres = String.format("%s %s %s", wheres, andor, nfc2.toString()).trim();
            
            psVals.addAll(nfc2.getValues());
        }
        
        for (NodeFilterCollection nfc : getFilters().toArray(new NodeFilterCollection[0])) {
            andor = wheres.isEmpty() ? "" : nfc.getOperator();
            wheres = String.format("%s %s %s", wheres, andor, nfc.toString()).trim();
            
            psVals.addAll(nfc.getValues());
        }
        
        wheres = (wheres.length() > 0 ? " WHERE " : "") + wheres;
        
        comma = "";
        for (String groupby : getGroupBys().toArray(new String[0])) {
            // Each entry adds a space, then the comma, then the column. groupBy("A", "B") gives "
            // A ,B" and then "\nGROUP BY A ,B".
            groupbys = String.format("%s %s%s", groupbys, comma, groupby);
            comma = ",";
        }
        
        groupbys = (groupbys.isEmpty() ? groupbys : "\nGROUP BY"+groupbys);
        
        comma = "";
        for (String orderby : getOrderBys().toArray(new String[0])) {
            orderbys = String.format("%s %s%s", orderbys, comma, orderby);
            comma = ",";
        }
        
        orderbys = (orderbys.isEmpty() ? orderbys : "\nORDER BY"+orderbys);
        
        // Empty parts leave only spaces, which trim removes at the ends. Select fields must have
        // been added first, or the query has no column list.
        return String.format("SELECT \n%s \nFROM %s \n%s %s %s", 
                fields, 
                getTable(), 
                wheres,
                groupbys,
                orderbys
        ).trim();
    }
    
    /**
     * Values for the SET placeholders go into psVals before the filter values, matching their
     * order in the SQL. Example: dirty NAME="x" and QTY=-9999 with primary ID give "SET
     * NAME=?,QTY=null" and psVals ["x", ...].
     */
    protected String buildUpdateQuery(List psVals){
        String fields = "", wheres = "", comma = "", andor = "", filters = "";
        
        for(String f : getDirtyFields().toArray(new String[0])){
            if(getProperties().containsKey(f) && !getPrimaryColumns().contains(f)){
                // Null, the text "null" in any case, and either sentinel become a literal SQL null
                // without a placeholder, so setStatementValue never sees null.
                if(getProperties().get(f) == null || ("" + getProperties().get(f)).equalsIgnoreCase("null") || ("" + getProperties().get(f)).equalsIgnoreCase("" + INVALID_INTEGER) || ("" + getProperties().get(f)).equalsIgnoreCase("" + INVALID_NUMBER)){
                    fields += comma + f.trim() + "=null";
                }else{
                    fields += comma + f.trim() + "=?";
                    psVals.add(getProperties().get(f));
                }
                comma = ",";
            }  
        }
        
        // Only when no filters are present, the primary-column values become a filter through
        // where(). That adds the collection to the node for good.
        if(getFilters().isEmpty()){
            for(String key  : getPrimaryColumns().toArray(new String[0])){
                if(getProperties().containsKey(key)){
                    filters= String.format("%s%sEQ:%s:%s", filters, andor, key, getProperties().get(key));
                    andor="&&";
                }
            }
            
            where(filters);
        }
        
        for (NodeFilterCollection nfc : getFilters().toArray(new NodeFilterCollection[0])) {
            andor = wheres.isEmpty() ? "" : nfc.getOperator();
            wheres = String.format("%s %s %s", wheres, andor, nfc.toString()).trim();
            
            psVals.addAll(nfc.getValues());
        }
        
        return String.format("UPDATE \n%s \nSET %s \nWHERE %s", 
                getTable(), 
                fields, 
                wheres
        );
    }
    
    protected String buildDeleteQuery(List psVals){
        String wheres = "", andor = "";
        
        // The WHERE clause is built only from the node's filter collections, joined by their
        // operators.
        for (NodeFilterCollection nfc : getFilters().toArray(new NodeFilterCollection[0])) {
            andor = wheres.isEmpty() ? "" : nfc.getOperator();
            wheres = String.format("%s %s %s", wheres, andor, nfc.toString()).trim();
            
            psVals.addAll(nfc.getValues());
        }
        
        return String.format("DELETE FROM %s \nWHERE %s", 
                getTable(),
                wheres
        );
    }
    
    /**
     * Example: dirty NAME="x", NOTE=null and ID, with ID as primary column, give "INSERT INTO T
     * (NAME) VALUES (?)" and psVals ["x"]. The primary column is left out so its value can be
     * generated.
     */
    protected String buildInsertQuery(List psVals){
        String cols = "", vals = "", comma = "";
        
        for(String f : getDirtyFields().toArray(new String[0])){
            if(
                getProperties().containsKey(f) && 
                getProperties().get(f) != null && 
                !("" + getProperties().get(f)).equalsIgnoreCase("null") && 
                !("" + getProperties().get(f)).equalsIgnoreCase("" + INVALID_INTEGER) && 
                !("" + getProperties().get(f)).equalsIgnoreCase("" + INVALID_NUMBER) && 
                !getPrimaryColumns().contains(f)
            ){
                cols += comma + f.trim() + "";
                vals += comma + "?";
                psVals.add(getProperties().get(f));
                comma = ",";
            }
        }
        
        return String.format("INSERT INTO %s (%s) \nVALUES (%s)", 
                getTable(), 
                cols, 
                vals
        );
    }
    
    /**
     * Values come in filter-list order, the same order in which the builders add filter values
     * after any SET values.
     */
    public List getFilterValues(){
        List values = new ArrayList();
        for (NodeFilterCollection nfc : getFilters().toArray(new NodeFilterCollection[0])) values.addAll(nfc.getValues());
        return values;
    }
}
