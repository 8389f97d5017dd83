/*
 * Tests NodeCollection's chained query building over PEOPLE, through People and through raw table
 * names. Filters are strings such as GE:AGE:30:int, combined with orderBy, groupBy, select field
 * lists and join. Other tests cover filtered update and delete, request loading and a manual
 * rollback. PEOPLE is rebuilt before each test, and results are checked as a JSONArray, through
 * the success flag and error log, or by reading rows back with column.
 */
package com.priteria.core;

import static com.priteria.WebAppFixture.column;
import static com.priteria.WebAppFixture.inContext;
import static com.priteria.WebAppFixture.request;
import static com.priteria.WebAppFixture.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.json.JSONArray;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class NodeCollectionJobsTest {

    @BeforeEach
    void table() throws Exception {
        Person.createTable();
    }

    @Test
    void selectWithFiltersOrderAndFields() throws Exception {
        // AGE >= 30 keeps two rows; descending order puts Bob first and the 30-year-old second.
        // The test expects CITY to appear as "" even though only NAME and AGE were selected.
        JSONArray rows = inContext(() -> new People().where("GE:AGE:30:int").orderBy("AGE DESC").select("NAME", "AGE").toJson());
        assertEquals(2, rows.length());
        assertEquals("Bob", rows.getJSONObject(0).getString("NAME"));
        assertEquals(30, rows.getJSONObject(1).getInt("AGE"));
        assertEquals("", rows.getJSONObject(1).getString("CITY"));
    }

    @Test
    void selectWithGroupBy() throws Exception {
        // After adding Dee, Austin has two people. The null-city filter drops Cid, leaving two
        // groups. The COUNT(*) alias comes back as the text "2".
        sql("INSERT INTO PEOPLE (NAME, CITY) VALUES ('Dee', 'Austin')");
        JSONArray rows = inContext(() -> new NodeCollection<>("PEOPLE").where("ISNOT:CITY:null")
                .groupBy("CITY").orderBy("CITY").select("CITY", "COUNT(*) AS N").toJson());
        assertEquals("Austin", rows.getJSONObject(0).getString("CITY"));
        assertEquals("2", rows.getJSONObject(0).getString("N"));
        assertEquals(2, rows.length());
    }

    @Test
    void secondSelectAsksForTheFieldsOnce() throws Exception {
        // Selecting twice keeps one "*" in the field list, but the rows add up: the three people
        // are loaded twice, giving 6.
        People people = inContext(() -> new People().select().select());
        assertTrue(people.getQuerySuccess());
        assertEquals(List.of("*"), people.getSelectFields());
        assertEquals(6, people.size());
    }

    @Test
    void failedSelectLogsWhere() throws Exception {
        // A missing table does not throw. The flag is false and the log names the method and its
        // line.
        NodeCollection<?> none = inContext(() -> new NodeCollection<>("NO_SUCH_TABLE").select());
        assertFalse(none.getQuerySuccess());
        assertTrue(none.getErrorLogs().contains("NodeCollection.select on line"), none.getErrorLogs());
    }

    @Test
    void updateAndDeleteTheMatchingRows() throws Exception {
        // Only rows with AGE >= 30 get Rome, and they are the only rows with a city afterwards.
        People moved = inContext(() -> new People().setCity("Rome").update("GE:AGE:30:int"));
        assertTrue(moved.getQuerySuccess(), moved.getErrorLogs());
        assertEquals(List.of("Rome", "Rome"), column("SELECT CITY FROM PEOPLE WHERE CITY IS NOT NULL"));
        // Setting AGE twice keeps the last value, 51, as the later check on Cid shows.
        People aged = inContext(() -> new People().setAge(50).setAge(51).update("EQ:NAME:Cid"));
        assertTrue(aged.getQuerySuccess(), aged.getErrorLogs());
        // AGE < 35 deletes only Ann. Cid's age is now 51 and does not match.
        inContext(() -> new People().delete("LT:AGE:35:int"));
        assertEquals(List.of("Bob", "Cid"), column("SELECT NAME FROM PEOPLE ORDER BY ID"));
        assertEquals(List.of("51"), column("SELECT AGE FROM PEOPLE WHERE NAME = 'Cid'"));
    }

    @Test
    void updateWithoutPrimaryColumnsFiltersOnTheDirtyFields() throws Exception {
        // With no filter and no primary columns, the update must still succeed; the set CITY is
        // the only field it can use.
        NodeCollection<?> austin = inContext(() -> new NodeCollection<>("PEOPLE").set("CITY", "Austin").update());
        assertTrue(austin.getQuerySuccess(), austin.getErrorLogs());
        assertTrue(austin.getPrimaryColumns().isEmpty());
    }

    @Test
    void loadPropertiesSetsOnlyColumnSetters() throws Exception {
        // TABLE matches no column setter, so the table stays PEOPLE while CITY is loaded from the
        // form.
        assertEquals("PEOPLE Rome", request(null, "CITY=Rome&TABLE=NOPE", req -> {
            People p = new People().loadProperties(req);
            return p.getTable() + " " + p.getProperties().get("CITY");
        }));
        // An empty map loads nothing and logs nothing.
        assertEquals("", new People().loadProperties(java.util.Map.of()).getErrorLogs());
    }

    @Test
    void joinReturnsTheJoinedRows() throws Exception {
        sql("DROP TABLE IF EXISTS ORDERS", "DROP TABLE IF EXISTS CUSTOMERS",
            "CREATE TABLE CUSTOMERS (CUSTOMER_ID NUMBER(5), CNAME VARCHAR2(20))",
            "CREATE TABLE ORDERS (ORDER_ID NUMBER(5), CUSTOMER_ID NUMBER(5), ITEM VARCHAR2(20))",
            "INSERT INTO CUSTOMERS VALUES (1, 'Ann'), (2, 'Bob')",
            "INSERT INTO ORDERS VALUES (10, 1, 'pen'), (11, 1, 'cap'), (12, 2, 'box')");
        // H2 calls a USING column in WHERE ambiguous (Oracle does not), so the filter is on CNAME.
        JSONArray rows = inContext(() -> new NodeCollection<>("CUSTOMERS").join("ORDERS", "CUSTOMER_ID")
                .where("EQ:CNAME:Ann").orderBy("ORDER_ID").select("CNAME", "ITEM").toJson());
        assertTrue(new JSONArray("[{\"CNAME\":\"Ann\",\"ITEM\":\"pen\"},{\"CNAME\":\"Ann\",\"ITEM\":\"cap\"}]").similar(rows), rows.toString());
        NodeCollection<?> byNode = new NodeCollection<>("CUSTOMERS").join(new Node("ORDERS"), "CUSTOMER_ID");
        // Joining by a Node gives the same USING clause in the query text, checked without
        // touching the database.
        assertTrue(byNode.buildSelectQuery(new java.util.ArrayList()).contains("JOIN ORDERS USING (CUSTOMER_ID)"));
    }

    @Test
    void manualCommitRollsBackADelete() throws Exception {
        inContext(() -> {
            People people = new People();
            // With autocommit off the delete reports success. cancel then undoes it before killDb
            // ends the connection, so Ann is still there when read on a new connection.
            people.autoCommitOff();
            people.delete("EQ:NAME:Ann");
            assertTrue(people.getQuerySuccess(), people.getErrorLogs());
            return people.cancel().killDb();
        });
        assertEquals(List.of("Ann", "Bob", "Cid"), column("SELECT NAME FROM PEOPLE ORDER BY ID"));
    }
}
