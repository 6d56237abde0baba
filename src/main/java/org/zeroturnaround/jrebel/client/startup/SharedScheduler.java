package org.zeroturnaround.jrebel.client.startup;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The client's one scheduler for background work. Its threads are daemons, so they don't keep the
 * program alive.
 */
public class SharedScheduler {

  private static final ScheduledExecutorService EXECUTOR = Executors.newScheduledThreadPool(2, r -> {
    Thread thread = new Thread(r, "JRebel-SharedScheduler");
    thread.setDaemon(true);
    return thread;
  });

  public static ScheduledExecutorService getExecutor() {
    return EXECUTOR;
  }
}
