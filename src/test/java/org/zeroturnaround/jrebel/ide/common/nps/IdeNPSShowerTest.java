package org.zeroturnaround.jrebel.ide.common.nps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.talnolio.jrebel.ide.common.CoreType;
import com.talnolio.jrebel.ide.common.IDEType;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

class IdeNPSShowerTest {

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
  void shownSurveyRecordsShowingThenPickedScoreClosingRecordsNone() throws Exception {
    CompletableFuture<NPSListener> shown = new CompletableFuture<NPSListener>();
    IdeNPSShower.init(0, new IdeNPSShower.Controller() {
      public String getPluginVersion() { return "7.1.2-SNAPSHOT"; }
      public int getActiveRemoteServerCount() { return 1; }
      public IDEType getIDEType() { return IDEType.STANDALONE; }
      public CoreType getCoreType() { return CoreType.JREBEL6; }
      public void doShow(NPSListener listener) { shown.complete(listener); }
      public boolean canShow() { return true; }
    });
    IdeNPSShower.getInstance().showNotification(0);
    NPSListener listener = shown.get(10, TimeUnit.SECONDS);
    Preferences prefs = PreferencesWrapper.getInstance().getPrefs();

    listener.onShow();
    listener.onCancel();
    assertEquals("1", prefs.get("nps.showing-count"));
    assertNull(prefs.get("nps.score"));

    listener.onSelected(7);
    assertEquals("7", prefs.get("nps.score"));
  }
}
