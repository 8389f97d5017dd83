package com.priteria.core;

/**
 * One condition, held exactly as given, with no setters. The value stays a String and is not
 * parsed here.
 */
public class SQLWhere {

    private String _COLUMN;
    private SQLEnum.SQLWhereOperator _OPERATOR;
    private SQLEnum.SQLWhereDataType _DATATYPE;
    private SQLEnum.SQLWhereType _TYPE;
    private String _VALUE;
    private String _FORMAT;

    /**
     * Constructor
     * @param column SQL safe sanitized column name
     * @param operator SQL safe sanitized operator enum
     * @param datatype SQL safe sanitized data type enum
     * @param type SQL safe sanitized all or none
     * @param value SQL value
     */
    public SQLWhere(String column, SQLEnum.SQLWhereOperator operator, SQLEnum.SQLWhereDataType datatype, SQLEnum.SQLWhereType type, String value) {
        this._COLUMN = column;
        this._OPERATOR = operator;
        this._DATATYPE = datatype;
        this._TYPE = type;
        this._VALUE = value;
        // Without a format argument the format is "", never null.
        this._FORMAT = "";
    }

    /**
     * Same as the five-argument constructor but keeps the given format, which may be null.
     */
    public SQLWhere(String column, SQLEnum.SQLWhereOperator operator, SQLEnum.SQLWhereDataType datatype, SQLEnum.SQLWhereType type, String value, String format) {
        this._COLUMN = column;
        this._OPERATOR = operator;
        this._DATATYPE = datatype;
        this._TYPE = type;
        this._VALUE = value;
        this._FORMAT = format;
    }

    /**
     * @return The whereclause column
     */
    public String getColumn() {
        return this._COLUMN;
    }

    /**
     * @return The whereclause Operator
     */
    public SQLEnum.SQLWhereOperator getOperator() {
        return _OPERATOR;
    }

    /**
     * @return The whereclause Datatype
     */
    public SQLEnum.SQLWhereDataType getDataType() {
        return this._DATATYPE;
    }

    /**
     * @return The whereclause Type
     */
    public SQLEnum.SQLWhereType getType() {
        return this._TYPE;
    }

    /**
     * @return The whereclause Value
     */
    public String getValue() {
        return this._VALUE;
    }

    public String getFormat() {
        return this._FORMAT;
    }
}
