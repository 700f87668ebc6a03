/*
 * Drives DiskFileMonitorApp through TestFX on its real JavaFX window, after deleting the app's
 * database and log in the user's home folder so each launch starts empty. Each test writes files
 * into a JUnit temporary folder, hands them to the left (reference) or right (candidate) tree
 * through a synthetic drop, then waits for a status label to show an exact text before checking
 * tree items, files on disk, the clipboard or the log. The app's private fields are read by
 * reflection using their names as strings, so renaming fields such as statusBar, leftTree or
 * rightChecksum breaks these tests. Every wait polls for up to 15 seconds, then lets pending FX
 * events run.
 */
package com.quanevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import com.sun.javafx.tk.TKClipboard;
import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.TransferMode;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import com.quanevex.PathTree.PathNode;
import com.quanevex.PathTree.Status;

/** Runs each job of the program through the real window, headless. */
class DiskFileMonitorAppTest {
    /**
     * The folder where the app keeps diskfilemonitor.db and log.txt; one test writes a database
     * here before launch and the app loads it.
     */
    private static final Path APP_DIR =
            Path.of(System.getProperty("user.home"), ".diskfilemonitor");

    @TempDir
    Path dir;
    private final FxRobot robot = new FxRobot();
    private DiskFileMonitorApp app;

    @BeforeEach
    void freshHome() throws Exception {
        Files.createDirectories(APP_DIR);
        Files.deleteIfExists(APP_DIR.resolve("diskfilemonitor.db"));
        Files.deleteIfExists(APP_DIR.resolve("log.txt"));
        FxToolkit.registerPrimaryStage();
    }

    @AfterEach
    void close() throws Exception {
        // Windows are cleaned up first; app stays null in a test that fails before launching, so
        // the application cleanup is skipped then.
        FxToolkit.cleanupStages();
        if (app != null) {
            FxToolkit.cleanupApplication(app);
        }
    }

    @Test
    void startLoadsTheStoredPathsAsATree() throws Exception {
        // The database is written and closed before launch, so the app finds two stored paths when
        // it starts.
        Database db = new Database(APP_DIR.resolve("diskfilemonitor.db").toString());
        db.insertFile(dir.resolve("a/x.txt").toString(), "x.txt", "1");
        db.insertFile(dir.resolve("a/y.txt").toString(), "y.txt", "2");
        db.close();
        launch();
        assertEquals("Loaded 2 reference file(s).", text("statusBar"));
        TreeItem<PathNode> x = leaf("leftTree", dir.resolve("a/x.txt"));
        // Both files share one folder item, showing that the tree reuses an existing ancestor
        // instead of adding a second "a" row.
        assertEquals(dir.resolve("a").toString(), x.getParent().getValue().fullPath);
        assertEquals(x.getParent(), leaf("leftTree", dir.resolve("a/y.txt")).getParent());
        // With stored paths present, verify and self-check are enabled at start.
        assertFalse(this.<Button>field("verifyBtn").isDisabled());
        assertFalse(this.<Button>field("selfCheckBtn").isDisabled());
    }

    @Test
    void droppedFoldersAndFilesAreRegisteredOnce() throws Exception {
        launch();
        Path x = write("a/x.txt", "x");
        Path y = write("a/sub/y.txt", "y");
        Path z = write("z.txt", "z");
        drop("leftTree", dir.resolve("a"), z);
        await("statusBar", "Registered 3 new file(s).");
        // Folder a again plus y, which lies inside it: the collected files are x and y once each,
        // both already stored, so 0 new and 2 already registered; z is not part of this drop.
        drop("leftTree", dir.resolve("a"), y);
        await("statusBar", "Registered 0 new file(s). 2 already registered.");
        for (Path p : List.of(x, y, z)) {
            assertNotNull(leaf("leftTree", p), p.toString());
        }
    }

    @Test
    void checkClassesEachCandidate() throws Exception {
        checkSample();
        expandAll("rightTree");
        // Each candidate class must render in its own text color, so these five rows give five
        // distinct fills.
        Set<Object> fills = Arrays.stream(new String[] {
            "b.txt", "photo (1).jpg", "name.txt", "u.txt", "a.txt" })
                .map(name -> cell("rightTree", name).getTextFill())
                .collect(Collectors.toSet());
        assertEquals(5, fills.size());
        assertEquals(Status.DUPLICATE, status("cand/b.txt"));
        assertEquals(Status.DUPLICATE_IMAGE, status("cand/photo (1).jpg"));
        assertEquals(Status.SAME_NAME, status("cand/name.txt"));
        assertEquals(Status.UNIQUE, status("cand/u.txt"));
        // The empty candidate e.txt counts as unique even though ref/empty.txt holds the same
        // empty content.
        assertEquals(Status.UNIQUE, status("cand/e.txt"));
        // ref/a.txt was dropped on the candidate tree as well and is recognised as a reference
        // file itself.
        assertEquals(Status.REFERENCE, status("ref/a.txt"));
        for (String b : List.of("deleteBtn", "deleteImageBtn", "deleteNameBtn")) {
            assertFalse(this.<Button>field(b).isDisabled(), b);
        }
    }

    @Test
    void verifyFollowsTheDiskAndLogsIt() throws Exception {
        launch();
        Path gone = write("ref/gone.txt", "1");
        write("ref/kept.txt", "2");
        write("old/o.txt", "3");
        drop("leftTree", dir.resolve("ref"), dir.resolve("old"));
        await("statusBar", "Registered 3 new file(s).");
        // Three disk changes before Verify: a stored file deleted, a new file inside a registered
        // folder, and a whole registered folder removed with its file.
        Files.delete(gone);
        Path added = write("ref/new/added.txt", "4");
        Files.delete(dir.resolve("old/o.txt"));
        Files.delete(dir.resolve("old"));
        robot.clickOn("Verify");
        // Removed 2 counts gone.txt and o.txt, added 1 is new/added.txt found by rescanning ref,
        // and old is reported as a folder that no longer exists.
        await("statusBar", "Verify: removed 2 missing, added 1 new file(s)."
                + " 1 folder(s) no longer exist.");
        assertNull(leaf("leftTree", gone));
        assertNotNull(leaf("leftTree", added));
        // Verify writes log.txt in the app folder, one line per changed path, each ending in a
        // newline.
        String log = Files.readString(APP_DIR.resolve("log.txt"));
        assertTrue(log.contains(" REMOVED " + gone + "\n"), log);
        assertTrue(log.contains(" ADDED " + added + "\n"), log);
    }

    @Test
    void verifyFolderTouchesOnlyThatFolder() throws Exception {
        launch();
        Path a1 = write("a/1.txt", "1");
        write("a/2.txt", "2");
        Path b1 = write("b/1.txt", "3");
        drop("leftTree", dir.resolve("a"), dir.resolve("b"));
        await("statusBar", "Registered 3 new file(s).");
        // Files vanish in both a and b, but only folder a is verified, so b/1.txt must stay in the
        // tree while a/1.txt goes and a/3.txt comes.
        Files.delete(a1);
        Files.delete(b1);
        Path added = write("a/3.txt", "4");
        TreeCell<?> row = show("leftTree", dir.resolve("a/2.txt"));
        robot.rightClickOn(row);
        // Monocle never marks a click as the popup trigger, so the menu request that a desktop
        // sends for the right click is fired here.
        Point2D at = row.localToScreen(5, 5);
        robot.interact(() -> Event.fireEvent(row, new ContextMenuEvent(ContextMenuEvent
                .CONTEXT_MENU_REQUESTED, 5, 5, at.getX(), at.getY(), false, null)));
        // The context menu item names the folder of the clicked row, here a.
        robot.clickOn("Verify folder: a");
        await("statusBar", "Verified folder: removed 1 missing, added 1 new file(s).");
        assertNull(leaf("leftTree", a1));
        assertNotNull(leaf("leftTree", added));
        assertNotNull(leaf("leftTree", b1));
    }

    @Test
    void lookForDuplicatesMarksCopiesAndLinksThem() throws Exception {
        launch();
        Path one = write("r/one.txt", "same");
        Path two = write("r/two.txt", "same");
        // The two empty files share one hash but are not duplicates, so the group holds only
        // one.txt and two.txt, and e1.txt keeps status NONE.
        write("r/e1.txt", "");
        write("r/e2.txt", "");
        drop("leftTree", dir.resolve("r"));
        await("statusBar", "Registered 4 new file(s).");
        robot.clickOn("Look for duplicates");
        await("statusBar", "Found 2 duplicated file(s) in 1 group(s).");
        TreeItem<PathNode> item = leaf("leftTree", one);
        assertEquals(Status.DUPLICATE, item.getValue().status);
        assertEquals(Status.NONE, leaf("leftTree", dir.resolve("r/e1.txt")).getValue().status);
        // A duplicate's item has children labelled "Copy of " and the other path; clicking one
        // selects that file's own item in the same tree.
        robot.interact(() -> item.setExpanded(true));
        robot.clickOn(cell("leftTree", "Copy of " + two));
        assertTrue(selected("leftTree").isFile);
        assertEquals(two.toString(), selected("leftTree").fullPath);

        // Once two.txt is deleted and Verify removes it, one.txt has no partner, and a new search
        // resets its status to NONE.
        Files.delete(two);
        robot.clickOn("Verify");
        await("statusBar", "Verify: removed 1 missing, added 0 new file(s).");
        robot.clickOn("Look for duplicates");
        await("statusBar", "No duplicates found in the reference set.");
        assertEquals(Status.NONE, leaf("leftTree", one).getValue().status);
    }

    @Test
    void searchByNameAndByHash() throws Exception {
        launch();
        Path holiday = write("s/Holiday.jpg", "sun");
        write("s/notes.txt", "text");
        drop("leftTree", dir.resolve("s"));
        await("statusBar", "Registered 2 new file(s).");
        // Enter in the main search field opens a separate "Search results" window with its own
        // tree, status label and search field.
        robot.clickOn(".search-field").write("holi").type(KeyCode.ENTER);
        Window results = robot.window("Search results");
        Label count = robot.from(results.getScene().getRoot()).lookup(".status-bar").query();
        awaitText(count, "1 match(es) for \"holi\".");
        TreeView<PathNode> tree =
                robot.from(results.getScene().getRoot()).lookup(".tree-view").query();
        TreeItem<PathNode> hit = find(tree.getRoot(), holiday.toString());
        // A hit is flagged as a search match and its folder is expanded so the row is visible.
        assertTrue(hit.getValue().searchMatch && hit.getParent().isExpanded());

        TextField field = robot.from(results.getScene().getRoot()).lookup(".search-field").query();
        // The hex checksum typed in upper case is still found as a hash search, so hash matching
        // ignores case.
        String hash = FileUtils.sha256(holiday).toUpperCase();
        robot.interact(() -> field.setText(hash));
        robot.clickOn(field).type(KeyCode.ENTER);
        awaitText(count, "1 match(es) for hash.");
        // Escape closes the results window.
        robot.type(KeyCode.ESCAPE);
        assertFalse(results.isShowing());
    }

    @Test
    void anEmptySearchTermClearsTheResults() throws Exception {
        launch();
        write("s/notes.txt", "text");
        drop("leftTree", dir.resolve("s"));
        await("statusBar", "Registered 1 new file(s).");
        robot.clickOn(".search-field").write("notes").type(KeyCode.ENTER);
        Node root = robot.window("Search results").getScene().getRoot();
        Label count = robot.from(root).lookup(".status-bar").query();
        awaitText(count, "1 match(es) for \"notes\".");
        TextField field = robot.from(root).lookup(".search-field").query();
        // Clearing the field and pressing Enter shows the prompt and empties the tree instead of
        // listing matches.
        robot.interact(field::clear);
        robot.clickOn(field).type(KeyCode.ENTER);
        assertEquals("Type a term and press Enter.", count.getText());
        TreeView<?> tree = robot.from(root).lookup(".tree-view").query();
        assertTrue(tree.getRoot().getChildren().isEmpty());
    }

    @Test
    void selectingAFileShowsItsChecksumAndAClickCopiesIt() throws Exception {
        launch();
        Path left = write("l/left.txt", "left");
        Path right = write("r/right.txt", "right");
        drop("leftTree", left);
        await("statusBar", "Registered 1 new file(s).");
        drop("rightTree", right);
        // right.txt has content unlike the one reference file, so it is the single unique
        // candidate.
        await("rightStatus", "Checked: 0 duplicate(s), 0 same-image, 0 same-name,"
                + " 1 unique, 0 reference file(s).");
        robot.clickOn(show("leftTree", left));
        Label leftSum = field("leftChecksum");
        awaitText(leftSum, "SHA-256: " + FileUtils.sha256(left));
        // Clicking the label puts only the hex digits, without "SHA-256: ", on the system
        // clipboard; the clipboard is read on the FX thread through asyncFx.
        robot.clickOn(leftSum);
        assertEquals(FileUtils.sha256(left), WaitForAsyncUtils.asyncFx(
                () -> Clipboard.getSystemClipboard().getString()).get());
        robot.clickOn(show("rightTree", right));
        awaitText(field("rightChecksum"), "SHA-256: " + FileUtils.sha256(right));
    }

    @Test
    void selectingACandidateRevealsItsReference() throws Exception {
        checkSample();
        // Selecting a same-image candidate selects its matched reference on the left, here
        // ref/photo.jpg, whose image data matches while its metadata differs.
        robot.clickOn(show("rightTree", dir.resolve("cand/photo (1).jpg")));
        assertEquals(dir.resolve("ref/photo.jpg").toString(), selected("leftTree").fullPath);
        // A candidate that is itself a reference selects the same path on the left.
        robot.clickOn(show("rightTree", dir.resolve("ref/a.txt")));
        assertEquals(dir.resolve("ref/a.txt").toString(), selected("leftTree").fullPath);
    }

    @Test
    void deleteDuplicatesRemovesOnlyTheBlueFiles() throws Exception {
        checkSample();
        // Nothing is deleted until the confirmation dialog's OK is clicked.
        robot.clickOn("Delete duplicates").clickOn("OK");
        awaitGone(dir.resolve("cand/b.txt"));
        // Only the exact duplicate goes: its reference, the same-image candidate and the same-name
        // candidate all stay on disk.
        assertTrue(Files.exists(dir.resolve("ref/a.txt")));
        assertTrue(Files.exists(dir.resolve("cand/photo (1).jpg")));
        assertTrue(Files.exists(dir.resolve("cand/name.txt")));
        assertNull(leaf("rightTree", dir.resolve("cand/b.txt")));
    }

    @Test
    void aDuplicateWhoseReferenceIsGoneIsKept() throws Exception {
        checkSample();
        // The reference is deleted after the check, so at delete time the duplicate is kept and
        // reported as kept because its reference is missing.
        Files.delete(dir.resolve("ref/a.txt"));
        robot.clickOn("Delete duplicates").clickOn("OK");
        await("rightStatus", "Removed 0 duplicate file(s), 1 kept (reference file missing).");
        assertTrue(Files.exists(dir.resolve("cand/b.txt")));
    }

    @Test
    void deleteModifiedDuplicateImagesRemovesOnlyTheCyanFiles() throws Exception {
        checkSample();
        // Only the same-image candidate is removed; its reference and the exact duplicate stay.
        robot.clickOn("Delete duplicated modified images").clickOn("OK");
        awaitGone(dir.resolve("cand/photo (1).jpg"));
        assertTrue(Files.exists(dir.resolve("ref/photo.jpg")));
        assertTrue(Files.exists(dir.resolve("cand/b.txt")));
    }

    @Test
    void deleteFromMatchingNameNeedsTheAcknowledgement() throws Exception {
        checkSample();
        robot.clickOn("Delete from matching name");
        // OK is found by its text in the dialog and starts disabled until the acknowledgement box
        // is ticked.
        Button ok = robot.lookup(".button").match((Button b) -> "OK".equals(b.getText())).query();
        assertTrue(ok.isDisabled());
        robot.clickOn("I have checked these files one by one and want to delete them");
        robot.clickOn(ok);
        awaitGone(dir.resolve("cand/name.txt"));
        assertTrue(Files.exists(dir.resolve("ref/name.txt")));
        assertTrue(Files.exists(dir.resolve("cand/u.txt")));
    }

    @Test
    void doubleClickAsksTheFileManagerToShowTheFile() throws Exception {
        launch();
        Path file = write("f/shown.txt", "x");
        drop("leftTree", file);
        await("statusBar", "Registered 1 new file(s).");
        Path record = Path.of(System.getenv("DBUS_SEND_LOG"));
        Files.deleteIfExists(record);
        robot.doubleClickOn(show("leftTree", file));
        waitFor(() -> Files.exists(record)
                && Files.readString(record).contains("array:string:file://" + file));
    }

    @Test
    void closingCancelsTheWorkAndClosesTheDatabase() throws Exception {
        launch();
        // The database is taken before shutdown so it can be probed afterwards.
        Database db = field("db");
        FxToolkit.cleanupApplication(app);
        // Application cleanup shuts the executor down and closes the connection, so a query then
        // throws SQLException.
        assertTrue(this.<java.util.concurrent.ExecutorService>field("executor").isShutdown());
        assertThrows(java.sql.SQLException.class, db::allPaths);
    }

    // ---- helpers ----------------------------------------------------------

    /** Registers a reference folder, then checks one candidate of each class. */
    private void checkSample() throws Exception {
        launch();
        // References a.txt, photo.jpg, name.txt and empty.txt; candidates are an exact copy, the
        // same picture with other EXIF, the same name with other content, a unique file and an
        // empty file.
        write("ref/a.txt", "hello");
        Files.write(dir.resolve("ref/photo.jpg"), FileUtilsTest.jpeg("exif one", "pixels"));
        write("ref/name.txt", "one");
        write("ref/empty.txt", "");
        write("cand/b.txt", "hello");
        Files.write(dir.resolve("cand/photo (1).jpg"), FileUtilsTest.jpeg("exif two", "pixels"));
        write("cand/name.txt", "two");
        write("cand/u.txt", "unique");
        write("cand/e.txt", "");
        drop("leftTree", dir.resolve("ref"));
        // Four new files, because the empty reference file is registered too.
        await("statusBar", "Registered 4 new file(s).");
        // ref/a.txt joins the candidates, giving 1 duplicate (b), 1 same-image, 1 same-name, 2
        // unique (u and e) and 1 reference file.
        drop("rightTree", dir.resolve("cand"), dir.resolve("ref/a.txt"));
        await("rightStatus", "Checked: 1 duplicate(s), 1 same-image, 1 same-name,"
                + " 2 unique, 1 reference file(s).");
    }

    private void launch() throws Exception {
        app = (DiskFileMonitorApp) FxToolkit.setupApplication(DiskFileMonitorApp.class);
        // Startup counts as done once the status bar starts with "Loaded".
        waitFor(() -> text("statusBar").startsWith("Loaded"));
    }

    /** Hands files to a tree's own drop handler, as a drop from a file manager would. */
    private void drop(String tree, Path... files) throws Exception {
        List<File> list = Arrays.stream(files).map(Path::toFile).toList();
        // A dynamic proxy acts as the clipboard peer and answers only for the FILES format,
        // returning the file list; every other call returns null.
        TKClipboard peer = (TKClipboard) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { TKClipboard.class }, (proxy, m, args) -> switch (m.getName()) {
                    case "getContent" -> args[0] == DataFormat.FILES ? list : null;
                    case "hasContent" -> args[0] == DataFormat.FILES;
                    case "getContentTypes" -> Set.of(DataFormat.FILES);
                    default -> null;
                });
        // createDragboard is not public, so it is opened by reflection to build a Dragboard around
        // the proxy.
        Method create = Dragboard.class.getDeclaredMethod("createDragboard", TKClipboard.class);
        create.setAccessible(true);
        TreeView<?> view = field(tree);
        robot.interact(() -> {
            try {
                // The drop is fired on the FX thread inside interact, with COPY mode, so the
                // tree's own drop handler runs as for a drop from a file manager.
                Dragboard board = (Dragboard) create.invoke(null, peer);
                Event.fireEvent(view, new DragEvent(DragEvent.DRAG_DROPPED, board, 0, 0, 0, 0,
                        TransferMode.COPY, null, view, null));
            } catch (ReflectiveOperationException e) {
                // Reflection errors become unchecked because the interact lambda cannot throw
                // checked exceptions.
                throw new IllegalStateException(e);
            }
        });
    }

    private Path write(String name, String content) throws Exception {
        // Parent folders are created as needed, and the written path is returned so tests can
        // delete or look it up later.
        Path p = dir.resolve(name);
        Files.createDirectories(p.getParent());
        return Files.writeString(p, content);
    }

    @SuppressWarnings("unchecked")
    private <T> T field(String name) throws Exception {
        // A field of the running app is read by name; the cast is unchecked, so a wrong type
        // argument fails only where the value is used.
        Field f = DiskFileMonitorApp.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(app);
    }

    private String text(String label) throws Exception {
        return this.<Label>field(label).getText();
    }

    private void await(String label, String expected) throws Exception {
        awaitText(field(label), expected);
    }

    private static void awaitText(Label label, String expected) {
        try {
            // On timeout, assertEquals reports the expected and actual texts instead of a bare
            // timeout.
            waitFor(() -> expected.equals(label.getText()));
        } catch (TimeoutException e) {
            assertEquals(expected, label.getText());
        }
    }

    private static void awaitGone(Path file) throws Exception {
        waitFor(() -> !Files.exists(file));
    }

    private static void waitFor(Callable<Boolean> condition) throws TimeoutException {
        // Polls for up to 15 seconds, then drains pending FX events so the scene matches the
        // change before any assertion.
        WaitForAsyncUtils.waitFor(15, TimeUnit.SECONDS, condition);
        WaitForAsyncUtils.waitForFxEvents();
    }

    private TreeItem<PathNode> leaf(String tree, Path file) throws Exception {
        // Null when no file item has that path, which the verify tests use to show a removal.
        return find(this.<TreeView<PathNode>>field(tree).getRoot(), file.toString());
    }

    private Status status(String candidate) throws Exception {
        return leaf("rightTree", dir.resolve(candidate)).getValue().status;
    }

    private static TreeItem<PathNode> find(TreeItem<PathNode> node, String path) {
        // Depth-first search in which only file items can match, so a folder item with the same
        // path is never returned.
        if (node.getValue().isFile && path.equals(node.getValue().fullPath)) {
            return node;
        }
        for (TreeItem<PathNode> child : node.getChildren()) {
            TreeItem<PathNode> hit = find(child, path);
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }

    private PathNode selected(String tree) throws Exception {
        return this.<TreeView<PathNode>>field(tree).getSelectionModel().getSelectedItem()
                .getValue();
    }

    /** Expands the folders above a file, as a user does, and returns its row. */
    private TreeCell<?> show(String tree, Path file) throws Exception {
        TreeItem<PathNode> item = leaf(tree, file);
        robot.interact(() -> {
            // Every ancestor up to the root is expanded on the FX thread so the file's row gets a
            // cell.
            for (TreeItem<PathNode> a = item.getParent(); a != null; a = a.getParent()) {
                a.setExpanded(true);
            }
        });
        // The cell is found by the bare file name, so that name must be unique among the tree's
        // rows.
        return cell(tree, file.getFileName().toString());
    }

    private void expandAll(String tree) throws Exception {
        TreeView<PathNode> view = field(tree);
        // Expands every item below the root on the FX thread so nested rows can be looked up as
        // cells.
        robot.interact(() -> view.getRoot().getChildren().forEach(this::expand));
    }

    private void expand(TreeItem<PathNode> item) {
        item.setExpanded(true);
        item.getChildren().forEach(this::expand);
    }

    private TreeCell<?> cell(String tree, String text) {
        try {
            // Finds a rendered tree cell by its exact text; field errors become unchecked so the
            // method works inside stream lambdas.
            return robot.from(this.<Node>field(tree)).lookup(".tree-cell")
                    .match((TreeCell<?> c) -> text.equals(c.getText())).query();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
