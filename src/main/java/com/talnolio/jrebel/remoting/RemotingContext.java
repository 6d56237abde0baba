package com.talnolio.jrebel.remoting;

import java.util.Collection;

/**
 * The IDE's remote-server (remoting) setup.
 */
public interface RemotingContext {

  Configurations getConfigurations();

  /**
   * The configured remote servers.
   */
  interface Configurations {

    Collection<?> getInstanceServers();
  }
}
