/*
 * Checks that the SQLUtils parsers turn text into java.sql date, time and timestamp values using a
 * given pattern, and return null for text that does not fit it. It also checks that toJSON renders
 * a result set as a "result" array of row objects whose values are all strings. The JSON tests get
 * their database connection inside WebAppFixture.inContext.
 */
package com.priteria.util;

import static com.priteria.WebAppFixture.inContext;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priteria.common.DBConnection;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Time;
import java.sql.Timestamp;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SQLUtilsTest {

    @Test
    void parseGoodAndBadText() {
        // The pattern reads "06/05/2024" as day 6 of month 5, which is why it equals the ISO date
        // 2024-05-06.
        assertEquals(Date.valueOf("2024-05-06"), SQLUtils.parseDate("06/05/2024", "dd/MM/yyyy"));
        // The pattern has no seconds field, so the seconds default to zero and the result is
        // 13:45:00.
        assertEquals(Time.valueOf("13:45:00"), SQLUtils.parseTime("13:45", "HH:mm"));
        assertEquals(Timestamp.valueOf("2024-05-06 13:45:10"), SQLUtils.parseTimestamp("2024-05-06 13:45:10", "yyyy-MM-dd HH:mm:ss"));
        assertNull(SQLUtils.parseDate("tomorrow", "dd/MM/yyyy"));
        assertNull(SQLUtils.parseTime("noon", "HH:mm"));
        // An empty string gives null, just like unparsable text.
        assertNull(SQLUtils.parseTimestamp("", "yyyy-MM-dd HH:mm:ss"));
    }

    @Test
    void resultSetToJsonWithNullAndEmptyAsEmpty() throws Exception {
        String json = inContext(() -> {
            // The query returns two rows ordered by ID: Ann with a NULL NOTE and Bob with an
            // empty-string NOTE.
            try (Connection conn = DBConnection.fetchConnection();
                 ResultSet rs = conn.createStatement().executeQuery(
                         "SELECT 1 AS ID, 'Ann' AS NAME, CAST(NULL AS VARCHAR2(5)) AS NOTE FROM DUAL UNION ALL SELECT 2, 'Bob', '' FROM DUAL ORDER BY 1")) {
                return SQLUtils.toJSON(rs);
            }
        });
        // The numeric ID is expected as the string "1", and both the NULL and the empty NOTE come
        // out as "". similar() ignores key order.
        JSONObject expected = new JSONObject("{\"result\":[{\"ID\":\"1\",\"NAME\":\"Ann\",\"NOTE\":\"\"},{\"ID\":\"2\",\"NAME\":\"Bob\",\"NOTE\":\"\"}]}");
        assertTrue(expected.similar(new JSONObject(json)), json);
    }

    @Test
    void resultSetToJsonFailureGivesEmptyObject() throws Exception {
        // The result set is closed explicitly and its connection closes when the try ends, so
        // toJSON receives an unusable result set.
        ResultSet closed = inContext(() -> {
            try (Connection conn = DBConnection.fetchConnection()) {
                ResultSet rs = conn.createStatement().executeQuery("SELECT 1 FROM DUAL");
                rs.close();
                return rs;
            }
        });
        // When reading fails, toJSON returns "{}" instead of throwing.
        assertEquals("{}", SQLUtils.toJSON(closed));
    }
}
