package org.zeroturnaround.jrebel.ide.common;

import com.talnolio.jrebel.remoting.RemotingContext;

import java.util.Collections;

/**
 * The remoting setup of the running IDE; the IDE's plug-in hands it in. Until then no remote
 * servers are configured.
 */
public class IdeRemoting {

  private static volatile RemotingContext instance = () -> Collections::emptyList;

  public static RemotingContext getInstance() {
    return instance;
  }

  public static void setInstance(RemotingContext remotingContext) {
    instance = remotingContext;
  }
}
