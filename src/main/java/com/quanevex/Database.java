package com.quanevex;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The reference set: every registered file with its SHA-256, and the
 *  registered folders, in one SQLite file. */
public class Database {

    /** A unit of work that runs inside one transaction. */
    @FunctionalInterface
    public interface Work {
        void run() throws Exception;
    }

    // The one connection. The app only uses it while holding its own lock.
    private final Connection conn;

    public Database(String file) throws SQLException {
        conn = DriverManager.getConnection("jdbc:sqlite:" + file);
        try (Statement st = conn.createStatement()) {
            st.executeUpdate("CREATE TABLE IF NOT EXISTS files (path TEXT PRIMARY KEY,"
                    + " name TEXT NOT NULL, hash TEXT NOT NULL)");
            st.executeUpdate("CREATE INDEX IF NOT EXISTS files_hash ON files(hash)");
            st.executeUpdate("CREATE INDEX IF NOT EXISTS files_name ON files(name)");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS folders (path TEXT PRIMARY KEY)");
        }
    }

    public List<String> allPaths() throws SQLException {
        return strings("SELECT path FROM files ORDER BY path");
    }

    public List<String> allFolders() throws SQLException {
        return strings("SELECT path FROM folders ORDER BY path");
    }

    public boolean pathExists(String path) throws SQLException {
        return hashForPath(path) != null;
    }

    /** The stored checksum of a path, or null when the path is not stored. */
    public String hashForPath(String path) throws SQLException {
        List<String> hashes = strings("SELECT hash FROM files WHERE path = ?", path);
        return hashes.isEmpty() ? null : hashes.get(0);
    }

    /** Returns true only when a new row was added; a stored path is left as it is. */
    public boolean insertFile(String path, String name, String hash) throws SQLException {
        return update("INSERT OR IGNORE INTO files (path, name, hash) VALUES (?, ?, ?)",
                path, name, hash) == 1;
    }

    public void insertFolder(String path) throws SQLException {
        update("INSERT OR IGNORE INTO folders (path) VALUES (?)", path);
    }

    public void deleteFolder(String path) throws SQLException {
        update("DELETE FROM folders WHERE path = ?", path);
    }

    public void deleteByPath(String path) throws SQLException {
        update("DELETE FROM files WHERE path = ?", path);
    }

    public List<String> pathsForHash(String hash) throws SQLException {
        return strings("SELECT path FROM files WHERE hash = ? ORDER BY path", hash);
    }

    public List<String> pathsForName(String name) throws SQLException {
        return strings("SELECT path FROM files WHERE name = ? ORDER BY path", name);
    }

    /** Paths whose file name contains the term, ignoring case. */
    public List<String> searchByName(String term) throws SQLException {
        // instr() rather than LIKE, so a '_' or '%' in the term is matched as itself.
        return strings("SELECT path FROM files WHERE instr(lower(name), lower(?)) > 0"
                + " ORDER BY path", term);
    }

    /** Paths inside a folder, at any depth. */
    public List<String> pathsUnder(String folder, String sep) throws SQLException {
        // A plain prefix comparison, so "/a/b" does not take "/a/bc/x" and no character of the
        // folder's name acts as a wildcard.
        String prefix = folder + sep;
        return strings("SELECT path FROM files WHERE substr(path, 1, length(?)) = ?"
                + " ORDER BY path", prefix, prefix);
    }

    /** Hash to paths, for every hash stored under two or more paths. Empty
     *  files all share one hash and are never duplicates, so it is left out. */
    public Map<String, List<String>> duplicateGroups() throws SQLException {
        Map<String, List<String>> groups = new LinkedHashMap<>();
        try (PreparedStatement ps = prepare("SELECT hash, path FROM files WHERE hash IN"
                + " (SELECT hash FROM files WHERE hash <> ? GROUP BY hash HAVING COUNT(*) > 1)"
                + " ORDER BY hash, path", DiskFileMonitorApp.EMPTY_SHA256);
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                groups.computeIfAbsent(rs.getString(1), k -> new ArrayList<>())
                        .add(rs.getString(2));
            }
        }
        return groups;
    }

    /** Commits when the work returns; rolls back and rethrows when it throws. */
    public void inTransaction(Work work) throws Exception {
        conn.setAutoCommit(false);
        try {
            work.run();
            conn.commit();
        } catch (Exception e) {
            conn.rollback();
            throw e;
        } finally {
            conn.setAutoCommit(true);
        }
    }

    public void close() {
        try {
            conn.close();
        } catch (SQLException e) {
            System.err.println("Could not close the database: " + e.getMessage());
        }
    }

    private PreparedStatement prepare(String sql, String... args) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) {
            ps.setString(i + 1, args[i]);
        }
        return ps;
    }

    private int update(String sql, String... args) throws SQLException {
        try (PreparedStatement ps = prepare(sql, args)) {
            return ps.executeUpdate();
        }
    }

    /** The first column of every row that the query returns. */
    private List<String> strings(String sql, String... args) throws SQLException {
        List<String> out = new ArrayList<>();
        try (PreparedStatement ps = prepare(sql, args); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                out.add(rs.getString(1));
            }
        }
        return out;
    }
}
