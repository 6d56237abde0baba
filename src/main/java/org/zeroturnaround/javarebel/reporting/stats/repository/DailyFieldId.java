/*
 * Per-day counter keys; stats.bin stores them by constant name, so renaming one breaks reading
 * existing files.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository;

/**
 * Counters kept per day.
 */
public enum DailyFieldId {
  RELOAD_COUNT,
  REMOTE_SYNC_COUNT,
  STARTUP_COUNT,
  MAX_HEAP_SIZE,
  TRACKED_RELOAD_COUNT,
  RELOADABLE_CLASSES_COUNT,
  MAX_MEMORY_USED,
  TOTAL_DEPLOY_TIME,
  DEPLOY_COUNT,
  TOTAL_STARTUP_TIME,
  TRACKED_STARTUP_COUNT
}
