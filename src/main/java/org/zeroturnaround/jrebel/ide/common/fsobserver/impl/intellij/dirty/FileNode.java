/*
 * Keeps an in-memory tree of the files under a monitored directory, one node per existing path,
 * built by registerChildren and registerIfNotExists and skipping paths the MonitoredDirectory
 * reports as ignored. A dirty event marks a node with setDirty, and addDirty then walks up so
 * every ancestor lists that branch in dirtyChildren. Between batches, mergeWithUpdate builds a new
 * tree that reuses clean subtrees and rescans dirty nodes from disk. getDifference must then be
 * called on the old tree with that new tree to turn the dirty branches into add, change and delete
 * actions. Nodes compare by path alone, so set lookups match old and new nodes for the same file.
 */
package org.zeroturnaround.jrebel.ide.common.fsobserver.impl.intellij.dirty;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.fsobserver.impl.intellij.dirty.actions.FileAction;
import org.zeroturnaround.jrebel.ide.common.fsobserver.impl.intellij.dirty.actions.FileAddAction;
import org.zeroturnaround.jrebel.ide.common.fsobserver.impl.intellij.dirty.actions.FileChangeAction;
import org.zeroturnaround.jrebel.ide.common.fsobserver.impl.intellij.dirty.actions.FileDeleteAction;

public class FileNode {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(FileNode.class);

  /**
   * Direct children only; hashing is by path through equals and hashCode.
   */
  private final Collection<FileNode> children = new HashSet<FileNode>();
  /**
   * Subset of children that are dirty themselves or have a dirty descendant; filled by addDirty
   * and read when merging and diffing.
   */
  private final Collection<FileNode> dirtyChildren = new HashSet<FileNode>();

  private FileNode parent;
  private final File currentFile;
  private boolean isDirty = false;
  private MonitoredDirectory monitoredDirectory;
  /**
   * Modification time captured when the node is created; getChangesFromDirtySelf compares it with
   * the disk to drop events that changed nothing.
   */
  private final long lastModifiedTimestamp;

  /**
   * Does not scan the disk; callers run registerChildren when the subtree is needed.
   */
  public FileNode(FileNode parent, File currentFile, MonitoredDirectory monitoredDirectory) {
    super();
    this.currentFile = currentFile;
    this.parent = parent;
    this.monitoredDirectory = monitoredDirectory;
    this.lastModifiedTimestamp = currentFile.lastModified();
  }

  /**
   * Descends into the child whose path contains the file, so a deep path lands in the right
   * subtree; if no child contains it and none equals it, it becomes a new direct child of this
   * node.
   */
  public void registerIfNotExists(File file) {
    if (monitoredDirectory.isIgnored(file)) {
      return;
    }
    if (!file.exists() || file.equals(currentFile)) {
      log.trace("do I exist? " + !file.exists());
      log.trace("am same file? " + file.equals(currentFile));
      return;
    }

    for (FileNode fn : children) {
      if (isParentOf(fn.currentFile, file)) {
        fn.registerIfNotExists(file);
        return;
      } else if (fn.currentFile.equals(file)) {
        return;
      }
    }
    log.trace("registering new file " + file + " to " + this);
    // The new node scans its own subtree before being added, so registering a directory registers
    // everything below it.
    FileNode newNode = new FileNode(this, file, monitoredDirectory);
    newNode.registerChildren();
    children.add(newNode);
  }

  public void registerChildren() {
    // listFiles returns null for plain files and on I/O errors, so those nodes stay leaves.
    if (currentFile.listFiles() == null) {
      log.trace("I have no children: " + this);
      return;
    }
    log.trace("I have children: "
        + currentFile.listFiles());
    for (File f : currentFile.listFiles()) {
      registerIfNotExists(f);
    }
  }

  /**
   * Uses the same descent as registerIfNotExists; returns null when the file is missing on disk or
   * is not in this subtree.
   */
  public FileNode getNodeFor(File file) {
    if (currentFile != null && currentFile.equals(file)) {
      log.trace("file " + file.getAbsolutePath() + " is same as current node: " + this);
      return this;
    }
    if (!file.exists()) {
      log.trace("couldn't fine node for file, as file doesn't exists");
      return null;
    }
    log.trace("checking if children of " + this + " have anything about " + file.getAbsolutePath());
    log.trace("children: " + children);
    for (FileNode fn : children) {
      if (isParentOf(fn.currentFile, file)) {
        return fn.getNodeFor(file);
      } else if (fn.currentFile.equals(file)) {
        log.trace("one of the children is the node - " + fn);
        return fn;
      }
    }
    log.trace("couldn't find any nodes for file " + file + " at " + this);
    return null;
  }

  /**
   * Besides setting the flag, tells the parent so the whole chain up to the root learns about this
   * branch.
   */
  public void setDirty() {
    isDirty = true;
    log.trace("im now dirty: " + this);
    if (parent != null) {
      parent.addDirty(this);
    }
  }

  /**
   * Recurses to the root; adding a node that is already in the set changes nothing, but the walk
   * upward still runs.
   */
  private void addDirty(FileNode fileNode) {
    boolean added = dirtyChildren.add(fileNode);
    log.trace(super.toString() + ": added new node as dirty?: " + added);
    log.trace(super.toString() + ": what's in me?: " + dirtyChildren);
    log.trace(super.toString() + ": am I empty?: " + dirtyChildren.isEmpty());
    log.trace(super.toString() + ": i (" + this + ") have dirty child: " + fileNode);
    if (parent != null) {
      parent.addDirty(this);
    }
  }

  /**
   * A clean node returns itself for reuse in the new tree. A node with only dirty children moves
   * its clean children into rootFileNew and merges each dirty child into a fresh node. A dirty
   * node rescans rootFileNew from disk. Example: root /a with clean b and a dirty child c yields a
   * new root holding the same b node plus the merge of c.
   */
  public FileNode mergeWithUpdate(FileNode rootFileNew) {
    if (dirtyChildren.isEmpty() && !isDirty) {
      log.trace("i don't have any changes: " + this);
      parent = rootFileNew.parent;
      return this;
    }

    if (!isDirty) {
      log.trace("i am not dirty: " + this);
      log.trace("I got children: " + children);
      log.trace("I got dirty children: " + dirtyChildren);
      for (FileNode fn : children) {
        if (!dirtyChildren.contains(fn)) {
          rootFileNew.children.add(fn);
          // The reused node now points into the new tree, although the old tree's children set
          // still holds it.
          fn.parent = rootFileNew;
          log.trace(super.toString() + ": just adding, as it's clean " + fn);
        }
      }
      log.trace("merging children: " + dirtyChildren);
      for (FileNode fn : dirtyChildren) {
        rootFileNew.children.add(fn.mergeWithUpdate(new FileNode(rootFileNew, fn.currentFile, monitoredDirectory)));
      }
    } else {
      log.trace(super.toString() + ": i am dirty: " + this);
      // Which entries changed is unknown, so the whole subtree is rebuilt from the current disk
      // state.
      rootFileNew.registerChildren();
    }
    return rootFileNew;
  }

  /**
   * Called on the old tree after mergeWithUpdate. A null argument, meaning no node with this path
   * was found in the new tree, is reported as deletion.
   */
  public List<FileAction> getDifference(FileNode rootFileNew) {
    log.trace(super.toString() + ": my current dirty children: " + dirtyChildren);
    log.trace(super.toString() + ": my current children: " + children);

    // no matching node in the new tree means the file is gone
    if (rootFileNew == null || !rootFileNew.currentFile.exists()) {
      log.trace("don't exist anymore - all deleted: " + this);
      return getAllFilesAsDeleted();
    } else if (!isDirty && dirtyChildren.isEmpty()) {
      log.trace(super.toString() + ": absolutely nothing was changed: " + this);
      return Collections.emptyList();
    }

    List<FileAction> changes = new ArrayList<FileAction>();
    changes.addAll(getChangesFromDirtyChildren(rootFileNew));
    changes.addAll(getChangesFromDirtySelf(rootFileNew));
    return changes;
  }

  private Collection<FileAction> getChangesFromDirtyChildren(FileNode rootFileNew) {
    if (dirtyChildren.isEmpty()) {
      return Collections.emptyList();
    }
    List<FileAction> changes = new ArrayList<FileAction>();
    for (FileNode fn : dirtyChildren) {
      // Finds the counterpart by path in the new tree; a vanished path gives null and therefore
      // deletions.
      changes.addAll(fn.getDifference(rootFileNew.getNodeFor(fn.currentFile)));
    }
    return changes;
  }

  /**
   * Compares the direct children of the old and new node by path, skipping dirty children because
   * getChangesFromDirtyChildren covers them. Example: old {x.txt, y.txt}, new {y.txt, z.txt}, y
   * modified gives delete x, change y, add z.
   */
  private Collection<FileAction> getChangesFromDirtySelf(FileNode rootFileNew) {
    if (!isDirty) {
      return Collections.emptyList();
    }
    List<FileAction> changes = new ArrayList<FileAction>();
    for (FileNode fn : children) {
      if (!dirtyChildren.contains(fn)) {
        if (!rootFileNew.children.contains(fn)) {
          changes.add(new FileDeleteAction(fn));
          log.trace("Found deleted file : " + fn.currentFile);
        } else {
          // A directory that is still present yields no action here.
          if (fn.currentFile.isFile()) {
            // Equal timestamps mean the event did not alter the file, so no change action is
            // produced.
            if (fn.lastModifiedTimestamp == fn.currentFile.lastModified()) {
              log.trace("File {} wasn't actually changed, skipping", fn.currentFile);
              continue;
            }
            changes.add(new FileChangeAction(fn));
            log.trace("Found changed file : " + fn.currentFile);
          }
        }
      }
    }
    for (FileNode fn : rootFileNew.children) {
      if (!children.contains(fn)) {
        changes.addAll(fn.getAllFilesAsAdded());
      }
    }
    return changes;
  }

  /**
   * A plain file yields one add action; a directory recurses into its children; a path gone since
   * the scan yields nothing.
   */
  private Collection<FileAction> getAllFilesAsAdded() {
    List<FileAction> changes = new ArrayList<FileAction>();
    if (currentFile.isFile()) {
      changes.add(new FileAddAction(this));
      log.trace("Found added file : " + currentFile);
    } else {
      if (!currentFile.exists()) {
        return Collections.emptyList();
      }
      for (FileNode fn : children) {
        changes.addAll(fn.getAllFilesAsAdded());
      }
    }
    return changes;
  }

  /**
   * One delete per direct child; subdirectories are not descended into and the node itself is not
   * included.
   */
  private List<FileAction> getAllFilesAsDeleted() {
    List<FileAction> changes = new ArrayList<FileAction>();
    for (FileNode fn : children) {
      changes.add(new FileDeleteAction(fn));
    }
    return changes;
  }

  public File getCurrentFile() {
    return currentFile;
  }

  // true if file lies somewhere below parent (but is not parent itself)
  private boolean isParentOf(File parent, File file) {
    if (parent.equals(file)) {
      return false;
    }
    // Walks up from file. Example: parent /a, file /a/b/c checks /a/b/c, /a/b, then /a and returns
    // true.
    while (file != null) {
      if (parent.equals(file)) {
        return true;
      }
      file = file.getParentFile();
    }
    return false;
  }

  @Override
  public String toString() {
    return "FileNode{" +
        "currentFile=" + currentFile +
        ", isDirty=" + isDirty +
        '}';
  }

  @Override
  public boolean equals(Object o) {
    // Path-only equality is what lets the contains checks in getChangesFromDirtySelf match an old
    // node against a fresh one.
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;

    FileNode fileNode = (FileNode)o;

    return currentFile.equals(fileNode.currentFile);
  }

  @Override
  public int hashCode() {
    return currentFile.hashCode();
  }

  /**
   * Returns the deepest registered node that is the file or one of its ancestors, so an event for
   * an unregistered path can mark its enclosing directory. Returns null when the file is missing
   * or lies outside this node; if the matching child's search yields null, this node is returned.
   */
  public FileNode getClosestNode(File file) {
    if (currentFile.equals(file)) {
      return this;
    }
    if (!file.exists()) {
      return null;
    }
    if (isParentOf(currentFile, file)) {
      for (FileNode fn : children) {
        if (isParentOf(fn.currentFile, file)) {
          FileNode result = fn.getClosestNode(file);
          if (result != null) {
            return result;
          }
          break;
        } else if (fn.currentFile.equals(file)) {
          log.trace("one of the children is the node - " + fn);
          return fn;
        }
      }
      return this;
    }
    return null;
  }

}
