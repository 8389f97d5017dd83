package com.priteria.core;

import java.lang.reflect.InvocationTargetException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * BaseBasic is an abstract class to be extended. <br>
 * BaseBasic holds name/value pairs, such as table column names and values.<br>
 * This class has 1 protected HashMap structure called "properties" which holds
 * name/value pairs of data. After instantiation, use the set(name/value) method
 * as well as the get(name) method to set object properties to communicate
 * to/from a given instance to a database, HTML form, JSON structure for
 * transport via an API for answers to an HTML response, etc.
 *
 * @see BaseCollection for more information
 */
public abstract class BaseBasic {

    /**
     * INVALID_NUMBER a null value for BaseBasic defaulted in a double primitive
     * -9999.0.
     */
    public static final double INVALID_NUMBER = -9999.0;

    /**
     * INVALID_INTEGER a null value for BaseBasic defaulted in an int primitive
     * -9999.
     */
    public static final int INVALID_INTEGER = -9999;
    
    /**
     * properties HashMap holding the name/value pairs of the BaseBasic object.
     */
    protected HashMap properties = new LinkedHashMap();

    /**
     * When true, the typed getters record their fallbacks in the error log, and toJSONObject(true)
     * logs each getter it cannot find.
     */
    protected boolean DEBUG = false;

    /**
     * _errorlogs Any custom error messages used through the BaseBasic
     * inheritance are placed here.
     */
    protected String _errorlogs = "";

    /**
     * _logs Any custom success messages used through the BaseBasic marked for
     * logging inheritance are placed here.
     */
    protected String _logs = "";

    /**
     * Log message to _logs.
     */
    protected void log(String msg) {
        // Entries are joined by newlines with no leading newline before the first. Each entry
        // starts with the current time.
        _logs += (_logs.isEmpty() ? "" : "\n") + new Timestamp((new Date()).getTime()) + " - " + msg;
    }

    /**
     * Log error message to _errorlogs.
     */
    protected void errorlog(String errmsg) {
        _errorlogs += (_errorlogs.isEmpty() ? "" : "\n") + new Timestamp((new Date()).getTime()) + " - ERROR - " + errmsg;
    }

    /**
     * Return Logs.
     */
    public String getLogs() {
        return _logs;
    }

    /**
     * Return Error Logs.
     */
    public String getErrorLogs() {
        return _errorlogs;
    }

    /**
     * Generic "Setter" for class variables. A null value is stored as an empty
     * string.
     *
     * @param prop - ("name");
     * @param val - ("value");
     */
    protected void set(String prop, Object val) {
        // A null is stored as "" so that get and getString never return null for a key written
        // here. setNull relies on this, so set("a", null) followed by getString("a") returns "".
        if (null == val) {
            val = "";
        }
        properties.put(prop, val);
    }

    /**
     * The int and long overloads store boxed values, so getInt and getLong later parse their
     * string form.
     */
    protected void set(String prop, int val) {
        properties.put(prop, val);
    }

    protected void set(String prop, long val) {
        properties.put(prop, val);
    }

    /**
     * Get - called for a property name to return its' contained value (or an
     * empty string.)
     *
     * @param prop - property to be searched for and returned if it exists
     * @return properties.get(prop)
     */
    protected Object get(String prop) {
        // A key that is missing and a key that was set to null both come back as "".
        Object val = properties.get(prop);
        return null == val ? "" : val;
    }

    public void setNull(String prop) {
        set(prop, null);
    }

    /**
     * Return property as String value of (if exists) or "".
     *
     * @param key
     * @return String - key or ""
     */
    protected String getString(String key) {
        String val = "";
        try {
            // A missing key, or a null value copied in by initProperties(HashMap), throws
            // NullPointerException here and yields "".
            val = properties.get(key).toString();
        } catch (NullPointerException ex) {
            if (debugIsOn()) {
                errorlog("get(" + key + ") is null, so an empty string is returned.");
            }
        }
        return val;
    }

    /**
     * Return property as Double value of (if exists) or INVALID_NUMBER.
     *
     * @param key
     * @return double - key or INVALID_NUMBER
     */
    protected double getDouble(String key) {
        // The value is parsed from its string form. "12.5" gives 12.5, while "" or "abc" gives
        // INVALID_NUMBER (-9999.0).
        double value = INVALID_NUMBER;
        try {
            value = Double.parseDouble(getString(key));
        } catch (Exception ex) {
            if (debugIsOn()) {
                errorlog("get(" + key + ") is " + INVALID_NUMBER + " which is not valid.");
            }
        }
        return value;
    }

    /**
     * Return property as Integer value of (if exists) or INVALID_INTEGER.
     *
     * @param key
     * @return int - key or INVALID_INTEGER
     */
    protected int getInt(String key) {
        // parseInt rejects decimals and values outside the int range, so a stored 3.0 or "3.0"
        // gives INVALID_INTEGER.
        int i = INVALID_INTEGER;
        try {
            i = Integer.parseInt(getString(key));
        } catch (Exception ex) {
            if (debugIsOn()) {
                errorlog("get(" + key + ") is " + INVALID_INTEGER + " which is not valid.");
            }
        }
        return i;
    }

    /**
     * Return property as Long value of (if exists) or INVALID_INTEGER.
     *
     * @param key
     * @return long - key or INVALID_INTEGER
     */
    protected long getLong(String key) {
        // The fallback is INVALID_INTEGER widened to long (-9999), not INVALID_NUMBER.
        long value = INVALID_INTEGER;
        try {
            value = Long.parseLong(getString(key));
        } catch (Exception ex) {
            if (debugIsOn()) {
                errorlog("get(" + key + ") is " + INVALID_INTEGER + " which is not valid.");
            }
        }
        return value;
    }

    /**
     * Return property as Boolean value of (if exists) or false.
     *
     * @param key
     * @return boolean - key or false
     */
    protected boolean getBoolean(String key) {
        // Only the text "true", in any case, gives true. Anything else, including "", gives false.
        boolean value = false;
        try {
            value = Boolean.parseBoolean(getString(key));
        } catch (Exception ex) {
            if (debugIsOn()) {
                errorlog("get(" + key + ") is false which is not valid.");
            }
        }
        return value;
    }

    /**
     * Return property as Date value of (if exists) or null.
     *
     * @param key
     * @return Date - key or null
     */
    protected java.sql.Date getDate(String key) {
        java.sql.Date value = null;
        try {
            // This is a cast, not a parse. A String value, including the "" stored for null, fails
            // the cast and yields null.
            value = (java.sql.Date) get(key);
        } catch (Exception ex) {
            if (debugIsOn()) {
                errorlog("get(" + key + ") is null which is not valid.");
            }
        }
        return value;
    }

    /**
     * Return property as Timestamp value of (if exists) or null.
     *
     * @param key
     * @return Timestamp - key or null
     */
    protected Timestamp getTimestamp(String key) {
        Timestamp value = null;
        try {
            value = (Timestamp) get(key);
        } catch (Exception ex) {
            if (debugIsOn()) {
                errorlog("get(" + key + ") is null which is not valid.");
            }
        }
        return value;
    }

    /**
     * Return all properties collection.
     *
     * @return HashMap - properties collection.
     */
    protected HashMap getProperties() {
        // The copy is shallow. Callers may add or remove keys without affecting this object, but
        // the value objects are shared.
        return (HashMap)properties.clone();
    }

    /**
     * Initialize properties from object.
     *
     * @param json
     */
    protected void initProperties(JSONObject json) {
        JSONArray keys = json.names();
        // names() is null for an object with no keys, which sets nothing.
        for (int i = 0; keys != null && i < keys.length(); i++) {
            String key = keys.getString(i);
            // JSON nulls are skipped, so those keys stay absent instead of being stored as "".
            if (!json.isNull(key)) {
                set(key, json.get(key));
            }
        }
    }

    protected void initProperties(HashMap map) {
        // This replaces the whole map instead of merging into it, so earlier properties are
        // dropped. Values are shared with the caller's map.
        properties = (HashMap)map.clone();
    }
    
    protected void initProperties(LinkedHashMap map) {
        // The cast selects the HashMap overload. Without it this call would invoke itself.
        initProperties((HashMap)map);
    }

    public void setDebug(boolean onOff) {
        DEBUG = onOff;
    }
    
    public boolean debugIsOn() {
        return DEBUG;
    }
    
    /**
     * Translate properties to JSONObject.
     * @return JSONObject
     */
    public JSONObject toJSONObject() {
        return toJSONObject(false);
    }

    /**
     * Translate properties to JSONObject.
     * @param useGetMethods if true, will call the getter method on each column in the object (e.g. getFirstKpiDateTime() for the "first_kpi_date_time" column)
     * @return JSONObject
     */
    public JSONObject toJSONObject(boolean useGetMethods) {
        HashMap map = getProperties();
        JSONObject newjson = new JSONObject();
        String key = "";
        String getMethodName = "";
        Object val = null;
        for(Map.Entry entry : (Set<Map.Entry>)map.entrySet()) {
            key = entry.getKey().toString();
            if(useGetMethods) {
                getMethodName = "get";
                // A key is mapped to a getter by capitalising each underscore-separated part. For
                // example, "first_kpi_date_time" becomes getFirstKpiDateTime.
                String[] n = key.split("_");
                for (String n1 : n) {
                    getMethodName += (n1.substring(0, 1).toUpperCase() + n1.substring(1).toLowerCase());
                }
                // getMethod finds public getters only. When a getter fails or is missing, the key
                // is left out of the result.
                try {
                    val = getClass().getMethod(getMethodName).invoke(this);
                    newjson.put(key, val);
                } catch (IllegalAccessException ex) {
                } catch (IllegalArgumentException ex) {
                } catch (InvocationTargetException ex) {
                } catch (NoSuchMethodException ex) {
                    if(debugIsOn()) {
                        log("Cannot find '" + getMethodName + "' method!");
                    }
                }
            } else {
                // Values are compared as text. A null, Integer -9999, long -9999, "-9999" and
                // -9999.0 all become JSON null.
                if(null == entry.getValue() || ("" + entry.getValue()).equals("" + INVALID_NUMBER) || ("" + entry.getValue()).equals("" + INVALID_INTEGER))
                    newjson.put(key, JSONObject.NULL);
                else {
                    // Only these exact SQL date and time classes are written as their toString
                    // text. Other values are passed to JSONObject unchanged.
                    if(entry.getValue().getClass().equals(java.sql.Date.class) || entry.getValue().getClass().equals(Time.class) || entry.getValue().getClass().equals(Timestamp.class)) {
                        newjson.put(key, entry.getValue().toString());
                    } else {
                        newjson.put(key, entry.getValue());
                    }
                }
            }
        }
        return newjson;
    }

    @Override
    public String toString() {
        // Unlike toJSONObject, this prints raw values, including the -9999 sentinels.
        return properties.toString();
    }
}
