/*
 * Supplies the support form with its starting text, size limits, log-level facts and the log files
 * to attach. Subclasses supply only the tooltip text and may name an extra debugger log. The
 * comment and email are kept in static volatile fields shared by every instance: SupportForm
 * writes them when it closes for settings, and they are read back when a form opens again.
 */
package org.zeroturnaround.jrebel.ide.common.support;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Provides info to support form.
 */
public abstract class SupportFormInfoProvider {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(SupportFormInfoProvider.class);
  private static volatile String lastWrittenComment;
  private static volatile String lastWrittenEmail;
  
  @NotNull
  public String getCurrentJRebelLogLevel() {
    // Maps the configured level to the lowercase name that SupportForm compares against trace; a
    // level without a case gives unknown.
    switch(JRebelConfiguration.getDefault().logLevel().getValueOrDefault()) {
      case OFF:
        return "off";
      case INFO:
        return "info";
      case TRACE:
        return "trace";
      default:
        return "unknown";
    }
  }
  
  public static void storeComment(@Nullable String comment) {
    lastWrittenComment = comment;
  }
  
  public static void storeEmail(@NotNull String email) {
    lastWrittenEmail = email;
  }
  
  @NotNull
  abstract public String getTooltipHowToChangeLogLevel();
  
  /**
   * Collects the configured agent log, the IDE log, the licensing log and the optional debugger
   * log, in that order, keeping only those that exist as regular files.
   */
  @NotNull
  public File[] getLogFiles() {
    List<File> result = new ArrayList<File>();
    File jrebelBaseDir = JRebelCommon.getUserHomeDir();
    
    File[] logs = new File[]{
        JRebelConfiguration.getDefault().logFile().getValueOrDefault(),
        new File(jrebelBaseDir, log.getIdeLogFileName()),
        new File(jrebelBaseDir, "jrebel-licensing.log")
    };
    if (getIdeDebuggerLogName() != null) {
      logs = ArrayUtils.add(logs, new File(jrebelBaseDir, getIdeDebuggerLogName()));
    }
    
    for (File file : logs) {
      if (file.isFile()) {
        result.add(file);
      }
    }
    return result.toArray(new File[result.size()]);
  }
  
  @Nullable
  protected String getIdeDebuggerLogName() {
    return null;
  }
  
  @NotNull
  public String getCommentText() {
    return lastWrittenComment == null ? "" : lastWrittenComment;
  }
  
  @NotNull
  public String getEmail() {
    // A stored email wins even if it is empty. Otherwise the license email is used, and a failed
    // lookup is logged and gives an empty string.
    if (lastWrittenEmail != null) {
      return lastWrittenEmail;
    }
    String result = null; 
    try {
      result = getLicenseEmailFromWatcher(); 
    } catch (Exception ex){
      log.error("Can't get email from Watcher", ex);
    }
    return result == null ? "" : result;
  }
  
  @Nullable
  private String getLicenseEmailFromWatcher() {
    LicensingStatus status = Watcher.getLastLicensingStatus();
    if (status != null && status.license != null) {
      return status.license.getEMail();
    } else {
      return null;
    }
  }
  
  public int getMaxCommentLength() {
    return 400000;
  }
  
  public int getMaxEmailLength() {
    return 100;
  }
  
  /**
   * Converts the file size into human readable format.
   * 
   * @param file
   * @return format like "100 B" or "20.1 KB"
   */
  public String getHumanReadableSize(File file) {
    // Picks the largest 1024-based unit that keeps the value at least 1: 20684 bytes gives exp 1
    // and 20684 / 1024 = 20.2, so the result is "20.2 KB". Formatting uses the default locale's
    // decimal separator.
    int unit = 1024;
    long sizeInBytes = file.length();
    if (sizeInBytes < unit) {
      return sizeInBytes + " B";
    }
    
    int exp = (int)(Math.log(sizeInBytes) / Math.log(unit));
    char prefix = ("KMGTPE").charAt(exp - 1);
    
    return String.format("%.1f %sB", sizeInBytes / Math.pow(unit, exp), prefix);
  }
}
