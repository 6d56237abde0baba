/*
 * Runs submitted Runnables on one daemon thread, each after its own delay, in order of due time
 * and then of submission. start() must be called to spawn the thread. The thread first sleeps for
 * initialExecutorDelay; tasks added meanwhile wait in the queue. A task that fails with an
 * exception whose cause is an IOException is requeued with retryDelay until its count reaches
 * retryCount. Other exceptions are only logged. stop() clears the running flag and interrupts the
 * thread.
 */
package org.zeroturnaround.javarebel.reporting;

import java.io.IOException;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes delayed runnables. Also retries failed runnables that threw IOException.
 */
public class MetricsExecutor implements Runnable {
  private static final Logger log = LoggerFactory.getLogger("Metrics");

  private final DelayQueue<DelayedRunnable> queue = new DelayQueue<DelayedRunnable>();
  private final AtomicBoolean run = new AtomicBoolean();
  /**
   * Volatile so that stop() and the worker's finally block see the thread most recently set by
   * start().
   */
  private volatile Thread active;

  private final int retryCount;
  private final long retryDelay;
  private final long initialExecutorDelay;

  public MetricsExecutor(int retryCount, long retryDelay) {
    // Long.getLong falls back to 20000 ms when the system property is absent or not a valid long.
    this(retryCount, retryDelay, Long.getLong("rebel.metrics.initial_executor_delay", 20000L));
  }

  public MetricsExecutor(int retryCount, long retryDelay, long initialExecutorDelay) {
    this.retryCount = retryCount;
    this.retryDelay = retryDelay;
    this.initialExecutorDelay = initialExecutorDelay;
  }

  public void start() {
    // The atomic switch from false to true ensures that only one caller spawns a thread while the
    // executor is marked running.
    if (!run.compareAndSet(false, true)) {
      log.warn("Invalid state, this executor is already running!", new RuntimeException());
      return;
    }

    active = new Thread(this);
    active.setName("rebel-messaging-executor-" + active.getId());
    active.setDaemon(true);
    active.start();
  }

  public void run() {
    try {
      // An interrupt during this sleep also ends the thread through the catch below.
      Thread.sleep(initialExecutorDelay);

      while (run.get()) {
        // Thread.interrupted clears the flag, so it is rethrown as an exception to leave the loop.
        if (Thread.interrupted()) {
          throw new InterruptedException();
        }

        // Blocks until the earliest task's delay has expired.
        runTask(queue.take());
      }
    }
    catch (InterruptedException ex) {
      log.info("Metrics thread interrupted");
      // Restores the interrupt status that the exception consumed.
      Thread.currentThread().interrupt();
    }
    finally {
      // Resets the flag however the loop ends, so start() can be called again once the thread has
      // died; a thread that a later start() has replaced leaves the new thread's flag alone.
      if (active == Thread.currentThread()) {
        run.set(false);
      }
    }
  }

  private void runTask(DelayedRunnable task) {
    try {
      task.getRunnable().run();
    }
    catch (Exception ex) {
      Throwable cause = ex.getCause();
      if (cause instanceof IOException) {
        log.warn("IOException executing metrics task: {}", cause.getMessage());
        // Counts start at 0, so with retryCount 2 a task runs with counts 0, 1 and 2 before it is
        // dropped.
        if (task.getCount() < retryCount) {
          // The copy gets a fresh start time of now plus retryDelay and a new creation number, so
          // it sorts behind tasks already due.
          task = new DelayedRunnable(task.getRunnable(), retryDelay, task.getCount() + 1);
          add(task);
        }
        else {
          log.warn("Metrics message dropped, retry count " + retryCount + " exceeded.");
        }
      }
      else {
        log.error("Unexpected exception executing metrics task", ex);
      }
    }
  }

  public void stop() {
    if (!run.compareAndSet(true, false)) {
      log.warn("Invalid state, this executor was not running!", new RuntimeException());
      return;
    }
    // Wakes the worker from sleep or from take() so that it exits.
    active.interrupt();
  }

  public void add(Runnable runnable, long delay) {
    add(new DelayedRunnable(runnable, delay, 0));
  }

  private void add(DelayedRunnable runnable) {
    queue.put(runnable);
  }

  private static class DelayedRunnable implements Delayed {

    private final long startTime;
    private final int count;
    /**
     * Shared by all instances; it breaks ties between tasks that have the same start time.
     */
    private static final AtomicLong CREATION_ORDER = new AtomicLong();
    private final long creationOrder;
    private final Runnable runnable;

    DelayedRunnable(Runnable runnable, long delayInMillis, int count) {
      // An absolute time in epoch milliseconds, so the remaining delay shrinks as time passes.
      this.startTime = delayInMillis + System.currentTimeMillis();
      this.creationOrder = CREATION_ORDER.incrementAndGet();
      this.runnable = runnable;
      this.count = count;
    }

    int getCount() {
      return count;
    }

    public long getDelay(TimeUnit unit) {
      // Turns negative once the task is due, which lets the DelayQueue release it.
      return unit.convert(startTime - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

    Runnable getRunnable() {
      return runnable;
    }

    /**
     * The cast holds because the private queue only ever receives DelayedRunnable instances.
     */
    public int compareTo(Delayed o) {
      if (startTime < ((DelayedRunnable) o).startTime) {
        return -1;
      }
      if (startTime > ((DelayedRunnable) o).startTime) {
        return 1;
      }

      // If start time is same, compare creation order
      return Long.valueOf(creationOrder).compareTo(((DelayedRunnable) o).creationOrder);
    }
  }
}
