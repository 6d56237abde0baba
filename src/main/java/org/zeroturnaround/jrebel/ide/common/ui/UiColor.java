package org.zeroturnaround.jrebel.ide.common.ui;

import java.awt.Color;

/**
 * Colours of the activation panels' message line.
 */
public class UiColor {
  public static final Color MESSAGE_COLOR_ERROR = new Color(255, 0, 51);
  public static final Color MESSAGE_COLOR_IN_PROGRESS = new Color(0, 102, 204);
  public static final Color MESSAGE_COLOR_OK = new Color(143, 185, 30);
}
