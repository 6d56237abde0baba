/*
 * Watches folders with the java.nio WatchService and turns its events into listener calls on a
 * daemon thread. The constructor registers the folders, whole trees when recursive and skipping
 * folders the controller rejects, and creates the thread. postCreate starts the thread, so it runs
 * only when the object is built through the base-class factory or postCreate is called. The loop
 * takes each signalled key, maps create, delete and modify events to FSEvents, registers newly
 * created folders when recursive, and resets the key. dispose clears the shared active flag,
 * interrupts the thread and closes the service.
 */
package org.zeroturnaround.jrebel.ide.common.fsobserver.impl;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.fsobserver.FSController;
import org.zeroturnaround.jrebel.ide.common.fsobserver.FSEvent;
import org.zeroturnaround.jrebel.ide.common.fsobserver.FSFolderObserver;
import org.zeroturnaround.jrebel.ide.common.utils.IgnoreInAnimalSniffer;
import org.zeroturnaround.jrebel.ide.common.utils.SystemUtils;

@IgnoreInAnimalSniffer
public final class J7FileFolderObserver extends FSFolderObserver implements Runnable {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(J7FileFolderObserver.class);
  /**
   * Thread with watch loop
   */
  private final Thread theWatchThread;
  /**
   * The Watch Service
   */
  private final WatchService watchService;
  /**
   * Atomic check for thread purpose
   */
  private final AtomicBoolean active = new AtomicBoolean(true);

  public J7FileFolderObserver(final FSController cfgProvider, final File[] paths, final boolean recursive) throws IOException {
    super(cfgProvider, paths, recursive);
    SystemUtils.assertJava7();
    this.watchService = addObserverToFolders(paths, null, recursive);
    // The identity hash in the thread name tells the threads of several observers apart.
    this.theWatchThread = new Thread(this, "J7FileFolderObserverThread" + this.hashCode());
    // As a daemon, the watch thread does not keep the JVM running.
    this.theWatchThread.setDaemon(true);
  }

  @Override
  public void postCreate() {
    this.theWatchThread.start();
  }

  /**
   * For a directory the controller rejects, this returns SKIP_SUBTREE, so a recursive walk neither
   * registers it nor descends into it. Otherwise the path is registered and CONTINUE is returned.
   * In non-recursive mode the return value is ignored, so a rejected root is just left
   * unregistered.
   */
  private FileVisitResult registerForFile(final Path path, final WatchService ws) throws IOException {
    FileVisitResult result = FileVisitResult.CONTINUE;
    final File theFile = path.toFile();

    if (Files.isDirectory(path) && controller.isFolderIgnorable(this, theFile)) {
      log.info(J7FileFolderObserver.class.getName() + " rejected folder " + path.toString() + " from watch by " + controller);
      result = FileVisitResult.SKIP_SUBTREE;
    } else {
      path.register(ws,
          StandardWatchEventKinds.ENTRY_CREATE,
          StandardWatchEventKinds.ENTRY_DELETE,
          StandardWatchEventKinds.ENTRY_MODIFY,
          StandardWatchEventKinds.OVERFLOW);
      log.info("[" + J7FileFolderObserver.class.getSimpleName() + "] Watching folder " + path);
    }

    return result;
  }

  /**
   * Entries that are not existing directories are only logged. An IOException during a recursive
   * walk is logged and the remaining folders are still processed. A failure in non-recursive
   * registration propagates out of the constructor, closing the watch service opened here.
   */
  private WatchService addObserverToFolders(final File[] folders, final WatchService ws, final boolean recursive) throws IOException {
    // A null ws, as passed by the constructor, opens a new service. The run loop passes the
    // existing one so that new folders join the same service.
    final WatchService result = ws != null ? ws : FileSystems.getDefault().newWatchService();

    for (final File folder : folders) {
      if (folder.isDirectory()) {
        final Path dir = folder.toPath();

        if (recursive) {
          try {
            // preVisitDirectory is called for the root and every subfolder, so each directory
            // outside a rejected subtree is registered; plain files are never registered on their
            // own.
            Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
              @Override
              public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                return registerForFile(dir, result);
              }
            });
          } catch (IOException ex) {
            log.error(ex);
          }
        } else {
          try {
            registerForFile(dir, result);
          } catch (IOException ex) {
            if (ws == null) {
              result.close();
            }
            throw ex;
          }
        }
      } else {
        log.warn("Detected request to observe unknown " + folder + " for remoting, it will be ignored");
      }
    }

    return result;
  }

  @Override
  public synchronized void dispose() {
    // Clearing active runs this teardown only once and also ends the loop condition in run.
    // super.dispose empties the listeners so nothing more is fired, and the interrupt wakes the
    // thread if it is blocked in take.
    if (this.active.compareAndSet(true, false)) {
      super.dispose();
      this.theWatchThread.interrupt();
      try {
        this.watchService.close();
      } catch (Exception ex) {
        log.error("Error during WatchService dispose");
        log.error(ex);
      }
    }
  }

  @Override
  public void run() {
    try {
      while (this.active.get() && !Thread.currentThread().isInterrupted()) {
        // take blocks until a key is signalled. An interrupt ends the loop through the outer
        // InterruptedException catch.
        final WatchKey key = this.watchService.take();
        try {
          // The watchable is the registered directory and the event context is a name relative to
          // it, so the two are resolved together to get the full path.
          final Path dir = (Path) key.watchable();
          for (final WatchEvent<?> we : key.pollEvents()) {
            // OVERFLOW means that events were lost; it is only logged, and no listener is told.
            final WatchEvent.Kind kind = we.kind();
            if (kind == StandardWatchEventKinds.OVERFLOW) {
              log.warn("Detected OVERFLOW status for " + we.context());
              continue;
            }
            if (this.controller.isDebugMode()) {
              log.debug("Detected WatchEvent :" + we.context() + " [" + we.kind() + ']');
            }

            @SuppressWarnings("unchecked")
            final WatchEvent<Path> event = (WatchEvent<Path>) we;
            final Path ctx = event.context();
            final Path fullPath = dir.resolve(ctx);
            final File thefile = fullPath.toFile();
            boolean mustBeIgnored;
            // This is checked after the event has happened, so for a deleted entry it is false and
            // the delete is handled as a file, with isFileIgnorable.
            final boolean itIsFolder = Files.isDirectory(fullPath);

            if (itIsFolder) {
              mustBeIgnored = this.controller.isFolderIgnorable(this, thefile);
            } else {
              mustBeIgnored = this.controller.isFileIgnorable(this, thefile);
            }

            if (mustBeIgnored && this.controller.isDebugMode()) {
              log.debug("Mark the WatchEvent as an ignorable :" + we.context() + " [" + we.kind() + "] itIsFolder=" + itIsFolder);
            }

            // Only a created folder is acted on. Modify and delete events for folders are dropped.
            // When recursive, the new folder and the subfolders made with it are registered.
            if (itIsFolder) {
              if (kind == StandardWatchEventKinds.ENTRY_CREATE && !mustBeIgnored) {
                try {
                  if (this.recursive) {
                    // This registers the new folder and any subfolders that already exist. Files
                    // already inside them produce no CREATED events, because the walk only
                    // registers and fires nothing.
                    addObserverToFolders(new File[]{thefile}, this.watchService, true);
                  }
                } catch (Exception ex) {
                  log.error("Exception during WatchService registration for the folder" + fullPath);
                  log.error(ex);
                }
                // FOLDER_CREATED is fired even when registration fails, since that error is only
                // logged.
                fireListeners(thefile, FSEvent.FOLDER_CREATED);
              }
              continue;
            }
            if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
              if (!mustBeIgnored) {
                fireListeners(thefile, FSEvent.CREATED);
              }
              continue;
            }
            if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
              if (!mustBeIgnored) {
                fireListeners(thefile, FSEvent.DELETED);
              }
              continue;
            }
            if (kind == StandardWatchEventKinds.ENTRY_MODIFY) {
              if (!mustBeIgnored) {
                fireListeners(thefile, FSEvent.MODIFIED);
              }
            }
          }
        } catch (Throwable ex) {
          log.error("Error during J7FileFolderObserver Loop");
          log.error(ex);
        } finally {
          try {
            // The key is reset in finally, even after an error, because a key that is not reset is
            // never signalled again and its directory would stop being watched.
            key.reset();
          } catch (Exception ex) {
            log.error("Error during J7FileFolderObserver Key reset");
            log.error(ex);
          }
        }
      }
    } catch (InterruptedException ex) {
    }
  }

  @NotNull
  @Override
  public String toString() {
    return "J7FileFolderObserver{folders=" + Arrays.toString(this.observedFolders) + '}';
  }
}
