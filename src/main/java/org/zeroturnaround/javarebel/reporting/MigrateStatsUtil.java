package org.zeroturnaround.javarebel.reporting;

import java.util.Collection;
import java.util.Collections;

/**
 * Migration values that are reported once, by the next stats message.
 */
public class MigrateStatsUtil {

  public static Collection<String> getRemovableProperties() {
    return Collections.singletonList(Metrics.ZTLM_MIGRATION_TIME);
  }
}
