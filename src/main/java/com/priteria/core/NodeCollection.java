/*
 * Maps one database table to an object that holds a list of Node rows plus one property map for
 * the current record, and turns those properties, the filters chained through where/and/or, and
 * any joins, groupings and orderings into SELECT, UPDATE and DELETE text. The four low-level
 * runners (doQuery, doUpdate, doDelete, doInsert) each open a connection through openDb, clear the
 * query flags, bind values with Node.loadStatementParams, record success and close everything
 * unless keep-alive is set. Placeholder values travel in a psVals list that the query builders
 * fill in the order their clauses are joined. No error is thrown to the caller: failures are
 * appended to an error log, and callers read getQuerySuccess, recordFound or getErrorLogs.
 * Properties can also be filled by reflection from request parameters or JSON.
 */
package com.priteria.core;

import com.priteria.common.DBConnection;
import com.priteria.util.ServletRequestUtils;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * T is the concrete subclass, so every fluent method returns that type through an unchecked cast
 * of this, and calls can be chained without casting.
 */
public class NodeCollection<T extends NodeCollection> implements Collection<Node> {

    /**
     * Sentinel for "no number". The numeric getters return it when parsing fails, and the update
     * and insert builders treat a value whose text is "-9999.0" as missing.
     */
    public static final double INVALID_NUMBER = -9999;

    /**
     * Integer form of the sentinel, whose text is "-9999". An int property of -9999 becomes
     * "=null" in an UPDATE and is left out of an INSERT.
     */
    public static final int INVALID_INTEGER = -9999;
    /**
     * Rows appended by defaultSelectCallback and by add; the Collection methods at the end of the
     * class all work on this list.
     */
    protected List<Node> _COLLECTION = new ArrayList<>();
    /**
     * Column values of the current record. getProperties casts this field to LinkedHashMap, so it
     * must stay one, and insertion order is kept.
     */
    protected Map _PROPERTIES = new LinkedHashMap();
    /**
     * Both logs grow by concatenation with newline separators and are never cleared by reset.
     */
    protected String _ERROR_LOGS = "", _LOGS = "";
    /**
     * Connection, statement and result set are shared by all the do* runners; closeDb closes all
     * three but only nulls the connection.
     */
    protected Connection _CONNECTION = null;
    protected ResultSet _RS = null;
    protected PreparedStatement _PSTMT = null;
    /**
     * _KEEP_ALIVE stops the runners from closing the connection after a call. _MANUAL_COMMIT stops
     * them from committing. autoCommitOff sets both, and autoCommitOn clears both.
     */
    protected boolean _MANUAL_COMMIT = false, _KEEP_ALIVE = false, DEBUG = false,
            _QUERY_SUCCESS = false, _RECORD_FOUND = false;
    /**
     * Null or empty means DBConnection.fetchConnection() with no argument is used.
     */
    protected String _DATA_SOURCE_LOOKUP = null;
    protected String _TABLE = "";

    /**
     * Dirty fields keep the order in which columns were first set, without duplicates. That order
     * decides column order in UPDATE and INSERT and filter order in SELECT.
     */
    protected List<String> _SELECTFIELDS = new ArrayList<>(), _DIRTYFIELDS = new ArrayList<>(),
            _PRIMARY_COLUMNS = new ArrayList<>(),
            _ORDERBYS = new ArrayList<>(), _GROUPBYS = new ArrayList<>();
    protected List<NodeFilterCollection> _FILTERS = new ArrayList<>();
    /**
     * _JOINS and _JOINCONDITIONS are parallel lists: the condition columns at index i belong to
     * the join at index i.
     */
    protected List<NodeCollection> _JOINS = new ArrayList<>();
    protected List<String[]> _JOINCONDITIONS = new ArrayList<>();

    /**
     * The base version returns this unchanged, so neither the constructor nor resetProperties
     * touches the property map unless a subclass overrides this.
     */
    public T initProperties() {
        return (T) this;
    }

    /**
     * Resets the properties by running initProperties again
     *
     * @return
     */
    public T resetProperties() {
        return initProperties();
    }

    /**
     * Resets the dirty fields
     *
     * @return
     */
    public T resetDirtyProperties() {
        _DIRTYFIELDS.clear();
        return (T) this;
    }

    /**
     * Resets the filters list
     *
     * @return
     */
    public T resetFilters() {
        _FILTERS.clear();
        return (T) this;
    }

    /**
     * Resets the querysucess and recordfound flags
     *
     * @return
     */
    public T resetQueryFlags() {
        _QUERY_SUCCESS = false;
        _RECORD_FOUND = false;
        return (T) this;
    }

    /**
     * Clears the select fields list
     *
     * @return
     */
    public T resetSelectFields() {
        _SELECTFIELDS.clear();
        return (T) this;
    }

    /**
     * Clears the NT collection (classes that inherit from NodeCollection should
     * use this for their own collection objects
     *
     * @return
     */
    public T resetCollection() {
        getCollection().clear();
        return (T) this;
    }
    
    public T resetOrderBys(){
        getOrderBys().clear();
        return (T) this;
    }
    
    public T resetGroupBys(){
        getGroupBys().clear();
        return (T) this;
    }

    /**
     * Removes all data from the table object
     *
     * @return
     */
    public T reset() {
        // Table name, data source, primary columns, joins and logs survive this. The row list is
        // cleared last.
        return (T) resetProperties()
                .resetDirtyProperties()
                .resetSelectFields()
                .resetFilters()
                .resetQueryFlags()
                .resetOrderBys()
                .resetGroupBys()
                .resetCollection();
    }

    public JSONArray toJson() {
        return toJson(false);
    }

    /**
     * Each row is converted by its own Node.toJson. The loop walks an array copy of the row list,
     * not the list itself.
     */
    public JSONArray toJson(boolean useGetMethods) {
        JSONArray collection = new JSONArray();
        for (Node n : getCollection().toArray(new Node[0])) {
            collection.put(n.toJson(useGetMethods));
        }
        return collection;
    }

    @Override
    public String toString() {
        return getCollection().toString();
    }

    /**
     * Runs the query with a callback that ignores the result set, so only the success flag is set.
     */
    protected boolean doQuery(String query, Object values) {
        return doQuery(query, values, "defaultQueryCallback");
    }

    /**
     * The callback must be public and take one ResultSet, because doQuery finds it with getMethod,
     * which sees only public methods.
     */
    public T defaultQueryCallback(ResultSet rs) {
        return (T) this;
    }

    /**
     * The callback is looked up by name on the runtime class after the query has run. A missing
     * callback, an SQL error or an exception inside the callback is logged and gives false. The
     * statement and result set are closed on the success path; on failure closeDb closes them in
     * finally unless keep-alive is set.
     */
    protected boolean doQuery(String query, Object values, String callbackName) {
        boolean success = false;
        try {
            // The flags are cleared before running, so recordFound reflects this query alone.
            openDb().resetQueryFlags().setPreparedStatement(getConnection().prepareStatement(query));

            Node.loadStatementParams(getPreparedStatement(), values);

            setResultSet(getPreparedStatement().executeQuery());

            Method callback = getClass().getMethod(callbackName, ResultSet.class);

            callback.invoke(this, getResultSet());
            success = true;
            getResultSet().close();
            getPreparedStatement().close();
        } catch (Exception ex) {
            errorlog(ex);
        } finally {
            // In manual-commit mode keep-alive is also set, so the connection outlives the call
            // and a later doCommit or doRollback can act on it.
            if (!_KEEP_ALIVE) {
                closeDb();
            }
        }
        // Set after finally, so the flag reflects the final outcome even when the connection has
        // already been closed.
        setQuerySuccess(success);
        return success;
    }

    public T keepAlive() {
        _KEEP_ALIVE = true;
        return (T) this;
    }

    /**
     * The only public way to close a connection left open by keepAlive or autoCommitOff.
     */
    public T killDb() {
        closeDb();
        return (T) this;
    }

    /**
     * Each row becomes a fresh Node from getInstance, filled by Node.loadProperties and appended.
     * Earlier rows are not cleared, so two selects without resetCollection give both result sets.
     * recordFound turns true only when at least one row arrives.
     */
    public T defaultSelectCallback(ResultSet rs) throws Exception {
        Node b = null;
        while (rs.next()) {
            b = getInstance();
            b.loadProperties(rs);
            add(b);
            setRecordFound(true);
        }
        return (T) this;
    }

    protected boolean doSelect(String query, Object values) {
        return doQuery(query, values, "defaultSelectCallback");
    }

    /**
     * JDBC auto-commit is always switched off; the class's own flag decides whether commit runs
     * here. In manual mode the change waits for doCommit. On failure the error is only logged,
     * with no rollback, unlike doDelete.
     */
    protected boolean doUpdate(String query, Object values) {
        boolean success = false;
        try {
            openDb().resetQueryFlags().getConnection().setAutoCommit(false);
            setPreparedStatement(getConnection().prepareStatement(query));

            Node.loadStatementParams(getPreparedStatement(), values);

            getPreparedStatement().executeUpdate();

            if (autoCommitIsOn()) {
                getConnection().commit();
            }
            getPreparedStatement().close();
            success = true;
        } catch (Exception ex) {
            errorlog(ex);
        } finally {
            if (!_KEEP_ALIVE) {
                closeDb();
            }
        }
        setQuerySuccess(success);
        return success;
    }

    /**
     * Same flow as doUpdate, but a failure also calls doRollback while the connection is still
     * open, before finally may close it.
     */
    protected boolean doDelete(String query, Object values) {
        boolean success = false;
        try {
            openDb().resetQueryFlags().getConnection().setAutoCommit(false);
            setPreparedStatement(getConnection().prepareStatement(query));

            Node.loadStatementParams(getPreparedStatement(), values);

            getPreparedStatement().executeUpdate();
            if (autoCommitIsOn()) {
                getConnection().commit();
            }

            getPreparedStatement().close();
            success = true;
        } catch (Exception ex) {
            errorlog(ex);
            doRollback();
        } finally {
            if (!_KEEP_ALIVE) {
                closeDb();
            }
        }
        setQuerySuccess(success);
        return success;
    }

    /**
     * An open connection is reused, which is what lets keep-alive and manual commit span several
     * calls. A null or closed one is replaced from the data source lookup or from the default
     * source.
     */
    protected T openDb() throws Exception {
        if (null == getConnection() || getConnection().isClosed()) {
            if (getDataSourceLookup() != null && !getDataSourceLookup().isEmpty()) {
                setConnection(DBConnection.fetchConnection(getDataSourceLookup()));
            } else {
                setConnection(DBConnection.fetchConnection());
            }
        }
        return (T) this;
    }

    /**
     * A single try covers all three closes, so an exception stops the remaining ones and is only
     * logged. The statement and result set references are kept after closing.
     */
    protected T closeDb() {
        try {
            if (null != getResultSet()) {
                getResultSet().close();
            }
            if (null != getPreparedStatement()) {
                getPreparedStatement().close();
            }
            if (null != getConnection()) {
                getConnection().close();
                setConnection(null);
            }
        } catch (Exception ex) {
            errorlog(ex);
        }
        return (T) this;
    }

    /**
     * Primary columns become the generated-key columns. With none, an empty name array is passed
     * on rather than null.
     */
    protected boolean doInsert(String query, Object values) {
        return doInsert(query, values, getPrimaryColumns().toArray(new String[0]));
    }

    /**
     * Naming columns in prepareStatement asks the driver to return their generated values. A
     * statement that affects more than one row is rolled back and thrown, which the catch logs,
     * giving false.
     */
    protected boolean doInsert(String query, Object values, String[] generatedColumns) {
        boolean success = false;
        try {
            openDb().resetQueryFlags().getConnection().setAutoCommit(false);
            if (null != generatedColumns) {
                setPreparedStatement(getConnection().prepareStatement(query, generatedColumns));
            } else {
                setPreparedStatement(getConnection().prepareStatement(query));
            }

            Node.loadStatementParams(getPreparedStatement(), values);

            if (getPreparedStatement().executeUpdate() > 1) {
                getConnection().rollback();
                throw new SQLException("More than one row was deleted!");
            }
            if (autoCommitIsOn()) {
                getConnection().commit();
            }
            success = true;
            if (null != generatedColumns) {
                // Only the first key of the first row is read, as a long, and stored under the
                // first generated column through set, which also marks it dirty. For example, with
                // primary column "id" and a generated key of 42, properties get id=42L.
                setResultSet(getPreparedStatement().getGeneratedKeys());
                if (getResultSet().next()) {
                    set(generatedColumns[0], getResultSet().getLong(1));
                }
            }
            getResultSet().close();
            getPreparedStatement().close();
        } catch (Exception ex) {
            errorlog(ex);
        } finally {
            if (!_KEEP_ALIVE) {
                closeDb();
            }
        }
        setQuerySuccess(success);
        return success;
    }

    /**
     * Does nothing without an open connection; a rollback error is logged, not thrown.
     */
    protected T doRollback() {
        if (null != getConnection()) {
            try {
                if (!getConnection().isClosed()) {
                    getConnection().rollback();
                }
            } catch (Exception ex) {
                errorlog(ex);
            }
        }
        return (T) this;
    }

    /**
     * A failed commit is logged and followed by a rollback attempt whose own failure is ignored.
     */
    protected T doCommit() {
        if (null != getConnection()) {
            try {
                if (!getConnection().isClosed()) {
                    getConnection().commit();
                }
            } catch (Exception ex) {
                errorlog(ex);
                try {
                    getConnection().rollback();
                } catch (Exception ex2) {

                }
            }
        }
        return (T) this;
    }

    /**
     * Auto-commit closes the connection after each call again; manual commit keeps it open, so
     * its statements wait on it for doCommit or doRollback, then killDb.
     */
    public T autoCommitOn() {
        setManualCommit(false);
        _KEEP_ALIVE = false;
        return (T) this;
    }

    /**
     * Must come before the statements it groups, because a do* call made while auto-commit was on
     * has already committed and closed its connection.
     */
    public T autoCommitOff() {
        setManualCommit(true);
        _KEEP_ALIVE = true;
        return (T) this;
    }

    /**
     * A repeated field is not added again, so its place in the order stays where it was first set.
     */
    public T addDirtyField(String f) {
        if (!getDirtyFields().contains(f)) {
            getDirtyFields().add(f);
        }
        return (T) this;
    }

    protected T setManualCommit(boolean yesno) {
        _MANUAL_COMMIT = yesno;
        return (T) this;
    }

    protected boolean autoCommitIsOn() {
        return !_MANUAL_COMMIT;
    }

    protected boolean autoCommitIsOff() {
        return _MANUAL_COMMIT;
    }

    protected T setPreparedStatement(PreparedStatement pstmt) {
        _PSTMT = pstmt;
        return (T) this;
    }

    protected T setResultSet(ResultSet rs) {
        _RS = rs;
        return (T) this;
    }

    public T setDataSourceLookup(String dslookup) {
        _DATA_SOURCE_LOOKUP = dslookup;
        return (T) this;
    }

    public T setConnection(Connection conn) {
        _CONNECTION = conn;
        return (T) this;
    }

    public T setTable(String table) {
        _TABLE = table;
        return (T) this;
    }

    public T addPrimaryColumn(String col) {
        return addPrimaryColumns(col);
    }

    /**
     * No duplicate check here. Adding "id" twice makes buildFilters emit its equality filter
     * twice.
     */
    public T addPrimaryColumns(String... cols) {
        getPrimaryColumns().addAll(Arrays.asList(cols));
        return (T) this;
    }

    /**
     * Stores null and marks the column dirty. UPDATE then writes "=null" for it and INSERT leaves
     * it out.
     */
    public T setNull(String prop) {
        return set(prop, null);
    }

    public T setQuerySuccess(boolean yesno) {
        _QUERY_SUCCESS = yesno;
        return (T) this;
    }

    public T setRecordFound(boolean yesno) {
        _RECORD_FOUND = yesno;
        return (T) this;
    }

    /**
     * Every set overload boxes the value, stores it and marks the column dirty. A dirty column
     * also becomes an equality filter in the next select: set("status", "A") then select() filters
     * on status = A.
     */
    public T set(String prop, int val) {
        getProperties().put(prop, val);
        return addDirtyField(prop);
    }

    public T set(String prop, long val) {
        getProperties().put(prop, val);
        return addDirtyField(prop);
    }

    public T set(String prop, double val) {
        getProperties().put(prop, val);
        return addDirtyField(prop);
    }

    public T set(String prop, float val) {
        getProperties().put(prop, val);
        return addDirtyField(prop);
    }

    public T set(String prop, Object val) {
        getProperties().put(prop, val);
        return addDirtyField(prop);
    }
    
    /**
     * Appends rather than replaces; resetOrderBys clears them. orderBy does the same.
     */
    public T setOrderBy(String ...obs) {
        getOrderBys().addAll(Arrays.asList(obs));
        return (T) this;
    }
    
    public T setGroupBy(String ...obs) {
        getGroupBys().addAll(Arrays.asList(obs));
        return (T) this;
    }

    /**
     * These getters return the live lists, so changes made by a caller alter this object's query
     * state directly.
     */
    public List<NodeCollection> getJoins() {
        return _JOINS;
    }

    public List<String[]> getJoinConditions() {
        return _JOINCONDITIONS;
    }

    public List<String> getSelectFields() {
        return _SELECTFIELDS;
    }

    public List<String> getDirtyFields() {
        return _DIRTYFIELDS;
    }

    public String getDataSourceLookup() {
        return _DATA_SOURCE_LOOKUP;
    }

    public Connection getConnection() {
        return _CONNECTION;
    }

    public String getTable() {
        return _TABLE;
    }

    public List<String> getPrimaryColumns() {
        return _PRIMARY_COLUMNS;
    }

    public boolean getQuerySuccess() {
        return _QUERY_SUCCESS;
    }

    public boolean recordFound() {
        return _RECORD_FOUND;
    }

    public List<NodeFilterCollection> getFilters() {
        return _FILTERS;
    }

    public List<Node> getCollection() {
        return _COLLECTION;
    }

    /**
     * select builds one of these per row. It carries only the table name until loadProperties
     * fills it.
     */
    public Node getInstance() {
        return new Node(getTable());
    }

    public List<String> getOrderBys() {
        return _ORDERBYS;
    }

    public List<String> getGroupBys() {
        return _GROUPBYS;
    }

    protected ResultSet getResultSet() {
        return _RS;
    }

    protected LinkedHashMap getProperties() {
        return (LinkedHashMap) _PROPERTIES;
    }

    /**
     * A shallow copy: the map is new, but the values are the same objects.
     */
    protected LinkedHashMap cloneProperties() {
        return (LinkedHashMap) getProperties().clone();
    }

    protected PreparedStatement getPreparedStatement() {
        return _PSTMT;
    }

    /**
     * A missing key and a stored null both come back as "", never null.
     */
    protected Object get(String prop) {
        Object val = getProperties().get(prop);
        return null == val ? "" : val;
    }

    /**
     * A null or missing value throws NullPointerException on toString, which is caught, leaving
     * "".
     */
    protected String getString(String key) {
        String val = "";

        try {
            val = getProperties().get(key).toString();
        } catch (Exception ex) {
            //for now, just catch a null pointer here
        }

        return val;
    }

    /**
     * The value's text is parsed, so Integer 5 gives 5.0. A missing value gives "" and so
     * INVALID_NUMBER.
     */
    protected double getDouble(String key) {
        double d = INVALID_NUMBER;

        try {
            d = Double.parseDouble(getString(key));
        } catch (Exception ex) {

        }

        return d;
    }

    /**
     * Parsing text means "12.5" or a long of 3000000000 both fail, returning -9999.
     */
    protected int getInt(String key) {
        int i = INVALID_INTEGER;

        try {
            i = Integer.parseInt(getString(key));
        } catch (Exception ex) {

        }

        return i;
    }

    /**
     * The double sentinel cast gives -9999L.
     */
    protected long getLong(String key) {
        long l = (long) INVALID_NUMBER;

        try {
            l = Long.parseLong(getString(key));
        } catch (Exception ex) {

        }

        return l;
    }

    /**
     * Only text equal to "true", ignoring case, gives true; a missing value gives false.
     */
    protected boolean getBoolean(String key) {
        boolean b = false;

        try {
            b = Boolean.parseBoolean(getString(key));
        } catch (Exception ex) {
        }

        return b;
    }

    /**
     * A plain cast, not a conversion: a missing key yields "" from get, the cast fails and null is
     * returned, and a Timestamp also fails and gives null.
     */
    protected java.sql.Date getDate(String key) {
        java.sql.Date d = null;

        try {
            d = (java.sql.Date) get(key);
        } catch (Exception ex) {

        }

        return d;
    }

    /**
     * Same cast rule: a stored java.sql.Date or a missing key gives null.
     */
    protected Timestamp getTimestamp(String key) {
        Timestamp d = null;

        try {
            d = (Timestamp) get(key);
        } catch (Exception ex) {

        }

        return d;
    }

    /**
     * A public setter of the concrete class for a loaded property. The setters that
     * NodeCollection declares itself, such as setTable, setDataSourceLookup and setNull, are not
     * taken.
     */
    private Method _findPropertySetter(String methodName, Class<?> paramType) throws NoSuchMethodException {
        // getMethod searches public methods, inherited ones included, and throws when none
        // matches, which the callers treat as "try the next type".
        Method setMethod = getClass().getMethod(methodName, paramType);
        try {
            NodeCollection.class.getDeclaredMethod(methodName, paramType);
        } catch (NoSuchMethodException ex) {
            return setMethod;
        }
        // Reached only when NodeCollection itself declares that signature. A request key "table"
        // maps to setTable(String) and is refused here, so it cannot change the table name.
        throw new NoSuchMethodException(methodName);
    }

    /**
     * Every request parameter is mapped to a setter name and tried against the parameter types
     * String, int, double, long, boolean and char, in that order. An error on one parameter is
     * logged and the loop moves on to the next.
     */
    public T loadProperties(HttpServletRequest request) {
        ServletRequestUtils requestUtil = new ServletRequestUtils(request);
        for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
            try {
                String col = entry.getKey();
                Method setMethod = null;

                String methodName = "set";
                // Each underscore segment is capitalised and the rest lowercased: "first_name"
                // gives setFirstName and "ID" gives setId. An empty segment, as in "a__b", throws
                // on substring and that parameter is skipped.
                for (String s : col.split("_")) {
                    methodName = methodName + s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
                }
                // Each later block runs only while no setter has been found. Once a setter of one
                // type exists, no other type is tried, even if the value was then skipped.
                if (setMethod == null) {
                    try {
                        setMethod = _findPropertySetter(methodName, String.class);
                    } catch (NoSuchMethodException ex) {

                    }

                    if (setMethod != null) {
                        setMethod.invoke(this, requestUtil.getString(col));
                    }
                }
                if (setMethod == null) {
                    try {
                        setMethod = _findPropertySetter(methodName, int.class);
                    } catch (NoSuchMethodException ex) {

                    }

                    // The value is read with INVALID_INTEGER as the fallback, and the setter is
                    // not called when that fallback comes back.
                    if (setMethod != null && requestUtil.getInt(col, INVALID_INTEGER) != INVALID_INTEGER) {
                        setMethod.invoke(this, requestUtil.getInt(col));
                    }
                }
                if (setMethod == null) {
                    try {
                        setMethod = _findPropertySetter(methodName, double.class);
                    } catch (NoSuchMethodException ex) {

                    }

                    if (setMethod != null && requestUtil.getDouble(col, INVALID_NUMBER) != INVALID_NUMBER) {
                        setMethod.invoke(this, requestUtil.getDouble(col));
                    }
                }

                if (setMethod == null) {
                    try {
                        setMethod = _findPropertySetter(methodName, long.class);
                    } catch (NoSuchMethodException ex) {

                    }

                    if (setMethod != null && requestUtil.getLong(col, (long) INVALID_NUMBER) != (long) INVALID_NUMBER) {
                        setMethod.invoke(this, requestUtil.getLong(col));
                    }
                }

                if (setMethod == null) {
                    try {
                        setMethod = _findPropertySetter(methodName, boolean.class);
                    } catch (NoSuchMethodException ex) {

                    }
                    if (setMethod != null) {
                        setMethod.invoke(this, requestUtil.getBoolean(col));
                    }
                }
                if (setMethod == null) {
                    try {
                        setMethod = _findPropertySetter(methodName, char.class);
                    } catch (NoSuchMethodException ex) {

                    }

                    // A char setter receives the first character; an empty value calls nothing.
                    if (setMethod != null && !requestUtil.getString(col).isEmpty()) {
                        setMethod.invoke(this, requestUtil.getString(col).charAt(0));
                    }
                }

            } catch (Exception ex) {
                errorlog(ex);
            }
        }

        return (T) this;
    }

    /**
     * The map is wrapped in a JSONObject, so the same name mapping and type order apply.
     */
    public T loadProperties(Map map) {
        return loadProperties(new JSONObject(map));
    }

    public T loadProperties(JSONObject data) {
        JSONArray keys = data.names();
        // names() is null for an object with no keys, which sets nothing.
        for (int i = 0; keys != null && i < keys.length(); i++) {
            try {
                String col = keys.getString(i);
                Method setMethod = null;

                String methodName = "set";
                for (String s : col.split("_")) {
                    methodName = methodName + s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
                }
                if (setMethod == null) {
                    try {
                        setMethod = _findPropertySetter(methodName, String.class);
                    } catch (NoSuchMethodException ex) {

                    }

                    // A JSON null skips the String setter. Any other value, numbers included, is
                    // passed as its text.
                    if (setMethod != null && !data.isNull(col)) {
                        setMethod.invoke(this, data.optString(col));
                    }
                }
                if (setMethod == null) {
                    try {
                        setMethod = _findPropertySetter(methodName, int.class);
                    } catch (NoSuchMethodException ex) {

                    }

                    if (setMethod != null) {
                        // Unlike the request version, the int setter always runs: a missing or
                        // non-numeric value such as "abc" is passed as -9999.
                        setMethod.invoke(this, data.optInt(col, INVALID_INTEGER));
                    }
                }
                if (setMethod == null) {
                    try {
                        setMethod = _findPropertySetter(methodName, double.class);
                    } catch (NoSuchMethodException ex) {

                    }

                    if (setMethod != null) {
                        setMethod.invoke(this, data.optDouble(col, INVALID_NUMBER));
                    }
                }

                if (setMethod == null) {
                    try {
                        setMethod = _findPropertySetter(methodName, long.class);
                    } catch (NoSuchMethodException ex) {

                    }
                    if (setMethod != null) {
                        // Read as a double and truncated, so 12.9 gives 12 and a missing value
                        // gives -9999.
                        setMethod.invoke(this, (long) data.optDouble(col, INVALID_NUMBER));
                    }
                }
                if (setMethod == null) {
                    try {
                        setMethod = _findPropertySetter(methodName, boolean.class);
                    } catch (NoSuchMethodException ex) {

                    }
                    if (setMethod != null && !data.isNull(col)) {
                        // optBoolean gives true for a boolean true or the text "true" in any case,
                        // and false for anything else.
                        setMethod.invoke(this, data.optBoolean(col));
                    }
                }
                if (setMethod == null) {
                    try {
                        setMethod = _findPropertySetter(methodName, char.class);
                    } catch (NoSuchMethodException ex) {

                    }
                    if (setMethod != null && !data.isNull(col) && !data.optString(col).isEmpty()) {
                        setMethod.invoke(this, data.optString(col).charAt(0));
                    }
                }
            } catch (Exception ex) {
                errorlog(ex);
            }
        }

        return (T) this;
    }

    protected T log(String msg) {
        // Each entry is prefixed with the current timestamp and " - ", with a newline before every
        // entry except the first.
        _LOGS = _LOGS + (_LOGS.isEmpty() ? "" : "\n") + new Timestamp(new java.util.Date().getTime()) + " - " + msg;
        return (T) this;
    }

    protected T errorlog(String errmsg) {
        StackTraceElement[] els = Thread.currentThread().getStackTrace();
        // Index 0 is getStackTrace and 1 is this method, so index 2 is the method that called
        // errorlog.
        return errorlog(els[2], errmsg);
    }

    protected T errorlog(Exception ex) {
        StackTraceElement[] els = ex.getStackTrace();
        // The top frame is where the exception was thrown. A null message is formatted as the text
        // "null".
        return errorlog(els[0], ex.getMessage());
    }

    protected T errorlog(StackTraceElement el, String errormsg) {
        // Each entry reads "<timestamp> - Error in <class>.<method> on line <n>: <message>" and is
        // separated from the previous one by a newline.
        _ERROR_LOGS = _ERROR_LOGS + String.format("%s%s - Error in %s.%s on line %s: %s",
                _ERROR_LOGS.isEmpty() ? "" : "\n",
                new Timestamp(new java.util.Date().getTime()),
                el.getClassName(),
                el.getMethodName(),
                el.getLineNumber(),
                errormsg);
        return (T) this;
    }

    public String getLogs() {
        return _LOGS;
    }

    public String getErrorLogs() {
        return _ERROR_LOGS;
    }

    public NodeCollection() {
        // An override of initProperties runs before subclass field initializers, so it sees those
        // fields unset.
        initProperties();
    }

    public NodeCollection(String tablename) {
        this();
        // The table is set after initProperties, so an override of initProperties still sees the
        // empty table name.
        setTable(tablename);

    }

    /**
     * Each primary column, or each dirty field when there are none, becomes "EQ:col:value", joined
     * by "&&". Primary id=5 gives "EQ:id:5". With no primary columns and dirty name=Ann, age=3, it
     * gives "EQ:name:Ann&&EQ:age:3". A column absent from the map is written with the value null.
     */
    protected String buildFilters() {
        String filters = "";
        String and = "";

        String filter = "";
        // A copy, so dirty fields standing in for missing primary columns do not join them.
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
    
    /**
     * Query the table from the database with all available values in properties
     * @return this
     */
    public T select() {
        // "*" is added to the select fields, which are never cleared by a select, so select() then
        // select("name") asks for "*,name".
        return select("*");
    }

    /**
     * Query the table from the database with a list of passed in columns and
     * all dirty fields as filters (note: read only and computed properties are
     * never loaded unless you pass in the columns)
     *
     * @param fields
     * @return
     */
    public T select(String... fields) {
        for (String f : fields) {
            if (!getSelectFields().contains(f)) {
                getSelectFields().add(f);
            }
        }
        List psVals = new ArrayList();
        String squery = buildSelectQuery(psVals);
        if (!doQuery(squery, psVals, "defaultSelectCallback")) {
            errorlog("Error in select query!");
        }
        return (T) this;
    }

    /**
     * Update all records that match the primary column properties in the table
     * WARNING! ***If primary columns are not set or computed properties are
     * included as a dirty field, all records in the table WILL be updated to
     * the same value***
     *
     * @return this
     */
    public T update() {
        // Filters on the primary columns, or on the dirty fields when no primary columns exist.
        return update(buildFilters());
    }

    public T update(String... filters) {
        List psVals = new ArrayList();
        // where adds these filters as the last entry in the list, so buildUpdateQuery finds the
        // list non-empty and skips its own primary-column filter. Filters that were already
        // present are combined with them.
        if (!doUpdate(where(filters).buildUpdateQuery(psVals), psVals)) {
            errorlog("Error in update query");
        }
        // The filters given here apply to this update only.
        getFilters().remove(getFilters().size() - 1);
        return (T) this;
    }

    /**
     * Delete all records that match the primary column properties, or the
     * dirty fields when no primary columns are set. Filters already applied on
     * the table object are combined with these.
     *
     * @return called object
     */
    public T delete() {
        return delete(buildFilters());
    }

    public T delete(String... filters) {
        List psVals = new ArrayList();
        // Same pattern as update: the given filters are appended, combined with any existing ones,
        // and removed again afterwards.
        if (!doDelete(where(filters).buildDeleteQuery(psVals), psVals)) {
            errorlog("Error in update query");
        }
        // The filters given here apply to this delete only.
        getFilters().remove(getFilters().size() - 1);
        return (T) this;
    }

    public T and(NodeFilterCollection nfc) {
        // The passed collection itself has its operator changed to AND, so sharing one instance
        // between and and or leaves it with the operator of the last call.
        nfc.setOperator("AND");
        getFilters().add(nfc);
        return (T) this;
    }

    /**
     * All strings go into one filter collection joined by "&&", so and("EQ:a:1", "EQ:b:2") adds
     * the single text "EQ:a:1&&EQ:b:2".
     */
    public T and(String... filters) {
        String allFilters = "";
        String AND = "";
        for (String f : filters) {
            allFilters = String.format("%s%s%s", allFilters, AND, f).trim();
            AND = "&&";
        }
        and(new NodeFilterCollection(allFilters));
        return (T) this;
    }

    /**
     * Add an equality filter on the column to the where clause of the query
     *
     * @param col
     * @param val
     * @return
     */
    public T and(String col, int val) {
        // The number's string form is embedded in the text: and("age", 5) adds "EQ:age:5".
        and("EQ:" + col + ":" + val);
        return (T) this;
    }

    public T and(String col, long val) {
        and("EQ:" + col + ":" + val);
        return (T) this;
    }

    public T and(String col, double val) {
        and("EQ:" + col + ":" + val);
        return (T) this;
    }

    public T and(String col, float val) {
        and("EQ:" + col + ":" + val);
        return (T) this;
    }

    /**
     * A ":date" tag follows the date's toString text; a null date adds nothing. The timestamp
     * overload below works the same way with ":timestamp".
     */
    public T and(String col, Date d) {
        if (d != null) {
            and("EQ:" + col + ":" + d.toString() + ":date");
        }
        return (T) this;
    }

    public T and(String col, Timestamp ts) {
        if (ts != null) {
            and("EQ:" + col + ":" + ts.toString() + ":timestamp");
        }
        return (T) this;
    }

    /**
     * where is another name for and. The builders drop the operator of whichever filter comes
     * first, so AND versus OR matters only from the second filter on.
     */
    public T where(NodeFilterCollection nfc) {
        and(nfc);
        return (T) this;
    }

    public T where(String... filters) {
        and(filters);
        return (T) this;
    }

    public T where(String col, int val) {
        and(col, val);
        return (T) this;
    }

    public T where(String col, long val) {
        and(col, val);
        return (T) this;
    }

    public T where(String col, double val) {
        and(col, val);
        return (T) this;
    }

    public T where(String col, float val) {
        and(col, val);
        return (T) this;
    }

    public T where(String col, Date d) {
        if (d != null) {
            and(col, d);
        }
        return (T) this;
    }

    public T where(String col, Timestamp ts) {
        if (ts != null) {
            and(col, ts);
        }
        return (T) this;
    }

    /**
     * Like and(nfc), but it changes the passed collection's operator to OR.
     */
    public T or(NodeFilterCollection nfc) {
        nfc.setOperator("OR");
        getFilters().add(nfc);
        return (T) this;
    }

    /**
     * Within one call the strings are joined by "||"; the whole group is then tied to earlier
     * filters with OR.
     */
    public T or(String... filters) {
        String allFilters = "";
        String OR = "";
        for (String f : filters) {
            allFilters = String.format("%s%s%s", allFilters, OR, f).trim();
            OR = "||";
        }
        or(new NodeFilterCollection(allFilters));
        return (T) this;
    }

    public T or(String col, int val) {
        or("EQ:" + col + ":" + val);
        return (T) this;
    }

    public T or(String col, long val) {
        or("EQ:" + col + ":" + val);
        return (T) this;
    }

    public T or(String col, double val) {
        or("EQ:" + col + ":" + val);
        return (T) this;
    }

    public T or(String col, float val) {
        or("EQ:" + col + ":" + val);
        return (T) this;
    }

    public T or(String col, Date d) {
        if (d != null) {
            or("EQ:" + col + ":" + d.toString() + ":date");
        }
        return (T) this;
    }

    public T or(String col, Timestamp ts) {
        if (ts != null) {
            or("EQ:" + col + ":" + ts.toString() + ":timestamp");
        }
        return (T) this;
    }

    public T orderBy(String... cols) {
        _ORDERBYS.addAll(Arrays.asList(cols));
        return (T) this;
    }

    public T groupBy(String... cols) {
        _GROUPBYS.addAll(Arrays.asList(cols));
        return (T) this;
    }

    /**
     * Builds SELECT from the select fields ("*" when none), a WHERE made first of equality filters
     * on the dirty fields and then of the stored filters, then JOIN, GROUP BY and ORDER BY. Values
     * go into psVals in the same order the filter texts are joined. The stored filters themselves
     * are not changed.
     */
    public String buildSelectQuery(List psVals) {
        String fields = "", wheres = "", comma = "", andor = "",
                filters = "", groupbys = "", orderbys = "", joins = "";

        for (String field : getSelectFields().toArray(new String[0])) {
            fields += comma + field.trim();
            comma = ",";
        }

        if (fields.isEmpty()) {
            fields = "*";
        }

        if (!getDirtyFields().isEmpty()) {
            for (String dirty : getDirtyFields().toArray(new String[0])) {
                // Only dirty fields that have a stored value become filters. They are gathered
                // into one AND collection placed ahead of all explicit filters.
                if (getProperties().containsKey(dirty)) {
                    filters = String.format("%s%sEQ:%s:%s", filters, andor, dirty, getProperties().get(dirty));
                    andor = "&&";
                }
            }
            NodeFilterCollection nfc2 = new NodeFilterCollection(filters);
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
            // Group-by names ["a","b"] build " a ,b", which becomes "\nGROUP BY a ,b". Order-by
            // uses the same pattern.
            groupbys = String.format("%s %s%s", groupbys, comma, groupby);
            comma = ",";
        }
        groupbys = groupbys.isEmpty() ? groupbys : "\nGROUP BY" + groupbys;
        comma = "";
        for (String orderby : getOrderBys().toArray(new String[0])) {
            orderbys = String.format("%s %s%s", orderbys, comma, orderby);
            comma = ",";
        }
        orderbys = orderbys.isEmpty() ? orderbys : "\nORDER BY" + orderbys;
        for (int i = 0; i < getJoins().size(); i++) {
            // join("orders", "cust_id") adds "\nJOIN orders USING (cust_id)". Only the joined
            // collection's table name is used.
            joins += String.format("\nJOIN %s USING (%s)", getJoins().get(i).getTable(), String.join(",", getJoinConditions().get(i)));
        }
        // The trim drops the trailing spaces and newlines left when grouping and ordering are
        // empty.
        return String.format("SELECT \n%s \nFROM %s%s \n%s %s %s", fields, getTable(), joins, wheres, groupbys, orderbys).trim();
    }

    /**
     * SET covers dirty, non-primary fields that have a stored value. Null, the text "null" in any
     * case, and either sentinel become a literal "=null" with no placeholder; everything else
     * becomes "=?" and adds its value. The SET values go into psVals before the WHERE values,
     * matching placeholder order.
     */
    protected String buildUpdateQuery(List psVals) {
        String fields = "", wheres = "", comma = "", andor = "", filters = "";

        for (String field : getDirtyFields().toArray(new String[0])) {
            if (getProperties().containsKey(field) && !getPrimaryColumns().contains(field)) {
                // For dirty [id, name, age], primary [id], name "Ann" and age -9999, the SET
                // clause is "name=?,age=null" and psVals starts with ["Ann"].
                if (getProperties().get(field) != null
                        && !("" + getProperties().get(field)).equalsIgnoreCase("null")
                        && !("" + getProperties().get(field)).equalsIgnoreCase("" + INVALID_INTEGER)
                        && !("" + getProperties().get(field)).equalsIgnoreCase("" + INVALID_NUMBER)) {
                    fields += comma + field.trim() + "=?";
                    psVals.add(getProperties().get(field));
                } else {
                    fields += comma + field.trim() + "=null";
                }
                comma = ",";
            }
        }

        // With no filters, equality filters on the primary columns that have values are added
        // through where, so the added filter stays in the list after this call.
        if (getFilters().isEmpty()) {
            for (String key : getPrimaryColumns().toArray(new String[0])) {
                if (getProperties().containsKey(key)) {
                    filters = String.format("%s%sEQ:%s:%s", filters, andor, key, getProperties().get(key));
                    andor = "&&";
                }
            }
            where(filters);
        }

        for (NodeFilterCollection nfc : getFilters().toArray(new NodeFilterCollection[0])) {
            andor = wheres.isEmpty() ? "" : nfc.getOperator();
            wheres = String.format("%s %s %s", wheres, andor, nfc.toString()).trim();
            psVals.addAll(nfc.getValues());
        }

        return String.format("UPDATE \n%s \nSET %s \nWHERE %s", getTable(), fields, wheres);
    }

    protected String buildDeleteQuery(List psVals) {
        String wheres = "", andor = "";

        // The WHERE clause comes only from stored filters; no property values are read here.
        for (NodeFilterCollection nfc : getFilters().toArray(new NodeFilterCollection[0])) {
            andor = wheres.isEmpty() ? "" : nfc.getOperator();
            wheres = String.format("%s %s %s", wheres, andor, nfc.toString()).trim();
            psVals.addAll(nfc.getValues());
        }

        return String.format("DELETE FROM %s \nWHERE %s", getTable(), wheres);
    }

    /**
     * A dirty field is left out when it is absent, null, the text "null", a sentinel, or a primary
     * column. For dirty [id, name, age], primary [id], name "Ann" and age 3, this gives "INSERT
     * INTO t (name,age) \nVALUES (?,?)" with psVals ["Ann", 3].
     */
    protected String buildInsertQuery(List psVals) {
        String cols = "", vals = "", comma = "";

        for (String f : getDirtyFields().toArray(new String[0])) {
            if (!getProperties().containsKey(f)
                    || getProperties().get(f) == null
                    || ("" + getProperties().get(f)).equalsIgnoreCase("null")
                    || ("" + getProperties().get(f)).equalsIgnoreCase("" + INVALID_INTEGER)
                    || ("" + getProperties().get(f)).equalsIgnoreCase("" + INVALID_NUMBER)
                    || getPrimaryColumns().contains(f)) {
            } else {
                cols += comma + f.trim() + "";
                vals += comma + "?";
                psVals.add(getProperties().get(f));
                comma = ",";
            }
        }

        return String.format("INSERT INTO %s (%s) \nVALUES (%s)", getTable(), cols, vals);
    }

    /**
     * Values come back in filter order, the same order the select, update and delete builders add
     * them to psVals.
     */
    public List getFilterValues() {
        List values = new ArrayList();
        for (NodeFilterCollection nfc : getFilters().toArray(new NodeFilterCollection[0])) {
            values.addAll(nfc.getValues());
        }
        return values;
    }

    /**
     * The collection and its columns are stored at the same index, which is how buildSelectQuery
     * pairs them.
     */
    public T join(NodeCollection inNc, String... col) {
        getJoins().add(inNc);
        getJoinConditions().add(col);

        return (T) this;
    }

    public T join(Node n, String... onCol) {
        // The node is wrapped in a new collection of its table; only that table name reaches the
        // query.
        NodeCollection nc = new NodeCollection(n.getTable());
        nc.add(n);
        return join(nc, onCol);
    }

    public T join(String... args) {
        // The first argument is the table and the rest are the USING columns, so at least one
        // argument is needed.
        return join(new NodeCollection(args[0]), Arrays.copyOfRange(args, 1, args.length));
    }

    /**
     * The Collection methods all delegate to the row list and leave properties, filters and flags
     * untouched.
     */
    @Override
    public int size() {
        return getCollection().size();
    }

    @Override
    public boolean isEmpty() {
        return getCollection().isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        return getCollection().contains(o);
    }

    @Override
    public Iterator iterator() {
        return getCollection().iterator();
    }

    @Override
    public Object[] toArray() {
        return getCollection().toArray();
    }

    @Override
    public Object[] toArray(Object[] a) {
        return getCollection().toArray(a);
    }

    @Override
    public boolean remove(Object o) {
        return getCollection().remove(o);
    }

    @Override
    public boolean containsAll(Collection c) {
        return getCollection().containsAll(c);
    }

    @Override
    public boolean addAll(Collection c) {
        return getCollection().addAll(c);
    }

    @Override
    public boolean removeAll(Collection c) {
        return getCollection().removeAll(c);
    }

    @Override
    public boolean retainAll(Collection c) {
        return getCollection().retainAll(c);
    }

    @Override
    public void clear() {
        // Clears only the rows; reset also clears fields, filters, flags and groupings.
        getCollection().clear();
    }

    @Override
    public boolean add(Node e) {
        // defaultSelectCallback appends each loaded row through this method.
        return getCollection().add(e);
    }
}
