/*
 * Implements FileEventListener with empty bodies for every file callback and for onFailure, so
 * each event is ignored, while isRecursive always returns true.
 */
package org.zeroturnaround.jrebel.ide.common.fsobserver.impl.intellij.dirty;

import java.io.File;

import org.zeroturnaround.javarebel.FileEventListener;

public class FileEventListenerAdapter implements FileEventListener {

  @Override
  public boolean isRecursive() {
    return true;
  }

  public void onFileAdd(final File file) {
  }

  public void onFileChange(final File file) {
  }

  public void onFileRemove(final File file) {
  }

  @Override
  public void onFileDirty(final File f) {
  }

  @Override
  public void onFailure() {
  }
}
