package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.zeroturnaround.javarebel.Licensing.ActivationException;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

/**
 * Stores licence files and the licence settings of the properties file.
 */
class bk {

  /** A temporary copy of a signed licence, to check it before it is stored. */
  static File b(byte[] license) throws ActivationException {
    try {
      File file = File.createTempFile("jrebel", ".lic");
      Files.write(file.toPath(), license);
      return file;
    }
    catch (IOException e) {
      throw new ActivationException(ActivationException.TEMP_FILE_WRITE, e);
    }
  }

  /** Stores a signed licence as jrebel.lic in the product's home folder. */
  static File a(byte[] license) throws ActivationException {
    File file = new File(JRebelCommon.getUserHomeDir(), "jrebel.lic");
    try {
      file.getParentFile().mkdirs();
      Files.write(file.toPath(), license);
      return file;
    }
    catch (IOException e) {
      throw new ActivationException(ActivationException.LICENSE_FILE_WRITE, e);
    }
  }

  /** The preferred licence: 0 licence file, 1 licence server, 2 activation code. */
  static void a(int preferred) {
    store(JRebelConfiguration.getDefault().preferredLicense(), preferred);
  }

  static void a(File licenseFile) {
    store(JRebelConfiguration.getDefault().licenseFile(), licenseFile);
  }

  static void a(String licenseServerUrl) {
    store(JRebelConfiguration.getDefault().licenseServerUrl(), licenseServerUrl);
  }

  static void b(String licenseServerEmail) {
    store(JRebelConfiguration.getDefault().licenseServerEmail(), licenseServerEmail);
  }

  private static <T> void store(JRebelConfiguration.Option<T> option, T value) {
    // reading first loads the properties file that the value is saved to
    option.getValue();
    option.setValue(value);
    try {
      JRebelConfiguration.getDefault().save();
    }
    catch (IOException e) {
      throw new IllegalStateException("Can't save the license settings", e);
    }
  }
}
