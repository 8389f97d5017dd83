/*
 * Abstract data-access base that runs prepared SQL on a JDBC connection kept in fields. It maps
 * rows and incoming request or JSON values onto the concrete class's setters by reflection.
 * doQuery opens the connection through openDb, binds values through _assignValues and _setPSValue,
 * runs the query and hands the result to a public callback named by a string; doSelect passes
 * defaultSelectCallback, which copies the first row into setters. doUpdate, doDelete and doInsert
 * roll back and fail when more than one row changes, commit only while auto-commit mode is on, and
 * close the connection unless keepAlive is set. buildUpdateSets and buildInsertCols turn a column
 * map into SQL text plus an ordered bind list, and loadProperties fills setters from request
 * parameters or JSON keys.
 */
package com.priteria.core;

import com.priteria.util.ServletRequestUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;

import org.apache.tomcat.util.http.fileupload.FileItem;
import org.apache.tomcat.util.http.fileupload.disk.DiskFileItem;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class for retrieving connection from datasource.
 */
public abstract class Base extends BaseBasic {

    /**
     * Connection shared by every do* call; openDb reuses it while it is open, and closeDb closes
     * it and resets it to null so the next openDb fetches a fresh one.
     */
    protected Connection conn = null;
    /**
     * Result set and statement of the latest call, kept in fields so closeDb can close them after
     * a failure part way through.
     */
    protected ResultSet rs = null;
    protected ResultSetMetaData rsmd = null;
    protected PreparedStatement pstmt = null;
    /**
     * When true, the do* methods leave their changes uncommitted and the caller must finish them
     * with doCommit or doRollback.
     */
    protected boolean manualCommit = false;
    /**
     * When true, the do* methods skip closeDb in their finally blocks, so the next call reuses the
     * same connection and its open transaction.
     */
    protected boolean keepAlive = false;
    /**
     * A non-empty value makes openDb fetch from this named datasource; null or empty uses the
     * default one.
     */
    public String DataSourceLookup = null;

    /**
     * Runs the query with the default callback, which does nothing.
     */
    protected boolean doQuery(String query, Object values) {
        // The callback is given by name and resolved by reflection inside doQuery.
        return doQuery(query, values, "defaultQueryCallback");
    }

    /**
     * Default callback for doQuery; does nothing with the result.
     */
    public void defaultQueryCallback(ResultSet rs, ResultSetMetaData rsmd) {
    
    }

    /**
     * Helper utility allows complex SQL beyond the generated ones to
     * retrieve data and produce callback function where the result
     * is available for further processing
     *
     * @param query
     * @param values ArrayList of values to be set into the PreparedStatement,
     *               others would include HashMap
     * @param callback
     */
    protected boolean doQuery(String query, Object values, String callback) {
        boolean success = false;
        try {
            openDb();
            pstmt = conn.prepareStatement(query);
            _assignValues(pstmt, values);
            rs = pstmt.executeQuery();
            // getClass().getMethod only finds public methods with exactly the parameters
            // (ResultSet, ResultSetMetaData), so a callback that is missing or not public throws
            // here; the catch below logs it and the call returns false.
            Method method = getClass().getMethod(callback, ResultSet.class, ResultSetMetaData.class);
            method.invoke(this, rs, rs.getMetaData());
            success = true;
            rs.close();
            pstmt.close();
        } catch ( Exception ex ) {
            // Every failure, including one thrown inside the callback, is logged here and reported
            // only through the false return; no exception leaves doQuery.
            errorlog(getClass().getName() + " on defaultQueryCallback has error." + ex.getMessage());
        } finally {
            // With keepAlive set the connection stays open after the query, and killDb or a later
            // call that closes it must release it.
            if ( !keepAlive ) {
                closeDb();
            }
        }
        return success;
    }

    public Connection getConnection() {
        return conn;
    }

    public void keepAlive() {
        // Only autoCommitOn clears this flag again.
        keepAlive = true;
    }

    public void killDb() {
        // Closes the result set, statement and connection whatever keepAlive says.
        closeDb();
    }

    public void setDataSourceLookup( String dslookup ) {
        // Takes effect on the next openDb that finds conn null or closed; an open connection keeps
        // its source.
        DataSourceLookup = dslookup;
    }

    /**
     * Callback function used by method doSelect
     *
     * @param rs   ResultSet
     * @param rsmd ResultSetMetaData
     */
    public void defaultSelectCallback(ResultSet rs, ResultSetMetaData rsmd) throws SQLException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        // Only the first row is read and later rows are ignored. With no row it logs and sets
        // nothing, and doQuery still returns true because the callback itself did not throw.
        if ( rs.next() ) {
            String colName = "";
            String setMethodName = "";
            Method setMethod = null;

            for ( int i = 1; i <= rsmd.getColumnCount(); i++ ) {
                colName = rsmd.getColumnName(i);
                setMethodName = "set";
                // Builds the setter name from the column name, for example "FIRST_NAME" gives
                // "setFirstName" and "ID" gives "setId". An empty segment, as in "A__B", makes
                // substring throw, and doQuery then logs the error and returns false.
                for ( String n : colName.split("_") ) {
                    setMethodName += n.substring(0, 1).toUpperCase() + n.substring(1).toLowerCase();
                }

                int type = rsmd.getColumnType(i);
                switch ( type ) {
                    case Types.TINYINT:
                    case Types.BIGINT:
                    case Types.NUMERIC:
                    case Types.DECIMAL:
                    case Types.INTEGER:
                    case Types.SMALLINT:
                    case Types.FLOAT:
                    case Types.DOUBLE:
                        setMethod = null;
                        // Numeric columns try setters taking int, long, double and float in that
                        // order, and the first one found takes the value. A NUMERIC column holding
                        // 12.5 therefore reaches a setX(int) as an int, which cannot keep the
                        // fraction.
                        if ( null == setMethod ) {
                            try {
                                setMethod = getClass().getMethod(setMethodName, int.class);
                                setMethod.invoke(this, rs.getInt(i));
                            } catch ( NoSuchMethodException ex ) {

                            }
                        }
                        if ( null == setMethod ) {
                            try {
                                setMethod = getClass().getMethod(setMethodName, long.class);
                                setMethod.invoke(this, rs.getLong(i));
                            } catch ( NoSuchMethodException ex ) {

                            }
                        }
                        if ( null == setMethod ) {
                            try {
                                setMethod = getClass().getMethod(setMethodName, double.class);
                                setMethod.invoke(this, rs.getDouble(i));
                            } catch ( NoSuchMethodException ex ) {

                            }
                        }
                        if ( null == setMethod ) {
                            try {
                                setMethod = getClass().getMethod(setMethodName, float.class);
                                setMethod.invoke(this, rs.getFloat(i));
                            } catch ( NoSuchMethodException ex ) {

                            }
                        }
                        // No typed setter exists, so the column goes to the generic set under its
                        // raw column name as a string.
                        if ( null == setMethod ) {
                            set(colName, rs.getString(i));
                        }
                        break;
                    case Types.DATE:
                        try {
                            // The remaining cases follow one pattern: a setter with the matching
                            // Java type if one exists, otherwise set(colName, value).
                            setMethod = getClass().getMethod(setMethodName, Date.class);
                            setMethod.invoke(this, rs.getDate(i));
                        } catch ( NoSuchMethodException ex ) {
                            set(colName, rs.getDate(i));
                        }
                        break;
                    case Types.TIME:

                        try {
                            setMethod = getClass().getMethod(setMethodName, Time.class);
                            setMethod.invoke(this, rs.getTime(i));
                        } catch ( NoSuchMethodException ex ) {
                            set(colName, rs.getTime(i));
                        }
                        break;
                    case Types.TIMESTAMP:
                        try {
                            setMethod = getClass().getMethod(setMethodName, java.sql.Timestamp.class);
                            setMethod.invoke(this, rs.getTimestamp(i));
                        } catch ( NoSuchMethodException ex ) {
                            set(colName, rs.getTimestamp(i));
                        }
                        break;
                    case oracle.jdbc.OracleTypes.BLOB:
                        try {
                            setMethod = getClass().getMethod(setMethodName, BLOB.class);
                            // The cast needs the result set to come from the Oracle driver; any
                            // other kind throws ClassCastException, which doQuery logs.
                            setMethod.invoke(this, ((OracleResultSet)rs).getBlob(i));
                        } catch ( NoSuchMethodException ex ) {
                            set(colName, ((OracleResultSet)rs).getBlob(i));
                        }
                        break;
                    case Types.BIT:
                        try {
                            setMethod = getClass().getMethod(setMethodName, boolean.class);
                            setMethod.invoke(this, rs.getBoolean(i));
                        } catch ( NoSuchMethodException ex ) {
                            set(colName, rs.getBoolean(i));
                        }
                        break;
                    default:
                        try {
                            setMethod = getClass().getMethod(setMethodName, String.class);
                            setMethod.invoke(this, rs.getString(i));
                        } catch ( NoSuchMethodException ex ) {
                            set(colName, rs.getString(i));
                        }
                        break;
                }
                // wasNull reports on the last get call for column i. An SQL NULL therefore reaches
                // the typed setter first as 0, false or null, and is then also passed to set as
                // null.
                if ( rs.wasNull() ) {
                    set(colName, null);
                }
            }

        } else {
            errorlog("no record found!");
        }
    }

    /**
     * Method helps handle most of query that retrieves only one record from the DB
     *
     * @param query
     * @param values
     */
    protected boolean doSelect(String query, Object values) {
        // Returns true when the query ran, even if no row was found and nothing was set.
        return doQuery(query, values, "defaultSelectCallback");
    }

    /**
     * Method setting values to PreparedStatement
     *
     * @param ps        PreparedStatement
     * @param values    Object containing ArrayList, String[], Integer[], HashMap
     */
    protected void _assignValues(PreparedStatement ps, Object values) throws SQLException, IOException {
        // Null values binds nothing. The class checks use exact equality, so only String[],
        // Integer[], ArrayList and JSONArray match exactly; any other type except a HashMap or
        // subclass binds nothing without an error.
        if ( null != values ) {
            Class valuesClass = values.getClass();
            // JDBC parameter indexes start at 1.
            int psSetIndex = 1;
            Object val;
            if ( valuesClass.equals(String[].class) ) {
                for ( String v : (String[])values ) {
                    _setPSValue(ps, psSetIndex, v);
                    psSetIndex++;
                }
            } else if ( valuesClass.equals(Integer[].class) ) {
                // Each Integer is unboxed, so a null element throws NullPointerException.
                for ( int i : (Integer[])values ) {
                    _setPSValue(ps, psSetIndex, i);
                    psSetIndex++;
                }
            } else if ( valuesClass.equals(ArrayList.class) ) {
                for ( int i = 0, size = ( (ArrayList)values ).size(); i < size; i++ ) {
                    val = ((ArrayList)values).get(i);
                    _setPSValue(ps, psSetIndex, val);
                    psSetIndex++;
                }
            } else if ( valuesClass.equals(JSONArray.class) ) {
                for ( int i = 0, size = ((JSONArray)values).length(); i < size; i++ ) {
                    val = ((JSONArray)values).get(i);
                    _setPSValue(ps, psSetIndex, val);
                    psSetIndex++;
                }
            } else if ( values instanceof HashMap ) {
                // A LinkedHashMap, such as getProperties() gives, binds in insertion order.
                Set<Map.Entry> entries = ((HashMap)values).entrySet();
                // A plain HashMap iterates in hash order, so the values are bound in that order
                // and not in the order of the placeholders.
                for ( Map.Entry entry : entries ) {
                    val = entry.getValue();
                    _setPSValue(ps, psSetIndex, val);
                    psSetIndex++;
                }
            }
        }
    }

    private void _setPSValue( PreparedStatement ps, int i, Object val ) throws SQLException, IOException {
        // The binding type is chosen by the exact runtime class of the value. A subclass of one of
        // these types falls through to the setString branch at the end.
        if ( val.getClass().equals(java.sql.Timestamp.class) ) {
            ps.setTimestamp(i, (java.sql.Timestamp)val);
        } else if ( val.getClass().equals(java.sql.Time.class) ) {
            ps.setTime(i, (java.sql.Time)val);
        } else if ( val.getClass().equals(java.sql.Date.class) ) {
            ps.setDate(i, (java.sql.Date)val); 
        } else if ( val.getClass().equals(int.class) || val.getClass().equals(Integer.class)) {
            // The number goes through its decimal text and is parsed back, so the bound value is
            // unchanged.
            ps.setInt(i, Integer.parseInt("" + val));
        } else if ( val.getClass().equals(long.class) || val.getClass().equals(Long.class)) {
            ps.setLong(i, Long.parseLong("" + val));
        } else if ( val.getClass().equals(double.class) || val.getClass().equals(Double.class)) {
            ps.setDouble(i, Double.parseDouble("" + val));
        } else if ( val.getClass().equals(float.class) || val.getClass().equals(Float.class)) {
            ps.setFloat(i, Float.parseFloat("" + val));
        } else if ( val.getClass().equals(DiskFileItem.class) || val.getClass().equals(FileItem.class)) {
            // Streams the uploaded file's content with its size narrowed to int.
            ps.setBinaryStream(i, ((FileItem)val).getInputStream(), (int)((FileItem)val).getSize());
        } else {
            // Every other type is bound as its toString text, so Boolean.TRUE binds the string
            // "true".
            ps.setString(i, val.toString());
        }
        // Logs each value after it is bound, only while debug output is on.
        if ( debugIsOn() ) {
            log("_setPSValue(ps, " + i + ", " + (null != val ? val.toString() : "null") + ")");
        }
    }

    /**
     * Method for helping in updating data to DB.
     *
     * @param query  SQL statement in PreparedStatement frame
     * @param values Object containing ArrayList, String[], Integer[], HashMap
     */
    protected boolean doUpdate(String query, Object values) {
        boolean success = false;
        try {
            openDb();
            // Auto-commit is switched off so the statement's effect can still be rolled back after
            // the row count is checked.
            conn.setAutoCommit(false);
            pstmt = conn.prepareStatement(query);
            _assignValues(pstmt, values);
            // A count above one rolls back and fails, while zero rows counts as success. For
            // example, a WHERE clause that matches 3 rows is undone and the call returns false.
            if ( 1 < pstmt.executeUpdate() ) {
                conn.rollback();
                throw new SQLException("More than one row was updated!");
            } else {
                // With manual commit the change stays uncommitted here. The caller has to call
                // doCommit or doRollback on the same open connection. A failed commit is an error.
                if ( autoCommitIsOn() ) {
                    conn.commit();
                }
            }
            pstmt.close();
            success = true;
        } catch ( Exception ex ) {
            // Failures are logged together with the SQL text and reported only through the false
            // return.
            errorlog("doUpdate(" + query + ") has errors. \n" + ex.getMessage());
        } finally {
            if ( !keepAlive ) {
                closeDb();
            }
        }
        return success;
    }

    /**
     * Method for helping in deleting data from DB.
     *
     * @param query  SQL statement in PreparedStatement frame
     * @param values Object containing ArrayList, String[], Integer[], HashMap
     */
    protected boolean doDelete(String query, Object values) {
        boolean success = false;
        try {
            openDb();
            // Works like doUpdate: auto-commit is off, more than one deleted row is rolled back,
            // and the commit happens only in auto-commit mode.
            conn.setAutoCommit(false);
            pstmt = conn.prepareStatement(query);
            _assignValues(pstmt, values);
            if ( 1 < pstmt.executeUpdate() ) {
                conn.rollback();
                throw new SQLException("More than one row was deleted!");
            }
            if ( autoCommitIsOn() ) {
                conn.commit();
            }
            pstmt.close();
            success = true;
        } catch ( Exception ex ) {
            errorlog("doDelete(" + query + ") has errors. \n" + ex.getMessage());
        } finally {
            if ( !keepAlive ) {
                closeDb();
            }
        }
        return success;
    }

    protected void openDb() throws Exception {
        // An open connection is reused, which is what lets keepAlive and setConnection carry one
        // transaction across calls.
        if ( null == conn || conn.isClosed() ) {
            if ( null != DataSourceLookup && !DataSourceLookup.isEmpty() ) {
                conn = com.priteria.common.DBConnection.fetchConnection(DataSourceLookup);
            } else {
                conn = com.priteria.common.DBConnection.fetchConnection();
            }
        }
    }

    public void setConnection( Connection _conn ) {
        // openDb keeps using this connection while it is open, and closeDb closes it after any
        // call made without keepAlive.
        conn = _conn;
    }

    protected void closeDb() {
        try {
            // Only conn is reset to null. rs and pstmt keep their references and are closed again
            // on the next call, which JDBC treats as having no effect on objects already closed.
            if ( null != rs ) {
                rs.close();
            }
            if ( null != pstmt ) {
                pstmt.close();
            }
            if ( null != conn ) {
                conn.close();
                conn = null;
            }
        } catch ( Exception ex ) {
            // Close errors are logged and not thrown.
            errorlog(getClass().getName() + " on closeDb has error. " + ex.getMessage());
        }
    }

    /**
     * Method for saving data into the table.
     *
     * @param query
     * @param values Object containing ArrayList, String[], Integer[], HashMap
     */
    protected boolean doInsert(String query, Object values) {
        return doInsert(query, values, null);
    }

    protected boolean doInsert(String query, Object values, String[] generatedColumns) {
        boolean success = false;
        try {
            openDb();
            conn.setAutoCommit(false);
            // Naming the generated columns here makes getGeneratedKeys return their values after
            // the insert.
            if ( null != generatedColumns ) {
                pstmt = conn.prepareStatement(query, generatedColumns);
            } else {
                pstmt = conn.prepareStatement(query);
            }
            _assignValues(pstmt, values);
            // More than one inserted row is rolled back and the call fails, the same row-count
            // rule as doUpdate.
            if ( 1 < pstmt.executeUpdate() ) {
                conn.rollback();
                throw new SQLException("More than one row was deleted!");
            } else {
                if ( autoCommitIsOn() ) {
                    conn.commit();
                }
            }
            // success is set before the key is read, so a failure while fetching the key is logged
            // but the method still returns true.
            success = true;
            if ( null != generatedColumns ) {
                rs = pstmt.getGeneratedKeys();
                if ( rs.next() ) {
                    set(generatedColumns[0], rs.getLong(1));
                }
            }
            // rs may still hold a result set from an earlier call; closing it again has no effect.
            if ( null != rs ) {
                rs.close();
            }
            pstmt.close();
        } catch ( Exception ex ) {
            errorlog(getClass().getName() + " on doInsert has error. " + ex.getMessage());
        } finally {
            if ( !keepAlive ) {
                closeDb();
            }
        }
        return success;
    }

    /**
     * Method for roll back.
     */
    protected void doRollback() {
        // After closeDb has already closed or cleared the connection, nothing is left to roll back
        // and this does nothing.
        if ( null != conn ) {
            try {
                if ( !conn.isClosed() ) {
                    conn.rollback();
                }
            } catch ( Exception ex ) {
                errorlog(getClass().getName() + " on doRollback has error. " + ex.getMessage());
            }
        }
    }

    /**
     * Method for commit.
     */
    protected void doCommit() {
        // Does nothing without an open connection, so it only works while keepAlive kept the
        // transaction's connection alive.
        if ( null != conn ) {
            try {
                if ( !conn.isClosed() ) {
                    conn.commit();
                }
            } catch ( Exception ex ) {
                errorlog(getClass().getName() + " on doCommit has error. " + ex.getMessage());
                // A failed commit is followed by a rollback attempt, and errors from that rollback
                // are ignored. The connection stays open either way.
                try {
                    conn.rollback();
                } catch ( Exception rollbackEx ) {
                }
            }
        }
    }

    protected void setManualCommit( boolean yesno ) {
        manualCommit = yesno;
    }

    /**
     * Commits after each statement, and closes the connection after each call again.
     * autoCommitOff does the opposite on both counts, so its statements wait on one open
     * connection for doCommit or doRollback.
     */
    public void autoCommitOn() {
        setManualCommit(false);
        keepAlive = false;
    }

    public void autoCommitOff() {
        // Both flags are set together, so the uncommitted change and the connection that holds it
        // survive until doCommit or doRollback and then killDb.
        setManualCommit(true);
        keepAlive = true;
    }

    protected boolean autoCommitIsOn() {
        return !manualCommit;
    }

    protected boolean autoCommitIsOff() {
        return manualCommit;
    }

    /**
     * Each concrete class implements these four operations and reports success through the
     * boolean.
     */
    abstract public boolean select();
    abstract public boolean update();
    abstract public boolean delete();
    abstract public boolean insert();

    protected String buildUpdateSets(ArrayList psVals, HashMap map) {
        return buildUpdateSets(psVals, map, new HashMap());
    }

    protected String buildUpdateSets(ArrayList psVals, HashMap map, HashMap customMap) {
        String key, placeHolder;
        Object val;
        String sets = "";
        if ( map.size() > 0 ) {
            // Entries whose value is null are skipped and produce no column. The order of the SET
            // clauses and of psVals follows the map's iteration order, which keeps the two
            // aligned.
            for ( Map.Entry entry : (Set<Map.Entry>)map.entrySet() ) {
                if ( null != entry.getValue() ) {
                    key = entry.getKey().toString();
                    placeHolder = "?";
                    val = entry.getValue();
                    // An empty value or one of the two INVALID sentinels writes an empty string
                    // literal with no bind value.
                    if (null == val || val.toString().isEmpty() || (""+val).equals("" + INVALID_NUMBER) || (""+val).equals("" + INVALID_INTEGER)) {
                        sets += "," + key + " = ''";
                    } else {
                        // customMap replaces the "?" with its own SQL expression for that column.
                        if ( customMap.containsKey(key) ) {
                            placeHolder = customMap.get(key) + "";
                        }
                        sets += "," + key + " = " + placeHolder + " ";
                        // Only an expression that contains "?" adds the value to psVals. For
                        // example, map {NAME:"Ann", CREATED:x} with customMap {CREATED:"SYSDATE"}
                        // gives "NAME = ? ,CREATED = SYSDATE " and psVals [Ann].
                        if (-1 != placeHolder.indexOf("?")) {
                            psVals.add(val);
                        }
                    }
                }
            }
            // Drops the leading comma; an empty map or one with only null values returns "".
            sets = sets.isEmpty() ? sets : sets.substring(1);
        }
        return sets;
    }

    protected String buildInsertCols(ArrayList psVals, HashMap map) {
        return buildInsertCols(psVals, map, new HashMap());
    }

    public String buildInsertCols(ArrayList psVals, HashMap map, HashMap customHolder) {

        String key, placeHolder, colVals = "", cols = "";
        Object val;

        if ( map.size() > 0 ) {
            // Follows the same rules as buildUpdateSets: null values are skipped, empty or INVALID
            // values become '' with no bind, and customHolder expressions bind only when they
            // contain "?".
            for ( Map.Entry entry : (Set<Map.Entry>)map.entrySet() ) {
                if ( null != entry.getValue() ) {
                    key = entry.getKey().toString();
                    placeHolder = "?";
                    val = entry.getValue();
                    if ( null == val || val.toString().isEmpty() || (""+val).equals("" + INVALID_NUMBER) || (""+val).equals("" + INVALID_INTEGER)) {
                        cols += "," + key;
                        colVals += "," + "''";
                    } else {
                        cols += "," + key;
                        if ( customHolder.containsKey(key) ) {
                            placeHolder = customHolder.get(key) + "";
                        }
                        colVals += "," + placeHolder;
                        if ( -1 != placeHolder.indexOf("?") ) {
                            psVals.add(val);
                        }
                    }
                }
            }
            cols = cols.isEmpty() ? cols : cols.substring(1);
            colVals = colVals.isEmpty() ? colVals : colVals.substring(1);
        }
        // For example, {NAME:"Ann", NOTE:""} gives "(NAME,NOTE) VALUES (?,'')" with psVals [Ann].
        // An empty map gives "() VALUES ()".
        return "(" + cols + ") VALUES (" + colVals + ")";
    }

    /**
     * Looks up a public property setter of the concrete class. Setters that this
     * base class has configure the object and are not bound from loaded properties.
     */
    private Method _findPropertySetter( String methodName, Class<?> paramType ) throws NoSuchMethodException {
        // Finds public setters, inherited ones included; when none exists, NoSuchMethodException
        // goes back to the loader, which then tries the next parameter type.
        Method setMethod = getClass().getMethod(methodName, paramType);
        try {
            // Base has its own public setters, such as setDataSourceLookup(String) and
            // setConnection(Connection), and those of BaseBasic, such as setNull(String) and
            // setDebug(boolean), so a key like "data_source_lookup" or "null" builds a name found
            // here and is rejected.
            Base.class.getMethod(methodName, paramType);
        } catch ( NoSuchMethodException ex ) {
            return setMethod;
        }
        // A setter that Base also declares is rejected even when the concrete class overrides it,
        // because the lookup on Base.class matches it by name and parameter types.
        throw new NoSuchMethodException(methodName);
    }

    public void loadProperties( HttpServletRequest request ) {
        ServletRequestUtils requestUtil = new ServletRequestUtils(request);
        // For each parameter the setter types are tried in the order String, int, double, long,
        // boolean, char. The first setter found ends the search, whether or not it is invoked.
        for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
            try {
                String col = entry.getKey();
                Method setMethod = null;
                String methodName = "set";
                // "user_id" gives "setUserId". An empty segment throws, and the catch below logs
                // it and moves on to the next parameter.
                for ( String s : col.split("_") ) {
                    methodName += s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
                }

                /* String request always assumes there is an attribute/value */
                if ( null == setMethod ) {
                    try {
                        setMethod = _findPropertySetter(methodName, String.class);
                    } catch ( NoSuchMethodException ex ) {

                    }
                    if ( null != setMethod ) {
                        setMethod.invoke(this, requestUtil.getString(col));
                    }
                }
                if ( null == setMethod ) {
                    try {
                        setMethod = _findPropertySetter(methodName, int.class);
                    } catch ( NoSuchMethodException ex ) {

                    }
                    if ( null != setMethod ) {
                        // INVALID_INTEGER is the fallback default, and when it comes back the setter
                        // is not called. A literal -9999 in the request is therefore also ignored.
                        if ( INVALID_INTEGER != requestUtil.getInt(col, INVALID_INTEGER ) ) {
                            setMethod.invoke(this, requestUtil.getInt(col));
                        }
                    }
                }
                if ( null == setMethod ) {
                    try {
                        setMethod = _findPropertySetter(methodName, double.class);
                    } catch ( NoSuchMethodException ex ) {

                    }
                    if ( null != setMethod ) {
                        // A double setter is called only when the value differs from the
                        // INVALID_NUMBER fallback.
                        if ( INVALID_NUMBER != requestUtil.getDouble(col, INVALID_NUMBER ) ) {
                            setMethod.invoke(this, requestUtil.getDouble(col));
                        }
                    }
                }
                if ( null == setMethod ) {
                    try {
                        setMethod = _findPropertySetter(methodName, long.class);
                    } catch ( NoSuchMethodException ex ) {

                    }
                    if ( null != setMethod ) {
                        // The long setter uses INVALID_INTEGER as its sentinel, the same one the
                        // int branch uses.
                        if ( INVALID_INTEGER != requestUtil.getLong(col, INVALID_INTEGER ) ) {
                            setMethod.invoke(this, requestUtil.getLong(col));
                        }
                    }
                }
                if ( null == setMethod ) {
                    try {
                        setMethod = _findPropertySetter(methodName, boolean.class);
                    } catch ( NoSuchMethodException ex ) {

                    }
                    if ( null != setMethod ) {
                        // A boolean setter is always invoked and receives whatever
                        // requestUtil.getBoolean returns for the parameter.
                        setMethod.invoke(this, requestUtil.getBoolean(col));
                    }
                }
                if ( null == setMethod ) {
                    try {
                        setMethod = _findPropertySetter(methodName, char.class);
                    } catch ( NoSuchMethodException ex ) {

                    }
                    if ( null != setMethod ) {
                        // A char setter receives the first character, and an empty value is
                        // skipped.
                        if ( !requestUtil.getString(col).isEmpty() ) {
                            setMethod.invoke(this, requestUtil.getString(col).charAt(0));
                        }
                    }
                }
            } catch ( Exception ex ) {
                // Each parameter has its own catch, so one failing key does not stop the others
                // from loading.
                errorlog(getClass().getName() + " on loadProperties(HttpServletRequest) has error. " + ex.getMessage());
            }
        }
    }

    public void loadProperties( JSONObject data ) {

        // The setter names and type order are the same as in the request version.
        JSONArray keys = data.names();
        // names() is null for an object with no keys, which sets nothing.
        for ( int i = 0; keys != null && i < keys.length(); i++ ) {
            try {
                String col = keys.getString(i);
                Method setMethod = null;
                String methodName = "set";
                for ( String s : col.split("_") ) {
                    methodName += s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
                }

                if ( null == setMethod ) {
                    try {
                        setMethod = _findPropertySetter(methodName, String.class);
                    } catch ( NoSuchMethodException ex ) {

                    }
                    if ( null != setMethod ) {
                        // A JSON null is skipped; optString turns other values into text, so 42
                        // arrives as "42".
                        if ( !data.isNull(col) ) {
                            setMethod.invoke(this, data.optString(col));
                        }
                    }
                }
                if ( null == setMethod ) {
                    try {
                        setMethod = _findPropertySetter(methodName, int.class);
                    } catch ( NoSuchMethodException ex ) {

                    }
                    if ( null != setMethod ) {
                        // Unlike the request version, the int setter is always invoked; a missing
                        // or non-numeric value passes INVALID_INTEGER itself.
                        setMethod.invoke(this, data.optInt(col, INVALID_INTEGER));
                    }
                }
                if ( null == setMethod ) {
                    try {
                        setMethod = _findPropertySetter(methodName, double.class);
                    } catch ( NoSuchMethodException ex ) {

                    }
                    if ( null != setMethod ) {
                        // The double setter is always invoked too, with INVALID_NUMBER when the
                        // value is missing or not numeric.
                        setMethod.invoke(this, data.optDouble(col, INVALID_NUMBER));
                    }
                }
                if ( null == setMethod ) {
                    try {
                        setMethod = _findPropertySetter(methodName, long.class);
                    } catch ( NoSuchMethodException ex ) {

                    }
                    if ( null != setMethod ) {
                        // The long is read as a double and cast, which truncates toward zero, so
                        // 12.9 becomes 12 and a missing value becomes INVALID_NUMBER cast to long.
                        setMethod.invoke(this, (long)data.optDouble(col, INVALID_NUMBER));
                        
                    }
                }
                if ( null == setMethod ) {
                    try {
                        setMethod = _findPropertySetter(methodName, boolean.class);
                    } catch ( NoSuchMethodException ex ) {

                    }
                    if ( null != setMethod ) {
                        if ( !data.isNull(col) ) {
                            // A JSON null is skipped; otherwise optBoolean supplies the value.
                            setMethod.invoke(this, data.optBoolean(col));
                        }
                    }
                }
                if ( null == setMethod ) {
                    try {
                        setMethod = _findPropertySetter(methodName, char.class);
                    } catch ( NoSuchMethodException ex ) {

                    }
                    if ( null != setMethod ) {
                        // Null or empty values are skipped; otherwise the setter gets the first
                        // character of the value's text.
                        if ( !data.isNull(col) && !data.optString(col).isEmpty() ) {
                            setMethod.invoke(this, data.optString(col).charAt(0));
                        }
                    }
                }
            } catch ( Exception ex ) {
                errorlog(getClass().getName() + " on loadProperties(JSONObject) has error. " + ex.getMessage());
            }
        }
    }
}
