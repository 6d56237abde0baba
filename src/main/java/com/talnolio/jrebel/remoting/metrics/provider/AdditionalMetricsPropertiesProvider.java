package com.talnolio.jrebel.remoting.metrics.provider;

import java.util.Map;

/**
 * Gives extra properties for the stats message.
 */
public interface AdditionalMetricsPropertiesProvider {

  Map<String, Object> get();
}
