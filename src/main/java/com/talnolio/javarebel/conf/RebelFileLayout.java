package com.talnolio.javarebel.conf;

import java.io.File;

import org.zeroturnaround.jrebel.client.common.JRebelCommon;

public class RebelFileLayout {

  /** The rebel.metadata.path system property, else the product's home folder. */
  public static File getPreferredMetaDataDir() {
    String path = System.getProperty(RebelProperties.PROPERTY_REBEL_METADATA_PATH);
    return path == null || path.isEmpty() ? JRebelCommon.getUserHomeDir() : new File(path);
  }
}
