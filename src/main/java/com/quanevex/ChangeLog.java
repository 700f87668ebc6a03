package com.quanevex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/** The changes a verify makes to the reference set, appended to a log file. */
public class ChangeLog {
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final Path file;
    // Entries wait here until flush(), so the file is written once, after the transaction.
    private final List<String> entries = new ArrayList<>();

    public ChangeLog(Path file) {
        this.file = file;
    }

    public void removed(String path) {
        entries.add(LocalDateTime.now().format(TIME) + " REMOVED " + path);
    }

    public void added(String path) {
        entries.add(LocalDateTime.now().format(TIME) + " ADDED " + path);
    }

    /** Appends the waiting entries to the file, one line each. */
    public void flush() throws IOException {
        Files.write(file, entries, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        entries.clear();
    }
}
