/*
 * Creates on first use one FileWatcher shared by every MonitoredDirectory, initialised on a
 * subdirectory of the system temp directory.
 */
package org.zeroturnaround.jrebel.ide.common.fsobserver.impl.intellij.dirty;

import java.io.File;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.fsobserver.impl.intellij.watcher.FileWatcher;

public class FileWatcherHolder {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(FileWatcherHolder.class);

  private static FileWatcherHolder instance;

  private final FileWatcher fileWatcher = new FileWatcher();

  public static FileWatcherHolder getInstance() throws Exception {
    if (instance == null) {
      // When the constructor throws, instance stays null and the next call tries again.
      instance = new FileWatcherHolder();
    }
    return instance;
  }

  private FileWatcherHolder() throws Exception {
    fileWatcher.init(getTempDir());
  }

  private File getTempDir() {
    File tmpDir = new File(System.getProperty("java.io.tmpdir"), "jrfsnotify");
    // The subdirectory is created on first use if absent.
    if (!tmpDir.exists()) {
      tmpDir.mkdirs();
    }
    log.info("Using " + tmpDir + " as temp dir for fsnotify");
    return tmpDir;
  }

  public FileWatcher getWatcher() {
    return fileWatcher;
  }

}
