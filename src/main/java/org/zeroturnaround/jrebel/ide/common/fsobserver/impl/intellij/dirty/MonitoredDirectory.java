/*
 * Watches one directory tree. The constructor scans it into a FileNode tree and registers a
 * listener on the shared watcher. Each dirty event marks the matching node and records the path.
 * getChangedFiles then keeps the current tree as the old one, merges a new tree, clears the
 * recorded paths and returns the difference. markDirty and getChangedFiles lock this object, so an
 * event cannot interleave with a merge.
 */
package org.zeroturnaround.jrebel.ide.common.fsobserver.impl.intellij.dirty;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.fsobserver.impl.intellij.IntellijFSObserver;
import org.zeroturnaround.jrebel.ide.common.fsobserver.impl.intellij.dirty.actions.FileAction;
import org.zeroturnaround.jrebel.ide.common.fsobserver.impl.intellij.watcher.FileWatcher;

public class MonitoredDirectory {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(MonitoredDirectory.class);

  private final File rootFile;
  private final FileEventListener dirtyListener;
  /**
   * Paths reported since the last getChangedFiles; also used to ignore repeated events for the
   * same path.
   */
  private final List<File> dirtyFiles = new ArrayList<File>();

  private final FileWatcher fileWatcher;
  private FileNode rootFileOld;
  private FileNode rootFileNew;
  /**
   * Written in the listener callback and read without the lock, hence volatile.
   */
  private volatile long lastModifiedTimestamp;
  private final IntellijFSObserver fsObserver;

  public MonitoredDirectory(File file, IntellijFSObserver intellijFSObserver) throws Exception {
    rootFile = file;
    fileWatcher = FileWatcherHolder.getInstance().getWatcher();
    fsObserver = intellijFSObserver;
    rootFileNew = new FileNode(null, file, this);
    // The tree is built before the listener is registered, so an event never finds rootFileNew
    // unset.
    rootFileNew.registerChildren();

    fileWatcher.register(file, dirtyListener = createListener());
  }

  private FileEventListener createListener() {
    return new FileEventListenerAdapter() {

      @Override
      public void onFileDirty(File file) {
        lastModifiedTimestamp = System.currentTimeMillis();
        log.trace("Got dirty event on " + file);
        markDirty(file);
      }

    };
  }

  /**
   * A path missing from the tree falls back to its closest registered ancestor. A path that no
   * longer exists matches no node but is still recorded, so hasChanges reports true.
   */
  private synchronized void markDirty(File file) {
    if (dirtyFiles.contains(file)) {
      return;
    }
    FileNode fn = rootFileNew.getNodeFor(file);
    if (fn == null) {
      fn = rootFileNew.getClosestNode(file);
    }
    if (fn != null) {
      log.trace("setting " + fn + " dirty");
      fn.setDirty();
    }
    dirtyFiles.add(file);
  }

  public boolean hasChanges() {
    // A vanished root counts as a change even with no events.
    return !rootFile.exists() || !dirtyFiles.isEmpty();
  }

  public synchronized List<FileAction> getChangedFiles() {
    if (!hasChanges()) {
      return Collections.emptyList();
    }
    rootFileOld = rootFileNew;

    if (rootFile.exists()) {
      rootFileNew = rootFileOld.mergeWithUpdate(new FileNode(null, rootFile, this));
    } else {
      // With the root gone the new tree is an empty node whose file does not exist, so
      // getDifference reports the old root's children as deleted.
      rootFileNew = new FileNode(null, rootFile, this);
    }
    // Cleared inside the lock, so events arriving after this call start the next batch.
    dirtyFiles.clear();
    return rootFileOld.getDifference(rootFileNew);
  }

  public void dispose() {
    log.info("Disposing listener for dir " + rootFile);
    try {
      // Errors from unregistering are dropped, so dispose never throws.
      fileWatcher.unregister(dirtyListener);
    } catch (Exception ignored) {
    }
  }

  public long getLastModifiedTimestamp() {
    return lastModifiedTimestamp;
  }

  public boolean isIgnored(File file) {
    return fsObserver.isIgnored(file);
  }

}
