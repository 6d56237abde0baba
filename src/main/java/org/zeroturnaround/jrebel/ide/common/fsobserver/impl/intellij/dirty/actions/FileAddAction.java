/*
 * Records that a node's file was created, by fixing the base action's event to CREATED for every
 * instance.
 */
package org.zeroturnaround.jrebel.ide.common.fsobserver.impl.intellij.dirty.actions;

import org.zeroturnaround.jrebel.ide.common.fsobserver.FSEvent;
import org.zeroturnaround.jrebel.ide.common.fsobserver.impl.intellij.dirty.FileNode;

public class FileAddAction extends FileAction {
  public FileAddAction(FileNode fileNode) {
    super(fileNode, FSEvent.CREATED);
  }
}
