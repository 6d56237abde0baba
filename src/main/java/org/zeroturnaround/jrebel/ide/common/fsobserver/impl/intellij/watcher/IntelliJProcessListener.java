/*
 * Keeps a table of watched directories and their listeners, and turns the line-based output of the
 * native watcher process into listener callbacks. Callers add and remove roots with register and
 * unregister, and read getWatchList for the lines that describe the current roots. unregister sets
 * a flag that needsReset reports once. onMessge runs a small state machine: a command line sets
 * lastOperation, and the next line, or a "#"-terminated block for REMAP and UNWATCHEABLE, is its
 * argument. Change events reach listeners through checkWatchable, which also applies the path
 * pairs from the last REMAP block; the methods that read the maps and mapping lock on the monitor
 * object.
 */
package org.zeroturnaround.jrebel.ide.common.fsobserver.impl.intellij.watcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.FileSystemMonitor;
import org.zeroturnaround.javarebel.FileSystemMonitorIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.support.FileNameAwareListener;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/** Handles the line-based messages of the native file watcher process and dispatches them to registered listeners. */
public class IntelliJProcessListener implements MessageListener {

  private static final boolean TEST_MODE = org.zeroturnaround.jrebel.ide.common.fsobserver.impl.intellij.watcher.FileWatcher.TEST_MODE;
  private final static Log log = JRebelClientAdapter.getInstance().getLogger(IntelliJProcessListener.class);
  /**
   * Boolean.getBoolean reads the system property, so tracing is on only when it is set to "true".
   */
  private static final Boolean LOG_FS_TRACE = Boolean.getBoolean("rebel.ide.fsnotify.log_trace_events");

  /**
   * Command words the watcher process sends on lines of their own; onMessge compares each incoming
   * line against them.
   */
  private static final String GIVEUP = "GIVEUP";
  private static final String RESET = "RESET";
  private static final String UNWATCHEABLE = "UNWATCHEABLE";
  private static final String REMAP = "REMAP";
  private static final String MESSAGE = "MESSAGE";
  private static final String CREATE = "CREATE";
  private static final String DELETE = "DELETE";
  private static final String STATS = "STATS";
  private static final String CHANGE = "CHANGE";
  private static final String DIRTY = "DIRTY";
  private static final String RECDIRTY = "RECDIRTY";

  /**
   * Tells the caller what a register call changed: a new drive prefix (set only on Windows), a new
   * root key, and whether the listener was not already in that root's set.
   */
  public static class RegistrationResult {
    public final boolean addedNewHddDrive;
    public final boolean addedNewWatchRoot;
    public final boolean addedNewListener;

    public RegistrationResult(boolean addedNewHddDrive, boolean addedNewWatchRoot, boolean addedNewListener) {
      this.addedNewHddDrive = addedNewHddDrive;
      this.addedNewWatchRoot = addedNewWatchRoot;
      this.addedNewListener = addedNewListener;
    }
  }

  /**
   * Reverse ordering makes tailMap(path) hold the keys not greater than path in natural order, and
   * every string prefix of path is among them; checkWatchable relies on this to find enclosing
   * recursive roots.
   */
  private final SortedMap<String, Set<FileEventListener>> recursiveWatchRoots =
          new TreeMap<String, Set<FileEventListener>>(Collections.reverseOrder());
  /**
   * Flat roots match only the exact directory, or the parent of an event path when checkParent is
   * set.
   */
  private final Map<String, Set<FileEventListener>> flatWatchRoots =
          new HashMap<String, Set<FileEventListener>>();
  /**
   * The first three characters of each root path on Windows, e.g. "C:\"; rebuilt from the
   * remaining roots after each unregister.
   */
  private final Set<String> usedHddDrives = new HashSet<String>();
  /**
   * Path pairs from the last REMAP block; checkWatchable maps event paths across each pair in both
   * directions.
   */
  private final List<Pair> mapping = new ArrayList<Pair>();
  /**
   * Command waiting for its argument line; null means the next line is read as a command.
   */
  private String lastOperation = null;
  /**
   * Lines collected for a REMAP or UNWATCHEABLE block until the "#" line.
   */
  private final List<String> myLines = new ArrayList<String>();
  private final FileSystemMonitor monitor;
  /**
   * Volatile so a needsReset call on another thread sees the flag that unregister set.
   */
  private volatile boolean needsReset = false;

  public IntelliJProcessListener(FileSystemMonitor monitor) {
    this.monitor = monitor;
    SortedMap x = new TreeMap();
    x.put("a", "a");
    x.put("b", "b");
    x.put("c", "c");
    Iterator entries = x.tailMap("b").entrySet().iterator();
    while (entries.hasNext()) {
      Map.Entry thisEntry = (Map.Entry) entries.next();
      Object thisKey = thisEntry.getKey();
      Object thisValue = thisEntry.getValue();
    }

  }

  /**
   * Leaves lastOperation, myLines and needsReset untouched, so a half-read message from the
   * watcher still completes.
   */
  public void clearAll() {
    recursiveWatchRoots.clear();
    flatWatchRoots.clear();
    usedHddDrives.clear();
    clearMapping();
  }

  /**
   * A path can be registered as a recursive root and as a flat root at once, since the two kinds
   * live in separate maps.
   */
  public RegistrationResult register(String path, final FileEventListener listener) {
    boolean addedNewHddDrive = false;
    boolean addedNewListener = false;
    boolean addedNewWatchRoot = false;
    if (MiscUtil.isWindows()) {
      // A path shorter than three characters is stored whole, as substring stops at path.length().
      addedNewHddDrive = usedHddDrives.add(path.substring(0, Math.min(path.length(), 3)));
    }

    Set<FileEventListener> watchers;
      if (listener.isRecursive()) {
        watchers = recursiveWatchRoots.get(path);
        if (watchers == null) {
          watchers = new HashSet<FileEventListener>();
          recursiveWatchRoots.put(path, watchers);
          addedNewWatchRoot = true;
        }
      } else {
        watchers = flatWatchRoots.get(path);
        if (watchers == null) {
          watchers = new HashSet<FileEventListener>();
          flatWatchRoots.put(path, watchers);
          addedNewWatchRoot = true;
        }
      }
    // HashSet.add returns false for a listener already on this root, so addedNewListener is false
    // then.
    addedNewListener = watchers.add(listener);
    return new RegistrationResult(addedNewHddDrive, addedNewWatchRoot, addedNewListener);
  }

  /**
   * True if the exact path is a root of either kind; enclosing roots are not considered.
   */
  public boolean hasPath(String path) {
    return recursiveWatchRoots.containsKey(path) || flatWatchRoots.containsKey(path);
  }

  /**
   * Returns true if the listener was found anywhere. In flat roots it also removes
   * FileNameAwareListener wrappers whose parent is the listener.
   */
  public boolean unregister(FileEventListener listener) {
    boolean result = false;
    Iterator<Map.Entry<String, Set<FileEventListener>>> it;
    it = recursiveWatchRoots.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, Set<FileEventListener>> entry = it.next();
      if (entry.getValue().remove(listener)) {
        result = true;
        if (entry.getValue().isEmpty()) {
          it.remove();
        }
      }
    }
    it = flatWatchRoots.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, Set<FileEventListener>> entry = it.next();
      Iterator<FileEventListener> inner = entry.getValue().iterator();
      while (inner.hasNext()) {
        FileEventListener candidate = inner.next();
        if (candidate == listener) {
          inner.remove();
          result = true;
        }
        if (candidate instanceof FileNameAwareListener) {
          FileNameAwareListener nameAware = (FileNameAwareListener) candidate;
          if (nameAware.getParent() == listener) {
            inner.remove();
            result = true;
          }
        }
        if (entry.getValue().isEmpty()) {
          it.remove();
        }
      }
    }

    // Drives are recomputed from all remaining roots, as another root may still use the drive of a
    // removed one.
    if (MiscUtil.isWindows()) {
      usedHddDrives.clear();
      it = recursiveWatchRoots.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry<String, Set<FileEventListener>> i = it.next();
        String path = i.getKey();
        usedHddDrives.add(path.substring(0, Math.min(path.length(), 3)));

      }
      it = flatWatchRoots.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry<String, Set<FileEventListener>> i = it.next();
        String path = i.getKey();
        usedHddDrives.add(path.substring(0, Math.min(path.length(), 3)));
      }
    }
    // Only an actual removal marks the watch list as changed.
    if (result) {
      needsReset = true;
    }
    return result;
  }

  /**
   * Recursive roots are listed as plain lines. Flat roots get a "|" prefix and are left out when
   * they lie inside a recursive root.
   */
  public List<String> getWatchList() {
    // Recursive roots come in reverse natural order; a root is dropped when it starts with a root
    // already kept, by plain string prefix.
    List<String> result = new ArrayList<String>();
    Iterator<String> it = recursiveWatchRoots.keySet().iterator();
    String path;
    l1:
    while (it.hasNext()) {
      path = it.next();
      Iterator<String> it2 = result.iterator();
      while (it2.hasNext()) {
        String root = it2.next();
        if (path.startsWith(root)) {
          continue l1;
        }
      }
      result.add(path);
    }
    // Flat roots are compared only against the kept recursive roots, not against each other.
    List<String> lines = new ArrayList<String>(result);
    Iterator<String> it1 = flatWatchRoots.keySet().iterator();
    l2:
    while (it1.hasNext()) {
      path = it1.next();
      Iterator<String> it2 = result.iterator();
      while (it2.hasNext()) {
        String root = it2.next();
        // "/ab" does not lie inside root "/a"
        if (path.startsWith(root) && (path.equals(root) || path.charAt(root.length()) == File.separatorChar)) {
          continue l2;
        }
      }
      // The "|" prefix marks a flat root in the returned lines.
      lines.add("|" + path);
    }
    return lines;
  }

  /**
   * Copies the listeners under the monitor lock, so callbacks can run after the lock is released.
   */
  private Set<FileEventListener> getAllListeners() {
    Set<FileEventListener> listeners = new HashSet<FileEventListener>();
    Iterator<Set<FileEventListener>> it;
    synchronized (monitor) {
      it = recursiveWatchRoots.values().iterator();
      while (it.hasNext()) {
        listeners.addAll(it.next());
      }
      it = flatWatchRoots.values().iterator();
      while (it.hasNext()) {
        listeners.addAll(it.next());
      }
    }
    return listeners;
  }

  /**
   * Sends every registered listener a dirty notice with a null file.
   */
  void allDirty() {
    Set<FileEventListener> listeners = getAllListeners();
    Iterator<FileEventListener> i = listeners.iterator();
    while (i.hasNext()) {
      FileEventListener fel = i.next();
      fel.onFileDirty(null);
    }
  }

  /**
   * Returns the field itself, so the caller sees later changes to it.
   */
  public Set<String> getUsedHddDrives() {
    return usedHddDrives;
  }

  public void clearMapping() {
    mapping.clear();
  }

  /**
   * Read-and-clear: after returning true, the next call returns false until unregister removes
   * something again.
   */
  public boolean needsReset() {
    boolean value = needsReset;
    needsReset = false;
    return value;
  }

  /**
   * Each line is either a command or the argument of the pending command in lastOperation; after
   * handling, a line that is itself a command word resets the pending command to that word.
   */
  @Override
  public final void onMessge(String line) {

    // On Linux in test mode every line is logged at info level; elsewhere CHANGE lines and their
    // path lines are not logged here.
    if (TEST_MODE && MiscUtil.isLinux()) {
      if (LOG_FS_TRACE) {
        log.info(">> {}" + line);
      }
    } else if (!CHANGE.equals(line) && !CHANGE.equals(lastOperation)) {
      if (LOG_FS_TRACE) {
        log.trace(">> {}" + line);
      }
    }
    if (lastOperation == null) {
      // GIVEUP removes this listener's monitor from the factory, so no further roots are served
      // through it.
      if (GIVEUP.equals(line)) {
        log.warn("Native file watcher gives up to operate on this platform");
        FileSystemMonitorIntegrationFactory.getInstance().removeFileSystemMonitor(monitor);
      } else if (RESET.equals(line)) {
        // ignore
      } else {
        // Any other line, including an unknown word, becomes the pending command and the following
        // line is its argument.
        lastOperation = line;
      }
    } else if (MESSAGE.equals(lastOperation)) {
      if (LOG_FS_TRACE) {
        log.trace("message: {}", line);
      }
      if (line != null) {
        if (line.indexOf("Inotify+Instances+Limit") != -1) {
          log.warn("The inotify instances limit reached. More details http://confluence.jetbrains.net/display/IDEADEV/Inotify+Instances+Limit");
        } else if (line.indexOf("Inotify+Watches+Limit") != -1) {
          log.warn("The inotify watch limit is too low. More details http://confluence.jetbrains.net/display/IDEADEV/Inotify+Watches+Limit");
        }
      }
      lastOperation = null;
    } else if (RESET.equals(lastOperation)) {
      if (LOG_FS_TRACE) {
        log.trace("Some notify ignore: {}", line);
      }
      lastOperation = null;
    } else if (REMAP.equals(lastOperation) || UNWATCHEABLE.equals(lastOperation)) {
      // multi-line block, terminated by a "#" line
      if ("#".equals(line)) {
        if (REMAP.equals(lastOperation)) {
          processRemap();
        } else {
          processUnwatchable();
        }

        myLines.clear();
        lastOperation = null;
      } else {
        // Block lines keep arriving until "#"; nothing is processed before then.
        myLines.add(line);
      }
    } else {
      if (!TEST_MODE || !MiscUtil.isLinux()) {
        if (CHANGE.equals(lastOperation) && line != null && line.indexOf(".log") == -1) {
          if (LOG_FS_TRACE) {
            log.trace(">> {}" + lastOperation);
          }
          if (LOG_FS_TRACE) {
            log.trace(">> {}" + line);
          }
        }
      }
      // A failure in one event is logged only when tracing and must not break the message loop, so
      // lastOperation is still cleared below.
      try {
        processChange(line, lastOperation);
      } catch (Exception e) {
        if (LOG_FS_TRACE) {
          log.trace("Operating with '"+lastOperation + "' on '"+line + "' failed with : "+e.getMessage());
        }
      }
      lastOperation = null;
    }
    // Resynchronises when a command word arrives where an argument was expected: e.g. pending
    // CREATE followed by "CHANGE" handles "CHANGE" as CREATE's path, then sets CHANGE as pending
    // so its real path line is read next.
    if (REMAP.equals(line) || UNWATCHEABLE.equals(line) || MESSAGE.equals(line) || CREATE.equals(line) || DELETE.equals(line) || STATS.equals(line) || CHANGE.equals(line) || DIRTY.equals(line) || RECDIRTY.equals(line)) {
      if (!line.equals(lastOperation)) {
        log.info("Message messed up swap from {} to {}" + lastOperation + line);
        lastOperation = line;
      }
    }
  }

  /**
   * Replaces the whole mapping with the pairs from the block just read, under the monitor lock.
   */
  private void processRemap() {
    Set<Pair> pairs = new HashSet<Pair>();
    // Lines are read two at a time; with 5 lines, i takes 0 and 2, giving two pairs, and the odd
    // last line is ignored.
    for (int i = 0; i < myLines.size() - 1; i += 2) {
      try {
        if (LOG_FS_TRACE) {
          log.trace(myLines.get(i) + " -> " + myLines.get(i + 1));
        }
        // Both sides are made absolute so they compare as prefixes with the absolute paths built
        // in checkWatchable.
        String pathA = new File(myLines.get(i)).getAbsolutePath();
        String pathB = new File(myLines.get(i + 1)).getAbsolutePath();
        pairs.add(new Pair(pathA, pathB));
      } catch (Exception e) {
        log.error(e.getMessage());
      }
    }
    synchronized (monitor) {
      mapping.clear();
      mapping.addAll(pairs);
    }
  }

  /**
   * Each reported path is matched to listeners, which then receive onFailure and are unregistered;
   * on systems other than Linux and Windows nothing is matched.
   */
  private void processUnwatchable() {
    if (LOG_FS_TRACE) {
      log.trace("Got unwatchable event by:");
    }
    Iterator<String> it = myLines.iterator();
    while (it.hasNext()) {
      String watched = it.next();
      if (LOG_FS_TRACE) {
        log.trace("{}", watched);
      }
    }
    Iterator<String> it1 = myLines.iterator();
    while (it1.hasNext()) {
      String path = it1.next();
      if (LOG_FS_TRACE) {
        log.trace("Failed to watch '{}'", path);
      }
      Collection<FileEventListener> listeners = null;
      // Linux matches roots that contain the reported path, with REMAP pairs applied but the
      // parent not checked.
      if (MiscUtil.isLinux()) {
        listeners = checkWatchable(new File(path), false);
      } else if (MiscUtil.isWindows()) {
        listeners = new HashSet<FileEventListener>(2);
        Iterator<Map.Entry<String, Set<FileEventListener>>> entries = recursiveWatchRoots.entrySet().iterator();
        while (entries.hasNext()) {
          Map.Entry<String, Set<FileEventListener>> thisEntry = entries.next();
          String key = thisEntry.getKey();
          // Windows matches the other way round: roots whose path starts with the reported path,
          // i.e. roots lying at or under it.
          if (key.startsWith(path)) {
            listeners.addAll(thisEntry.getValue());
          }
        }
        Iterator<Map.Entry<String, Set<FileEventListener>>> entries1 = flatWatchRoots.entrySet().iterator();
        while (entries1.hasNext()) {
          Map.Entry<String, Set<FileEventListener>> thisEntry = entries1.next();
          String key = thisEntry.getKey();
          if (key.startsWith(path)) {
            listeners.addAll(thisEntry.getValue());
          }
        }
      }
      if (listeners != null) {
        Iterator<FileEventListener> it2 = listeners.iterator();
        while (it2.hasNext()) {
          FileEventListener fel = it2.next();
          fel.onFailure();
          // unregister also sets needsReset, so the caller learns the watch list shrank.
          unregister(fel);
        }
      }
    }
  }

  /**
   * A null path is ignored. Events are delivered through checkWatchable; DIRTY and RECDIRTY skip
   * the parent lookup for flat roots.
   */
  private void processChange(String path, String op) {
    if (path == null) {
      return;
    }
    if (MiscUtil.isWindows()) {
      // a whole drive root was reported dirty: notify every listener
      if (RECDIRTY.equals(op) && path.length() == 3 && Character.isLetter(path.charAt(0))) {
        Set<FileEventListener> listeners = new HashSet<FileEventListener>();
        Iterator<Set<FileEventListener>> it;
        synchronized (monitor) {
          it = recursiveWatchRoots.values().iterator();
          while (it.hasNext()) {
            listeners.addAll(it.next());
          }
          it = flatWatchRoots.values().iterator();
          while (it.hasNext()) {
            listeners.addAll(it.next());
          }
        }
        Iterator<FileEventListener> it2 = listeners.iterator();
        while (it2.hasNext()) {
          it2.next().onFileDirty(null);
        }
        return;
      }
    }


    File file = new File(path);
    // Only events other than DIRTY and RECDIRTY also reach flat roots watching the event path's
    // parent directory.
    boolean checkParent = !DIRTY.equals(op) && !RECDIRTY.equals(op);
    Collection<FileEventListener> listeners = checkWatchable(file, checkParent);
    if (LOG_FS_TRACE) {
      log.trace("Event '{}' on: '{}'", op, path);
    }
    // Events whose path no longer exists, other than a deletion, or that no listener covers,
    // produce no notification.
    if (!file.exists() && !DELETE.equals(op)) {
      return;
    }
    if (listeners == null) {
      return;
    }
    // Listeners receive the containing directory for a file event, never the file itself; for a
    // deletion that is the folder it was removed from.
    if ((file.isFile() || DELETE.equals(op)) && file.getParentFile() != null) {
      file = file.getParentFile();
    }
    Iterator<FileEventListener> it = listeners.iterator();
    while (it.hasNext()) {
      it.next().onFileDirty(file);
    }
  }

  /**
   * Returns null, not an empty list, when no listener covers the file or any of its remapped
   * forms.
   */
  private Collection<FileEventListener> checkWatchable(File file, boolean checkParent) {
    Collection<FileEventListener> result = null;
    String origPath = file.getAbsolutePath();
    synchronized (monitor) {
      List<String> allPaths = new ArrayList<String>(2);
      allPaths.add(origPath);
      Iterator<Pair> it = mapping.iterator();
      while (it.hasNext()) {
        Pair map = it.next();
        // E.g. pair ("/mnt/a", "/data") and event "/data/x" give the extra path "/mnt/a/x"; each
        // pair adds at most one path, checked on first before second.
        if (origPath.startsWith(map.first)) {
          allPaths.add(map.second + origPath.substring(map.first.length()));
        } else if (origPath.startsWith(map.second)) {
          allPaths.add(map.first + origPath.substring(map.second.length()));
        }
      }
      Set<FileEventListener> listeners = new HashSet<FileEventListener>(2);
      Iterator<String> it1 = allPaths.iterator();
      while (it1.hasNext()) {
        String path = it1.next();

        // tailMap yields roots sorting at or before path; the startsWith and separator checks
        // below keep only real ancestors, so root "/a" matches "/a/b" but not "/ab".
        Iterator<Map.Entry<String, Set<FileEventListener>>> entries = recursiveWatchRoots.tailMap(path).entrySet().iterator();
        while (entries.hasNext()) {
          Map.Entry<String, Set<FileEventListener>> thisEntry = entries.next();
          String key = thisEntry.getKey();
          if (path.startsWith(key)) {
            if (path.equals(key) || path.charAt(key.length()) == File.separatorChar) {
              listeners.addAll(thisEntry.getValue());
            }
          }
        }
        Set<FileEventListener> values = flatWatchRoots.get(path);
        if (values != null) {
          listeners.addAll(values);
        }
        // A flat root lists its direct children too, so a file event also reaches listeners on the
        // file's parent directory.
        if (checkParent) {
          File parentFile = new File(path).getParentFile();
          if (parentFile != null) {
            values = flatWatchRoots.get(parentFile.getAbsolutePath());
            if (values != null) {
              listeners.addAll(values);
            }
          }
        }
      }
      // Duplicates across paths and roots are removed by the set before copying to a list.
      if (listeners.size() > 0) {
        result = new ArrayList<FileEventListener>(listeners);
      }
    }
    return result;
  }

  /**
   * One REMAP pair; the two paths are treated as interchangeable prefixes.
   */
  private static class Pair {
    public final String first;
    public final String second;

    public Pair(String first, String second) {
      this.first = first;
      this.second = second;
    }
  }
}
