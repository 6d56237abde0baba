/*
 * Declares a single callback for receiving licensing status changes.
 */
package org.zeroturnaround.jrebel.ide.common.ui.offline;

import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

public interface WorkOfflineUIDelegate
{
  void licensingStatusChanged(LicensingStatus ls);
}
