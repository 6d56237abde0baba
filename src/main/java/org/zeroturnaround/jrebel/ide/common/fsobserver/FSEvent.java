package org.zeroturnaround.jrebel.ide.common.fsobserver;

/**
 * Indicates the high-level event within the folder monitored by particular {@link FSFolderObserver} <br>
 * 
 * 
 */
public enum FSEvent {
	/**
	 * Only folders get FOLDER_CREATED; deleted or changed folders get no event of their own.
	 */
	FOLDER_CREATED,
	CREATED,
	MODIFIED,
	RENAMED, //not yet
	DELETED,
	ATTRCHANGED //almost never fired
}
