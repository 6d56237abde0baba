/*
 * Holds the client's settings as a Properties set loaded from the file that RebelPropertyResolver
 * names, and hands out typed Option views of single keys. Each getter builds a new Option, and its
 * getValue reads through getCustomProperty. That read reloads the file whenever the resolved path
 * differs from the one last loaded, and a system property with the same key wins over the file.
 * setValue changes only the in-memory set until save writes the whole set back. The synchronized
 * methods guard properties and loadedFrom.
 */
package org.zeroturnaround.jrebel.client.config;

import com.talnolio.javarebel.conf.RebelProperties;
import com.talnolio.javarebel.conf.RebelPropertyResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.zeroturnaround.jrebel.client.common.JRebelCommon;

/**
 * The client's settings, read from and saved to the properties file; a system property wins over the file.
 */
public class JRebelConfiguration {

  /**
   * Starts with an empty set and a null loadedFrom, so the first getCustomProperty reloads from
   * the file.
   */
  private static final JRebelConfiguration DEFAULT = new JRebelConfiguration();

  /**
   * Replaced as a whole by reinit, never merged, so unsaved values are lost on reload.
   */
  private Properties properties = new Properties();
  /**
   * Path of the last reinit, kept even when that file did not exist, so a missing file is not
   * checked again on every read while the path stays the same.
   */
  private File loadedFrom;

  public static JRebelConfiguration getDefault() {
    return DEFAULT;
  }

  /** Reads the properties file again; values set and not saved are dropped. */
  public synchronized void reinit() {
    File file = RebelPropertyResolver.getPropertiesFile();
    // Filled before it is swapped in, so if the read fails the exception leaves the old set and
    // loadedFrom unchanged.
    Properties props = new Properties();
    // With no file the result is an empty set, not an error.
    if (file.isFile()) {
      try (InputStream in = new FileInputStream(file)) {
        props.load(in);
      }
      catch (IOException e) {
        throw new IllegalStateException("Can't read " + file, e);
      }
    }
    properties = props;
    loadedFrom = file;
  }

  /** The settings do not depend on the agent's jar, so this reads the properties file again. */
  public void reinit(File jrebelJarFile) {
    reinit();
  }

  public synchronized void save() throws IOException {
    File file = RebelPropertyResolver.getPropertiesFile();
    // getAbsoluteFile gives even a bare file name a parent folder; the mkdirs result is ignored,
    // and a folder that can't be made surfaces as an IOException from the stream.
    file.getAbsoluteFile().getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(file)) {
      properties.store(out, null);
    }
  }

  public synchronized String getCustomProperty(String key) {
    if (!RebelPropertyResolver.getPropertiesFile().equals(loadedFrom))
      reinit();
    // Gives null when neither the system property nor the file sets the key.
    return System.getProperty(key, properties.getProperty(key));
  }

  synchronized void setCustomProperty(String key, String value) {
    // Removing the key rather than storing an empty string makes getValue return null again, so
    // the default applies.
    if (value == null)
      properties.remove(key);
    else
      properties.setProperty(key, value);
  }

  public Option<File> licenseFile() {
    return new Option<File>("rebel.license.file", new File(JRebelCommon.getUserHomeDir(), "jrebel.lic")) {
      File parse(String value) { return new File(value); }
    };
  }

  public Option<String> licenseServerUrl() {
    return new StringOption(RebelProperties.PROPERTY_REBEL_LICENSE_SERVER_URL, null);
  }

  public Option<String> licenseServerEmail() {
    return new StringOption(RebelProperties.PROPERTY_REBEL_LICENSE_EMAIL, null);
  }

  /** 0 licence file, 1 licence server, 2 activation code. */
  public Option<Integer> preferredLicense() {
    return new IntegerOption(RebelProperties.PROPERTY_REBEL_PREFERRED_LICENSE, 0);
  }

  /** Days that a licence-server seat is kept offline. */
  public Option<Integer> offlineLeaseDuration() {
    return new IntegerOption("rebel.license.offline_lease_duration", 7);
  }

  public Option<Boolean> passProxySettings() {
    return new BooleanOption("rebel.ide.pass_proxy_settings", false);
  }

  public Option<Boolean> usageReportingEnabled() {
    return new BooleanOption("rebel.usage_reporting", true);
  }

  public Option<LogLevel> logLevel() {
    return new Option<LogLevel>("rebel.log.level", LogLevel.INFO) {
      // Trimmed and upper-cased, so " trace" gives TRACE; an unknown name throws
      // IllegalArgumentException, which getValue turns into null.
      LogLevel parse(String value) { return LogLevel.valueOf(value.trim().toUpperCase()); }
    };
  }

  public Option<File> logFile() {
    return new Option<File>("rebel.log.file", new File(JRebelCommon.getUserHomeDir(), "jrebel.log")) {
      File parse(String value) { return new File(value); }
    };
  }

  /**
   * One setting of the properties file: null while it is not set or can't be read, else its value.
   */
  public abstract class Option<T> {
    private final String key;
    private final T def;

    Option(String key, T def) {
      this.key = key;
      this.def = def;
    }

    abstract T parse(String value);

    public T getValue() {
      String value = getCustomProperty(key);
      try {
        // NumberFormatException is an IllegalArgumentException, so for example "abc" for an
        // integer option reads as null rather than failing.
        return value == null ? null : parse(value);
      }
      catch (IllegalArgumentException e) {
        return null;
      }
    }

    public T getValueOrDefault() {
      T value = getValue();
      // The default applies only when the value is unset or unparsable; a boolean "yes" parses to
      // false, not to the default.
      return value != null ? value : def;
    }

    /** Sets the value for the next save; null unsets it. */
    public void setValue(T value) {
      // A File is stored by its path and any other value by toString, for example LogLevel.TRACE
      // as "TRACE", which parse reads back.
      setCustomProperty(key, value == null ? null : value instanceof File ? ((File) value).getPath() : value.toString());
    }
  }

  private class StringOption extends Option<String> {
    StringOption(String key, String def) { super(key, def); }
    String parse(String value) { return value; }
  }

  private class IntegerOption extends Option<Integer> {
    IntegerOption(String key, Integer def) { super(key, def); }
    /**
     * Trimmed so " 7 " parses to 7.
     */
    Integer parse(String value) { return Integer.valueOf(value.trim()); }
  }

  private class BooleanOption extends Option<Boolean> {
    BooleanOption(String key, Boolean def) { super(key, def); }
    /**
     * Boolean.valueOf never throws: any text other than a case-insensitive "true" gives false.
     */
    Boolean parse(String value) { return Boolean.valueOf(value.trim()); }
  }
}
