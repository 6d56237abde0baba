package org.zeroturnaround.javarebel.preferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;

/**
 * Preference store kept in a properties file. Every read sees what was last written to the file, by
 * this store or by another one on the same file, and every write goes to the file at once.
 */
public class Preferences {

  private static final Object LOCK = new Object();

  private final File file;

  Preferences(File file) {
    this.file = file;
  }

  public String get(String key) {
    return load().getProperty(key);
  }

  public String get(String key, String def) {
    return load().getProperty(key, def);
  }

  /** Bytes are stored as Base64 text; null when the key is absent. */
  public byte[] getBytes(String key) {
    String value = get(key);
    return value == null ? null : Base64.decodeBase64(value);
  }

  public void put(String key, String value) {
    synchronized (LOCK) {
      Properties props = load();
      if (value == null)
        props.remove(key);
      else
        props.setProperty(key, value);
      store(props);
    }
  }

  public void putBoolean(String key, boolean value) {
    put(key, String.valueOf(value));
  }

  public void putBytes(String key, byte[] value) {
    put(key, value == null ? null : Base64.encodeBase64String(value));
  }

  public void remove(String key) {
    put(key, null);
  }

  public PreferencesSnapshot snapshot() {
    return new PreferencesSnapshot(load());
  }

  public void run(PreferencesTransaction transaction) {
    synchronized (LOCK) {
      Properties props = load();
      for (Map.Entry<String, String> entry : transaction.values.entrySet())
        props.setProperty(entry.getKey(), entry.getValue());
      store(props);
    }
  }

  private Properties load() {
    Properties props = new Properties();
    synchronized (LOCK) {
      if (file.isFile()) {
        try (InputStream in = new FileInputStream(file)) {
          props.load(in);
        }
        catch (IOException e) {
          throw new IllegalStateException("Can't read preferences from " + file, e);
        }
      }
    }
    return props;
  }

  private void store(Properties props) {
    file.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(file)) {
      props.store(out, null);
    }
    catch (IOException e) {
      throw new IllegalStateException("Can't write preferences to " + file, e);
    }
  }
}
