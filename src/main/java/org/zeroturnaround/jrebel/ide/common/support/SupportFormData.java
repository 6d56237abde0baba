/*
 * Immutable holder for what the user submits: the description, the email and the chosen log files.
 */
package org.zeroturnaround.jrebel.ide.common.support;

import java.io.File;
import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class SupportFormData implements Serializable {
  
  private static final long serialVersionUID = -1986879186144175155L;
  
  private final String comment;
  private final String email;
  private final File[] files;
  
  /**
   * The array is stored as passed; a copy is made only when it is read.
   */
  public SupportFormData(@NotNull String comment, @NotNull String email, @NotNull File[] files) {
    this.comment = comment;
    this.email = email;
    this.files = files;
  }
  
  @NotNull
  public String getComment() {
    return comment;
  }
  
  @NotNull
  public String getEmail() {
    return email;
  }
  
  @NotNull
  public File[] getFiles() {
    // Arrays are mutable, so return a copy
    return files.clone();
  }
}
