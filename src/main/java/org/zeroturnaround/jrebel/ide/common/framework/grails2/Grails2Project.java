package org.zeroturnaround.jrebel.ide.common.framework.grails2;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.zeroturnaround.common.util.IdeStringUtils;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * A Grails 2 project is recognized by grails-app/conf/BuildConfig.groovy under its root directory.
 */
public class Grails2Project {
  
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(Grails2Project.class);
  
  private final File root;
  private final File buildConfigGroovy;
  
  /**
   * Returns null for a null path, a path that is not a directory, or a missing BuildConfig.groovy,
   * so callers must check for null.
   */
  public static Grails2Project getInstance(final File path) {
    if (path == null || !path.isDirectory()) {
      return null;
    }

    String buildConfigGroovyPath = path.getAbsolutePath() + File.separator + "grails-app" + File.separator + "conf" + File.separator + "BuildConfig.groovy";
    File buildConfigGroovyFile = new File(buildConfigGroovyPath);
    if (buildConfigGroovyFile.exists() && buildConfigGroovyFile.isFile()) {
      return new Grails2Project(path, buildConfigGroovyFile);
    }
    
    return null;
  }
  
  private Grails2Project(File root, File buildConfigGroovy) {
    this.root = root;
    this.buildConfigGroovy = buildConfigGroovy;
  }
  
  public boolean isUserPlugin() {
    // listFiles() returns null on an I/O error, which is treated as "not a plugin".
    File[] rootFiles = root.listFiles();
    if (rootFiles == null) {
      return false;
    }
    for (File file : rootFiles) {
      // Only files directly in the root are checked, e.g. "FooGrailsPlugin.groovy". Subdirectories
      // are not searched.
      if (file.exists() && !file.isDirectory() && file.getName().endsWith("GrailsPlugin.groovy")) {
        return true;
      }
    }
    
    return false;
  }
  
  /**
   * Uses the "grails.project.class.dir" value from BuildConfig.groovy if present,
   * otherwise falls back to target/classes.
   * The value is read with {@link IdeStringUtils#extractSingleStringGroovyParameterValue(String, String)},
   * which does no full AST parsing.
   * @return {@link File} of the classes directory under the project root, never null.
   */
  public File getClassesDirectory() {
    String path = getBuildConfParameter("grails.project.class.dir");
    if (path != null) {
      // The configured value is joined to the root, e.g. "build/classes" gives
      // <root>/build/classes.
      path = root.getAbsolutePath() + File.separator + path.trim();
    } else {
      path = root.getAbsolutePath() + File.separator + "target" + File.separator + "classes";
    }
    
    return new File(path);
  }
  
  /**
   *
   * @param property JavaBean style property name. Ex: "grails.project.class.dir" , "plugin.class.dirs" etc.
   * @return parsed value from {@link #buildConfigGroovy} file or <code>null</code> if any problem occurred.
   */
  private String getBuildConfParameter(String property) {
    try {
      // The file is read again on every call, so edits to BuildConfig.groovy are picked up without
      // caching.
      String fileBody = FileUtils.readFileToString(buildConfigGroovy);
      return IdeStringUtils.unquoteString(IdeStringUtils.extractSingleStringGroovyParameterValue(fileBody, property));
    } catch (Exception e) {
      log.error(e);
    }
    return null;
  }
}
