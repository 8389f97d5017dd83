/*
 * Points LogUtils at a fresh directory, writes two log entries and one error, then reads back that
 * day's _logs.log and _errors.log files. The path is restored in finally so that later tests log
 * to the fixture's LOG_DIR again.
 */
package com.priteria.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priteria.WebAppFixture;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

class LogUtilsTest {

    @Test
    void logAndErrorlogAppendToTheDaysFiles() throws Exception {
        // nanoTime gives each run its own directory, so no entries are left over from an earlier
        // run.
        Path dir = Path.of("target", "log-test-" + System.nanoTime());
        String day = new SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
        try {
            LogUtils.setPath(dir.toString());
            LogUtils.log("first");
            LogUtils.log("second");
            LogUtils.errorlog("broken");
        } finally {
            LogUtils.setPath(WebAppFixture.LOG_DIR.toString());
        }
        String logs = Files.readString(dir.resolve(day + "_logs.log"));
        // Each entry starts with a newline, so two entries split into three pieces with an empty
        // first one; minus one gives 2.
        assertEquals(2, logs.split("\n").length - 1, logs);
        // Each entry is a date, a time, " - " and the message.
        assertTrue(logs.matches("(?s)\n\\d{4}-\\d\\d-\\d\\d [0-9:.]+ - first\n.* - second"), logs);
        assertTrue(Files.readString(dir.resolve(day + "_errors.log")).endsWith(" - broken"));
    }
}
