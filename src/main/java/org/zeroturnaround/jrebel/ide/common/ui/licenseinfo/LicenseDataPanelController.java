package org.zeroturnaround.jrebel.ide.common.ui.licenseinfo;

import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

/**
 * What the licence information panel and the licence-server panel ask of their host.
 */
public interface LicenseDataPanelController {

  /**
   * The status to show. With requestActivationStatus the panel rechecks a pending activation.
   */
  LicensingStatus getLicensingStatusIfAllOk(boolean requestActivationStatus) throws Exception;

  void doOpenActivationDialog(int tabIndex);

  void processGoOffline(int days);

  void processGoOnline();

  void processRenewLease(int days);
}
