/*
 * Backs the licence panels with the licensing client. The constructor registers this object as the
 * panel's controller. Licence-server actions run on the shared scheduler's executor. Their status,
 * or an error status built from an activation failure, goes to licensingStatusChanged, which shows
 * any error in a dialog and refreshes the panel.
 */
package org.zeroturnaround.jrebel.ide.common.ui.licenseinfo;

import javax.swing.JOptionPane;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;
import org.zeroturnaround.jrebel.ide.common.ui.offline.WorkOfflineUIDelegate;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;

import com.talnolio.config.gui.activation.ActivationDialog;

/**
 * Controller of a licence information panel over the licensing client, for hosts that bring none.
 * The result of a licence-server action is shown to the user and the panel is refreshed.
 */
public class LicensingPanelController implements LicenseDataPanelController, WorkOfflineUIDelegate {

  private interface LicensingAction {
    LicensingStatus run(JRebelLicensing licensing) throws Licensing.ActivationException;
  }

  private final LicenseDataPanel panel;

  public LicensingPanelController(LicenseDataPanel panel) {
    this.panel = panel;
    panel.setController(this);
  }

  @Override
  public LicensingStatus getLicensingStatusIfAllOk(boolean requestActivationStatus) {
    // Returns the client's current status for either value of the flag.
    return JRebelLicensing.getInstance().getLicensingStatus();
  }

  @Override
  public void doOpenActivationDialog(int tabIndex) {
    ActivationDialog.show();
    // Refreshed after the activation dialog call so the panel shows any new licence.
    panel.refresh();
  }

  @Override
  public void processGoOffline(final int days) {
    runAsync(licensing -> licensing.goOffline(days));
  }

  @Override
  public void processGoOnline() {
    runAsync(JRebelLicensing::goOnline);
  }

  @Override
  public void processRenewLease(final int days) {
    // Renewing a lease is the same goOffline call with the new number of days.
    runAsync(licensing -> licensing.goOffline(days));
  }

  private void runAsync(final LicensingAction action) {
    SharedScheduler.getExecutor().execute(() -> {
      LicensingStatus status;
      try {
        status = action.run(JRebelLicensing.getInstance());
      } catch (Licensing.ActivationException ex) {
        // A failed action still yields a status, so the error is shown and the panel refreshes.
        status = new LicensingStatus(ex);
      }
      licensingStatusChanged(status);
    });
  }

  @Override
  public void licensingStatusChanged(final LicensingStatus status) {
    if (status.hasError()) {
      // The dialog goes through the Swing helper because this runs on an executor thread.
      SwingUtils.safeSwingOperation(() -> JOptionPane.showMessageDialog(panel, status.error, "License server", JOptionPane.ERROR_MESSAGE));
    }
    panel.refresh();
  }
}
