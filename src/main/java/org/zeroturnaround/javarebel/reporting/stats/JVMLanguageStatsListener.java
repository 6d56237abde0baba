/*
 * Listener for jvm-language items that stores each language and version in one JSON map under a
 * single preference key. The entries are kept there until they are read back with the
 * jvm-language. prefix added.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.preferences.Preferences;

/**
 * Records the JVM languages seen ("jvm-language" items: language and version) until the next stats
 * message reports them as "jvm-language.&lt;language&gt;".
 */
public class JVMLanguageStatsListener implements StatisticsCollector.ItemAddedListener {

  private static final String PREF_KEY = "jvm-language.stats";

  private final Preferences preferences;

  public JVMLanguageStatsListener(Preferences preferences) {
    this.preferences = preferences;
  }

  @Override
  public void itemAdded(String key, String value) {
    // A second item for the same language replaces the stored version, since the map keeps one
    // value per key.
    PreferenceMapUtil.put(preferences, PREF_KEY, key, value);
  }

  @Override
  public String getType() {
    return "jvm-language";
  }

  public static Map<String, String> getJvmLangStats(Preferences preferences) {
    // E.g. a stored entry kotlin to 1.9 comes back as jvm-language.kotlin to 1.9.
    return PreferenceMapUtil.read(preferences, PREF_KEY, "jvm-language.");
  }

  public static Collection<String> getRemovableProperties() {
    return Collections.singletonList(PREF_KEY);
  }
}
