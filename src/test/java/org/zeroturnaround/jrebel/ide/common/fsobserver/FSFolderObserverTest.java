/*
 * Drives the J7 folder observer against a temporary tree and checks which create, modify, delete
 * and folder events reach a listener. Each test makes its folders, then calls observe, then
 * changes files and polls the shared event list for the expected text. The after-each hook
 * disposes whatever observer the test left.
 */
package org.zeroturnaround.jrebel.ide.common.fsobserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.jrebel.ide.common.fsobserver.impl.J7FileFolderObserver;

class FSFolderObserverTest {

  @TempDir
  Path root;

  /**
   * The observer's thread writes this list while the test thread reads it, hence copy-on-write.
   * Each entry is the event name, a space and the path relative to root with forward slashes, e.g.
   * CREATED deep/er/a.txt.
   */
  private final List<String> events = new CopyOnWriteArrayList<>();
  private FSFolderObserver observer;

  /** Skips folders named "ignored" and files ending in ".tmp". */
  private final FSController controller = new FSController() {
    public boolean isDebugMode() { return true; }
    public boolean isFolderIgnorable(FSFolderObserver o, File f) { return f.getName().equals("ignored"); }
    public boolean isFileIgnorable(FSFolderObserver o, File f) { return f.getName().endsWith(".tmp"); }
    public <T> T lookup(Class<T> c) { return null; }
  };

  /**
   * The recursive flag chooses whether subfolders of root are watched too. The listener converts
   * separators so the expected strings also match on Windows.
   */
  private void observe(boolean recursive) {
    // the first name cannot be built, so the J7 observer is the first found
    observer = FSFolderObserver.makeForFirstFoundClass(controller, new File[] {root.toFile()}, recursive,
        "no.such.Observer", J7FileFolderObserver.class.getName());
    assertTrue(observer instanceof J7FileFolderObserver);
    observer.addFSEventListener((o, f, e) -> events.add(e + " " + root.relativize(f.toPath()).toString().replace(File.separatorChar, '/')));
  }

  /**
   * Polls every 20 ms for up to 10 seconds, because the observer reports on its own thread with no
   * fixed delay. On timeout it fails and lists the events seen so far.
   */
  private void await(String event) throws InterruptedException {
    long end = System.currentTimeMillis() + 10_000;
    while (!events.contains(event)) {
      assertTrue(System.currentTimeMillis() < end, "no " + event + " in " + events);
      Thread.sleep(20);
    }
  }

  private void write(String path) throws Exception {
    // CREATE with APPEND makes the first write create the file and each later write grow it, which
    // the test expects to see as CREATED, then MODIFIED.
    Files.write(root.resolve(path), "x".getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
  }

  @AfterEach
  void dispose() {
    if (observer != null) {
      observer.dispose();
    }
  }

  @Test
  void recursiveObserverReportsFilesAtAnyDepthSkipsIgnorablesAndStopsOnDispose() throws Exception {
    Files.createDirectories(root.resolve("deep/er"));
    Files.createDirectories(root.resolve("ignored/sub/inner"));
    observe(true);

    // a folder that arrives with a subfolder (moved in from the unwatched folder): both are watched
    Files.move(root.resolve("ignored/sub"), root.resolve("sub"));
    await("FOLDER_CREATED sub");
    write("sub/inner/A.class");
    await("CREATED sub/inner/A.class");

    write("deep/er/a.txt");
    await("CREATED deep/er/a.txt");
    write("deep/er/a.txt");
    await("MODIFIED deep/er/a.txt");
    Files.delete(root.resolve("deep/er/a.txt"));
    await("DELETED deep/er/a.txt");

    write("ignored/b.txt");
    write("deep/er/c.tmp");
    Files.createDirectories(root.resolve("deep/ignored"));
    write("deep/ignored/d.txt");
    write("deep/er/last.txt");
    await("CREATED deep/er/last.txt");
    // The last write is awaited first, so the earlier ignorable writes have had their chance to be
    // reported before the check that none were.
    assertTrue(events.stream().noneMatch(e -> e.contains("ignored") || e.contains(".tmp")), events.toString());

    observer.dispose();
    int seen = events.size();
    write("deep/er/after.txt");
    // With no event to wait for, a fixed pause gives a disposed observer time to report, which it
    // must not do.
    Thread.sleep(500);
    assertEquals(seen, events.size(), events.toString());
  }

  @Test
  void flatObserverReportsOnlyTheFolderItself() throws Exception {
    Files.createDirectories(root.resolve("deep"));
    observe(false);

    write("deep/a.txt");
    Files.createDirectories(root.resolve("sub"));
    await("FOLDER_CREATED sub");
    write("sub/b.txt");
    write("top.txt");
    await("CREATED top.txt");
    Thread.sleep(200);
    assertTrue(events.stream().noneMatch(e -> e.contains("/")), events.toString());
  }
}
