/*
 * Runs a native notifier executable, copied from the classpath into a temp directory, and drives
 * it over its stdin. Readers consume its stdout (handed to an IntelliJProcessListener) and its
 * stderr (logged). init extracts the binary and launches it. register normalises paths and records
 * listeners in the adapter, then resetRoots sends a ROOTS block listing the adapter's watch list,
 * ended by "#". A daemon thread per process waits for its exit and calls shutdownProcess, which
 * sends EXIT, destroys the process and relaunches it with the roots resent, unless destroy set
 * isShuttingDown. The instance monitor guards process, writer and haveNewListeners, while writes
 * to the process are serialised on the writer object.
 */
package org.zeroturnaround.jrebel.ide.common.fsobserver.impl.intellij.watcher;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.FileSystemMonitor;
import org.zeroturnaround.javarebel.integration.util.ExecUtil;
import org.zeroturnaround.javarebel.integration.util.FileUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.support.FileNameAwareListener;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class FileWatcher implements FileSystemMonitor {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(FileWatcher.class);
  private static final String ROOTS_COMMAND = "ROOTS";
  private static final String EXIT_COMMAND = "EXIT";
  /**
   * startupProcess tests startAttemptCount++ > 10, so counts 0 through 10 launch (11 launches) and
   * the twelfth call throws; debuggerDetached hands one attempt back.
   */
  private static final int MAX_PROCESS_LAUNCH_ATTEMPT_COUNT = 10;
  /**
   * Read once at class load; enables the register Lock and the bounded wait in
   * registerDelaydListeners.
   */
  protected final static boolean TEST_MODE = Boolean.parseBoolean(JRebelConfiguration.getDefault().getCustomProperty("rebel.ide.test_ijfs"));

  /**
   * Used only in TEST_MODE, so that register calls run one at a time across threads.
   */
  private final Lock lock = new Lock();
  private File myExecutable = null;
  private volatile Process process = null;
  private volatile BufferedWriter writer = null;
  private volatile OutputReader stdoutReader = null;
  private volatile OutputReader stderrReader = null;
  private volatile IntelliJProcessListener adapter;
  private volatile int startAttemptCount = 0;
  private volatile boolean isShuttingDown = false;
  /**
   * While true, register only records listeners and leaves sending the roots to
   * registerDelaydListeners.
   */
  private boolean isRegisterDelayed = false;
  /**
   * Set when the roots known to the running process may differ from the adapter's; cleared by
   * resetRoots when it takes the roots to send.
   */
  private boolean haveNewListeners = false;
  /**
   * -1 when nothing is pending, otherwise the start time of a TEST_MODE wait that ran out,
   * reported and reset by resume.
   */
  private long notifyRegisterDone = -1;

  /**
   * Copies the resource into tempDir under its bare name and marks it executable only when
   * copyIfChanged wrote it. A failed copy is only logged, so an older copy already in tempDir is
   * still returned, canonicalised.
   */
  private File getExecutable(File tempDir) {
    if (getExecutableName(false) == null) {
      log.info("User has an unknown OS");
      return null;
    }

    URL url = this.getClass().getClassLoader().getResource(getExecutableName(true));
    if (url != null) {
      File target = new File(tempDir, getExecutableName(false));
      try {
        // Write executable to FS
        if (FileUtil.copyIfChanged(url, target)) {
          // Set executable mode
          ExecUtil.setExecutable(target);
        }
        else {
          log.info("Using old executable from {}" + target);
        }
      } catch (Exception e) {
        log.error("Failed to write native library to cache " + getExecutableName(false) + " with URL " + url);
      }

      try {
        if (!target.exists()) {
          return null;
        }
        return target.getCanonicalFile();
      } catch (IOException e) {
        log.error("Failed to load native library from cache " + getExecutableName(false));
      }
    }
    return null;
  }

  /**
   * inJar selects the resource path, e.g. on 64-bit Linux "bin/linux/fsnotifier64" against plain
   * "fsnotifier64"; null on any other OS, which getExecutable treats as unsupported.
   */
  private static String getExecutableName(boolean inJar) {
    if (MiscUtil.isWindows()) {
      return (inJar ? "bin/win/" : "") + "fsnotifier.exe";
    }
    if (MiscUtil.isMac()) {
      return (inJar ? "bin/mac/" : "") + "fsnotifier";
    }
    if (MiscUtil.isLinux()) {
      return (inJar ? "bin/linux/" : "") + (MiscUtil.isAmd64() ? "fsnotifier64" : "fsnotifier");
    }
    return null;
  }

  /**
   * The attempt is counted before the shutdown check, so a skipped launch still uses one.
   * resetRoots runs outside the monitor because it takes the monitor itself and then the writer
   * lock.
   */
  private void startupProcess(boolean restart) throws IOException {
    if(startAttemptCount++ > MAX_PROCESS_LAUNCH_ATTEMPT_COUNT) {
      log.warn("File watcher cannot be started");
      throw new IOException("Can't launch process anymore");
    }

    log.info("Starting file watcher: {}" + myExecutable);
    synchronized (this) {
      if(isShuttingDown) {
        log.warn("This really is a shutdown!");
        return;
      }
      process = Runtime.getRuntime().exec(new String[]{myExecutable.getAbsolutePath()});
      writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
      stdoutReader = new OutputReader(process.getInputStream(), adapter);
      stderrReader = new OutputReader(process.getErrorStream(), new ErrorListener());
      log.info("Process: {}" + MiscUtil.identityToString(process));
      // Each launch gets its own termination thread, which is what relaunches a notifier that
      // exits on its own.
      startShutdownOnTermination(process);
      // On a restart the roots are resent only if something is being watched. The new process
      // has none of them yet, so they count as new.
      restart = restart && adapter.getWatchList().size() > 0;
      haveNewListeners |= restart;
    }
    if (restart) {
      try {
        resetRoots();
      }
      catch (IOException e) {
        log.error(e);
      }
    }
  }

  /**
   * Sleeps 5 s, then waits for exit, retrying on interrupts. The finally hands this same process
   * to shutdownProcess, which does nothing once the field refers to a newer process or is null.
   */
  private void startShutdownOnTermination(final Process proc) {
    Thread t = new Thread(new Runnable() {
      @Override
      public void run() {
        // Sleep a bit
        try {
          Thread.sleep(5000);
        } catch (InterruptedException sleepInterrupted) {
        }

        int exitCode = 0;
        try {
          while (true) {
            try {
              exitCode = proc.waitFor();
              return;
            } catch (InterruptedException e) {
              continue;
            }
          }
        } finally {
          log.info("FSNotifier terminated with: " + exitCode + " on " + MiscUtil.identityToString(proc));
          shutdownProcess(proc);
        }
      }
    });
    t.setName("rebel-fsnotify-ShutdownOnTermination");
    t.setDaemon(true);
    t.start();
  }

  /**
   * Only a call whose pr matches the current field proceeds, so racing calls from destroy and the
   * termination thread shut a process down once. Fields are detached under the monitor, and EXIT
   * is written under the writer lock so it cannot interleave with a ROOTS block.
   */
  private void shutdownProcess(final Process pr) {
    BufferedWriter writer = null;
    OutputReader stdoutReader = null;
    OutputReader stderrReader = null;

    synchronized (this) {
      if (this.process != pr || pr == null) {
        return;
      }
      this.process = null;
      writer = this.writer;
      this.writer = null;stdoutReader = this.stdoutReader;
      this.stdoutReader = null;
      stderrReader = this.stderrReader;
      this.stderrReader = null;
    }

    synchronized (writer) {
      try {
        writeLine(writer, EXIT_COMMAND);
      }
      catch (IOException ignore) {
      }
      catch (Exception e) {
        log.error(e);
      }
    }

    if(stderrReader != null) {
      stderrReader.stop();
    }
    stdoutReader.stop();
    try {
      pr.getOutputStream().close();
    }
    catch (IOException e) {
      if (!isShuttingDown) {
        log.trace(e.getMessage(), e);
      }
    } finally {
      pr.destroy();
    }

    // The relaunch with restart true resends the roots. The destroyed process's own termination
    // thread later finds the field replaced and returns.
    try {
      if (!isShuttingDown) {
        try {
          Thread.sleep(1000);
        } catch (InterruptedException sleepInterrupted) {
        }
        startupProcess(true);
      }
    }
    catch (IOException e) {
      log.error("Watcher terminated and attempt to restart has failed. Exiting watching thread.");
    }
  }

  /**
   * Flushes per line so the notifier sees each command at once; a null writer only logs.
   */
  private void writeLine(BufferedWriter writer, String line) throws IOException {
    log.trace("<< {}" + line);
    if(writer != null) {
      writer.write(line);
      writer.newLine();
      writer.flush();
    }
  }

  @Override
  public void init(File tempDir) throws Exception {
    isShuttingDown = false;
    myExecutable = getExecutable(tempDir);
    if(myExecutable == null) {
      throw new RuntimeException("File watcher is not supported on this platform");
    }

    if (!myExecutable.exists()) {
      throw new RuntimeException("Native file watcher executable not found");
    }

    adapter = new IntelliJProcessListener(this);
    try {
      startupProcess(false);
    }
    catch (IOException e) {
      log.info("Will retry, failed with: " + e);
      try {
        Thread.sleep(100);
      } catch (InterruptedException retryInterrupted) {
      }
      startupProcess(false);
    }
    log.info("IntelliJ Native file watcher is operational.");
  }

  @Override
  public synchronized void destroy() {
    log.info("destroy");
    isShuttingDown = true;
    shutdownProcess(process);
    if(adapter != null) {
      adapter.clearAll();
      adapter = null;
    }
  }

  @Override
  public boolean register(File root, FileEventListener listener) {
    FileEventListener listenerObj = listener;
    if (process == null) {
      log.info("Skipping adding watch, no handler");
      return false;
    }
    if (TEST_MODE) {
      // Taken before the try, so an interrupt thrown from lock leaves without releasing a lock it
      // never held.
      lock.lock();
    }
    try {
      if (!root.isDirectory()) {
        // Noticed that if we want to know if a file want changed we have to listen to it's parents and then check if the file was in events list
        // "touched" and "changed" are two separate events in IntelliJ FS
        listenerObj = new FileNameAwareListener(listenerObj, root.getName());
        root = root.getParentFile();
      }

      String path = null;
      try {
        // An unknown path is rebuilt from the leaf upward, re-canonicalising each ancestor so that
        // one directory gets one spelling. For /a/b the first pass adds "b"; the second finds
        // parent "/" with an empty name and prepends "/a", giving "/a/b".
        if (!adapter.hasPath(root.getAbsolutePath())) {
          File current = root.getCanonicalFile();
          StringBuffer pathBuilder = new StringBuffer(current.getAbsolutePath().length() + 5);
          int depth = 0;
          while (current != null) {
            // Intelij has problems where same path to same file appears to be located
            // in different locations. Listener registration becomes inconsistent
            String realPath = current.getAbsolutePath();
            if (realPath != null) {
              current = new File(realPath).getCanonicalFile();
            }

            if (pathBuilder.length() != 0) {
              pathBuilder.insert(0, File.separatorChar);
            }
            File parent = current.getParentFile();
            if (parent == null || "".equals(parent.getName())) {
              pathBuilder.insert(0, current.getAbsolutePath());
              parent = null;
            }
            else {
              pathBuilder.insert(0, current.getName());
            }
            // Only logs; the walk still continues to the top.
            if (depth > 30) {
              log.info("Path too deep? {} -> {}" + current + parent);
            }
            depth++;
            current = parent;
          }
          path = pathBuilder.toString();
        }
        else {
          path = root.getCanonicalPath();
        }
      } catch (Exception e) {
        log.warn("Getting the canonical path of {} failed" + root);
        path = root.getAbsolutePath();
      }

      synchronized (this) {
        // Rechecked under the monitor, since the process may have been shut down while the path
        // was built.
        if (process == null) {
          return false;
        }

        IntelliJProcessListener.RegistrationResult result = adapter.register(path, listenerObj);
        if (!result.addedNewListener) {
          log.info("Skipping adding watch, path to listener already registered");
          return true;
        }
        // On Windows only a new drive forces resending; elsewhere a new watch root or the
        // adapter's needsReset does.
        if (MiscUtil.isWindows()) {
          haveNewListeners |= result.addedNewHddDrive;
        }
        else {
          haveNewListeners |= adapter.needsReset() || result.addedNewWatchRoot;
        }
        if (TEST_MODE) {
          log.info("Adding new file listener " + MiscUtil.dumpToString(listenerObj) + " for " + root + " is new root : " + haveNewListeners + " is recursive : " + listenerObj.isRecursive());
        }
      }
      if (!isRegisterDelayed) {
        return registerDelaydListeners();
      }
      else {
        return true;
      }
    }
    catch (Exception e) {
      log.error(e);
      return false;
    }
    finally {
      if (TEST_MODE) {
        lock.unlock();
      }
    }
  }

  /**
   * Has no effect on Windows, so register there always sends roots at once.
   */
  public void delayRegisteringListeners() {
    if (MiscUtil.isWindows()) {
      return;
    }
    isRegisterDelayed = true;
  }

  /**
   * Ends the delay and sends ROOTS if the roots changed. A write failure shuts the current process
   * down, which relaunches it with the roots unless shutting down. In TEST_MODE it then blocks up
   * to 45 s for resume.
   */
  public boolean registerDelaydListeners() {
    isRegisterDelayed = false;
    if (!haveNewListeners) {
      return true;
    }
    try {
      resetRoots();
    }
    catch (IOException e) {
      log.error(e);
      shutdownProcess(process);
      return false;
    }
    if (TEST_MODE) {
      long time = System.currentTimeMillis();
      int waitTime = 45000;
      try {
        synchronized (this) {
          this.wait(waitTime);
        }
      } catch (Exception e) {
        // ignore
      }
      log.info(Thread.currentThread().getName() + " waited for unwatchable for " +
              (System.currentTimeMillis() - time) + " ms");
      // A wait within 10 ms of the limit counts as timed out, e.g. 44995 + 10 > 45000.
      if (System.currentTimeMillis() - time + 10 > waitTime) {
        log.warn("Registering file system events took to long in thread '" + Thread.currentThread().getName() + "' we might get failing tests");
        notifyRegisterDone = time;
      }
    }
    return true;
  }

  /**
   * Wakes every thread waiting in registerDelaydListeners and reports how late a timed-out wait
   * was answered.
   */
  public synchronized void resume() {
    log.info("resume");
    this.notifyAll();
    if (notifyRegisterDone > 0) {
      log.warn("Finally some life signs from fsnotify, it took: " + (System.currentTimeMillis() - notifyRegisterDone) + " ms");
      notifyRegisterDone = -1;
    }
  }

  /**
   * Builds "ROOTS", each watch-list entry, then "#", clearing the adapter's mapping first. The
   * list is taken under the monitor and written under the writer lock.
   */
  private void resetRoots() throws IOException {
    List<String> lines = new ArrayList<String>();
    lines.add(ROOTS_COMMAND);
    BufferedWriter writer;
    synchronized (this) {
      // The flag is tested and cleared under the monitor, so concurrent callers send at most one
      // ROOTS block. If the write then fails, the flag stays cleared. Without a process the flag
      // stays set, and the relaunch sends the roots.
      writer = this.writer;
      if (!haveNewListeners || writer == null) {
        return;
      }
      if (TEST_MODE) {
        log.info("Reset roots " + Thread.currentThread().getName());
      }
      haveNewListeners = false;
      adapter.clearMapping();
      lines.addAll(adapter.getWatchList());
    }
    lines.add("#");
    synchronized (writer) {
      for (String line : lines) {
        writeLine(writer, line);
      }
    }
  }

  @Override
  public synchronized boolean unregister(FileEventListener listener) {
    // Null after destroy, when there is nothing left to remove.
    if (adapter == null) {
      return true;
    }
    return adapter.unregister(listener);
  }

  @Override
  public int getPriority() {
    return 100;
  }

  @Override
  public String getSystemParamterName() {
    return "rebel.fsnotify.intellij";
  }

  /**
   * Logs each stderr line of the notifier as a warning.
   */
  private static class ErrorListener implements MessageListener {
    @Override
    public void onMessge(String line) {
      log.warn("stderr: {}" + line);
    }
  }

  /**
   * Non-reentrant mutex on a private monitor; an interrupt while waiting surfaces as a
   * RuntimeException.
   */
  private static class Lock {
    boolean locked = false;
    Object lock = new Object();

    void lock() {
      try {
        synchronized (lock) {
          while (locked) {
            lock.wait();
          }
          locked = true;
        }
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }

    void unlock() {
      synchronized (lock) {
        locked = false;
        lock.notifyAll();
      }
    }
  }


  @Override
  public void debuggerDetached() {
    IntelliJProcessListener ipl = adapter;
    if (process != null && ipl != null) {
      startAttemptCount--; // decrement so that we are able to restart again
      process.destroy();
      // notify all listeners
      ipl.allDirty();
    }
  }
}
