package org.zeroturnaround.jrebel.ide.common.notifications;

/**
 * Kinds of notifications that the user can block with their "Don't show this again" link.
 */
public enum NotificationType {

  REMOTING_ENABLED_ON_PROJECT, REMOTING_NOT_CONFIGURED, LS_LICENSE_ABOUT_TO_EXPIRE, OFFLINE_LEASE_LS_ONLINE, OFFLINE_LEASE_LS_OFFLINE;

  /**
   * The href of the "Don't show this again" link, handled by {@link CommonCommandHandler}.
   */
  public final String command = "dontShowAgain." + name();
}
