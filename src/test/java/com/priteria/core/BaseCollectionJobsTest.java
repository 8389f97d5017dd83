/*
 * Exercises BaseCollection through AccountCollection over ACCOUNTS, which is rebuilt before each
 * test so every test starts from the rows Ann, Bob and Cid. Tests cover loading all rows through
 * BASE_SELECT_QUERY or the table alone, filtering by set properties, refusing bad column names,
 * parameterised deletes, manual commit and rollback, and JSON output. Database calls run inside
 * inContext, and the collection's error log is used as the failure message.
 */
package com.priteria.core;

import static com.priteria.WebAppFixture.column;
import static com.priteria.WebAppFixture.inContext;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BaseCollectionJobsTest {

    /**
     * Rebuilding per test keeps deletes in one test from changing the rows another test sees.
     */
    @BeforeEach
    void table() throws Exception {
        Account.createTable();
    }

    @Test
    void selectAllWithBaseSelectQuery() throws Exception {
        // Short's query selects only ID and NAME, so QTY is never filled and keeps the
        // INVALID_INTEGER sentinel.
        AccountCollection c = new AccountCollection.Short();
        assertTrue(inContext(c::selectAll), c.getErrorLogs());
        assertEquals(3, c.size());
        Account ann = (Account) c.get(0);
        assertEquals("Ann", ann.getName());
        assertEquals(Base.INVALID_INTEGER, ann.getQty());
    }

    @Test
    void selectAllWithOnlyTheTable() throws Exception {
        AccountCollection c = new AccountCollection();
        assertTrue(inContext(c::selectAll), c.getErrorLogs());
        // Without a custom query every column is read: the second row has QTY 7 and PRICE 20.25.
        assertEquals(7, ((Account) c.get(1)).getQty());
        JSONArray json = new JSONArray(c.toJSON());
        assertEquals(3, json.length());
        assertEquals(20.25, json.getJSONObject(1).getDouble("PRICE"));
    }

    @Test
    void selectAllByProperties() throws Exception {
        AccountCollection bob = new AccountCollection();
        bob.setName("Bob");
        assertTrue(inContext(bob::selectAllByProperties), bob.getErrorLogs());
        assertEquals(1, bob.size());
        assertEquals(2, ((Account) bob.get(0)).getId());

        AccountCollection all = new AccountCollection();
        // With no properties set there is no filter, so all three rows come back.
        assertTrue(inContext(all::selectAllByProperties));
        assertEquals(3, all.size());
    }

    @Test
    void invalidColumnNameIsRefusedBeforeAnyQuery() {
        AccountCollection c = new AccountCollection();
        // A key holding spaces and an operator must be rejected by name. The call runs outside
        // inContext and returns false, with the reason in the error log.
        c.set("NAME = NAME OR 1", "x");
        assertFalse(c.selectAllByProperties());
        assertTrue(c.getErrorLogs().contains("invalid column name: NAME = NAME OR 1"));
    }

    @Test
    void deleteAll() throws Exception {
        AccountCollection c = new AccountCollection();
        // Parameters are bound in list order to the placeholders. QTY > 1 removes every row except
        // Cid's.
        assertTrue(inContext(() -> c.doDeleteAll("DELETE FROM ACCOUNTS WHERE QTY > ?", new ArrayList(List.of(1)))));
        assertEquals(List.of("Cid"), column("SELECT NAME FROM ACCOUNTS"));
    }

    @Test
    void manualCommitDeletesTogetherOrNotAtAll() throws Exception {
        // Rollback runs first, so the commit pass still starts from all three rows. Committing
        // deletes IDs 1 and 3 and leaves only Bob.
        for (boolean commit : new boolean[]{false, true}) {
            inContext(() -> {
                AccountCollection c = new AccountCollection();
                c.autoCommitOff();
                assertTrue(c.doDeleteAll("DELETE FROM ACCOUNTS WHERE ID = ?", new ArrayList(List.of(1))), c.getErrorLogs());
                assertTrue(c.doDeleteAll("DELETE FROM ACCOUNTS WHERE ID = ?", new ArrayList(List.of(3))), c.getErrorLogs());
                if (commit) {
                    c.doCommit();
                } else {
                    c.doRollback();
                }
                // killDb ends the collection's connection. The check then reads on a separate
                // connection, so it sees only committed work.
                c.killDb();
                return null;
            });
            assertEquals(commit ? List.of("Bob") : List.of("Ann", "Bob", "Cid"), column("SELECT NAME FROM ACCOUNTS ORDER BY ID"));
        }
    }

    @Test
    void toJSONArrayTakesAnyBaseBasic() {
        AccountCollection c = new AccountCollection();
        // An anonymous BaseBasic that is not an Account must still serialise through its property
        // map, with no database involved.
        BaseBasic plain = new BaseBasic() {
        };
        plain.set("NAME", "plain");
        c.add(plain);
        assertEquals("[{\"NAME\":\"plain\"}]", c.toJSON());
    }
}
