package org.zeroturnaround.jrebel.client.metrics;

import com.talnolio.jrebel.ide.common.CoreType;
import com.talnolio.jrebel.ide.common.IDEType;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.javarebel.reporting.Metrics;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.message.NPSMessageBuilder;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Records the survey score in the nps.* preferences and sends it to the usage metrics.
 */
public class NPSSender {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(NPSSender.class);

  private final IDEType ideType;
  private final CoreType coreType;

  public NPSSender(@NotNull IDEType ideType, @NotNull CoreType coreType) {
    this.ideType = ideType;
    this.coreType = coreType;
  }

  /**
   * The NPS message has no field for the remote server count or the IDE tag: they are only logged.
   */
  public void report(int score, int activeRemoteServerCount, @NotNull String ideAndVersionTag) {
    log.info("Reporting NPS score {} from {} ({}, {} agent, {} active remote servers)",
        score, ideAndVersionTag, ideType, coreType, activeRemoteServerCount);
    PreferencesWrapper prefs = PreferencesWrapper.getInstance();
    long timeSubmitted = System.currentTimeMillis();
    prefs.getIntegerPref(Metrics.NPS_SCORE, null).setValue(score);
    prefs.getLongPref(Metrics.NPS_TIME_SUBMITTED, null).setValue(timeSubmitted);
    prefs.getLongPref(NPSStartup.NPS_LAST_SUBMITTED, null).setValue(timeSubmitted);
    Integer showingCount = prefs.getIntegerPref(Metrics.NPS_SHOWING_COUNT, null).getValue();
    IdeMetricsInstance.getInstance().sendMessage(new NPSMessageBuilder(score, showingCount, timeSubmitted));
  }
}
