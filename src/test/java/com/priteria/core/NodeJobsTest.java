/*
 * Exercises Node's record operations on the PEOPLE table through Person: insert, select, update,
 * delete, loading properties from a request, JSON object or map, choosing the data source, and
 * manual commit. Every test starts from the same seeded rows with ids 1 to 3. Database work runs
 * inside WebAppFixture.inContext. The outcome is checked either on the returned Person or by
 * reading the table back with column.
 */
package com.priteria.core;

import static com.priteria.WebAppFixture.column;
import static com.priteria.WebAppFixture.inContext;
import static com.priteria.WebAppFixture.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class NodeJobsTest {

    /**
     * Runs before every test because the checks assume the starting rows; deleteRemovesThatRow,
     * for example, expects ids 1 and 3 to remain after it removes 2.
     */
    @BeforeEach
    void table() throws Exception {
        Person.createTable();
    }

    @Test
    void insertGivesTheGeneratedKeyBack() throws Exception {
        // insert returns the same Person, now carrying the generated key. Passing getErrorLogs as
        // the assertion message shows why a failed query failed.
        Person dee = inContext(() -> new Person().setName("Dee").setAge(22).insert());
        assertTrue(dee.getQuerySuccess(), dee.getErrorLogs());
        // The first generated key is expected to be 10, and the query below confirms that the row
        // holds both the name and the age.
        assertEquals(10, dee.getId());
        assertEquals(List.of("Dee"), column("SELECT NAME FROM PEOPLE WHERE ID = 10 AND AGE = 22"));
    }

    @Test
    void selectByKeyLoadsTheTypedGetters() throws Exception {
        // select reads the row matching the primary column ID that was set before the call, and
        // fills the typed getters from it.
        Person ann = inContext(() -> new Person().setId(1).select());
        assertTrue(ann.recordFound());
        assertEquals("Ann", ann.getName());
        assertEquals(30, ann.getAge());
        assertEquals(1.5, ann.getScore());
        assertEquals(Timestamp.valueOf("2020-01-02 10:00:00"), ann.getSeen());
        // toJson writes row 3's AGE as an empty string rather than a number, so getString can read
        // it.
        assertEquals("", new JSONObject(inContext(() -> new Person().setId(3).select().toJson().toString())).getString("AGE"));
    }

    @Test
    void updateChangesOnlyThatRow() throws Exception {
        // The row is loaded first and then only CITY is changed. Row 2 must still read Austin,
        // which shows the update is keyed on ID 1.
        Person ann = inContext(() -> new Person().setId(1).select().setCity("Paris").update());
        assertTrue(ann.getQuerySuccess(), ann.getErrorLogs());
        assertEquals(List.of("Paris", "Austin"), column("SELECT CITY FROM PEOPLE WHERE ID < 3 ORDER BY ID"));
    }

    @Test
    void updateAfterTheKeyChangesUpdatesTheNewRow() throws Exception {
        // There is no select here: setId and setCity feed update directly. Changing ID to 2 after
        // the first update must retarget the second update at row 2 instead of row 1 again, giving
        // Paris then Rome.
        Person p = inContext(() -> new Person().setId(1).setCity("Paris").update().setId(2).setCity("Rome").update());
        assertTrue(p.getQuerySuccess(), p.getErrorLogs());
        assertEquals(List.of("Paris", "Rome"), column("SELECT CITY FROM PEOPLE WHERE ID < 3 ORDER BY ID"));
    }

    @Test
    void updateWithoutPrimaryColumnsFiltersOnTheDirtyFields() throws Exception {
        // A bare Node names only its table and has no primary columns. The dirty CITY value
        // therefore acts as the filter, and the update of rows whose CITY is Austin succeeds.
        Node<?> austin = inContext(() -> new Node<>("PEOPLE").set("CITY", "Austin").update());
        assertTrue(austin.getQuerySuccess(), austin.getErrorLogs());
        assertTrue(austin.getPrimaryColumns().isEmpty());
    }

    @Test
    void deleteRemovesThatRow() throws Exception {
        // The delete is keyed by ID 2. column returns the remaining ids as strings.
        inContext(() -> new Person().setId(2).delete());
        assertEquals(List.of("1", "3"), column("SELECT ID FROM PEOPLE ORDER BY ID"));
    }

    @Test
    void selectFindingNothingLogsWhere() throws Exception {
        // No row has ID 99. select still returns the Person, with recordFound false and a log that
        // names Node.defaultSelectCallback and the message.
        Person nobody = inContext(() -> new Person().setId(99).select());
        assertFalse(nobody.recordFound());
        assertTrue(nobody.getErrorLogs().contains("Node.defaultSelectCallback on line"), nobody.getErrorLogs());
        assertTrue(nobody.getErrorLogs().contains("no record found!"));
    }

    @Test
    void loadPropertiesFromARequest() throws Exception {
        // request runs the lambda against a request carrying this form query. AGE=abc is not an
        // integer, so AGE comes out empty, and NICKNAME is not a Person column, so it is dropped.
        String json = request(null, "NAME=Eve&AGE=abc&SCORE=4.5&NICKNAME=E", req -> new Person().loadProperties(req).toJson());
        JSONObject eve = new JSONObject(json);
        assertEquals("Eve", eve.getString("NAME"));
        assertEquals(4.5, eve.getDouble("SCORE"));
        assertEquals("", eve.getString("AGE"));
        assertFalse(eve.has("NICKNAME"));
        // TABLE and DATA_SOURCE_LOOKUP in a request are not applied: the table stays PEOPLE and
        // the lookup stays null.
        assertEquals("PEOPLE null", request(null, "NAME=Eve&TABLE=NOPE&DATA_SOURCE_LOOKUP=NoSuchBean", req -> {
            Person p = new Person().loadProperties(req);
            return p.getTable() + " " + p.getDataSourceLookup();
        }));
    }

    @Test
    void loadPropertiesFromJsonAndMap() {
        // When loading from JSON, the non-numeric AGE becomes Node.INVALID_INTEGER, the numeric ID
        // 7 is taken, and NICKNAME is dropped.
        Person p = new Person().loadProperties(new JSONObject("{\"NAME\":\"Fay\",\"AGE\":\"x\",\"ID\":7,\"NICKNAME\":1}"));
        assertEquals("Fay", p.getName());
        assertEquals(Node.INVALID_INTEGER, p.getAge());
        assertEquals(7, p.getId());
        assertFalse(p.toJson().has("NICKNAME"));
        // A map with an Integer value loads it as the age, here 41.
        assertEquals(41, new Person().loadProperties(Map.of("AGE", 41)).getAge());
        // TABLE cannot be changed through a JSON object either.
        assertEquals("PEOPLE", new Person().loadProperties(new JSONObject("{\"TABLE\":\"NOPE\"}")).getTable());
        // An empty map loads nothing and leaves the error log empty.
        assertEquals("", new Person().loadProperties(Map.of()).getErrorLogs());
    }

    @Test
    void dataSourceLookupAndConnectionChooseTheSource() throws Exception {
        // An unknown lookup name makes the select fail rather than fall back to another source,
        // while "DefaultDataSource" reaches the seeded rows.
        Person unknown = inContext(() -> new Person().setDataSourceLookup("NoSuchBean").setId(1).select());
        assertFalse(unknown.getQuerySuccess());
        assertEquals("Ann", inContext(() -> new Person().setDataSourceLookup("DefaultDataSource").setId(1).select()).getName());
        // A connection handed in is used for the select, and afterwards getConnection returns
        // null.
        Person given = inContext(() -> new Person().setConnection(com.priteria.common.DBConnection.fetchConnection()).setId(2).select());
        assertEquals("Bob", given.getName());
        assertTrue(given.getConnection() == null);
    }

    @Test
    void manualCommitRollsBackOrCommits() throws Exception {
        // The same edits run twice, first rolled back and then committed. The order matters
        // because both passes share one table, so the rollback pass must run first while Ann still
        // reads Longview 30.
        for (boolean commit : new boolean[]{false, true}) {
            inContext(() -> {
                // autoCommitOff after the select keeps both updates pending until save commits
                // them or cancel rolls them back.
                Person ann = new Person().setId(1).select().autoCommitOff();
                assertTrue(ann.setCity("Oslo").update().getQuerySuccess(), ann.getErrorLogs());
                assertTrue(ann.setAge(31).update().getQuerySuccess(), ann.getErrorLogs());
                return (commit ? ann.save() : ann.cancel()).killDb();
            });
            // CITY and AGE are joined into one string per row so that both edits are checked in
            // one comparison.
            assertEquals(List.of(commit ? "Oslo 31" : "Longview 30"), column("SELECT CITY || ' ' || AGE FROM PEOPLE WHERE ID = 1"));
        }
    }
}
