/*
 * Exercises RebelConfBackupUtil's backup and restore in a temporary project. It checks where each
 * product puts the backup, that restore writes only when no config exists, and that only the known
 * config names are backed up.
 */
package org.zeroturnaround.jrebel.ide.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.jrebel.ide.common.utils.RebelConfBackupUtil.Product;
import org.zeroturnaround.jrebel.ide.common.utils.RebelConfBackupUtil.Xml;

class RebelConfBackupUtilTest {

  @TempDir
  Path root;

  @Test
  void backupGoesToProductFolderAndIsRestoredOnlyWhereNoConfigExists() throws Exception {
    String xml = "<application><classpath><dir name=\"/p/classes\"/></classpath></application>";
    // The .idea folder exists before the backup, because the Product.INTELLIJ backup is expected
    // inside it as .rebel.xml.bak.
    Files.createDirectories(root.resolve(".idea"));
    Path resources = Files.createDirectories(root.resolve("src/main/resources"));
    File rebelXml = Files.writeString(resources.resolve("rebel.xml"), xml).toFile();

    assertTrue(RebelConfBackupUtil.backup(root.toFile(), rebelXml, Product.INTELLIJ));
    assertEquals(xml, Files.readString(root.resolve(".idea/.rebel.xml.bak")));
    // rebel.xml is still present, so restore is expected to leave it alone and return false.
    assertFalse(RebelConfBackupUtil.restore(root.toFile(), resources.toFile(), Xml.REBEL_XML, Product.INTELLIJ));

    Files.delete(rebelXml.toPath());
    // With rebel.xml deleted, restore is expected to copy the backup back into the resources
    // folder unchanged.
    assertTrue(RebelConfBackupUtil.restore(root.toFile(), resources.toFile(), Xml.REBEL_XML, Product.INTELLIJ));
    assertEquals(xml, Files.readString(rebelXml.toPath()));

    // NetBeans has no product folder: the backup sits in the project root
    File remote = Files.writeString(resources.resolve("rebel-remote.xml"), "<rebel-remote/>").toFile();
    // The Product.NETBEANS backup is the dot-prefixed name plus .bak, directly in the given root.
    assertTrue(RebelConfBackupUtil.backup(root.toFile(), remote, Product.NETBEANS));
    assertTrue(Files.exists(root.resolve(".rebel-remote.xml.bak")));
    // only the two config names are backed up
    assertFalse(RebelConfBackupUtil.backup(root.toFile(), Files.writeString(resources.resolve("other.xml"), "<a/>").toFile(), Product.ECLIPSE));
  }
}
