/*
 * Builds Oracle-style dictionary views over H2's information schema so that NodeUtils.buildClass
 * can read table SHOP_ITEMS. It runs buildClass and checks the four source files written to disk:
 * base class, concrete class, base collection and collection. The shared OracleUrls.CHARLIEDEMS
 * value is replaced for the call and restored in finally. toCamelCase is tested separately.
 */
package com.priteria.util;

import static com.priteria.WebAppFixture.inContext;
import static com.priteria.WebAppFixture.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priteria.jdbc.OracleUtil;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class NodeUtilsTest {

    /** Oracle's column dictionary, as views over H2's information schema. */
    private static void oracleDictionary() throws Exception {
        // The views rename H2 types to Oracle ones: CHARACTER VARYING becomes VARCHAR2, NUMERIC
        // becomes NUMBER, TIMESTAMP with precision 0 becomes DATE and other TIMESTAMPs become
        // TIMESTAMP(n). A PRIMARY KEY constraint becomes 'P'. The table mixes NUMBER sizes, CHAR
        // and TIMESTAMP(3) so that each type mapping below is reached.
        sql("DROP TABLE IF EXISTS SHOP_ITEMS",
            "CREATE TABLE SHOP_ITEMS (ID NUMBER(12) PRIMARY KEY, NAME VARCHAR2(50), QTY NUMBER(5), PRICE NUMBER(8,2), MADE DATE, SEEN TIMESTAMP,"
                + " BIG NUMBER(10), CODE CHAR(2), STAMP TIMESTAMP(3))",
            "CREATE OR REPLACE VIEW USER_TAB_COLS AS SELECT TABLE_NAME, COLUMN_NAME,"
                + " CASE WHEN DATA_TYPE = 'CHARACTER VARYING' THEN 'VARCHAR2' WHEN DATA_TYPE = 'NUMERIC' THEN 'NUMBER'"
                + " WHEN DATA_TYPE = 'TIMESTAMP' AND DATETIME_PRECISION = 0 THEN 'DATE' WHEN DATA_TYPE = 'TIMESTAMP' THEN 'TIMESTAMP(' || DATETIME_PRECISION || ')'"
                + " ELSE DATA_TYPE END AS DATA_TYPE, NUMERIC_SCALE AS DATA_SCALE, NUMERIC_PRECISION AS DATA_PRECISION"
                + " FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'PUBLIC'",
            "CREATE OR REPLACE VIEW USER_CONSTRAINTS AS SELECT CONSTRAINT_NAME, CONSTRAINT_SCHEMA AS OWNER,"
                + " CASE WHEN CONSTRAINT_TYPE = 'PRIMARY KEY' THEN 'P' ELSE CONSTRAINT_TYPE END AS CONSTRAINT_TYPE"
                + " FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS",
            "CREATE OR REPLACE VIEW USER_CONS_COLUMNS AS SELECT CONSTRAINT_NAME, CONSTRAINT_SCHEMA AS OWNER, TABLE_NAME, COLUMN_NAME"
                + " FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE");
    }

    @Test
    void buildClassWritesTheFourClasses() throws Exception {
        // The views and table are recreated before buildClass reads them.
        oracleDictionary();
        String url = OracleUtil.OracleUrls.CHARLIEDEMS;
        // The static is changed only for the call and put back in finally, so other tests see the
        // old value.
        OracleUtil.OracleUrls.CHARLIEDEMS = "jdbc:oracle:thin:@//localhost:1/XE";
        try {
            inContext(() -> {
                NodeUtils.buildClass("SHOP_ITEMS");
                return null;
            });
        } finally {
            OracleUtil.OracleUrls.CHARLIEDEMS = url;
        }
        // buildClass writes under C:/tmp/business, with both base classes in its base subfolder.
        Path dir = Path.of("C:/tmp/business");
        String base = Files.readString(dir.resolve("base/ShopItemsBase.java"));
        assertTrue(base.startsWith("//BASE\npackage com.priteria.business.object.base;"), base);
        assertTrue(base.contains("public class ShopItemsBase<T extends Node> extends Node<T>"));
        // The builder chain must come out with these exact tabs and line breaks.
        assertTrue(base.contains("\t\t.setTable(\"SHOP_ITEMS\")\n\t\t.addPrimaryColumns(\"ID\")\n\t\t.resetDirtyProperties();"), base);
        // NUMBER(12) ID and NUMBER(10) BIG both map to long, NUMBER(5) QTY maps to int, and
        // NUMBER(8,2) PRICE maps to double.
        assertTrue(base.contains("public T setId(long l){set(\"ID\",l);return (T)this;}"), base);
        assertTrue(base.contains("public T setQty(int i){set(\"QTY\",i);return (T)this;}"));
        assertTrue(base.contains("public double getPrice(){return getDouble(\"PRICE\");}"));
        assertTrue(base.contains("public T setName(String s){set(\"NAME\",s);return (T)this;}"));
        // The DATE column gets a java.sql.Date getter, while TIMESTAMP and TIMESTAMP(3) get
        // Timestamp setters. CHAR(2) maps to String like VARCHAR2.
        assertTrue(base.contains("public java.sql.Date getMade(){return getDate(\"MADE\");}"));
        assertTrue(base.contains("public T setSeen(java.sql.Timestamp t){set(\"SEEN\",t);return (T)this;}"));
        assertTrue(base.contains("public T setBig(long l){set(\"BIG\",l);return (T)this;}"), base);
        assertTrue(base.contains("public T setCode(String s){set(\"CODE\",s);return (T)this;}"));
        assertTrue(base.contains("public T setStamp(java.sql.Timestamp t){set(\"STAMP\",t);return (T)this;}"));
        // The concrete class passes itself as T, so the base's setters return ShopItems.
        assertTrue(Files.readString(dir.resolve("ShopItems.java")).contains("public class ShopItems extends ShopItemsBase<ShopItems>"));
        String collection = Files.readString(dir.resolve("base/ShopItemsBaseCollection.java"));
        assertTrue(collection.contains("public class ShopItemsBaseCollection<T extends NodeCollection> extends NodeCollection<T>"));
        // The base collection's getInstance creates the concrete ShopItems.
        assertTrue(collection.contains("public ShopItems getInstance() {return new ShopItems();}"));
        assertTrue(Files.readString(dir.resolve("ShopItemsCollection.java"))
                .contains("public class ShopItemsCollection extends ShopItemsBaseCollection<ShopItemsCollection>"));
    }

    @Test
    void toCamelCase() {
        // Splits on the given separator and capitalises each part with the rest lower case, so
        // ORDER_LINE becomes OrderLine. The one-argument form splits on spaces, so "big table"
        // becomes BigTable.
        assertEquals("OrderLine", NodeUtils.toCamelCase("ORDER_LINE", "_"));
        assertEquals("Double", NodeUtils.toCamelCase("double"));
        assertEquals("BigTable", NodeUtils.toCamelCase("big table"));
    }
}
