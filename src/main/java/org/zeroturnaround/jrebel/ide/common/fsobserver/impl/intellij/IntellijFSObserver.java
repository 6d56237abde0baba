/*
 * Polls monitored directories instead of relying on file-system notifications. The constructor
 * wraps each folder in a MonitoredDirectory, logging and leaving out any folder that fails. It
 * then starts a daemon thread that, every 750 ms, asks each directory for its changed files and
 * fires them to the listeners. On each pass a directory is skipped until 250 ms have passed since
 * its last recorded change, so bursts of writes settle first. dispose interrupts the thread and
 * disposes every directory.
 */
package org.zeroturnaround.jrebel.ide.common.fsobserver.impl.intellij;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.fsobserver.FSController;
import org.zeroturnaround.jrebel.ide.common.fsobserver.FSFolderObserver;
import org.zeroturnaround.jrebel.ide.common.fsobserver.impl.intellij.dirty.MonitoredDirectory;
import org.zeroturnaround.jrebel.ide.common.fsobserver.impl.intellij.dirty.actions.FileAction;

public class IntellijFSObserver extends FSFolderObserver {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(IntellijFSObserver.class);
  private static final int SCANNING_DELAY_IN_MS = 750;
  private static final int WAIT_SINCE_MODIFIED_IN_MS = 250;

  /**
   * Filled only in the constructor, before the scanner thread starts, and read by that thread
   * afterwards.
   */
  private final List<MonitoredDirectory> directories = new ArrayList<MonitoredDirectory>();
  private Thread changeScanner;


  public IntellijFSObserver(FSController cfgprovider, File[] folders, boolean recursive) throws IOException {
    super(cfgprovider, folders, recursive);
    for (File f : folders) {
      try {
        directories.add(new MonitoredDirectory(f, this));
      } catch (Exception e) {
        log.error("Could not monitor dir " + f);
        log.error(e);
      }
    }
    initChangeScanner();
  }

  private void initChangeScanner() {
    this.changeScanner = new Thread(new Runnable() {

      public void run() {
        // Ends only when an interrupt hits the sleep; an interrupt that arrives during a scan is
        // seen at the next sleep.
        while (true) {
          for (MonitoredDirectory dir : directories) {
            triggerListeners(dir);
          }
          try {
            Thread.sleep(SCANNING_DELAY_IN_MS);
          } catch (InterruptedException e) {
            log.error(e);
            return;
          }
        }
      }

    });
    changeScanner.setDaemon(true);
    changeScanner.start();

  }

  protected void triggerListeners(MonitoredDirectory dir) {
    // Example: if the last change was at t=1000 ms, passes before t=1250 return early, and a pass
    // at 1250 or later collects and fires the changes.
    if (dir.getLastModifiedTimestamp() + WAIT_SINCE_MODIFIED_IN_MS > System.currentTimeMillis()) {
      return;
    }

    List<FileAction> changedFiles = dir.getChangedFiles();
    for (FileAction fa : changedFiles) {
      fireListeners(fa.getFile(), fa.getEvent());
    }
  }

  @Override
  public void dispose() {
    super.dispose();
    changeScanner.interrupt();

    for (MonitoredDirectory dir : directories) {
      dir.dispose();
    }
  }

  /**
   * True when the controller rejects the path as either a file or a folder; both checks are made
   * without looking at the path's actual type.
   */
  public boolean isIgnored(File file) {
    return controller.isFileIgnorable(this, file) || controller.isFolderIgnorable(this, file);
  }
}
