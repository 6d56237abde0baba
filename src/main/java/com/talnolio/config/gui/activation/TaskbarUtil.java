/*
 * Sets the application's dock or taskbar icon through reflection, so the code runs on JVMs that
 * lack the Java 9 Taskbar API or the Apple extension classes. On Java 9 or later it uses
 * java.awt.Taskbar, but only when the ICON_IMAGE feature is supported. On older JVMs it does this
 * only on macOS, through com.apple.eawt.Application, and elsewhere it does nothing. Any failure is
 * logged at debug level and never thrown to the caller.
 */
package com.talnolio.config.gui.activation;

import java.awt.Image;

import org.apache.commons.lang3.JavaVersion;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.reflect.MethodUtils;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public abstract class TaskbarUtil {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(TaskbarUtil.class);

  public static void setDockImage(Image icon) {
    // The Java version is checked first, so macOS on Java 9 or later takes the Taskbar route and
    // never reaches the Apple-specific one.
    if (SystemUtils.isJavaVersionAtLeast(JavaVersion.JAVA_9))
      setJava9Icon(icon);
    else if (SystemUtils.IS_OS_MAC)
      setMacIcon(icon);
  }

  private static void setJava9Icon(Image icon) {
    try {
      Object taskBar = MethodUtils.invokeStaticMethod(Class.forName("java.awt.Taskbar"), "getTaskbar");
      // The Feature enum is looked up by name, so this class needs no compile-time reference to
      // Java 9 types.
      Class<? extends Enum> featureClazz = Class.forName("java.awt.Taskbar$Feature").asSubclass(Enum.class);
      Object enumIcon = Enum.valueOf(featureClazz, "ICON_IMAGE");
      // When the platform reports ICON_IMAGE as unsupported, the icon is silently skipped rather
      // than set and left to fail.
      boolean supported = (boolean) MethodUtils.invokeMethod(taskBar, "isSupported", enumIcon);
      if (supported)
        MethodUtils.invokeMethod(taskBar, "setIconImage", icon);
    } catch (Exception ex) {
      log.debug("Jvm9 icon not set", ex);
    }
  }

  private static void setMacIcon(Image icon) {
    try {
      Class<?> clazz = Class.forName("com.apple.eawt.Application");
      Object app = MethodUtils.invokeStaticMethod(clazz, "getApplication");
      MethodUtils.invokeMethod(app, "setDockIconImage", icon);
    } catch (Exception ex) {
      log.debug("Mac icon not set", ex);
    }
  }

}
