package com.priteria.core;

import com.priteria.util.SQLUtils;

import java.lang.reflect.Method;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class for filter strings given by client.
 * A filter can be {@link OP_RE}:{@link COL_RE}:value:{@link TYPE_RE}[:format]
 * Example: EQ:myColumn(MyParentColumn):myValue:int
 * <p>
 * Matching of operator, column and type is case insensitive.
 * Please see below for explanations.
 /// <summary>
 /// <param name="OP_RE">All valid operators:</param>
 /// <param name="OP_RE">= &lt; &le; &gt; &ge; &ne; &and; &or;</param>
 /// <param name="OP_RE">EQ LT LE GT GE NE IN OUT LIKE IS ISNOT</param>
 /// <param name="COL_RE">and column:column must match FIELD_RE</param>
 /// <param name="FIELD_RE">[a-z0-9_]+ or [a-z0-9_]+\([a-z0-9_]+\)</param>
 /// <param name="FIELD[\([a-z0-9_]+\)]:">EQ:myColumn</param>
 /// <param name="FIELD[\([a-z0-9_]+\)]:">EQ:My_Column</param>
 /// <param name="FIELD[\([a-z0-9_]+\)]:">EQ:myColumn(MyParentColumn)</param>
 /// <param name="TYPE_RE">TYPE must be 'int', 'double', 'float', 'long', 'boolean', 'date', or 'timestamp'</param>
 /// <param name="TYPE_RE">defaults to 'string'</param>
 /// <param name="DATETIME_FORMAT_RE">format must be valid java simple date format</param>
 /// <param name="DATETIME_FORMAT_RE">default format for date is "y-M-d"</param>
 /// <param name="DATETIME_FORMAT_RE">default format for timestamp is "y-M-d H:m:s.S"</param>
 *
 */
public class NodeFilter {
    /**
     * Map for any given operator to restrict input by client application
     */
    private static Map<String, String> _OPERATORS = new LinkedHashMap<String, String>();

    /**
     * Keyed by lower-case type name. parseValue lowercases the client's type before lookup, so
     * "INT" and "int" reach the same parser.
     */
    private static Map<String, Method> _PARSERMETHODS = new LinkedHashMap<String, Method>();

    /**
     * SQL operator
     */
    private String _OPERATOR = "";
    private String _FIELD = "";
    /**
     * Holds Strings for string, IN and OUT filters and parsed objects for typed ones, nulls
     * included. getValue gives the ones that toString writes as "?" placeholders.
     */
    private List _VALUES = new ArrayList();
    private List<Exception> _ERRORS = new ArrayList();

    public static final String TIMESTAMP_FORMAT = "y-M-d H:m:s.S";
    public static final String DATE_FORMAT = "y-M-d";
    public static final String SQL_OR = "OR";
    public static final String SQL_AND = "AND";

    public static final String FILTER_OR = "||";
    public static final String FILTER_AND = "&&";

    /**
     * RegEx for FILTER
     */
    private final String FILTER_OP_RE = "^((?:EQ|LT|LE|GT|GE|NE|IN|OUT|LIKE|IS|ISNOT)):";

    /**
     * Group 1 keeps an optional parent part, so "EQ:col(parent):..." yields the column
     * "col(parent)".
     */
    private final String FILTER_COL_RE = "^(?:EQ|LT|LE|GT|GE|NE|IN|OUT|LIKE|IS|ISNOT):([a-z0-9_]+|[a-z0-9_]+\\([a-z0-9_]+\\)):";

    private final String FILTER_DATE_FORMAT_RE = ":(?:date|timestamp):([a-zA-Z0-9-_:/]+)$";

    private final String FILTER_TYPE_RE = ":((?:int|double|float|long|boolean|date|timestamp))(?::[a-zA-Z0-9-_:/]+)?$";

    private final Pattern FILTER_OP_PATTERN = Pattern.compile(FILTER_OP_RE, Pattern.CASE_INSENSITIVE);
    private final Pattern FILTER_COL_PATTERN = Pattern.compile(FILTER_COL_RE, Pattern.CASE_INSENSITIVE);
    private final Pattern FILTER_TYPE_PATTERN = Pattern.compile(FILTER_TYPE_RE, Pattern.CASE_INSENSITIVE);
    private final Pattern FILTER_DATE_FORMAT_PATTERN = Pattern.compile(FILTER_DATE_FORMAT_RE, Pattern.CASE_INSENSITIVE);

    /**
     * Returns "" when the filter has no recognised operator and column prefix; the filter then
     * fails isValid.
     */
    public String parseColumn(String filter) {
        String col = "";
        try {
            Matcher m = FILTER_COL_PATTERN.matcher(filter);
            if (m.find()) {
                col = m.group(m.groupCount());
            }
        } catch (Exception ex) {
        }
        return col;
    }

    public String parseDateFormat(String filter) {
        String format = "";
        try {
            Matcher m = FILTER_DATE_FORMAT_PATTERN.matcher(filter);
            if (m.find()) {
                format = m.group(m.groupCount());
            }
        } catch (Exception ex) {
        }
        return format;
    }

    public String parseOperator(String filter) {
        String op = "";
        try {
            Matcher m = FILTER_OP_PATTERN.matcher(filter);
            if (m.find()) {
                op = m.group(m.groupCount());
            }
        } catch (Exception ex) {
        }
        return op;
    }

    /**
     * Defaults to "string" when no known type suffix is found. The match keeps the client's case,
     * so callers compare ignoring case.
     */
    public String parseType(String filter) {
        String type = "string";
        try {
            Matcher m = FILTER_TYPE_PATTERN.matcher(filter);
            if (m.find()) {
                type = m.group(m.groupCount());
                type = type == null ? "string" : type;
            }
        } catch (Exception ex) {
        }
        return type;
    }

    static {

        _OPERATORS.put("EQ", "=");
        _OPERATORS.put("LT", "<");
        _OPERATORS.put("LE", "<=");
        _OPERATORS.put("GT", ">");
        _OPERATORS.put("GE", ">=");
        _OPERATORS.put("NE", "<>");

        _OPERATORS.put("IN", "IN");
        _OPERATORS.put("OUT", "NOT IN");
        _OPERATORS.put("LIKE", "LIKE");
        _OPERATORS.put("IS", "IS");
        _OPERATORS.put("ISNOT", "IS NOT");

        _OPERATORS.put(FILTER_AND, SQL_AND);
        _OPERATORS.put(FILTER_OR, SQL_OR);

        // Date and timestamp map to the two-argument instance overloads, so those parsers need a
        // non-empty format. A failed lookup is swallowed and leaves that type unmapped, which
        // makes parseValue return null for it.
        try {
            _PARSERMETHODS.put("int", Integer.class.getMethod("parseInt", String.class));
            _PARSERMETHODS.put("double", Double.class.getMethod("parseDouble", String.class));
            _PARSERMETHODS.put("float", Float.class.getMethod("parseFloat", String.class));
            _PARSERMETHODS.put("long", Long.class.getMethod("parseLong", String.class));
            _PARSERMETHODS.put("boolean", Boolean.class.getMethod("parseBoolean", String.class));
            _PARSERMETHODS.put("timestamp", NodeFilter.class.getMethod("parseTimestamp", String.class, String.class));
            _PARSERMETHODS.put("date", NodeFilter.class.getMethod("parseDate", String.class, String.class));
        } catch (Exception ex) {
        }
    }

    public NodeFilter() {
    }

    /**
     * Any exception is collected instead of thrown. The operator is assigned last, so a failure
     * before that leaves it empty and the filter invalid.
     */
    public NodeFilter(String filter) {
        try {
            String op = "";
            String type = "";
            String format = "";
            String value = "";
            op = parseOperator(filter).toUpperCase();
            _FIELD = parseColumn(filter);
            value = parseValue(filter);
            type = parseType(filter);

            if (type.equalsIgnoreCase("date") || type.equalsIgnoreCase("timestamp")) {
                format = parseDateFormat(filter);
                if (format.isEmpty()) {
                    format = type.equalsIgnoreCase("date") ? DATE_FORMAT : TIMESTAMP_FORMAT;
                }
            }

            switch (op) {
                case "IN":
                case "OUT":
                    // IN and OUT keep each comma-separated item as a String and ignore the type,
                    // so "IN:id:1,2,3:int" gives "1", "2", "3".
                    _VALUES.addAll(Arrays.asList(value.split(",")));
                    break;
                default:
                    if (type.equalsIgnoreCase("string")) {
                        _VALUES.add(value);
                    } else {
                        _VALUES.add(parseValue(type, value, format));
                    }
                    break;
            }

            String sqlOperator = _OPERATORS.get(op);
            _OPERATOR = sqlOperator == null ? "" : sqlOperator;
        } catch (Exception ex) {
            _ERRORS.add(ex);
        }
    }

    /**
     * The receiver is ignored for the static parsers. A parse failure prints its message and
     * returns null, which toString later writes as NULL.
     */
    public final Object parseValue(String type, String value, String format) {
        Object obj = null;
        Method parser = _PARSERMETHODS.get(type.toLowerCase());

        if (parser != null) {
            try {
                if (format != null && !format.isEmpty()) {
                    obj = parser.invoke(this, value, format);
                } else {
                    obj = parser.invoke(this, value);
                }
            } catch (Exception ex) {
                System.err.println(ex.getMessage());
            }
        }

        return obj;
    }

    public final Object parseValue(String type, String value) {
        return parseValue(type, value, null);
    }

    /**
     * Skips the operator and column, then strips the type and format suffix: "EQ:age:42:int" gives
     * i=3, j=7, then "42:int", then "42". Without a known type the rest is kept whole, colons
     * included.
     */
    public String parseValue(String filter) {
        int i = filter.indexOf(":") + 1;
        int j = filter.indexOf(":", i) + 1;
        return FILTER_TYPE_PATTERN.matcher(filter.substring(j)).replaceFirst("");
    }

    public static Timestamp parseTimestamp(String ts) {
        return SQLUtils.parseTimestamp(ts, TIMESTAMP_FORMAT);
    }

    public static Date parseDate(String ts) {
        return SQLUtils.parseDate(ts, DATE_FORMAT);
    }

    public Timestamp parseTimestamp(String timeStr, String format) {
        return SQLUtils.parseTimestamp(timeStr, format);
    }

    public Date parseDate(String dateStr, String format) {
        return SQLUtils.parseDate(dateStr, format);
    }

    /**
     * Null, or the string "null" in any case, is written as a literal NULL instead of a bound
     * parameter.
     */
    private static boolean isBound(Object v) {
        return v != null && !(v + "").equalsIgnoreCase("null");
    }

    public List getValue() {
        List vals = new ArrayList();
        for (Object v : _VALUES) {
            if (isBound(v)) {
                vals.add(v);
            }
        }
        return vals;
    }

    /**
     * @return SQL;
     */
    @Override
    public String toString() {
        String val = "";
        String q = "";
        String comma = "";

        if (!_FIELD.isEmpty() && !_OPERATOR.isEmpty()) {
            // Non-null values become "?". Null, or the string "null" in any case, becomes a
            // literal NULL and is not bound: IN values 1,null,3 give "id IN (?,NULL,?)", and
            // getValue gives [1,3]. The values themselves are kept, so every call reads the same.
            for (Object v : _VALUES) {
                if (isBound(v)) {
                    q = q + comma + "?";
                } else {
                    q = q + comma + "NULL";
                }
                comma = ",";
            }

            // Also matches "NOT IN", since OUT maps to it; both need the list in parentheses.
            if (_OPERATOR.indexOf("IN") != -1 || _OPERATOR.indexOf("OUT") != -1) {
                q = "(" + q + ")";
            }
            val = String.format("%s %s %s", _FIELD, _OPERATOR, q);
        }

        return val;
    }

    public boolean isValid() {
        // An "IS:col:null" filter is valid here because its "null" string is kept as a value;
        // toString writes it as NULL.
        return !_FIELD.isEmpty() && !_OPERATOR.isEmpty() && _VALUES.size() != 0;
    }
}
