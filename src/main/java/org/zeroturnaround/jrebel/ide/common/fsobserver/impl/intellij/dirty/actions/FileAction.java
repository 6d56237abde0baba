/*
 * Pairs a file-tree node with the filesystem event that happened to it, and serves as the shared
 * base of the add, change and delete actions. Two actions are equal when their concrete class, the
 * node's current file and the event all match, and hashCode mixes the same file and event so the
 * two stay consistent.
 */
package org.zeroturnaround.jrebel.ide.common.fsobserver.impl.intellij.dirty.actions;

import java.io.File;

import org.zeroturnaround.jrebel.ide.common.fsobserver.FSEvent;
import org.zeroturnaround.jrebel.ide.common.fsobserver.impl.intellij.dirty.FileNode;

public abstract class FileAction {

  FileNode fileNode;
  private FSEvent eventType;

  public FileAction(FileNode fileNode, FSEvent eventType) {
    this.fileNode = fileNode;
    this.eventType = eventType;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) { return true; }
    if (o == null || getClass() != o.getClass()) { return false; }

    FileAction that = (FileAction) o;

    // Compares the files the nodes report rather than the node objects, so two distinct nodes for
    // one file give equal actions.
    if (!fileNode.getCurrentFile().equals(that.fileNode.getCurrentFile()))
      return false;

    return eventType.equals(that.eventType);
  }

  @Override
  public int hashCode() {
    int result = fileNode.getCurrentFile().hashCode();
    result = 31 * result + eventType.hashCode();
    return result;
  }

  @Override
  public String toString() {
    return "FileAction{" +
        "fileNode=" + fileNode +
        ", eventType='" + eventType + '\'' +
        '}';
  }

  public File getFile(){
    return fileNode.getCurrentFile();
  }

  public FSEvent getEvent() {
    return eventType;
  }
}
