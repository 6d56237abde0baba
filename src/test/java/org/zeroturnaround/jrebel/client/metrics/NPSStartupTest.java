/*
 * Checks when NPSStartup reports the survey as due, with preferences under a temporary rebel.base
 * for each test. init schedules the first showing through its callback with SHOW_DELAY_MS. Each
 * displayed notification keeps the survey not due until RESHOW_INTERVAL_MS has passed, and after
 * the third showing it stays not due. The second test checks that clearing the keys removed by a
 * stats send does not make it due again, both when the survey was answered and when it was shown
 * the maximum number of times.
 */
package org.zeroturnaround.jrebel.client.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolio.jrebel.ide.common.CoreType;
import com.talnolio.jrebel.ide.common.IDEType;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.javarebel.reporting.PreferencesReaderUtil;
import org.zeroturnaround.javarebel.reporting.RemoteStatsUtil;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

class NPSStartupTest {

  @TempDir
  Path home;

  @BeforeEach
  void pointAtHome() {
    System.setProperty("rebel.base", home.toString());
    JRebelConfiguration.getDefault().reinit();
  }

  @AfterEach
  void reset() {
    System.clearProperty("rebel.base");
    JRebelConfiguration.getDefault().reinit();
  }

  @Test
  void surveyDueFirstTimeThenAfterIntervalUntilShownThreeTimes() {
    List<Long> requested = new ArrayList<Long>();
    // init hands the delay it wants to the callback, and the list records it.
    NPSStartup.init(requested::add);
    assertEquals(List.of(NPSStartup.SHOW_DELAY_MS), requested);

    NPSStartup.onNotificationDisplayed();
    long now = System.currentTimeMillis();
    assertFalse(NPSStartup.isDue(now));
    // Due again once a full interval has passed since the showing.
    assertTrue(NPSStartup.isDue(now + NPSStartup.RESHOW_INTERVAL_MS));

    NPSStartup.onNotificationDisplayed();
    NPSStartup.onNotificationDisplayed();
    // After the third showing the survey stays not due, even two intervals later.
    assertFalse(NPSStartup.isDue(now + 2 * NPSStartup.RESHOW_INTERVAL_MS));
  }

  @Test
  void surveyStaysNotDueAfterAStatsSendClearsTheReportedKeys() {
    long later = System.currentTimeMillis() + 2 * NPSStartup.RESHOW_INTERVAL_MS;
    NPSStartup.onNotificationDisplayed();
    // Records an answered survey with score 9 before the keys are cleared.
    new NPSSender(IDEType.INTELLIJ, CoreType.LEGACY).report(9, 0, "IDE 1.0");
    clearReportedKeys();
    assertFalse(NPSStartup.isDue(later));

    // Switches to a sub-folder of home for the case where the survey was only shown, never
    // answered.
    System.setProperty("rebel.base", home.resolve("shown-three-times").toString());
    for (int i = 0; i < NPSStartup.MAX_SHOWING_COUNT; i++) {
      NPSStartup.onNotificationDisplayed();
    }
    clearReportedKeys();
    assertFalse(NPSStartup.isDue(later));
  }

  /** As a successful stats send does. */
  private static void clearReportedKeys() {
    // Removes from the preferences every key that RemoteStatsUtil lists as removable.
    PreferencesReaderUtil.clearKeys(PreferencesWrapper.getInstance().getPrefs(), RemoteStatsUtil.getRemovableProperties());
  }
}
