/*
 * Checks that preferences and jrebel.properties values written through the shared client
 * singletons land in files under a temporary rebel.base, and that a fresh reader reads them back.
 * Each test points rebel.base at its own folder and reinitialises the default configuration.
 * Afterwards it clears the property and reinitialises again, so the next test does not start from
 * that folder.
 */
package org.zeroturnaround.jrebel.client.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.javarebel.conf.RebelPropertyResolver;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

class SharedClientLayerTest {

  @TempDir
  Path home;

  @BeforeEach
  void pointAtHome() {
    System.setProperty("rebel.base", home.toString());
    // The reinit makes the configuration pick up the new base, which is where the properties file
    // is later expected.
    JRebelConfiguration.getDefault().reinit();
  }

  @AfterEach
  void reset() {
    System.clearProperty("rebel.base");
    JRebelConfiguration.getDefault().reinit();
  }

  @Test
  void preferenceWrittenIsReadBackByNewStoreOnSameFolder() {
    // Three write paths are used: a typed preference, raw bytes, and a transaction run against the
    // store.
    PreferencesWrapper.getInstance().getLongPref("nps.time-submitted", 0L).setValue(42L);
    PreferencesWrapper.getInstance().getPrefs().putBytes("jr_authentication_token", new byte[] {1, 2, 3});
    PreferencesTransaction tx = new PreferencesTransaction();
    tx.putInt("ide.remote.sync-count", 3);
    PreferencesWrapper.getInstance().getPrefs().run(tx);

    // A separate store opened on the same folder, so every value must have been saved to disk.
    Preferences reopened = PreferencesFactory.getInstance(home.toFile());
    // The long preference reads back as the string "42".
    assertEquals("42", reopened.get("nps.time-submitted"));
    assertEquals(3, reopened.snapshot().getInt("ide.remote.sync-count", 0));
    assertEquals(3, reopened.getBytes("jr_authentication_token").length);

    // an absent value gives the default and isPresent tells it apart from a stored one
    assertEquals(-1, PreferencesWrapper.getInstance().getIntegerPref("nps.score", -1).getValue());
    assertTrue(!PreferencesWrapper.getInstance().getBooleanPref("nps.notification.shown", null).isPresent());
  }

  @Test
  void configurationValueSavedIsReadBackFromPropertiesFile() throws Exception {
    JRebelConfiguration config = JRebelConfiguration.getDefault();
    // While unset, getValueOrDefault gives 0 but getValue gives null.
    assertEquals(0, config.preferredLicense().getValueOrDefault());
    assertNull(config.preferredLicense().getValue());

    config.licenseServerUrl().setValue("http://127.0.0.1:1/ls");
    config.preferredLicense().setValue(1);
    config.save();

    File props = RebelPropertyResolver.getPropertiesFile();
    assertEquals(home.resolve("jrebel.properties").toFile(), props);
    // The save writes the preferred licence as a plain key=value line in jrebel.properties under
    // home.
    assertTrue(new String(Files.readAllBytes(props.toPath())).contains("rebel.preferred.license=1"));

    config.preferredLicense().setValue(2);
    // The value 2 was never saved, so reinit reloads the file and gives back 1.
    config.reinit();
    assertEquals(1, config.preferredLicense().getValue());
    // The URL set through licenseServerUrl is stored under the key rebel.license.url.
    assertEquals("http://127.0.0.1:1/ls", RebelConf.getProperty("rebel.license.url"));
    // a system property wins over the file
    System.setProperty("rebel.license.url", "http://127.0.0.1:2/ls");
    try {
      assertEquals("http://127.0.0.1:2/ls", RebelConf.getString("rebel.license.url", null));
    }
    finally {
      System.clearProperty("rebel.license.url");
    }
  }
}
