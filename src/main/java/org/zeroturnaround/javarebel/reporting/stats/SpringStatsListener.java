/*
 * Listener for spring items that keeps each part and its version in a JSON map under one
 * preference key, read back with every key prefixed by spring.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.preferences.Preferences;

/**
 * Records the Spring parts seen ("spring" items: part name and version) until the next stats
 * message reports them as "spring.&lt;part&gt;".
 */
public class SpringStatsListener implements StatisticsCollector.ItemAddedListener {

  private static final String PREF_KEY = "spring.stats";

  private final Preferences preferences;

  public SpringStatsListener(Preferences preferences) {
    this.preferences = preferences;
  }

  @Override
  public void itemAdded(String key, String value) {
    // Read-modify-write of the whole stored map; PreferenceMapUtil.put is synchronized, so
    // concurrent items through it do not overwrite each other's updates.
    PreferenceMapUtil.put(preferences, PREF_KEY, key, value);
  }

  @Override
  public String getType() {
    return "spring";
  }

  public static Map<String, String> getSpringStats(Preferences preferences) {
    return PreferenceMapUtil.read(preferences, PREF_KEY, "spring.");
  }

  public static Collection<String> getRemovableProperties() {
    return Collections.singletonList(PREF_KEY);
  }
}
