/*
 * Reads HTTP request parameters and session attributes as strings, numbers, booleans or JSON,
 * returning a caller-supplied or built-in default whenever a value is absent or can't be
 * converted. setRequest records every parameter name and session attribute name into two delimited
 * strings, and the instance existence checks search only those strings, so names added after
 * setRequest are not seen. Each typed getter goes through getString or getSessionString and then
 * parses, swallowing any exception. The static existence checks instead scan the live request on
 * every call.
 */
package com.priteria.util;

import java.net.URLDecoder;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServletRequestUtils {

    private HttpServletRequest _Request;
    /**
     * Holds each parameter name wrapped in the delimiters, one after another; names id and q give
     * "__[id]____[q]__".
     */
    private String _ParamNames = "";
    private String _SessionParamNames = "";
    /**
     * The wrapping makes a lookup match whole names, so "id" searches for "__[id]__", which is not
     * found inside "__[idx]__".
     */
    private String _DELIMITER_PREFIX = "__[";
    private String _DELIMITER_POSTFIX = "]__";

    /**
     * Returned by the one-argument numeric getters when a value is absent or unparseable, so a
     * real value of -9999 cannot be told apart from failure.
     */
    public final static int INVALID_INTEGER = -9999;
    public final static long INVALID_LONG = -9999;
    public final static double INVALID_DOUBLE = -9999;

    /**
     * The name strings stay empty, so every instance lookup is false and every getter returns its
     * default until setRequest is called.
     */
    public ServletRequestUtils() {

    }

    public ServletRequestUtils(HttpServletRequest request) {
        setRequest(request);
    }

    private void initParams() {
        Enumeration<String> params = getRequest().getParameterNames();

        while (params.hasMoreElements()) {
            _ParamNames += _DELIMITER_PREFIX + params.nextElement() + _DELIMITER_POSTFIX;
        } // end while...
    }

    private void initSessionParams() {
        // getSession() with no argument creates a session when none exists, so reading session
        // names can start one.
        Enumeration<String> params = getRequest().getSession().getAttributeNames();

        while (params.hasMoreElements()) {
            _SessionParamNames += _DELIMITER_PREFIX + params.nextElement() + _DELIMITER_POSTFIX;
        } // end while...
    }

    /**
     * Searches the names recorded by the last setRequest, not the live request.
     */
    public boolean paramExists(String param) {
        return _ParamNames.indexOf(_DELIMITER_PREFIX + param + _DELIMITER_POSTFIX) > -1;
    }

    public boolean sessionExists(String param) {
        return _SessionParamNames.indexOf(_DELIMITER_PREFIX + param + _DELIMITER_POSTFIX) > -1;
    }

    public HttpServletRequest getRequest() {
        return _Request;
    }

    public void setRequest(HttpServletRequest request) {
        this._Request = request;
        // The names are those of this request only.
        _ParamNames = "";
        _SessionParamNames = "";

        initParams();
        initSessionParams();
    }

    /**
     * Scans the live attribute names on each call, so it sees attributes set after setRequest,
     * unlike the instance version.
     */
    public static boolean sessionExists(HttpServletRequest request, String sessName) {
        Enumeration<String> sessNames = request.getSession().getAttributeNames();

        while (sessNames.hasMoreElements()) {
            if ((sessNames.nextElement()).equals(sessName)) {
                return true;
            } // end if...
        } // end while

        return false;
    } // end sessionExists...

    public static boolean paramExists(HttpServletRequest request, String paramName) {
        Enumeration<String> paramNames = request.getParameterNames();

        while (paramNames.hasMoreElements()) {
            if ((paramNames.nextElement()).equals(paramName)) {
                return true;
            } // end if...
        } // end while...

        return false;
    } // end paramExists...

    public String getString(String param) {
        return getString(param, "");
    }

    /**
     * For a parameter sent more than once, getParameter yields only the first value.
     */
    public String getString(String param, String def) {
        String val = def;

        if (paramExists(param)) {
            try {
                val = getRequest().getParameter(param).toString();
            } catch (Exception ex) {
            }
        }

        return val;
    }

    public double getDouble(String param) {
        return getDouble(param, INVALID_DOUBLE);
    }

    public double getDouble(String param, double def) {
        double val = def;

        if (paramExists(param)) {
            try {
                val = Double.parseDouble(getString(param));
            } catch (Exception ex) {
            }
        }

        return val;
    }

    public int getInt(String param) {
        return getInt(param, INVALID_INTEGER);
    }

    /**
     * With page=12 this returns 12; with page=12a parseInt throws, the exception is swallowed and
     * def is returned.
     */
    public int getInt(String param, int def) {
        int val = def;

        if (paramExists(param)) {
            try {
                val = Integer.parseInt(getString(param));
            } catch (Exception ex) {
            }
        }

        return val;
    }

    public long getLong(String param) {
        return getLong(param, INVALID_LONG);
    }

    public long getLong(String param, long def) {
        long val = def;

        if (paramExists(param)) {
            try {
                val = Long.parseLong(getString(param));
            } catch (Exception ex) {
            }
        }

        return val;
    }

    public boolean getBoolean(String param) {
        return getBoolean(param, false);
    }

    /**
     * Only an absent parameter yields def; any present value other than a case-insensitive "true"
     * yields false, even when def is true.
     */
    public boolean getBoolean(String param, boolean def) {
        boolean val = def;

        if (paramExists(param)) {
            try {
                val = Boolean.parseBoolean(getString(param));
            } catch (Exception ex) {
            }
        }

        return val;
    }

    public JSONArray getJSONArray(String param) {
        return getJSONArray(param, new JSONArray());
    }

    public JSONArray getJSONArray(String param, JSONArray json) {
        return getJSONArray(param, json, "UTF-8");
    }

    /**
     * URLDecoder turns %xx escapes and '+' into characters before parsing, so "%5B1%2C2%5D"
     * becomes "[1,2]", a two-element array. An unknown decodeType or invalid JSON leaves the
     * passed-in json returned unchanged.
     */
    public JSONArray getJSONArray(String param, JSONArray json, String decodeType) {
        if (paramExists(param)) {
            try {
                json = new JSONArray(URLDecoder.decode(getString(param), decodeType));
            } catch (Exception ex) {
            }
        }

        return json;
    }

    public JSONObject getJSONObject(String param) {
        return getJSONObject(param, new JSONObject());
    }

    public JSONObject getJSONObject(String param, JSONObject json) {
        return getJSONObject(param, json, "UTF-8");
    }

    public JSONObject getJSONObject(String param, JSONObject json, String decodeType) {
        if (paramExists(param)) {
            try {
                json = new JSONObject(URLDecoder.decode(getString(param), decodeType));
            } catch (Exception ex) {
            }
        }

        return json;
    }

    public String getSessionString(String param) {
        return getSessionString(param, "");
    }

    /**
     * Non-string attributes are converted with toString, so an Integer attribute 5 becomes "5". An
     * attribute removed after setRequest makes getAttribute return null, and the resulting
     * exception leaves def.
     */
    public String getSessionString(String param, String def) {
        String val = def;

        if (sessionExists(param)) {
            try {
                val = getRequest().getSession().getAttribute(param).toString();
            } catch (Exception ex) {
            }
        }

        return val;
    }

    public double getSessionDouble(String param) {
        return getSessionDouble(param, INVALID_DOUBLE);
    }

    public double getSessionDouble(String param, double def) {
        double val = def;

        if (sessionExists(param)) {
            try {
                val = Double.parseDouble(getSessionString(param));
            } catch (Exception ex) {
            }
        }

        return val;
    }

    public int getSessionInt(String param) {
        return getSessionInt(param, INVALID_INTEGER);
    }

    /**
     * Works on any attribute whose toString is a valid integer, which lets numeric attributes
     * stored as objects be read back.
     */
    public int getSessionInt(String param, int def) {
        int val = def;

        if (sessionExists(param)) {
            try {
                val = Integer.parseInt(getSessionString(param));
            } catch (Exception ex) {
            }
        }

        return val;
    }

    public long getSessionLong(String param) {
        return getSessionLong(param, INVALID_LONG);
    }

    public long getSessionLong(String param, long def) {
        long val = def;

        if (sessionExists(param)) {
            try {
                val = Long.parseLong(getSessionString(param));
            } catch (Exception ex) {
            }
        }

        return val;
    }

    public boolean getSessionBoolean(String param) {
        return getSessionBoolean(param, false);
    }

    public boolean getSessionBoolean(String param, boolean def) {
        boolean val = def;

        if (sessionExists(param)) {
            try {
                val = Boolean.parseBoolean(getSessionString(param));
            } catch (Exception ex) {
            }
        }

        return val;
    }

    public JSONObject getSessionJSONObject(String param) {
        return getSessionJSONObject(param, new JSONObject());
    }

    public JSONObject getSessionJSONObject(String param, JSONObject json) {
        return getSessionJSONObject(param, json, "UTF-8");
    }

    public JSONObject getSessionJSONObject(String param, JSONObject json, String decodeType) {
        if (sessionExists(param)) {
            try {
                json = new JSONObject(URLDecoder.decode(getSessionString(param), decodeType));
            } catch (Exception ex) {
            }
        }

        return json;
    }

    public JSONArray getSessionJSONArray(String param) {
        return getSessionJSONArray(param, new JSONArray());
    }

    public JSONArray getSessionJSONArray(String param, JSONArray json) {
        return getSessionJSONArray(param, json, "UTF-8");
    }

    /**
     * Same decoding and fallback as the request version, applied to the attribute's string form.
     */
    public JSONArray getSessionJSONArray(String param, JSONArray json, String decodeType) {
        if (sessionExists(param)) {
            try {
                json = new JSONArray(URLDecoder.decode(getSessionString(param), decodeType));
            } catch (Exception ex) {
            }
        }

        return json;
    }

} // end ServletRequestUtils...
