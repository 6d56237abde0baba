/*
 * Runs a check every ten seconds on the shared scheduler and compares the wall clock with the time
 * of the previous check. It logs when the gap shows the machine was asleep. The single instance
 * holds the start flag and the last check time.
 */
package org.zeroturnaround.common.util;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;

/**
 * Notices when the computer was hibernated or suspended: the wall clock then jumps far past the
 * check interval.
 */
public class HibernateDetector {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(HibernateDetector.class);

  private static final HibernateDetector INSTANCE = new HibernateDetector();

  private static final long INTERVAL_MS = TimeUnit.SECONDS.toMillis(10);

  private static final long TOLERANCE_MS = TimeUnit.MINUTES.toMillis(1);

  private final AtomicBoolean started = new AtomicBoolean();

  private volatile long lastCheck;

  public static HibernateDetector getInstance() {
    return INSTANCE;
  }

  /**
   * Starts the periodic check once; later calls do nothing.
   */
  public void start() {
    // getAndSet lets only the first caller, even among concurrent ones, see false and schedule the
    // task.
    if (started.getAndSet(true)) {
      return;
    }
    // Seeded before scheduling so that the first check measures from the start, not from zero,
    // which would look like a huge gap.
    lastCheck = System.currentTimeMillis();
    SharedScheduler.getExecutor().scheduleWithFixedDelay(this::check, INTERVAL_MS, INTERVAL_MS, TimeUnit.MILLISECONDS);
  }

  private void check() {
    long now = System.currentTimeMillis();
    // A gap over 70 seconds counts as sleep: checks 5 minutes apart log about 5 min, while a
    // 15-second delay passes unnoticed.
    if (now - lastCheck > INTERVAL_MS + TOLERANCE_MS) {
      log.info("Computer resumed after hibernation of about " + TimeUnit.MILLISECONDS.toMinutes(now - lastCheck) + " min");
    }
    lastCheck = now;
  }
}
