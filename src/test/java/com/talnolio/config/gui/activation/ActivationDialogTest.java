/*
 * Checks the activation dialog's controller against a recording licensing client that is put into
 * the licence watcher's singleton, so the activation calls the dialog makes land in a queue the
 * test can read. The first test sends one form per activation mode through onButtonActivate_async
 * and waits for the matching recorded call. The second builds the tabs once with trial
 * registration available and once without, and checks which trial panel class comes first. The
 * client is swapped in before the dialog is built, and the earlier client is put back only after
 * the dialog is disposed, so the order of steps in openDialog and closeDialog matters.
 */
package com.talnolio.config.gui.activation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensingCLI;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.ide.common.ui.activation.ActivationButtonActions;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelLicenseActivationPanel;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelLicenseActivationPanel.Data;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelLicenseActivationPanel.Mode;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelTrialOfflineActivationPanel;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelTrialOnlineActivationPanel;
import org.zeroturnaround.jrebel.ide.common.ui.activation.TabsController;

/** The activation program's controller: which licensing call each form leads to. */
public class ActivationDialogTest {

  /** Takes the licence watcher's place as the licensing client, records each call and refuses it. */
  static class RecordingLicensing extends JRebelLicensingCLI {
    /**
     * One string per activation call, in the form the first test expects; a blocking queue, so the
     * test thread can wait with a timeout for calls made asynchronously.
     */
    final BlockingQueue<String> calls = new LinkedBlockingQueue<>();
    /**
     * Volatile, so a value set by the test thread is seen by any other thread that asks.
     */
    volatile boolean trialAvailable;

    @Override
    public LicensingStatus activateLicenseToken(String token, String email) {
      // A null email is printed as "null", which the expected string "token CODE null" relies on.
      calls.add("token " + token + " " + email);
      return getLicensingStatus();
    }

    @Override
    public LicensingStatus activateLicenseFile(File file) {
      // File.toString gives the path, so the test's file is recorded as "file a.lic".
      calls.add("file " + file);
      return getLicensingStatus();
    }

    @Override
    public LicensingStatus getLicensingStatus() {
      // Both activation overrides return this same status, with "refused" as its error text.
      return new LicensingStatus(null, "refused");
    }

    @Override
    public boolean isTrialRegistrationAvailable() {
      return trialAvailable;
    }

    @Override
    public Boolean isTrialFootstepDetected() {
      return false;
    }
  }

  /**
   * Shared by both tests and kept in the watcher for the whole class.
   */
  static final RecordingLicensing licensing = new RecordingLicensing();
  static ActivationDialog dialog;
  static final ActivationButtonActions actions = new ActivationButtonActions(true, () -> { }, null);

  /**
   * The client the watcher held before, kept so closeDialog can restore it.
   */
  static Object watcherLicensing;

  /** Puts the licensing client in the licence watcher's place and returns the one it had. */
  public static Object swapWatcherLicensing(Object replacement) throws Exception {
    // Reads the watcher from the static AtomicReference field "instance", then swaps its private
    // "licensing" field. If the reference holds null, field.get throws NullPointerException,
    // because "licensing" is an instance field.
    Field instance = Watcher.class.getDeclaredField("instance");
    instance.setAccessible(true);
    Field field = Watcher.class.getDeclaredField("licensing");
    field.setAccessible(true);
    Object watcher = ((AtomicReference<?>) instance.get(null)).get();
    Object previous = field.get(watcher);
    field.set(watcher, replacement);
    return previous;
  }

  @BeforeAll
  static void openDialog() throws Exception {
    // Swapped first, so the dialog is built with the recording client already in place.
    watcherLicensing = swapWatcherLicensing(licensing);
    // The constructor that takes a JFrame is not public, so it is opened by reflection and called
    // with a null parent.
    Constructor<ActivationDialog> constructor = ActivationDialog.class.getDeclaredConstructor(JFrame.class);
    constructor.setAccessible(true);
    dialog = constructor.newInstance((JFrame) null);
  }

  @AfterAll
  static void closeDialog() throws Exception {
    // Disposing the dialog resumes the notifications that its tabs suspended.
    Field field = ActivationDialog.class.getDeclaredField("activationDialog");
    field.setAccessible(true);
    ((Window) field.get(dialog)).dispose();
    // Restored after the dispose, so the dialog never talks to the original client while it is
    // still open.
    swapWatcherLicensing(watcherLicensing);
  }

  @Test
  void eachModeActivatesThroughItsLicensingCall() throws Exception {
    // The panel is only the source passed with each activation.
    JRebelLicenseActivationPanel panel = new JRebelLicenseActivationPanel(dialog, licensing.getLicensingStatus(), actions);
    File file = new File("a.lic");
    String[][] expected = { { "ACTIVATION_CODE", "token CODE null" }, { "LICENSE_FILE", "file " + file },
        { "LICENSE_SERVER", "token http://ls a@b.c" } };
    for (String[] e : expected) {
      // Every row uses the same Data and changes only the mode, so the mode alone decides which
      // fields reach the client.
      dialog.onButtonActivate_async(panel, new Data(Mode.valueOf(e[0]), "CODE", file, "http://ls", "a@b.c", false));
      // Waits up to 10 s because the call is asynchronous; poll gives null on timeout, and the
      // mode name becomes the failure message.
      assertEquals(e[1], licensing.calls.poll(10, TimeUnit.SECONDS), e[0]);
    }
  }

  @Test
  void trialTabIsTheOnlineFormOnlyWhileRegistrationIsAvailable() {
    // The same recording client is used for both cases; only its trial flag changes between them.
    for (boolean available : new boolean[] { true, false }) {
      licensing.trialAvailable = available;
      JTabbedPane tabs = new JTabbedPane();
      TabsController tabsController = new TabsController(tabs, licensing.getLicensingStatus(), actions, dialog);
      tabsController.createPanels();
      // cleanup runs before the check, and the panel already added at index 0 is what gets
      // inspected.
      tabsController.cleanup();
      assertEquals(available ? JRebelTrialOnlineActivationPanel.class : JRebelTrialOfflineActivationPanel.class,
          tabs.getComponentAt(0).getClass());
    }
  }
}
