/*
 * Builds SQLWhere conditions, wraps them in SQLGroup lists and runs them through Gadgets.Load,
 * which returns all matches in ROID order, or through Gadget.Load, which keeps the first match.
 * Each result is compared by row name. The table is built once because no test here writes to it.
 * refusedInputs checks that column, sort and format text that could alter the statement is
 * rejected with a descriptive Result.
 */
package com.priteria.core;

import static com.priteria.WebAppFixture.inContext;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priteria.core.SQLEnum.SQLGroupOperator;
import com.priteria.core.SQLEnum.SQLWhereDataType;
import com.priteria.core.SQLEnum.SQLWhereOperator;
import com.priteria.core.SQLEnum.SQLWhereType;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Where groups on ObjectBaseCollection.Load and ObjectBase.Load(groups). */
class SQLWhereGroupsTest {

    /**
     * This runs once rather than before each test, because every test only reads. JUnit requires a
     * BeforeAll method to be static.
     */
    @BeforeAll
    static void table() throws Exception {
        Gadget.createTable();
    }

    /**
     * Builds a condition joined by AND. format is the date pattern applied to DATE, DATETIME and
     * TIMESTAMP values.
     */
    private static SQLWhere w(String col, String op, String type, String value, String format) {
        return new SQLWhere(col, SQLWhereOperator.valueOf(op), SQLWhereDataType.valueOf(type), SQLWhereType.AND, value, format);
    }

    private static SQLWhere w(String col, String op, String type, String value) {
        return new SQLWhere(col, SQLWhereOperator.valueOf(op), SQLWhereDataType.valueOf(type), SQLWhereType.AND, value);
    }

    private static ArrayList<SQLGroup> groups(SQLGroup... groups) {
        return new ArrayList<>(List.of(groups));
    }

    /**
     * Rows are sorted by ROID ascending, so the expected name lists are in key order. A failed
     * Load fails the test with its Description.
     */
    private static List<String> names(ArrayList<SQLGroup> groups) throws Exception {
        Gadgets c = new Gadgets();
        Result res = inContext(() -> c.Load(new String[]{"ROID"}, new String[]{"ASC"}, groups));
        c.killDb();
        assertTrue(res.IsSuccess, res.Description);
        return c._COLLECTION.stream().map(g -> ((Gadget) g).getName()).collect(Collectors.toList());
    }

    /**
     * Wraps one condition in a single AND group.
     */
    private static List<String> names(SQLWhere where) throws Exception {
        return names(groups(new SQLGroup(SQLGroupOperator.AND, where)));
    }

    /** The name of the row that ObjectBase.Load(groups) loads, "" when none. */
    private static String first(SQLWhere where) throws Exception {
        Gadget g = new Gadget();
        Result res = inContext(() -> g.Load(groups(new SQLGroup(SQLGroupOperator.AND, where))));
        g.killDb();
        assertTrue(res.IsSuccess, res.Description);
        return g.getName();
    }

    @Test
    void equalAndNotEqual() throws Exception {
        // STRING EQUAL ignores case, so "beta" and "BETA" both match Beta. A date value is read
        // through its format pattern, so the same day written as DD/MM/YYYY also matches.
        assertEquals(List.of("Beta"), names(w("NAME", "EQUAL", "STRING", "beta")));
        assertEquals(List.of("Alpha"), names(w("QTY", "EQUAL", "INTEGER", "5")));
        assertEquals(List.of("Alpha"), names(w("MADE", "EQUAL", "DATE", "2020-01-02", "YYYY-MM-DD")));
        assertEquals(List.of("Beta"), names(w("MADE", "EQUAL", "DATETIME", "04/03/2021", "DD/MM/YYYY")));
        assertEquals(List.of("Alpha", "Gamma"), names(w("NAME", "NOTEQUAL", "STRING", "beta")));
        assertEquals("Beta", first(w("NAME", "EQUAL", "STRING", "BETA")));
        assertEquals("Beta", first(w("NAME", "NOTEQUAL", "STRING", "alpha")));
        // ISNOTNULLANDEMPTY takes no value. On NAME, first keeps Alpha, the lowest ROID. On
        // ACTIVE, Gamma is excluded.
        assertEquals("Alpha", first(w("NAME", "ISNOTNULLANDEMPTY", "STRING", null)));
        assertEquals(List.of("Alpha", "Beta"), names(w("ACTIVE", "ISNOTNULLANDEMPTY", "STRING", null)));
    }

    @Test
    void likeInAndNotIn() throws Exception {
        // LIKE also ignores case, and IN and NOTIN take comma-separated values. NOTIN 5 on QTY
        // leaves out Gamma, whose QTY is null.
        assertEquals(List.of("Alpha"), names(w("NAME", "LIKE", "STRING", "al%")));
        assertEquals(List.of("Alpha", "Gamma"), names(w("NAME", "IN", "STRING", "ALPHA,GAMMA")));
        assertEquals(List.of("Beta", "Gamma"), names(w("NAME", "NOTIN", "STRING", "ALPHA")));
        assertEquals(List.of("Beta"), names(w("QTY", "NOTIN", "INTEGER", "5")));
    }

    @Test
    void inWithMoreThanAThousandValues() throws Exception {
        // The first list has 2000 values (1 to 2000) and covers QTY 5 and 7. The second has 2495
        // values (6 to 2500) and covers only 7.
        String upTo2000 = IntStream.rangeClosed(1, 2000).mapToObj(String::valueOf).collect(Collectors.joining(","));
        String upTo2500 = IntStream.rangeClosed(6, 2500).mapToObj(String::valueOf).collect(Collectors.joining(","));
        assertEquals(List.of("Alpha", "Beta"), names(w("QTY", "IN", "INTEGER", upTo2000)));
        assertEquals(List.of("Beta"), names(w("QTY", "IN", "INTEGER", upTo2500)));
        assertEquals("Alpha", first(w("QTY", "IN", "INTEGER", upTo2000)));
    }

    @Test
    void betweenPerDataType() throws Exception {
        // BETWEEN splits its value at the comma into two bounds. a,c takes Alpha and Beta but not
        // Gamma. sysdate is accepted as an upper bound.
        assertEquals(List.of("Alpha", "Beta"), names(w("NAME", "BETWEEN", "STRING", "a,c")));
        assertEquals(List.of("Alpha"), names(w("QTY", "BETWEEN", "INTEGER", "1,6")));
        assertEquals(List.of("Beta"), names(w("PRICE", "BETWEEN", "DOUBLE", "3,4")));
        assertEquals(List.of("Beta"), names(w("PRICE", "BETWEEN", "FLOAT", "3,4")));
        assertEquals(List.of("Alpha"), names(w("MADE", "BETWEEN", "DATE", "2020-01-01,2020-12-31", "YYYY-MM-DD")));
        assertEquals(List.of("Beta"), names(w("MADE", "BETWEEN", "DATETIME", "2021-01-01,sysdate", "YYYY-MM-DD")));
        assertEquals(List.of("Alpha"), names(w("SEEN", "BETWEEN", "TIMESTAMP", "2020-01-02 09:00,2020-01-02 11:00", "YYYY-MM-DD HH24:MI")));
        assertEquals("Beta", first(w("NAME", "BETWEEN", "STRING", "b,c")));
        assertEquals("Beta", first(w("SEEN", "BETWEEN", "TIMESTAMP", "2021-01-01,sysdate", "YYYY-MM-DD")));
    }

    @Test
    void nullAndRangeOperators() throws Exception {
        // ISNULL and ISNOTNULL take a null value. The range operators compare against QTY 5 and 7,
        // and Gamma's null QTY never matches them.
        assertEquals(List.of("Gamma"), names(w("QTY", "ISNULL", "INTEGER", null)));
        assertEquals(List.of("Alpha", "Beta"), names(w("QTY", "ISNOTNULL", "INTEGER", null)));
        assertEquals(List.of("Beta"), names(w("QTY", "GREATERTHAN", "INTEGER", "5")));
        assertEquals(List.of("Alpha", "Beta"), names(w("QTY", "GREATERTHANEQUAL", "INTEGER", "5")));
        assertEquals(List.of("Alpha"), names(w("QTY", "LESSTHAN", "INTEGER", "7")));
        assertEquals(List.of("Alpha", "Beta"), names(w("QTY", "LESSTHANEQUAL", "INTEGER", "7")));
        // sysdate works without a format pattern.
        assertEquals(List.of("Alpha", "Beta"), names(w("MADE", "LESSTHAN", "DATE", "sysdate")));
        assertEquals(List.of("Beta"), names(w("MADE", "GREATERTHANEQUAL", "DATE", "04/03/2021", "DD/MM/YYYY")));
    }

    @Test
    void groupsJoinedByAndAndOr() throws Exception {
        // A group's operator joins it to the groups before it. alpha OR (QTY null) gives Alpha and
        // Gamma, while alpha AND QTY 7 gives nothing.
        SQLGroup alpha = new SQLGroup(SQLGroupOperator.AND, w("NAME", "EQUAL", "STRING", "alpha"));
        assertEquals(List.of("Alpha", "Gamma"), names(groups(alpha, new SQLGroup(SQLGroupOperator.OR, w("QTY", "ISNULL", "INTEGER", null)))));
        assertEquals(List.of(), names(groups(alpha, new SQLGroup(SQLGroupOperator.AND, w("QTY", "EQUAL", "INTEGER", "7")))));
        SQLGroup either = new SQLGroup(SQLGroupOperator.AND, w("QTY", "EQUAL", "INTEGER", "7"));
        // Within one group, each SQLWhereType joins a condition to the one before, so QTY 7 OR
        // name gamma gives Beta and Gamma.
        either.Add(new SQLWhere("NAME", SQLWhereOperator.EQUAL, SQLWhereDataType.STRING, SQLWhereType.OR, "gamma"));
        assertEquals(List.of("Beta", "Gamma"), names(groups(either)));
    }

    @Test
    void refusedInputs() {
        // These calls run without inContext and still come back as Results. A column containing a
        // parenthesis and OR, a sort or order with ; or --, and a format with a quote are each
        // refused.
        Gadgets c = new Gadgets();
        assertEquals("Invalid column for GADGETS", c.Load(groups(new SQLGroup(SQLGroupOperator.AND, w("NAME) OR (1=1", "EQUAL", "STRING", "x")))).Description);
        assertEquals("Invalid sort for GADGETS", c.Load("NAME; DROP TABLE GADGETS", "ASC").Description);
        assertEquals("Invalid sort for GADGETS", c.Load("NAME", "ASC; --").Description);
        assertEquals("Invalid format for GADGETS", c.Load(groups(new SQLGroup(SQLGroupOperator.AND, w("MADE", "EQUAL", "DATE", "x", "YYYY')--")))).Description);
    }
}
