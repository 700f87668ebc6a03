/*
 * Tests how PathTree builds a JavaFX TreeItem hierarchy from path strings under a root made by the
 * caller. The tests check that a shared folder is reused, that leaves are marked as files, and
 * that removal through unindexChild or clearChildren makes later inserts build new items. Paths
 * are built with the platform separator so the expected folder path matches on any system.
 */
package com.quanevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javafx.scene.control.TreeItem;
import org.junit.jupiter.api.Test;

import com.quanevex.PathTree.PathNode;

class PathTreeTest {
    private static final String A = File.separator + "a";

    @Test
    void pathsShareTheirAncestorsAndKeepTheirLeaves() {
        TreeItem<PathNode> root = new TreeItem<>(new PathNode("", "Root", false));
        TreeItem<PathNode> x = PathTree.insert(root, A + File.separator + "x.txt");
        TreeItem<PathNode> y = PathTree.insert(root, A + File.separator + "y.txt");
        // Both leaves hang under the single folder item created for A.
        assertSame(x.getParent(), y.getParent());
        assertEquals(1, root.getChildren().size());
        PathNode folder = x.getParent().getValue();
        assertEquals(A, folder.fullPath);
        assertEquals("a", folder.label);
        assertFalse(folder.isFile);
        assertTrue(x.getValue().isFile);
        assertEquals("x.txt", x.getValue().label);
        // Inserting an existing path returns the item already in the tree.
        assertSame(x, PathTree.insert(root, A + File.separator + "x.txt"));
    }

    @Test
    void removedItemsGetAFreshBranch() {
        TreeItem<PathNode> root = new TreeItem<>(new PathNode("", "Root", false));
        TreeItem<PathNode> x = PathTree.insert(root, A + File.separator + "x.txt");
        TreeItem<PathNode> folder = x.getParent();
        TreeItem<PathNode> parent = folder.getParent();
        // Both the visible child and its index entry are dropped, so the next insert cannot reuse
        // the old branch.
        parent.getChildren().remove(folder);
        PathTree.unindexChild(parent, folder);
        TreeItem<PathNode> again = PathTree.insert(root, A + File.separator + "x.txt");
        assertNotSame(x, again);
        // The parent holds only the newly built folder, with no leftover item.
        assertEquals(1, again.getParent().getParent().getChildren().size());

        PathTree.clearChildren(root);
        assertTrue(root.getChildren().isEmpty());
        // After clearChildren, inserting the same path builds a new item again.
        assertNotSame(again, PathTree.insert(root, A + File.separator + "x.txt"));
        assertEquals(1, root.getChildren().size());
    }
}
