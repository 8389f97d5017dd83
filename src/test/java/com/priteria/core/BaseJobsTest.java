/*
 * Tests Base through Account over ACCOUNTS, rebuilt before each test: insert with a generated key,
 * select into typed setters, and update and delete by key. It also covers the row-count guard on
 * updates, loading properties from a servlet request or JSON, JSON output of sentinels and dates,
 * manual transactions, and a failing commit. Database work runs inside inContext; request runs a
 * handler inside a real servlet call.
 */
package com.priteria.core;

import static com.priteria.WebAppFixture.column;
import static com.priteria.WebAppFixture.inContext;
import static com.priteria.WebAppFixture.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priteria.common.DBConnection;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BaseJobsTest {

    @BeforeEach
    void table() throws Exception {
        Account.createTable();
    }

    /**
     * Only the ID is set before select, so the key drives the lookup. The object is returned even
     * when no row matched, and its error log then says so.
     */
    private static Account account(long id) throws Exception {
        return inContext(() -> {
            Account a = new Account();
            a.setId(id);
            a.select();
            return a;
        });
    }

    @Test
    void insertGivesTheGeneratedKeyBack() throws Exception {
        Account dee = inContext(() -> {
            Account a = new Account();
            a.setName("Dee");
            a.setQty(3);
            a.set("OPENED", java.sql.Date.valueOf("2022-02-03"));
            assertTrue(a.insert(), a.getErrorLogs());
            return a;
        });
        // The test expects the new row's key to be written back into the object as 10.
        assertEquals(10, dee.getId());
        // The DATE column keeps a time part, so a java.sql.Date stored through set reads back as
        // midnight text.
        assertEquals(List.of("Dee|3|2022-02-03 00:00:00"), column("SELECT NAME || '|' || QTY || '|' || OPENED FROM ACCOUNTS WHERE ID = 10"));
    }

    @Test
    void selectFillsTheTypedSetters() throws Exception {
        Account ann = account(1);
        assertEquals("Ann", ann.getName());
        assertEquals(5, ann.getQty());
        assertEquals(9.5, ann.getPrice());
        // BIG holds 12345678901, beyond the int range, so the typed setter must take a long.
        assertEquals(12345678901L, ann.getBig());
        assertEquals(Timestamp.valueOf("2020-01-02 00:00:00"), ann.getOpened());
        assertEquals(Timestamp.valueOf("2020-01-02 10:00:00"), ann.getSeen());
        assertTrue(ann.getActive());
        assertEquals("A", ann.getGrade());
        Account cid = account(3);
        // Empty columns map to defaults: "" for text, INVALID_INTEGER for an int, and null for a
        // timestamp.
        assertEquals("", cid.getGrade());
        assertEquals(Base.INVALID_INTEGER, cid.getQty());
        assertNull(cid.getSeen());
    }

    @Test
    void updateWritesSentinelsAsEmptyAndUsesTheCustomPlaceholder() throws Exception {
        inContext(() -> {
            Account ann = account(1);
            // The INVALID_INTEGER sentinel and the empty string are written as SQL NULL, while the
            // other fields keep their new values.
            ann.setQty(Base.INVALID_INTEGER);
            ann.setName("");
            ann.setPrice(11.75);
            ann.setOpened(Timestamp.valueOf("2024-05-06 00:00:00"));
            assertTrue(ann.update(), ann.getErrorLogs());
            return null;
        });
        // Arrays.asList is used because List.of rejects the two expected nulls. Each branch of the
        // UNION ALL gives one value of row 1, in order.
        assertEquals(Arrays.asList(null, null, "11.75", "2024-05-06 00:00:00"),
                column("SELECT NAME FROM ACCOUNTS WHERE ID = 1 UNION ALL SELECT CAST(QTY AS VARCHAR) FROM ACCOUNTS WHERE ID = 1"
                        + " UNION ALL SELECT CAST(PRICE AS VARCHAR) FROM ACCOUNTS WHERE ID = 1 UNION ALL SELECT CAST(OPENED AS VARCHAR) FROM ACCOUNTS WHERE ID = 1"));
        // Bob's row is unchanged, so the update touched only the row with Account's key.
        assertEquals(List.of("Bob"), column("SELECT NAME FROM ACCOUNTS WHERE ID = 2"));
    }

    @Test
    void updateOfMoreThanOneRowIsRolledBack() throws Exception {
        Account a = new Account();
        // QTY > 0 matches Ann (5) and Bob (7), so two rows change. doUpdate must roll back, return
        // false and log the reason; all names stay as they were.
        ArrayList psVals = new ArrayList(List.of(0));
        assertFalse(inContext(() -> a.doUpdate("UPDATE ACCOUNTS SET NAME = 'X' WHERE QTY > ?", psVals)));
        assertTrue(a.getErrorLogs().contains("More than one row was updated!"));
        assertEquals(List.of("Ann", "Bob", "Cid"), column("SELECT NAME FROM ACCOUNTS ORDER BY ID"));
    }

    @Test
    void deleteRemovesTheRow() throws Exception {
        // account nests its own inContext here; the outer call restores the class loader
        // afterwards.
        assertTrue(inContext(() -> account(2).delete()));
        assertEquals(List.of("1", "3"), column("SELECT ID FROM ACCOUNTS ORDER BY ID"));
    }

    @Test
    void selectFindingNothingLogsIt() throws Exception {
        Account nobody = account(99);
        assertTrue(nobody.getErrorLogs().contains("no record found!"));
        assertEquals("", nobody.getName());
    }

    @Test
    void loadPropertiesFromARequest() throws Exception {
        // A non-null form makes request send a POST. Lower-case parameter names map to the
        // upper-case properties. The expected JSON shows data_source_lookup leaves
        // DataSourceLookup null and null=NAME does not clear NAME.
        String json = request(null, "name=Eve&qty=4&price=2.5&big=9000000000&active=true&grade=Q&data_source_lookup=NoSuchBean&null=NAME",
                req -> {
                    Account a = new Account();
                    a.loadProperties(req);
                    assertNull(a.DataSourceLookup);
                    return a.toJSONObject(true);
                });
        assertTrue(new JSONObject("{\"NAME\":\"Eve\",\"QTY\":4,\"PRICE\":2.5,\"BIG\":9000000000,\"ACTIVE\":true,\"GRADE\":\"Q\"}")
                .similar(new JSONObject(json)), json);
        String bad = request(null, "qty=many", req -> {
            Account a = new Account();
            a.loadProperties(req);
            return a.toJSONObject();
        });
        // qty=many cannot be parsed as an int, so nothing is set; the JSON is empty and no error
        // reaches the servlet.
        assertEquals("{}", bad);
    }

    @Test
    void loadPropertiesFromJson() {
        Account a = new Account();
        a.loadProperties(new JSONObject("{\"name\":\"Fay\",\"qty\":\"many\",\"price\":1.25,\"big\":7,\"active\":true,"
                + "\"grade\":\"Z\",\"data_source_lookup\":\"NoSuchBean\"}"));
        assertEquals("Fay", a.getName());
        assertEquals(Base.INVALID_INTEGER, a.getQty());
        assertEquals(1.25, a.getPrice());
        assertEquals(7, a.getBig());
        assertTrue(a.getActive());
        assertEquals("Z", a.getGrade());
        assertNull(a.DataSourceLookup);
        // Empty input to either loader leaves earlier values alone, so NAME stays "Fay".
        a.loadProperties(new JSONObject());
        a.initProperties(new JSONObject());
        assertEquals("Fay", a.getName());
    }

    @Test
    void toJSONObjectWritesSentinelsAsNullAndDatesAsText() {
        Account a = new Account();
        a.setQty(Base.INVALID_INTEGER);
        a.setPrice(Base.INVALID_NUMBER);
        a.set("OPENED", java.sql.Date.valueOf("2022-02-03"));
        JSONObject json = a.toJSONObject();
        // Both sentinels serialise as JSON null, not as their numeric values.
        assertTrue(json.isNull("QTY") && json.isNull("PRICE"), json.toString());
        assertEquals("2022-02-03", json.getString("OPENED"));
        a.set("NO_GETTER", 1);
        // A property with no getter on Account is left out of toJSONObject(true).
        assertFalse(a.toJSONObject(true).has("NO_GETTER"));
        // A HashMap is used because Map.of rejects the null value. A null copied in by
        // initProperties comes out as JSON null.
        java.util.HashMap<String, Object> copied = new java.util.HashMap<>();
        copied.put("NAME", null);
        a.initProperties(copied);
        assertTrue(a.toJSONObject().isNull("NAME"));
    }

    @Test
    void manualCommitRollsBackOrCommits() throws Exception {
        // Both updates share one connection with autocommit off. Rollback undoes both (5 Ann);
        // commit keeps both (99 Annie). Rollback runs first so the commit pass starts from the
        // original row.
        for (boolean commit : new boolean[]{false, true}) {
            inContext(() -> {
                Account ann = account(1);
                ann.autoCommitOff();
                ann.setQty(99);
                assertTrue(ann.update(), ann.getErrorLogs());
                ann.setName("Annie");
                assertTrue(ann.update(), ann.getErrorLogs());
                if (commit) {
                    ann.doCommit();
                } else {
                    ann.doRollback();
                }
                ann.killDb();
                return null;
            });
            assertEquals(List.of(commit ? "99 Annie" : "5 Ann"), column("SELECT QTY || ' ' || NAME FROM ACCOUNTS WHERE ID = 1"));
        }
    }

    @Test
    void failedCommitIsReported() throws Exception {
        Account ann = account(1);
        assertFalse(inContext(() -> {
            Connection real = DBConnection.fetchConnection();
            // The proxy forwards every call to a real pooled connection except commit, which
            // throws. update must catch this, return false and log the message, which shows it
            // commits on the connection it was given.
            ann.setConnection((Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{Connection.class},
                    (proxy, method, args) -> {
                        if (method.getName().equals("commit")) {
                            throw new SQLException("commit refused");
                        }
                        return method.invoke(real, args);
                    }));
            ann.setQty(42);
            return ann.update();
        }));
        assertTrue(ann.getErrorLogs().contains("commit refused"), ann.getErrorLogs());
    }

    @Test
    void selectBindsAMapOfValuesInItsOrder() throws Exception {
        Account bob = new Account();
        bob.setQty(7);
        bob.setName("Bob");
        // The two placeholders are bound from getProperties in the order the values were set, QTY
        // then NAME. Qty 7 and Bob then select ID 2.
        assertTrue(inContext(() -> bob.doSelect("SELECT * FROM ACCOUNTS WHERE QTY = ? AND NAME = ?", bob.getProperties())),
                bob.getErrorLogs());
        assertEquals(2, bob.getId());
    }
}
