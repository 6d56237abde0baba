/*
 * Checks LicenseDataPanel's labels for a given LicensingStatus, and the "Work offline" button of
 * LicServerPanel. panelText builds the data panel with a controller that returns a fixed status
 * and waits until LicenseDataPanel.executor is cleared. It then joins all label texts with "|" and
 * strips the HTML tags. The offline test swaps in RefusingLicensing through ActivationDialogTest
 * and sets the lease duration. It then clicks the button and polls the open windows for the
 * resulting JOptionPane. Its finally block restores the previous client and clears the duration so
 * later tests see the defaults.
 */
package org.zeroturnaround.jrebel.ide.common.ui.licenseinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.talnolio.config.gui.activation.ActivationDialogTest;
import org.zeroturnaround.javarebel.SDKLicenseInfoImpl;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensingCLI;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.ide.common.ui.offline.LicServerPanel;

/** The licence information panel shows the client's status; the licence-server panel's buttons reach the client. */
class LicensePanelsTest {

  /**
   * A refused status that still carries licence details; the panel is expected to show type and
   * source as words and the licensee beside the "refused" text.
   */
  static final LicensingStatus REFUSED = new LicensingStatus(
      new SDKLicenseInfoImpl.Builder().licenseType(132).licenseSource(4).licenseeName("Ann Lee").build(), "refused");

  /** Takes the licence watcher's place as the licensing client and refuses an offline seat. */
  static class RefusingLicensing extends JRebelLicensingCLI {
    @Override
    public LicensingStatus getLicensingStatus() {
      return REFUSED;
    }

    /**
     * Puts the requested day count into the refusal message, so the test can see which number
     * reached the client.
     */
    @Override
    public LicensingStatus goOffline(int days) {
      return new LicensingStatus(null, "no offline seat for " + days + " days");
    }
  }

  @Test
  void dataPanelShowsTheStatusItIsGiven() throws Exception {
    // Labels are expected in depth-first order, and tags are gone, so only the texts joined by "|"
    // remain.
    assertEquals("|License: |refused|License type: |Enterprise|License source: |License file|Licensed to: |Ann Lee|Activate now",
        panelText(REFUSED));
    assertEquals("|No valid license found.|Activate now", panelText(new LicensingStatus(null, "No valid license found.")));
  }

  @Test
  void workOfflineAsksForTheBoundedDaysAndShowsTheRefusal() throws Exception {
    Object previous = ActivationDialogTest.swapWatcherLicensing(new RefusingLicensing());
    try {
      // Although 30 is configured, the refusal is expected to name 15 days, so the panel bounds
      // the count before calling goOffline.
      JRebelConfiguration.getDefault().offlineLeaseDuration().setValue(30);
      AtomicReference<LicServerPanel> panel = new AtomicReference<>();
      SwingUtilities.invokeAndWait(() -> panel.set(new LicServerPanel(new LicensingPanelController(new LicenseDataPanel()), REFUSED)));
      // The click runs on the event thread, but the dialog is expected to appear later, hence the
      // polling below.
      SwingUtilities.invokeAndWait(() -> find(panel.get(), AbstractButton.class, b -> "Work offline".equals(b.getText())).doClick());
      // Up to 50 rounds of 100 ms, about five seconds, waiting for a showing option pane.
      for (int i = 0; i < 50 && findOptionPane() == null; i++) {
        Thread.sleep(100);
      }
      assertEquals("no offline seat for 15 days", findOptionPane().getMessage());
      // The dialog's window is disposed on the event thread so it does not stay open into other
      // tests.
      SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(findOptionPane()).dispose());
    } finally {
      ActivationDialogTest.swapWatcherLicensing(previous);
      JRebelConfiguration.getDefault().offlineLeaseDuration().setValue(null);
    }
  }

  private static String panelText(LicensingStatus status) throws Exception {
    AtomicReference<LicenseDataPanel> panel = new AtomicReference<>();
    // Built on the event thread, so the panel's first refresh reads the controller set here.
    SwingUtilities.invokeAndWait(() -> new LicensingPanelController(panel.updateAndGet(p -> new LicenseDataPanel())) {
      @Override
      public LicensingStatus getLicensingStatusIfAllOk(boolean requestActivationStatus) {
        return status;
      }
    });
    // This parses as (i < 50 && executor != null) || i == 0, so there is always at least one 100
    // ms sleep, and at most 50 rounds while the executor is still set.
    for (int i = 0; i < 50 && LicenseDataPanel.executor.get() != null || i == 0; i++) {
      Thread.sleep(100);
    }
    StringBuilder text = new StringBuilder();
    // The predicate appends each label's text and returns false, because append never returns
    // null, so find visits every label and returns null.
    SwingUtilities.invokeAndWait(() -> find(panel.get(), JLabel.class, l -> text.append('|').append(l.getText()) == null));
    // Drops everything between angle brackets, e.g. "<html>refused</html>" becomes "refused".
    return text.toString().replaceAll("<[^>]*>", "");
  }

  private static JOptionPane findOptionPane() {
    for (Window w : Window.getWindows()) {
      // Only showing windows are searched, so disposed dialogs are skipped.
      JOptionPane pane = w.isShowing() ? find(w, JOptionPane.class, p -> true) : null;
      if (pane != null) {
        return pane;
      }
    }
    return null;
  }

  /** The first component of the class, depth first, that the test accepts. */
  private static <T> T find(Component c, Class<T> type, Predicate<T> test) {
    if (type.isInstance(c) && test.test(type.cast(c))) {
      return type.cast(c);
    }
    if (c instanceof Container) {
      for (Component child : ((Container) c).getComponents()) {
        T found = find(child, type, test);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
