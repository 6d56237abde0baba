/*
 * Keeps the application servers seen as one preference string of type:version rows joined by
 * semicolons. The listener it creates appends new rows, and getUsedContainers parses them back.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.preferences.Preferences;

/**
 * The application servers the agent ran in ("container" items: type and version), kept in
 * preferences in the order first seen.
 */
public class UsedContainerManager {

  private static final String PREF_KEY = "used-containers";

  private final Preferences preferences;

  public UsedContainerManager(Preferences preferences) {
    this.preferences = preferences;
  }

  public void clearUsedContainers() {
    preferences.remove(PREF_KEY);
  }

  /**
   * @return rows of [type, version]; empty when none was recorded
   */
  public String[][] getUsedContainers() {
    String stored = preferences.get(PREF_KEY, "");
    List<String[]> rows = new ArrayList<String[]>();
    // Splitting an empty string yields one empty row, which is skipped, so nothing stored gives an
    // empty array; the split limit of 2 keeps any colons inside a version.
    for (String row : stored.split(";")) {
      if (!row.isEmpty()) {
        rows.add(row.split(":", 2));
      }
    }
    return rows.toArray(new String[0][]);
  }

  public StatisticsCollector.ItemAddedListener createListener() {
    return new StatisticsCollector.ItemAddedListener() {
      @Override
      public void itemAdded(String type, String version) {
        // Colons and semicolons in the type, and semicolons in the version, become underscores so
        // the separators stay unambiguous.
        String row = type.replace(':', '_').replace(';', '_') + ":" + version.replace(';', '_');
        String stored = preferences.get(PREF_KEY, "");
        // Wrapping both sides in semicolons matches whole rows only: stored tomcat:8;jetty:9
        // contains the row jetty:9 but not etty:9.
        if (!(";" + stored + ";").contains(";" + row + ";")) {
          preferences.put(PREF_KEY, stored.isEmpty() ? row : stored + ";" + row);
        }
      }

      @Override
      public String getType() {
        return "container";
      }
    };
  }
}
