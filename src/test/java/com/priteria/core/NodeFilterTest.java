/*
 * Checks how filter strings are read: an operator, a column, a value, then an optional type and
 * date pattern. Filters join with || and && in one string or through where, or and and. Operator
 * and type names ignore case, and invalid pieces are dropped. Each case is checked by the names
 * that come back, in ID order.
 */
package com.priteria.core;

import static com.priteria.WebAppFixture.inContext;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NodeFilterTest {

    /**
     * Created once for the class, since no test here changes rows.
     */
    @BeforeAll
    static void table() throws Exception {
        Person.createTable();
    }

    /**
     * Ordering by ID keeps the expected name lists in a fixed order.
     */
    private static List<String> names(People people) throws Exception {
        JSONArray rows = inContext(() -> people.orderBy("ID").select().toJson());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            names.add(rows.getJSONObject(i).getString("NAME"));
        }
        return names;
    }

    private static List<String> names(String filter) throws Exception {
        return names(new People().where(filter));
    }

    @Test
    void comparisonOperators() throws Exception {
        assertEquals(List.of("Bob"), names("EQ:NAME:Bob"));
        assertEquals(List.of("Ann", "Cid"), names("NE:NAME:Bob"));
        // AGE is 30 for Ann, 40 for Bob and empty for Cid, so Cid fails every comparison. LT 35
        // gives Ann and GT 30 gives Bob.
        assertEquals(List.of("Ann"), names("LT:AGE:35:int"));
        assertEquals(List.of("Ann"), names("LE:AGE:30:int"));
        assertEquals(List.of("Bob"), names("GT:AGE:30:int"));
        assertEquals(List.of("Ann", "Bob"), names("GE:AGE:30:int"));
    }

    @Test
    void listLikeAndNullOperators() throws Exception {
        assertEquals(List.of("Ann", "Cid"), names("IN:NAME:Ann,Cid"));
        // OUT is the negated list match; Ann is excluded and Cid stays.
        assertEquals(List.of("Bob", "Cid"), names("OUT:NAME:Ann"));
        assertEquals(List.of("Ann"), names("LIKE:NAME:A%"));
        assertEquals(List.of("Cid"), names("IS:AGE:null"));
        assertEquals(List.of("Ann", "Bob"), names("ISNOT:AGE:null"));
    }

    @Test
    void typedValues() throws Exception {
        // The type part converts the value before binding. A date uses yyyy-MM-dd unless a pattern
        // follows, as in dd/MM/yyyy for 04/03/2021.
        assertEquals(List.of("Bob"), names("EQ:SCORE:2.5:double"));
        assertEquals(List.of("Ann"), names("EQ:BORN:2020-01-02:date"));
        assertEquals(List.of("Bob"), names("EQ:BORN:04/03/2021:date:dd/MM/yyyy"));
        // This value contains colons of its own, yet timestamp is still taken as the type.
        assertEquals(List.of("Ann"), names("EQ:SEEN:2020-01-02 10:00:00.0:timestamp"));
    }

    @Test
    void operatorsJoinFiltersAndCollections() throws Exception {
        assertEquals(List.of("Ann", "Bob"), names("EQ:NAME:Ann||EQ:NAME:Bob"));
        // Both conditions must hold: Ann and Bob have AGE >= 30, and only Ann has SCORE under 2.
        assertEquals(List.of("Ann"), names("GE:AGE:30:int&&LT:SCORE:2:double"));
        assertEquals(List.of("Ann", "Bob"), names(new People().where("EQ:NAME:Ann").or("EQ:NAME:Bob")));
        assertEquals(List.of("Bob"), names(new People().where("GE:AGE:30:int").and("EQ:CITY:Austin")));
    }

    @Test
    void operatorAndTypeIgnoreCase() throws Exception {
        assertEquals(List.of("Bob"), names("eq:NAME:Bob"));
        assertEquals(List.of("Bob"), names("EQ:AGE:40:INT"));
        // Upper-case DATE with a pattern reads 02/01/2020 as Ann's BORN date.
        assertEquals(List.of("Ann"), names("EQ:BORN:02/01/2020:DATE:dd/MM/yyyy"));
    }

    @Test
    void valueStartingWithATypeNameStaysText() throws Exception {
        // "Longview" begins with a type name, yet parseType gives "string", so the value is
        // compared as text.
        assertEquals(List.of("Ann"), names("EQ:CITY:Longview"));
        assertEquals("string", new NodeFilter().parseType("EQ:CITY:Longview"));
    }

    @Test
    void invalidFilterIsLeftOut() throws Exception {
        // An unknown operator produces no filter at all.
        assertEquals(0, new NodeFilterCollection("XX:NAME:Bob").size());
        assertEquals(List.of("Bob"), names("XX:NAME:Ann&&EQ:NAME:Bob"));
        // XX is dropped, and Bob alone comes back. Ann (30, Longview) is left out, so the
        // remaining two filters are joined by AND rather than by ||.
        assertEquals(List.of("Bob"), names("GE:AGE:30:int||XX:NAME:Ann&&EQ:CITY:Austin"));
    }

    @Test
    void filterReadsTheSameOnEveryQuery() throws Exception {
        // The same stored filter must give a working query again on a second select.
        People cid = new People().where("IS:AGE:null");
        inContext(() -> cid.select());
        assertTrue(inContext(() -> cid.select()).getQuerySuccess(), cid.getErrorLogs());
    }
}
