package com.priteria.core;

import com.priteria.common.DBConnection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

/**
 * BaseCollection is an abstract class to be extended. <br>
 * BaseCollection is an array/list containing Base extended classes. This class
 * provides the base framework for multiple referenced records (including a view
 * of records). It provides SQL select and delete functionality for Base
 * extended classes with callbacks for record selections.<br>
 * This class inherits 1 protected HashMap structure called "properties" which
 * holds name/value pairs of data. After instantiation, use the set(name/value)
 * method as well as the get(name) method to set object properties to communicate
 * to/from a given instance to a database, HTML form, JSON object for transport
 * via an API for answers to an HTML response, etc.
 * <p>
 * The callback used by doQuery is looked up by name and must be a public
 * method taking (ResultSet rs, ResultSetMetaData rsmd); the default is
 * defaultSelectAllCallback. Example:<br>
 * {@code public void selectAllCallback(ResultSet rs, ResultSetMetaData rsmd) throws SQLException { while
 * (rs.next()) { Base bean = createBaseInstance(); bean.set("id",
 * rs.getLong("id")); bean.set("name", rs.getString("name")); add(bean);
 * } }<br>
 * }</p>.
 */
public abstract class BaseCollection extends BaseBasicCollection {

    // database connection reference for this object
    protected Connection conn = null;
    
    // database resultset reference for this object (selects)
    protected ResultSet rs = null;
    
    // database metadata reference for this object (selects)
    protected ResultSetMetaData rsmd = null;
    
    // database prepared statement reference for this object
    protected PreparedStatement pstmt = null;
    
    // keep the database connection alive for other objects
    protected boolean keepAlive = false;
    
    // do a manual commit
    protected boolean manualCommit = false;

    // Datsource Lookup for this object
    public String DataSourceLookup = null;

    /**
     * These fields hold the query, bound values, column map and result of the last selectAll or
     * selectAllByProperties.
     */
    protected String _Query;
    protected ArrayList _PsVals;
    protected HashMap _ColumnMap;
    protected boolean _QSuccess;
    
    public BaseCollection() {
    }
    
    public BaseCollection(boolean debugMode) {
        setDebug(debugMode);
    }
    
    // SELECT METHOD WRAPPER --------------------- //
    /**
     * doSelectAll Wrapper passing query and null prepared statement values to
     * doSelectAll.
     *
     * @param query
     * @return doSelectAll(query, null)
     * @see doSelectAll
     */
    protected boolean doSelectAll(String query) {
        return doSelectAll(query, null);
    }

    /**
     * doQuery Method allows for passing of prepared statement values ( in order) 
     * for doing a SELECT, and, it also allows for the definition of a custom 
    * callback (before closing DB connection) with the child (method lookup chain 
    * will workflow down from base - no need to override this method if you want 
    * the default = defaultSelectAllCallback).
     */
    protected boolean doQuery(String query, Object values, String callbackName) {
        // The callback must be public and take exactly (ResultSet, ResultSetMetaData), because it
        // is found with getMethod. It runs before the result set is closed. Any failure, including
        // one thrown inside the callback, is logged and returns false. Rows the callback already
        // added stay in the collection.
        boolean success = false;
        try {
            openDb();
            pstmt = conn.prepareStatement(query);
            _assignPSValues(pstmt, values);
            rs = pstmt.executeQuery();
            getClass().getMethod(callbackName, ResultSet.class, ResultSetMetaData.class).invoke(this, rs, rs.getMetaData());
            success = true;
            rs.close();
            pstmt.close();
        } catch (Exception ex) {
            errorlog(getClass().getName() + " on doQuery has error. " + ex.getMessage());
        } finally {
            // The connection is closed even on failure unless keepAlive is set. In that case the
            // caller must close it later through killDb.
            if(!keepAlive) closeDb();
        }
        return success;
    }
    
    /*
     * Keep the connection alive for other objects.
     * Also remember to call the autoCommitOn and autoCommitOff methods to toggle autocommit setting
     */
    public void keepAlive() {
        keepAlive = true;
    }
    
    /*
     * Close any existing connection
     */
    public void killDb() {
        closeDb();
    }
    
    /**
     * Setter method for the DataSourceLookup
     *
     * @param dslookup
     */
    public void setDataSourceLookup(String dslookup) {
        DataSourceLookup = dslookup;
    }
    
    /**
     * Default doQuery callback used by doSelectAll. The name of the method is
     * important: it is looked up by name and invoked through reflection. For
     * each row a Base instance is created and every column is passed to its
     * matching setter (column "first_name" to setFirstName) or, if there is
     * none, stored with set(column, value). Over-ride this method if you want
     * to handle the records differently or are using this object as a view of
     * multiple tables.
     */
    public void defaultSelectAllCallback(ResultSet rs, ResultSetMetaData rsmd) throws SQLException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        // Rows are appended to this collection, and earlier items are kept, so repeated selects
        // accumulate.
        Base bean = null;
        String setMethodName = "";
        Method setMethod = null;

        while (rs.next()) {
            bean = createBaseInstance();
            for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                String colName = rsmd.getColumnName(i);
                int type = rsmd.getColumnType(i);
                setMethodName = "set";
                // A column name is mapped to a setter the same way as in toJSONObject. For
                // example, "first_name" becomes setFirstName.
                String[] n = colName.split("_");
                for (String n1 : n) {
                    setMethodName += (n1.substring(0, 1).toUpperCase() + n1.substring(1).toLowerCase());
                }

                setMethod = null;

                // For numeric columns the first setter found wins, tried as int, long, double,
                // then float. A DECIMAL 12.75 with a setX(int) setter therefore receives 12.
                switch (type) {
                    case Types.TINYINT:
                    case Types.BIGINT:
                    case Types.NUMERIC:
                    case Types.DECIMAL:
                    case Types.INTEGER:
                    case Types.SMALLINT:
                    case Types.FLOAT:
                    case Types.DOUBLE:
                        setMethod = null;

                        if (setMethod == null) {
                            try {
                                setMethod = bean.getClass().getMethod(setMethodName, Integer.TYPE);
                                setMethod.invoke(bean, rs.getInt(i));
                            } catch (NoSuchMethodException ex) {
                            }
                        }
                        if (setMethod == null) {
                            try {
                                setMethod = bean.getClass().getMethod(setMethodName, Long.TYPE);
                                setMethod.invoke(bean, rs.getLong(i));
                            } catch (NoSuchMethodException ex) {
                            }
                        }
                        if (setMethod == null) {
                            try {
                                setMethod = bean.getClass().getMethod(setMethodName, Double.TYPE);
                                setMethod.invoke(bean, rs.getDouble(i));
                            } catch (NoSuchMethodException ex) {
                            }
                        }
                        if (setMethod == null) {
                            try {
                                setMethod = bean.getClass().getMethod(setMethodName, Float.TYPE);
                                setMethod.invoke(bean, rs.getFloat(i));
                            } catch (NoSuchMethodException ex) {
                            }
                        }
                        if (setMethod == null) {
                            // With no numeric setter, the value is stored as text, for example
                            // "12.75".
                            bean.set(colName, rs.getString(i));
                        }
                        break;

                    case Types.DATE:
                        try {
                            setMethod = bean.getClass().getMethod(setMethodName, Date.class);
                            setMethod.invoke(bean, rs.getDate(i));
                        } catch (NoSuchMethodException ex) {
                            // A SQL NULL passed to set(Object) becomes "".
                            bean.set(colName, rs.getDate(i));
                        }
                        break;

                    case Types.TIME:
                        try {
                            setMethod = bean.getClass().getMethod(setMethodName, Time.class);
                            setMethod.invoke(bean, rs.getTime(i));
                        } catch (NoSuchMethodException ex) {
                            bean.set(colName, rs.getTime(i));
                        }
                        break;

                    case Types.TIMESTAMP:
                        try {
                            setMethod = bean.getClass().getMethod(setMethodName, Timestamp.class);
                            setMethod.invoke(bean, rs.getTimestamp(i));
                        } catch (NoSuchMethodException ex) {
                            bean.set(colName, rs.getTimestamp(i));
                        }
                        break;

                    case Types.BIT:
                        try {
                            setMethod = bean.getClass().getMethod(setMethodName, Boolean.TYPE);
                            setMethod.invoke(bean, rs.getBoolean(i));
                        } catch (NoSuchMethodException ex) {
                            bean.set(colName, Boolean.valueOf(rs.getBoolean(i)));
                        }
                        break;
                    default:
                        try {
                            setMethod = bean.getClass().getMethod(setMethodName, String.class);
                            setMethod.invoke(bean, rs.getString(i));
                        } catch (NoSuchMethodException ex) {
                            bean.set(colName, rs.getString(i));
                        }
                }

                // wasNull refers to the last read of column i. For a NULL column the setter has
                // already received 0, false or null. "" is then stored under the raw column name.
                if (rs.wasNull()) {
                    bean.setNull(colName);
                }
            }

            add(bean);
        }
    }
    
    /**
     * doSelectAll for selecting all column data from table. Function utilizes
     * your No Extra Statement Objects
     *
     * @param query
     * @param values prepared statement values
     * @return doQuery(query,values,"defaultSelectAllCallback")
     * @see doQuery
     */
    protected boolean doSelectAll(String query, Object values) {
        // The callback is looked up by name, so renaming defaultSelectAllCallback breaks every
        // doSelectAll.
        return doQuery(query, values, "defaultSelectAllCallback");
    }

    // DELETE METHOD WRAPPERS ---------------- //
    /**
     * doDeleteAll Wrapper passing query and null prepared statement values to
     * doDeleteAll
     *
     * @param query
     * @return doDeleteAll(query, null)
     * @see doDeleteAll
     */
    protected boolean doDeleteAll(String query) {
        return doDeleteAll(query, null);
    }

    /**
     * doDeleteAll Production Inner Method - good for deleting a set of records
     * meeting queries at once. Function utilizes your
     * exestmt.executeUpdate();
     *
     * @param query
     * @param values prepared statement values
     * @return success
     */
    protected boolean doDeleteAll(String query, Object values) {
        boolean success = false;
        try {
            openDb();
            // Auto commit is switched off on the connection. The delete is committed here only
            // when autoCommitIsOn, which is the default. Otherwise the caller must call doCommit
            // on a connection kept open.
            conn.setAutoCommit(false);
            pstmt = conn.prepareStatement(query);
            _assignPSValues(pstmt, values);
            pstmt.executeUpdate();
            if(autoCommitIsOn()) conn.commit();
            pstmt.close();
            success = true;
        } catch (Exception ex) {
            errorlog(getClass().getName() + " on doDeleteAll has error. " + ex.getMessage());
            try {
                // If openDb failed, conn may be null. This rollback then fails too, and that
                // failure is logged as well.
                conn.rollback();
            } catch (Exception ex1) {
                errorlog(getClass().getName() + " on conn.rollback has error. " + ex1.getMessage());
            }
        } finally {
            if(!keepAlive) closeDb();
        }
        return success;
    }


    // MANAGEMENT METHODS -------------------- //
    /**
     * _assignPSValues is responsible for making sure all values are assigned,
     * in order, to the PreparedStatement object.
     *
     * This allows for the value types: Integer[], String[], ArrayList,
     * JSONArray and HashMap
     */
    private void _assignPSValues(PreparedStatement ps, Object values) throws SQLException {
        // Values are bound to parameters 1, 2, 3 and so on, in order. Only the exact classes
        // String[], Integer[], ArrayList and JSONArray, and any HashMap, are recognised. Any other
        // type binds nothing. Map values are bound in the map's iteration order, so a
        // LinkedHashMap binds in insertion order.
        if (null != values) {
            Class valuesClass = values.getClass();

            int psSetIndex = 1;
            if (valuesClass.equals(String[].class)) {
                for (String v : (String[]) values) {
                    _setPSValue(ps, psSetIndex, v);
                    ++psSetIndex;
                }
            } else if (valuesClass.equals(Integer[].class)) {
                // Elements are unboxed, so a null element throws NullPointerException.
                for (int i : (Integer[]) values) {
                    _setPSValue(ps, psSetIndex, i);
                    ++psSetIndex;
                }
            } else if (valuesClass.equals(ArrayList.class)) {
                int size = ((ArrayList) values).size();
                for (int i = 0; i < size; i++) {
                    Object val = ((ArrayList) values).get(i);
                    _setPSValue(ps, psSetIndex, val);
                    ++psSetIndex;
                }
            } else if (valuesClass.equals(JSONArray.class)) {
                int size = ((JSONArray) values).length();
                for (int i = 0; i < size; i++) {
                    Object val = ((JSONArray) values).get(i);
                    _setPSValue(ps, psSetIndex, val);
                    ++psSetIndex;
                }
            } else if (values instanceof HashMap) {
                Set<Map.Entry> entries = ((HashMap) values).entrySet();
                for (Map.Entry entry : entries) {
                    Object val = entry.getValue();
                    _setPSValue(ps, psSetIndex, val);
                    ++psSetIndex;
                }
            }
        }
    }

    private void _setPSValue(PreparedStatement ps, int i, Object val) throws SQLException {
        // A null value throws NullPointerException here. Dispatch uses the exact class. Numbers
        // are bound through their string form. Anything else, such as a Boolean, a BigDecimal or
        // JSONObject.NULL, is bound as its toString text.
        if (val.getClass().equals(Timestamp.class)) {
            ps.setTimestamp(i, (Timestamp) val);
        } else if (val.getClass().equals(Time.class)) {
            ps.setTime(i, (Time) val);
        } else if (val.getClass().equals(java.sql.Date.class)) {
            ps.setDate(i, (java.sql.Date) val);
        } else if (val.getClass().equals(Integer.TYPE) || val.getClass().equals(Integer.class)) {
            ps.setInt(i, Integer.parseInt("" + val));
        } else if (val.getClass().equals(Long.TYPE) || val.getClass().equals(Long.class)) {
            ps.setLong(i, Long.parseLong("" + val));
        } else if (val.getClass().equals(Double.TYPE) || val.getClass().equals(Double.class)) {
            ps.setDouble(i, Double.parseDouble("" + val));
        } else if (val.getClass().equals(Float.TYPE) || val.getClass().equals(Float.class)) {
            ps.setFloat(i, Float.parseFloat("" + val));
        } else {
            ps.setString(i, val.toString());
        }
        if (debugIsOn()) {
            log("_setPSValue(ps, " + i + ", " + (null!=val ? val.toString() : "null") + ")");
        }
    }

    /**
     * openDb is responsible for getting a new connection if none is present or
    * if the existing connection is not open, else, it does nothing.
     *
     * @throws Exception
     */
    protected void openDb() throws Exception {
        // An open connection is reused, which lets setConnection supply a shared one. A non-empty
        // DataSourceLookup selects a named source.
        if (conn == null || conn.isClosed()) {
            if (DataSourceLookup != null && !DataSourceLookup.isEmpty()) {
                conn = DBConnection.fetchConnection(DataSourceLookup);
            } else {
                conn = DBConnection.fetchConnection();
            }
        }
    }
    
    public void setConnection(Connection _conn) {
        // The existing connection is replaced without being closed. Unless keepAlive is set,
        // closeDb will later close the one supplied here.
        this.conn = _conn;
    }
    
    public Connection getConnection() {
        return conn;
    }

    /**
     * closeDb responsible for closing any existing stmt,rs,conn objects to a
     * DB.
     */
    private void closeDb() {
        // Setting conn to null makes the next openDb fetch a new connection. rs and pstmt keep
        // their references, and JDBC allows closing them again.
        try {
            if (null != rs) {
                rs.close();
            }
            if (null != pstmt) {
                pstmt.close();
            }
            if (null != conn) {
                conn.close();
                conn = null;
            }
        } catch (Exception ex) {
            errorlog(getClass().getName() + " on closeDb has error. " + ex.getMessage());
        }
    }

    /**
     * doCommit does a manual DB commit - for a collected set of stored DB
     * queries that have been combined to one atomic operation.
     */
    protected void doCommit() {
        // Does nothing without a connection. If the commit fails it rolls back, and errors from
        // that rollback are ignored.
        if (null != conn) {
            try {
                if (!conn.isClosed()) {
                    conn.commit();
                }
            } catch (Exception ex) {
                errorlog(getClass().getName() + " on doCommit has error. " + ex.getMessage());
                try {
                    conn.rollback();
                } catch (Exception ex1) {
                }
            }
        }
    }
    
    protected void setManualCommit(boolean yesno) {
        manualCommit = yesno;
    }
    
    public void autoCommitOn() {
        // Auto commit mode closes the connection after each call again.
        setManualCommit(false);
        keepAlive=false;
    }
    public void autoCommitOff() {
        // In manual mode keepAlive is set, so every doDeleteAll runs on one open connection
        // until doCommit or doRollback, then killDb.
        setManualCommit(true);
        keepAlive=true;
    }
    
    protected boolean autoCommitIsOn() {
        return !manualCommit;
    }
    
    protected boolean autoCommitIsOff() {
        return manualCommit;
    }
    
    /**
     * doRollback does a manual DB rollback
     */
    protected void doRollback() {
        if (null != conn) {
            try {
                conn.rollback();
            } catch (Exception ex) {
                errorlog(getClass().getName() + " on doRollback has error. " + ex.getMessage());
            }
        }
    }

    // SELECTS ---------------------------//
    /**
     * selectAll Wrapper for getBaseSelectQuery functionality (more like a listAll 
    * functionality)
     *
     * @return boolean success
     */
    public boolean selectAll() {
        _QSuccess = false;
        _Query = getBaseSelectQuery();
        // When the class has no BASE_SELECT_QUERY, this falls back to selecting everything from
        // DB_TABLE.
        _Query = (_Query.isEmpty()) ? "SELECT * FROM " + getDbTable() : _Query;
        if(!_Query.isEmpty()) _QSuccess = doSelectAll(_Query);
        return _QSuccess;
    }
    /**
    * getBaseSelectQuery returns the base select query from the class variable BASE_SELECT_QUERY
    * @return the query or ""
    */
    private String getBaseSelectQuery() {
        String query = "";
        try {
            // getDeclaredField looks only at the concrete class, not its superclasses. The field
            // must be static and accessible, because the String argument serves only as a dummy
            // receiver. When the field is missing, the error is logged and "" is returned.
            query = "" + this.getClass().getDeclaredField("BASE_SELECT_QUERY").get(new String());
        } catch(Exception ex) {
            errorlog(ex.getMessage());
        }
        return query;
    }

    /**
     * getDbTable returns the table name from the class variable DB_TABLE
     * @return the table name or ""
     */
    private String getDbTable() {
        String dbtable = "";
        try {
            dbtable = "" + this.getClass().getDeclaredField("DB_TABLE").get(new String());
        } catch(Exception ex) {
            errorlog(ex.getMessage());
        }
        return dbtable;
    }

    /**
    * selectAllByProperties selects the records whose columns equal the current properties
    * @return boolean success
    */
    public boolean selectAllByProperties() {
        // Builds "col1 = ? AND col2 = ?" from this collection's own properties and adds the values
        // to _PsVals in the same order. For example, {status:"A", type_id:3} gives WHERE status =
        // ? AND type_id = ? bound to "A" and 3. With no properties there is no WHERE clause, so
        // every row is selected. A property set to null is stored as "", so it matches col = '',
        // not NULL rows.
        _QSuccess = false;
        
        _Query = getBaseSelectQuery();
        _Query = (_Query.isEmpty()) ? "SELECT * FROM " + getDbTable() : _Query;
        if(!_Query.isEmpty()) {
        
            _ColumnMap = getProperties();

            // Prepare statement string and values list
            _PsVals = new ArrayList();
            String conditions = "";
            String AND = "";
            for (Map.Entry entry : (Set<Map.Entry>) _ColumnMap.entrySet()) {
                String column = String.valueOf(entry.getKey());
                // Column names are concatenated into the SQL, so each one is checked. A single bad
                // name aborts the whole select with false before any query runs. Values always go
                // through placeholders.
                if (!isColumnName(column)) {
                    errorlog(getClass().getName() + " on selectAllByProperties has invalid column name: " + column);
                    return _QSuccess;
                }
                conditions += AND + " " + column + " = ? ";
                _PsVals.add(entry.getValue());
                AND = " AND ";
            }
            if(!conditions.isEmpty()) {
                _Query += " WHERE " + conditions;
            }
        
            _QSuccess = doSelectAll(_Query, _PsVals);
        }
        return _QSuccess;    
    }

    /**
     * isColumnName checks that a name is a plain (optionally qualified) column identifier.
     */
    private static boolean isColumnName(String name) {
        // Accepts only Unicode letters, digits, '_', '.' and '$'. "t.col" passes, while "a b" and
        // "a;--" are rejected.
        if (name == null || name.isEmpty()) {
            return false;
        }
        for (char c : name.toCharArray()) {
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '.' && c != '$') {
                return false;
            }
        }
        return true;
    }
    
    /**
     * The default bean only holds data; its select, update, delete and insert throw. Override this
     * method to return a Base whose setters the default callback can find.
     */
    public Base createBaseInstance() {
        return new Base() {
            @Override
            public boolean select() {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            @Override
            public boolean update() {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            @Override
            public boolean delete() {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            @Override
            public boolean insert() {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        };
    }

}
