/*
 * Copies rebel.xml or rebel-remote.xml from a project into a hidden backup file, and copies it
 * back later. Each public static entry point builds a short-lived instance for one project root
 * and Product, then calls the private instance method of the same name. Backups go to the first
 * existing folder from the Product's list under the root, or to the root itself if none exists;
 * restore looks there first and then in the root. Both directions log problems and report success
 * as a boolean instead of throwing.
 */
package org.zeroturnaround.jrebel.ide.common.utils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class RebelConfBackupUtil {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(RebelConfBackupUtil.class);

  /**
   * Fixed for the single call that created this instance; getBackupDir resolves the product's
   * folders against this root.
   */
  private final File projectRoot;
  private final Product product;

  private RebelConfBackupUtil(@NotNull File projectRoot, @NotNull Product product) {
    this.product = product;
    this.projectRoot = projectRoot;
  }

  /**
   * Backup rebel.xml or rebel-remote.xml into the product's backup folder
   */
  public static boolean backup(@NotNull File projectRoot, @NotNull File file, @NotNull Product product) {
    log.debug("Trying to backup {} to project root {}", file, projectRoot);
    // Returns false when the file or root is missing, the name matches no Xml constant, or the
    // copy fails.
    return new RebelConfBackupUtil(projectRoot, product).backup(file);
  }

  private boolean backup(@NotNull File file) {
    // Both must exist; otherwise nothing is copied and the debug line records which one was
    // missing.
    if (file.exists() && projectRoot.exists()) {
      // Matching uses the exact, case-sensitive file name, so a file named Rebel.xml or a renamed
      // copy yields null and no backup.
      Xml xml = findConfType(file);
      if (xml == null) {
        log.debug("Could not identify xml type");
        return false;
      }
      try {
        File targetFile = new File(getBackupDir(), xml.backupName);
        // copyFile replaces any earlier backup at targetFile, so only the latest copy is kept.
        FileUtils.copyFile(file, targetFile);
        log.debug("Successfully backed up {} to {}", file, targetFile);
        return true;
      }
      catch (IOException e) {
        log.error("Failed to back up " + file, e);
        return false;
      }
    } else {
      log.debug("File exists: {}, project root exists: {}", file.exists(), projectRoot.exists());
    }
    return false;
  }

  @Nullable
  private static Xml findConfType(@NotNull File file) {
    // Scans both constants in order; for example, "rebel-remote.xml" yields REBEL_REMOTE_XML, and
    // any other name yields null.
    for (Xml xml : Xml.values()) {
      if (xml.originalName.equals(file.getName())) {
        return xml;
      }
    }
    return null;
  }

  @NotNull
  private File getBackupDir() {
    // Starts at the project root as the fallback, which is always the result for NETBEANS. For
    // example, with INTELLIJ and an existing root/.idea the result is root/.idea; without that
    // folder it is root.
    File targetFile = projectRoot;
//    First folder that exist will win
    for (String folder : product.backupFolders) {
      File f = new File(projectRoot, folder);
      if(f.exists()) {
        targetFile = f;
        break;
      }
    }
    return targetFile;
  }

  public static boolean restore(@NotNull File projectRoot, @NotNull File targetDir, @NotNull Xml file, @NotNull Product product) {
    log.debug("Trying to restore {} from project root {} to {}", file.originalName, projectRoot, targetDir);
    // Returns false if targetDir already holds the file, no backup is found, or the copy fails.
    return new RebelConfBackupUtil(projectRoot, product).restore(targetDir, file);
  }

  private boolean restore(@NotNull File targetDir, @NotNull Xml file) {
    File targetFile = new File(targetDir, file.originalName);
    // Checked before the backup lookup, so a file already at the target is never overwritten.
    if (targetFile.exists()) {
      log.debug("{} already exists, can't overwrite", targetFile);
      return false;
    }

    File xmlBackup = findBackup(file);
    if (xmlBackup == null) {
      log.debug("Did not find backed up {}", file.originalName);
      return false;
    }
    try {
      FileUtils.copyFile(xmlBackup, targetFile);
    }
    catch (IOException e) {
      log.error(e);
      return false;
    }
    log.debug("Restored existing {} at {} to {}", file.originalName, xmlBackup.getAbsolutePath(), targetFile.getAbsolutePath());
    return true;
  }

  @Nullable
  private File findBackup(@NotNull Xml file) {
    // The backup dir is recomputed on each call. A backup written to the root before the product
    // folder existed is still found by the second check below.
    File preferredBackupDir = getBackupDir();
    File backupFile = new File(preferredBackupDir, file.backupName);
    if(backupFile.exists()) {
      return backupFile;
    }

    backupFile = new File(projectRoot, file.backupName);
    if(backupFile.exists()) {
      return backupFile;
    }

    return null;
  }

  public enum Xml {
    REBEL_XML("rebel.xml"),
    REBEL_REMOTE_XML("rebel-remote.xml");

    private final String originalName;
    private final String backupName;

    Xml(String name) {
      originalName = name;
      // Derived once per constant; for example, rebel.xml gets the backup name .rebel.xml.bak.
      backupName = generateBackupName(name);
    }

    private static String generateBackupName(String name) {
      return String.format(".%s.bak", name);
    }
  }

  public enum Product {
    ECLIPSE(".settings"),
    INTELLIJ(".idea"),
    NETBEANS;

    /** Folders to back up configs */
    final String[] backupFolders;

    /**
     * NETBEANS passes no arguments, so it gets an empty array rather than null, and the loop in
     * getBackupDir runs zero times.
     */
    Product(String... directories) {
      this.backupFolders = directories;
    }
  }
}
