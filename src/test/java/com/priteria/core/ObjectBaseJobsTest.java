/*
 * Tests a single Gadget row: Add with a generated or a given key, Load by properties or custom
 * SQL, Update, Delete, Result codes on failure, LoadProperties from a request or JSON, dirty flags
 * and toJson. Gadget.createTable runs before every test so the seeded values hold. The load helper
 * reads one row by ROID and fails the test if the load fails.
 */
package com.priteria.core;

import static com.priteria.WebAppFixture.column;
import static com.priteria.WebAppFixture.inContext;
import static com.priteria.WebAppFixture.request;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ObjectBaseJobsTest {

    @BeforeEach
    void table() throws Exception {
        Gadget.createTable();
    }

    /**
     * Only the key is set, so Load reads exactly that row. killDb is called after the load, and
     * the Result is checked afterwards.
     */
    private static Gadget load(long roid) throws Exception {
        Gadget g = new Gadget();
        g.setRoid(roid);
        Result res = inContext(g::Load);
        g.killDb();
        assertTrue(res.IsSuccess, res.Description);
        return g;
    }

    @Test
    void addGivesTheGeneratedKeyBack() throws Exception {
        Gadget g = new Gadget();
        g.setName("Delta");
        g.setQty(9);
        // Add writes the generated ROID back into the object, and 10 is the first one expected.
        Result res = inContext(g::Add);
        assertTrue(res.IsSuccess, res.Description);
        assertEquals(10, g.getRoid());
        Gadget given = new Gadget();
        given.setRoid(50);
        given.setName("Given");
        // With setIgnoredPrimaryKey(true), Add keeps the given ROID 50 instead of generating one,
        // as the query below confirms.
        given.setIgnoredPrimaryKey(true);
        assertTrue(inContext(given::Add).IsSuccess);
        assertEquals(List.of("Delta", "Given"), column("SELECT NAME FROM GADGETS WHERE ROID IN (10, 50) ORDER BY ROID"));
    }

    @Test
    void loadByPropertiesFillsTheRow() throws Exception {
        Gadget g = new Gadget();
        // The lower-case "beta" still loads Beta, so the name filter ignores case. IsNoDataFound
        // being false confirms that a row was found.
        g.setName("beta");
        Result res = inContext(g::Load);
        assertTrue(res.IsSuccess && !res.IsNoDataFound, res.Description);
        assertEquals(2, g.getRoid());
        assertEquals(7, g.getQty());
        // PRICE comes back as a BigDecimal with its scale kept, and DATA comes back as a byte
        // array.
        assertEquals(new BigDecimal("3.25"), g.get("PRICE"));
        assertEquals(Timestamp.valueOf("2021-03-04 11:30:00"), g.getSeen());
        assertArrayEquals(new byte[]{1, 2}, (byte[]) load(1).get("DATA"));
    }

    @Test
    void updateOfTheLoadedRowWithItsDecimal() throws Exception {
        // The loaded row is written back with a new QTY. PRICE must still read 12.50, so the
        // decimal is unchanged by the round trip.
        Gadget alpha = load(1);
        alpha.setQty(6);
        Result res = inContext(alpha::Update);
        assertTrue(res.IsSuccess, res.Description);
        assertEquals(List.of("6|12.50"), column("SELECT QTY || '|' || PRICE FROM GADGETS WHERE ROID = 1"));
    }

    @Test
    void deleteByKeyAndByProperties() throws Exception {
        // Row 2 is deleted by its loaded key. Gamma is then deleted by NAME through a subclass
        // whose primary column is cleared.
        assertTrue(inContext(load(2)::Delete).IsSuccess);
        Gadget noKey = new Gadget() {
            {
                _PRIMARYCOLUMN = "";
            }
        };
        noKey.setName("Gamma");
        assertTrue(inContext(noKey::Delete).IsSuccess);
        assertEquals(List.of("Alpha"), column("SELECT NAME FROM GADGETS"));
    }

    @Test
    void resultCodesForFailures() throws Exception {
        // An anonymous subclass points _TABLE at a missing table. Add then fails with Code 200 and
        // a description that names that table.
        Gadget missing = new Gadget() {
            {
                _TABLE = "NO_SUCH_TABLE";
            }
        };
        missing.setName("x");
        Result res = inContext(missing::Add);
        assertEquals(200, res.Code);
        assertFalse(res.IsSuccess);
        assertTrue(res.Description.startsWith("Error Adding to NO_SUCH_TABLE"));
        // Updating a ROID that has no row gives Code 200 and a fixed description. An update with
        // no key at all also gives 200.
        Gadget nobody = new Gadget();
        nobody.setRoid(99);
        nobody.setName("x");
        Result none = inContext(nobody::Update);
        assertEquals(200, none.Code);
        assertEquals("Error updating to GADGETS", none.Description);
        Gadget noKey = new Gadget();
        noKey.setName("x");
        assertEquals(200, inContext(noKey::Update).Code);
    }

    @Test
    void customSqlWithParams() throws Exception {
        Gadget g = new Gadget();
        // QTY > 5 matches only Beta, and a single object takes that row.
        g.setCustomSQL("SELECT * FROM GADGETS WHERE QTY > ? ORDER BY ROID");
        g.setParams(new ArrayList<>(List.of(5)));
        assertTrue(inContext(g::Load).IsSuccess);
        assertEquals("Beta", g.getName());
    }

    @Test
    void loadPropertiesFromARequest() throws Exception {
        // Lower-case parameters map to the upper-case columns. nickname is dropped, active is kept
        // as the string "true", and qty, price and roid load as numbers.
        String json = request(null, "name=Eve&qty=4&price=2.5&roid=12&active=true&flag=Q&nickname=E", req -> {
            Gadget g = new Gadget();
            g.LoadProperties(req);
            return g.toJson();
        });
        assertTrue(new JSONObject("{\"NAME\":\"Eve\",\"QTY\":4,\"PRICE\":2.5,\"ROID\":12,\"ACTIVE\":\"true\",\"FLAG\":\"Q\"}")
                .similar(new JSONObject(json)), json);
        // A qty that is not an integer leaves nothing set, so toJson gives an empty object.
        String bad = request(null, "qty=many", req -> {
            Gadget g = new Gadget();
            g.LoadProperties(req);
            return g.toJson();
        });
        assertEquals("{}", bad);
        // custom_s_q_l is not loaded from a request. getCustomSQL stays null, and the lambda
        // returns it as "null".
        assertEquals("null", request(null, "custom_s_q_l=SELECT+1", req -> {
            Gadget g = new Gadget();
            g.LoadProperties(req);
            return g.getCustomSQL();
        }));
    }

    @Test
    void loadPropertiesFromJson() {
        Gadget g = new Gadget();
        // A JSON string that does not parse as an integer becomes ObjectBase.INVALID_INTEGER, and
        // a JSON boolean sets active.
        g.LoadProperties(new JSONObject("{\"name\":\"Fay\",\"qty\":\"many\",\"price\":1.25,\"roid\":7,\"active\":true,\"flag\":\"Q\"}"));
        assertEquals("Fay", g.getName());
        assertEquals(ObjectBase.INVALID_INTEGER, g.getQty());
        assertEquals(1.25, g.getPrice());
        assertEquals(7, g.getRoid());
        assertTrue(g.getActive());
        assertEquals("Q", g.getFlag());
        // Custom SQL is not taken from JSON either.
        g.LoadProperties(new JSONObject("{\"custom_s_q_l\":\"SELECT 1\"}"));
        assertNull(g.getCustomSQL());
    }

    @Test
    void dirtyFlagsAndReset() {
        Gadget g = new Gadget();
        // Setting only the key does not mark the object dirty, but setting the name does.
        g.setRoid(4);
        assertFalse(g.IsDirty());
        g.setName("x");
        assertTrue(g.IsDirty());
        g.ResetAllDirtyFlag();
        assertFalse(g.IsDirty());
        g.setQty(1);
        // Reset clears the dirty flags and puts NAME back to an empty string.
        g.Reset();
        assertFalse(g.IsDirty());
        assertEquals("", g.getName());
    }

    @Test
    void toJsonWritesSentinelsDatesAndDecimals() {
        Gadget g = new Gadget();
        // In toJson, INVALID_INTEGER becomes an empty string, a Timestamp is written in its
        // toString form, and a BigDecimal is written as a number.
        g.setQty(ObjectBase.INVALID_INTEGER);
        g.setSeen(Timestamp.valueOf("2020-01-02 10:00:00"));
        g.set("PRICE", new BigDecimal("12.50"));
        JSONObject json = g.toJson();
        assertEquals("", json.getString("QTY"));
        assertEquals("2020-01-02 10:00:00.0", json.getString("SEEN"));
        assertEquals(12.5, json.getDouble("PRICE"));
    }
}
