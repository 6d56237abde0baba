/*
 * Records that a node's file was deleted, by fixing the base action's event to DELETED for every
 * instance.
 */
package org.zeroturnaround.jrebel.ide.common.fsobserver.impl.intellij.dirty.actions;

import org.zeroturnaround.jrebel.ide.common.fsobserver.FSEvent;
import org.zeroturnaround.jrebel.ide.common.fsobserver.impl.intellij.dirty.FileNode;

public class FileDeleteAction extends FileAction {
  public FileDeleteAction(FileNode fileNode) {
    super(fileNode, FSEvent.DELETED);
  }
}
