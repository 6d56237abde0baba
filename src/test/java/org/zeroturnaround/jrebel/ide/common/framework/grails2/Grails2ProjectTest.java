/*
 * Checks how the project lookup reads build settings from a temporary root. Without
 * grails-app/conf/BuildConfig.groovy no project is returned. Once the file exists, the classes
 * folder and the plugin flag are derived from the files on disk at each call rather than fixed
 * when the instance is made.
 */
package org.zeroturnaround.jrebel.ide.common.framework.grails2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Grails2ProjectTest {

  @TempDir
  Path root;

  /**
   * Creates grails-app/conf under the empty temporary root before writing the settings file, and
   * returns the file's path so the test can overwrite it later.
   */
  private Path buildConfig(String text) throws Exception {
    Path conf = Files.createDirectories(root.resolve("grails-app/conf"));
    return Files.writeString(conf.resolve("BuildConfig.groovy"), text);
  }

  @Test
  void classesFolderComesFromBuildConfigOrDefaultsToTargetClasses() throws Exception {
    assertNull(Grails2Project.getInstance(root.toFile()));

    Path config = buildConfig("grails.servlet.version = \"3.0\"\ngrails.project.class.dir = \"build/classes\"\n");
    Grails2Project project = Grails2Project.getInstance(root.toFile());
    assertEquals(new File(root.toFile(), "build/classes").getAbsoluteFile(), project.getClassesDirectory());
    assertFalse(project.isUserPlugin());

    // the settings are read again on each call
    Files.writeString(config, "grails.project.target.level = 1.6\n");
    Files.writeString(root.resolve("FooGrailsPlugin.groovy"), "class FooGrailsPlugin {}");
    // With no class dir setting left in the file, the classes folder falls back to target/classes
    // under the root, and the FooGrailsPlugin.groovy file at the root now marks the project as a
    // plugin.
    assertEquals(new File(root.toFile(), "target/classes").getAbsoluteFile(), project.getClassesDirectory());
    assertTrue(project.isUserPlugin());
  }
}
