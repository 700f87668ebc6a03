/*
 * Tests Database against a fresh SQLite file in a JUnit temporary folder, opened before and closed
 * after each test, covering insert-or-ignore, folder prefix matching, duplicate grouping and
 * rollback of a failing transaction.
 */
package com.quanevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabaseTest {
    @TempDir
    Path dir;
    private Database db;

    @BeforeEach
    void open() throws Exception {
        db = new Database(dir.resolve("test.db").toString());
    }

    @AfterEach
    void close() {
        db.close();
    }

    @Test
    void insertFileTellsWhetherARowWasAdded() throws Exception {
        assertTrue(db.insertFile("/a/x", "x", "h1"));
        // The second insert of the same path returns false and leaves the stored hash h1 in place,
        // not h2.
        assertFalse(db.insertFile("/a/x", "x", "h2"));
        assertEquals("h1", db.hashForPath("/a/x"));
    }

    @Test
    void pathsUnderStopsAtTheFolderBoundary() throws Exception {
        db.insertFile("/a/b/x", "x", "1");
        db.insertFile("/a/b/c/y", "y", "2");
        db.insertFile("/a/bc/z", "z", "3");
        db.insertFile("/a_b/w", "w", "4");
        // "/a/bc/z" starts with "/a/b" but not with "/a/b/", so it stays out; paths come sorted,
        // so "/a/b/c/y" ("c" before "x") comes first.
        assertEquals(List.of("/a/b/c/y", "/a/b/x"), db.pathsUnder("/a/b", "/"));
        assertEquals(List.of("/a_b/w"), db.pathsUnder("/a_b", "/"));
        // "_" and "%" are matched as themselves: "/a_b" finds only its own file and "/a%" finds
        // nothing.
        assertEquals(List.of(), db.pathsUnder("/a%", "/"));
    }

    @Test
    void duplicateGroupsLeaveOutEmptyAndSingleFiles() throws Exception {
        db.insertFile("/1", "1", "same");
        db.insertFile("/2", "2", "same");
        db.insertFile("/3", "3", "single");
        db.insertFile("/e1", "e1", DiskFileMonitorApp.EMPTY_SHA256);
        db.insertFile("/e2", "e2", DiskFileMonitorApp.EMPTY_SHA256);
        // The empty-file hash appears twice but is excluded, and "single" has one path, so only
        // the "same" group remains.
        assertEquals(Map.of("same", List.of("/1", "/2")), db.duplicateGroups());
    }

    @Test
    void aThrowingTransactionIsRolledBack() throws Exception {
        Exception thrown = new Exception("stop");
        assertEquals(thrown, assertThrows(Exception.class, () -> db.inTransaction(() -> {
            db.insertFile("/x", "x", "1");
            throw thrown;
        })));
        // The row inserted before the throw is gone, and a later transaction on the same
        // connection still commits.
        assertFalse(db.pathExists("/x"));
        db.inTransaction(() -> db.insertFile("/y", "y", "2"));
        assertTrue(db.pathExists("/y"));
    }
}
