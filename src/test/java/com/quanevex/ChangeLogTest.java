/*
 * Checks that ChangeLog keeps nothing between flushes: two flushes on one instance leave exactly
 * two lines in the file, with the first in date, time, action and path form.
 */
package com.quanevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChangeLogTest {
    @Test
    void aSecondFlushAppendsAfterTheLinesThere(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("log.txt");
        ChangeLog log = new ChangeLog(file);
        log.removed("/gone");
        log.flush();
        log.added("/new");
        log.flush();
        List<String> lines = Files.readAllLines(file);
        // Two lines, not three, because flush clears its waiting entries, so the second flush
        // appends only the ADDED line.
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).matches(
                "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d REMOVED /gone"), lines.get(0));
        assertTrue(lines.get(1).endsWith(" ADDED /new"));
    }
}
