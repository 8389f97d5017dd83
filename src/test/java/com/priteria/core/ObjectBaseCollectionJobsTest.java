/*
 * Tests the Gadgets collection over the GADGETS table: sorted and filtered Load, custom SQL with
 * bound parameters, bulk Add, Update and Delete of its members, and filters loaded from a request.
 * The checks expect the seeded rows Alpha, Beta and Gamma before each test. Each call returns a
 * Result whose IsSuccess and Description are asserted, and the loaded members are read from
 * _COLLECTION.
 */
package com.priteria.core;

import static com.priteria.WebAppFixture.column;
import static com.priteria.WebAppFixture.inContext;
import static com.priteria.WebAppFixture.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ObjectBaseCollectionJobsTest {

    @BeforeEach
    void table() throws Exception {
        Gadget.createTable();
    }

    /**
     * Casts each member to Gadget, because _COLLECTION holds ObjectBase values, and keeps the
     * order in which they were loaded.
     */
    private static List<String> names(Gadgets c) {
        return c._COLLECTION.stream().map(g -> ((Gadget) g).getName()).collect(Collectors.toList());
    }

    @Test
    void loadWithSortColumnsAndOrders() throws Exception {
        Gadgets c = new Gadgets();
        // Sort columns pair with orders by index. QTY DESC NULLS LAST puts Beta (7) before Alpha
        // (5), and Gamma, whose QTY is null, comes last.
        Result res = inContext(() -> c.Load(new String[]{"QTY", "NAME"}, new String[]{"DESC NULLS LAST", "ASC"}, null));
        assertTrue(res.IsSuccess, res.Description);
        assertEquals(List.of("Beta", "Alpha", "Gamma"), names(c));
    }

    @Test
    void loadWithAColumnWithoutOrder() throws Exception {
        Gadgets c = new Gadgets();
        // An empty order string sorts NAME ascending, and a null order is accepted as well.
        Result res = inContext(() -> c.Load("NAME", ""));
        assertTrue(res.IsSuccess, res.Description);
        assertEquals(List.of("Alpha", "Beta", "Gamma"), names(c));
        Gadgets d = new Gadgets();
        assertTrue(inContext(() -> d.Load("NAME", null)).IsSuccess);
    }

    @Test
    void loadFiltersOnADecimal() throws Exception {
        Gadgets c = new Gadgets();
        // A property set on the collection acts as a filter: PRICE 12.50 matches only Alpha.
        // killDb runs once the load is done.
        c.set("PRICE", new java.math.BigDecimal("12.50"));
        Result res = inContext(c::Load);
        c.killDb();
        assertTrue(res.IsSuccess, res.Description);
        assertEquals(List.of("Alpha"), names(c));
    }

    @Test
    void customSqlWithParams() throws Exception {
        Gadgets c = new Gadgets();
        // The ? takes the first value of the params list, so QTY >= 5 keeps Alpha (5) and Beta (7)
        // in ROID order.
        c.setCustomSQL("SELECT * FROM GADGETS WHERE QTY >= ? ORDER BY ROID");
        c.setParams(new ArrayList<>(List.of(5)));
        assertTrue(inContext(c::Load).IsSuccess);
        assertEquals(List.of("Alpha", "Beta"), names(c));
    }

    @Test
    void addUpdateAndDeleteItsMembers() throws Exception {
        Gadgets c = new Gadgets();
        // Two new members have no ROID. Add inserts both, and the check below shows they received
        // ROIDs of 10 and up, which Update then uses to write QTY 42 to each.
        for (String name : new String[]{"Delta", "Epsilon"}) {
            Gadget g = new Gadget();
            g.setName(name);
            c.add(g);
        }
        assertTrue(inContext(c::Add).IsSuccess);
        for (ObjectBase g : c._COLLECTION) {
            ((Gadget) g).setQty(42);
        }
        assertTrue(inContext(c::Update).IsSuccess);
        assertEquals(List.of("Delta|42", "Epsilon|42"), column("SELECT NAME || '|' || QTY FROM GADGETS WHERE ROID >= 10 ORDER BY ROID"));
        // Delete removes only the two added members, which leaves the three seeded rows.
        assertTrue(inContext(c::Delete).IsSuccess);
        assertEquals(List.of("3"), column("SELECT COUNT(*) FROM GADGETS"));
    }

    @Test
    void deleteByPropertiesWhenItHoldsNone() throws Exception {
        // With no members, Delete filters on the collection's own properties: first ROID 2, then
        // NAME Gamma with the primary column cleared so that the name alone decides.
        Gadgets byKey = new Gadgets();
        byKey.set("ROID", 2);
        assertTrue(inContext(byKey::Delete).IsSuccess);
        Gadgets byName = new Gadgets() {
            {
                _PRIMARYCOLUMN = "";
            }
        };
        byName.setName("Gamma");
        assertTrue(inContext(byName::Delete).IsSuccess);
        assertEquals(List.of("Alpha"), column("SELECT NAME FROM GADGETS"));
    }

    @Test
    void loadPropertiesFromARequestFilters() throws Exception {
        // Parameter names are lower case, and %25 decodes to %, so name carries the pattern al%
        // and matches only Alpha. Only one row comes back, so custom_s_q_l was not taken from the
        // request.
        String json = request(null, "name=al%25&custom_s_q_l=SELECT+*+FROM+GADGETS", req -> {
            Gadgets c = new Gadgets();
            c.LoadProperties(req);
            c.Load();
            c.killDb();
            return c.toJson();
        });
        // toJson puts the rows in an array under the table name, with PRICE written as a number.
        JSONArray rows = new org.json.JSONObject(json).getJSONArray("GADGETS");
        assertEquals(1, rows.length());
        assertEquals("Alpha", rows.getJSONObject(0).getString("NAME"));
        assertEquals(12.5, rows.getJSONObject(0).getDouble("PRICE"));
    }
}
