package org.zeroturnaround.javarebel.reporting.stats.repository;

/**
 * Counters and timestamps kept once for the whole history.
 */
public enum CommonFieldId {
  LAST_REDEPLOY_TIMESTAMP,
  FIRST_REDEPLOY_TIMESTAMP,
  TOTAL_RELOAD_COUNT,
  TOTAL_RESYNC_COUNT,
  RELOAD_COUNT_SINCEHEARTBEAT,
  LAST_REMOTE_SYNC_TIMESTAMP
}
