package org.zeroturnaround.jrebel.ide.example;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.ide.common.ui.licenseinfo.LicenseDataPanel;
import org.zeroturnaround.jrebel.ide.common.ui.licenseinfo.LicensingPanelController;
import org.zeroturnaround.jrebel.ide.common.ui.offline.LicServerPanel;

/**
 * The licence information panel and the licence-server panel in a window, as an IDE's licence page
 * shows them.
 */
class ExampleLicensePanels {

  static void open() {
    final LicensingStatus status = JRebelLicensing.getInstance().getLicensingStatus();
    SwingUtilities.invokeLater(() -> {
      // Built on the event thread, so the panel's first refresh reads the controller set here.
      LicenseDataPanel dataPanel = new LicenseDataPanel();
      LicensingPanelController controller = new LicensingPanelController(dataPanel);
      JFrame frame = new JFrame("License");
      frame.add(dataPanel, BorderLayout.CENTER);
      frame.add(new LicServerPanel(controller, status), BorderLayout.SOUTH);
      frame.setSize(640, 240);
      frame.setVisible(true);
    });
  }
}
