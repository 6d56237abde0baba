/*
 * Collects the XRebel agent preferences for reporting, copying the agent key and then its trace
 * key through PreferencesReaderUtil.fillMapIfPresent into an insertion-ordered map.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.LinkedHashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.preferences.Preferences;

public class XRebelUtil {

  public static final String AGENT_KEY = "agents.xrebel";
  public static final String AGENT_TRACE_KEY = "agents.xrebel.trace";

  public static Map<String, String> getXRebelStats(Preferences preferences) {
    Map<String, String> map = new LinkedHashMap<String, String>();

    PreferencesReaderUtil.fillMapIfPresent(map, preferences, AGENT_KEY);
    PreferencesReaderUtil.fillMapIfPresent(map, preferences, AGENT_TRACE_KEY);

    return map;
  }
}
