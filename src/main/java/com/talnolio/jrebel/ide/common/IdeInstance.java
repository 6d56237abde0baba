package com.talnolio.jrebel.ide.common;

/**
 * The running IDE, as the plug-in sees it. The IDE's plug-in creates it at start-up
 * (CommonStartup.criticalStart) and hands it in through {@link #setInstance(IdeInstance)}.
 */
public abstract class IdeInstance {

  private static volatile IdeInstance instance;

  public static IdeInstance getInstance() {
    return instance;
  }

  public static void setInstance(IdeInstance ideInstance) {
    instance = ideInstance;
  }

  /** The IDE-wide storage of the plug-in. */
  public abstract IdeStorage storage();
}
