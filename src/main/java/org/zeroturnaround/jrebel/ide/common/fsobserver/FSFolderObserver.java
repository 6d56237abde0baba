/*
 * Base class for folder observers: it holds the watched folders, a recursive flag, a controller
 * and a list of event listeners, and relays file events to those listeners until it is disposed.
 * Subclasses are built by reflection from a class name, by calling their public three-argument
 * constructor and then postCreate, so work such as starting a thread can wait until construction
 * has finished. Adding, removing, firing and clearing listeners all lock the listener list. The
 * atomic disposed flag lets dispose clean up only once, and after that adds, removes and fires do
 * nothing.
 */
package org.zeroturnaround.jrebel.ide.common.fsobserver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.utils.lookup.Lookup;

public abstract class FSFolderObserver {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(FSFolderObserver.class);
  /**
   * Listeners
   */
  private final List<FSEventListener> listeners = new ArrayList<FSEventListener>();
  /**
   * observedFolders
   */
  protected final File[] observedFolders;
  /**
   * Recursive flag
   */
  protected final boolean recursive;
  /**
   * Controller
   */
  protected final FSController controller;
  /**
   * Disposed flag
   */
  protected final AtomicBoolean flagDisposed = new AtomicBoolean();

  /**
   * Only stores its arguments, keeping the same folders array reference, and rejects only a null
   * controller; the log line is written before that check.
   */
  public FSFolderObserver(@NotNull final FSController cfgprovider, @NotNull final File[] folders, final boolean recursive) throws IOException {
    log.info("[FS] Creating FSFolderObserver (" + this.getClass().getCanonicalName() + ") for " + Arrays.toString(folders) + " recursive=" + recursive);
    if (cfgprovider == null) {
      throw new NullPointerException("Configuration provider is null");
    }
    this.controller = cfgprovider;
    this.recursive = recursive;
    this.observedFolders = folders;
  }

  /**
   * *************************************************************************
   * Standart Lifecycle
   * ************************************************************************
   */
  /**
   * Call by extended {@link FSFolderObserver} after creation for additional
   * initialization
   */
  protected void postCreate() {
  }

  /**
   * Tries the names in order and returns the first instance built. For example, with names A and
   * B, if A fails and B succeeds, a warning is logged for A and B's instance is returned. With no
   * names, or when every name fails, it returns null.
   */
  @Nullable
  public static FSFolderObserver makeForFirstFoundClass(@NotNull final FSController cfgProvider,
                                                        @NotNull final File[] paths,
                                                        final boolean recursive,
                                                        @NotNull final String... fsFolderObserverClassNames) {
    FSFolderObserver result = null;

    for (final String s : fsFolderObserverClassNames) {
      result = makeForClassName(s, cfgProvider, paths, recursive);
      if (result != null) {
        log.info("[FS] Successfuly created instance of " + s);
        break;
      } else {
        log.warn("[FS] Could not create instance of " + s);
      }
    }

    if (result == null) {
      log.warn("[FS] Could not create any instance from " + Arrays.toString(fsFolderObserverClassNames));
    }

    return result;
  }

  @Nullable
  public static FSFolderObserver makeForClassName(@NotNull final String className,
                                                  @NotNull final FSController cfgProvider,
                                                  @NotNull final File[] paths,
                                                  final boolean recursive) {
    try {
      // The class needs a public constructor taking (FSController, File[], boolean). Any failure,
      // such as a missing class, a wrong signature or an instance that is not an FSFolderObserver,
      // is caught as a Throwable, logged and turned into null.
      final Class<?> fsclass = Class.forName(className);
      final FSFolderObserver result = (FSFolderObserver) fsclass.getConstructor(FSController.class, File[].class, Boolean.TYPE)
          .newInstance(cfgProvider, paths, recursive);
      // An exception thrown by postCreate is caught below too, so the new instance is dropped and
      // null is returned.
      result.postCreate();
      return result;
    } catch (final Throwable ex) {
      log.error("[FS] Can't make FSPathObserver for class " + className);
      log.error(ex);
      return null;
    }
  }


  public boolean isDisposed() {
    return this.flagDisposed.get();
  }

  /**
   * Fire the event to listeners
   *
   * @param file
   * @param event
   */
  protected void fireListeners(@NotNull final File file, @NotNull final FSEvent event) {
    // Listeners run on the caller's thread while the list lock is held, so add, remove and dispose
    // calls from other threads wait until every listener has returned. Null entries are skipped.
    if (!isDisposed()) {
      synchronized (this.listeners) {
        for (final FSEventListener l : this.listeners) {
          if (l == null) {
            continue;
          }
          l.onFSEvent(this, file, event);
        }
      }
    }
  }

  /**
   * Dispose folder observer, don't use it AFTER call
   */
  public void dispose() {
    // compareAndSet lets only the first call clear the listeners and run processDispose, and later
    // calls do nothing. The flag is set before the clear, so adds and removes that come afterwards
    // are already refused.
    if (this.flagDisposed.compareAndSet(false, true)) {
      synchronized (this.listeners) {
        log.info("[FS] Disposing FSFolderObserver (" + this.getClass().getCanonicalName() + ") for " + Arrays.toString(this.observedFolders));
        this.listeners.clear();
      }
      processDispose();
    }
  }

  /**
   * Dispose internal structs
   */
  protected void processDispose() {
  }


  /**
   * Listeners
   */
  public void addFSEventListener(@NotNull final FSEventListener l) {
    // Duplicates are kept, so a listener added twice is called twice for each event.
    if (!isDisposed()) {
      synchronized (this.listeners) {
        this.listeners.add(l);
      }
    }
  }

  /**
   * ArrayList.remove drops only the first matching entry, so a listener added twice must be
   * removed twice.
   */
  public void removeFSEventListener(@NotNull final FSEventListener l) {
    if (!isDisposed()) {
      synchronized (this.listeners) {
        this.listeners.remove(l);
      }
    }
  }

  /**
   * Empty in the base class; subclasses may override it and afterCompilation.
   */
  public void beforeCompilation(@NotNull final Lookup lookup) {
  }

  public void afterCompilation(@NotNull final Lookup lookup) {
  }
}
