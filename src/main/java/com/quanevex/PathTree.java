package com.quanevex;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.control.TreeItem;

/** Builds the folder trees that show absolute file paths. */
public final class PathTree {

    /** How a file compares with the reference set. */
    public enum Status { NONE, DUPLICATE, DUPLICATE_IMAGE, SAME_NAME, UNIQUE, REFERENCE }

    /** One row of a tree: a folder, a file, or a link to a copy. */
    public static final class PathNode {
        public String fullPath;
        public String label;
        public boolean isFile;
        public Status status = Status.NONE;
        public String hash;
        public String matchedReference;
        public String linkTarget;
        public boolean searchMatch;
        // Children by label, so inserts into a large tree never scan sibling lists. It is created
        // on the first insert below this node, so leaves carry no map.
        private Map<String, TreeItem<PathNode>> childrenByLabel;

        public PathNode(String fullPath, String label, boolean isFile) {
            this.fullPath = fullPath;
            this.label = label;
            this.isFile = isFile;
        }
    }

    private PathTree() {
    }

    /** Returns the leaf for an absolute path, creating it and any missing
     *  folder items for its ancestors under the root. */
    public static TreeItem<PathNode> insert(TreeItem<PathNode> root, String absolutePath) {
        // The chain runs from the filesystem root down to the file itself.
        List<Path> chain = new ArrayList<>();
        for (Path p = Path.of(absolutePath); p != null; p = p.getParent()) {
            chain.add(0, p);
        }
        TreeItem<PathNode> item = root;
        for (int i = 0; i < chain.size(); i++) {
            Path p = chain.get(i);
            // The filesystem root has no file name, so its own text such as "/" is its label.
            String label = p.getFileName() == null ? p.toString() : p.getFileName().toString();
            PathNode parent = item.getValue();
            if (parent.childrenByLabel == null) {
                parent.childrenByLabel = new HashMap<>();
            }
            TreeItem<PathNode> child = parent.childrenByLabel.get(label);
            if (child == null) {
                child = new TreeItem<>(new PathNode(p.toString(), label, i == chain.size() - 1));
                parent.childrenByLabel.put(label, child);
                item.getChildren().add(child);
            }
            item = child;
        }
        return item;
    }

    /** Forgets a child that was removed from its parent's children. */
    public static void unindexChild(TreeItem<PathNode> parent, TreeItem<PathNode> child) {
        Map<String, TreeItem<PathNode>> index = parent.getValue().childrenByLabel;
        if (index != null) {
            index.remove(child.getValue().label, child);
        }
    }

    /** Removes every child of a root, together with its index. */
    public static void clearChildren(TreeItem<PathNode> root) {
        root.getChildren().clear();
        root.getValue().childrenByLabel = null;
    }
}
