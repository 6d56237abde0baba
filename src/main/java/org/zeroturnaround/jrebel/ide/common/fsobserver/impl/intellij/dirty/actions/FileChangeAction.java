/*
 * Records that a node's file was modified, by fixing the base action's event to MODIFIED for every
 * instance.
 */
package org.zeroturnaround.jrebel.ide.common.fsobserver.impl.intellij.dirty.actions;

import org.zeroturnaround.jrebel.ide.common.fsobserver.FSEvent;
import org.zeroturnaround.jrebel.ide.common.fsobserver.impl.intellij.dirty.FileNode;

public class FileChangeAction extends FileAction {
  public FileChangeAction(FileNode fileNode) {
    super(fileNode, FSEvent.MODIFIED);
  }
}
