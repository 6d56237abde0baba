package org.zeroturnaround.jrebel.ide.common.fsobserver;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * Generic interface for the listeners that already register by {@link FSFolderObserver} and will receive FS events of
 * all files matches monitoring.<br>
 * 
 * 
 */
public interface FSEventListener {
	/**
	 * Runs while the observer's listener list is locked, so adding or removing listeners from here
	 * breaks the loop that is calling it.
	 */
	void onFSEvent(@NotNull FSFolderObserver observer, @NotNull File file, @NotNull FSEvent event);
}
