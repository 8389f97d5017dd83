package com.priteria.core;

import java.util.ArrayList;

public class SQLGroup {

    private SQLEnum.SQLGroupOperator _OPERATOR;
    private ArrayList<SQLWhere> _WHERECOLLECTION = new ArrayList<SQLWhere>();

    /**
     *
     * @param operator SQL Operator
     * @param where SQLWhere collection
     */
    public SQLGroup(SQLEnum.SQLGroupOperator operator, ArrayList<SQLWhere> where) {
        this._OPERATOR = operator;
        // Keeps the caller's list itself, so later Add calls also change that list.
        this._WHERECOLLECTION = where;
    }

    /**
     *
     * @param operator SQL Operator
     * @param where SQLWhere where clause
     */
    public SQLGroup(SQLEnum.SQLGroupOperator operator, SQLWhere where) {
        this._OPERATOR = operator;
        this._WHERECOLLECTION.add(where);
    }

    /**
     * Defaults to AND when no operator is given.
     */
    public SQLGroup() {
        this._OPERATOR = SQLEnum.SQLGroupOperator.AND;
    }

    /**
     *
     * @param operator SQLGroupOperator
     */
    public SQLGroup(SQLEnum.SQLGroupOperator operator) {
        this._OPERATOR = operator;
    }

    /**
     *
     * @param where SQLWhere where clause
     */
    public void Add(SQLWhere where) {
        this._WHERECOLLECTION.add(where);
    }

    /**
     * @return The SQLGroupOperator
     */
    public SQLEnum.SQLGroupOperator getOperator() {
        return this._OPERATOR;
    }

    /**
     * @return The SQLWhere collection
     */
    public ArrayList<SQLWhere> getWhereCollection() {
        // Returns the live list; changes made through it affect this group.
        return _WHERECOLLECTION;
    }
}
