/*
 * Keeps one boolean preference per notification type that says whether it is blocked. The key is
 * derived from the enum name, and the metrics map reports every type.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.zeroturnaround.javarebel.preferences.util.BooleanPreference;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

/**
 * Remembers which notification types the user blocked; kept in the preferences.
 */
public class NotificationPermissions {

  private static BooleanPreference blockedPref(NotificationType type) {
    return PreferencesWrapper.getInstance().getBooleanPref(key(type), false);
  }

  private static String key(NotificationType type) {
    // Locale.ENGLISH keeps the lower-casing independent of the default locale; for example, type
    // FOO_BAR gives "ide.notifications.blocked.foo-bar".
    return "ide.notifications.blocked." + type.name().toLowerCase(Locale.ENGLISH).replace('_', '-');
  }

  public static boolean isBlocked(NotificationType type) {
    // A null type is never blocked and never reaches key().
    return type != null && blockedPref(type).getValue();
  }

  public static void block(NotificationType type) {
    blockedPref(type).setValue(true);
  }

  /**
   * @return for every type, its preference key and whether it is blocked
   */
  public static Map<String, Object> getBlockedNotificationMetrics() {
    // Linked map, so the entries keep the declaration order of the types.
    Map<String, Object> result = new LinkedHashMap<>();
    for (NotificationType type : NotificationType.values()) {
      result.put(key(type), isBlocked(type));
    }
    return result;
  }
}
