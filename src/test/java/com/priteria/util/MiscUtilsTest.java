/*
 * Checks MiscUtils.toCsv on a JSON array of records, with and without a key list, and on a single
 * map.
 */
package com.priteria.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

class MiscUtilsTest {

    /**
     * The first record has a comma and quotes in its values. The second has no NOTE and a decimal
     * QTY.
     */
    private static final JSONArray DATA = new JSONArray("[{\"NAME\":\"Smith, Ann\",\"NOTE\":\"say \\\"hi\\\"\",\"QTY\":5},{\"NAME\":\"Bob\",\"QTY\":2.5}]");

    @Test
    void recordsWithGivenKeysQuotingNumbersAndMissingKeys() {
        // The header follows the given key order. A field with a comma or quote is quoted, with
        // inner quotes doubled. Numbers stay unquoted, and a missing key gives an empty field.
        assertEquals("NAME,QTY,NOTE\n\"Smith, Ann\",5,\"say \"\"hi\"\"\"\nBob,2.5,\n",
                MiscUtils.toCsv(DATA, new JSONArray("[\"NAME\",\"QTY\",\"NOTE\"]")));
    }

    @Test
    void recordsWithTheFirstRecordsNames() {
        // Without keys, the header comes from the first record's three names, and an empty key
        // array gives the same output.
        String csv = MiscUtils.toCsv(DATA);
        assertEquals(3, csv.split("\n")[0].split(",").length);
        assertEquals(csv, MiscUtils.toCsv(DATA, new JSONArray()));
    }

    @Test
    void emptyDataGivesNothing() {
        assertEquals("", MiscUtils.toCsv(new JSONArray()));
        assertEquals("", MiscUtils.toCsv(new JSONArray(), new JSONArray("[\"NAME\"]")));
    }

    @Test
    void mapGivesAHeaderAndOneRow() {
        // LinkedHashMap keeps the insertion order for the header, and the null NOTE becomes an
        // empty field.
        LinkedHashMap<String, Object> row = new LinkedHashMap<>();
        row.put("NAME", "Smith, Ann");
        row.put("QTY", 5);
        row.put("NOTE", null);
        assertEquals("NAME,QTY,NOTE\n\"Smith, Ann\",5,\n", MiscUtils.toCsv(row));
    }
}
