package com.priteria.core;

/**
 * BaseCollection for the test table ACCOUNTS, written as a web app writes one.
 */
public class AccountCollection extends BaseCollection {

    public static final String DB_TABLE = "ACCOUNTS";

    public void setName(String name) { set("NAME", name); }

    @Override
    public Base createBaseInstance() {
        return new Account();
    }

    /** The same table through BASE_SELECT_QUERY. */
    public static class Short extends AccountCollection {
        public static final String BASE_SELECT_QUERY = "SELECT ID, NAME FROM ACCOUNTS";
    }
}
