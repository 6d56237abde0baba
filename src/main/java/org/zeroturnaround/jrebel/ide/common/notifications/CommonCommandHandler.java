package org.zeroturnaround.jrebel.ide.common.notifications;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

public class CommonCommandHandler {

  /**
   * The returned value is only dictated by caller code, so feel free to ignore it, if needed.
   *
   * @return true if handled, false if ignored.
   */
  public static boolean handle(@NotNull String link) {
    // Both support links set the same preference to true. Only the dismiss link returns true;
    // opening the support dialog returns false so the caller still acts on it.
    if (Command.DISMISS_SUPPORT_DIALOG_ONBOARDING.equals(link)) {
      PreferencesWrapper.getInstance().getBooleanPref("ide-support.onboarding-notification-clicked", false).setValue(true);
      return true;
    } else if (Command.OPEN_SUPPORT_DIALOG.equals(link)) {
      PreferencesWrapper.getInstance().getBooleanPref("ide-support.onboarding-notification-clicked", false).setValue(true);
      return false;
    } else if (Command.DISMISS_JR7_UPGRADE_NOTIFICATION.equals(link)) {
      UpgradeToJRebel7Notifier.setNotificationClicked();
      return true;
    }
    for (NotificationType type : NotificationType.values()) {
      if (type.command.equals(link)) {
        NotificationPermissions.block(type);
        return true;
      }
    }
    return false;
  }

}
