/*
 * Builds the activation report: the common statistics values plus the registered-via preference
 * when it is not blank, and any caller-supplied extra properties. native-agent is removed from the
 * report.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import java.util.Map;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class ActivateMessage extends StatisticsMessage {

  public static final String REGISTERED_VIA_KEY = "registered-via";

  private final String registeredVia;
  private final Map<String, Object> additionalProperties;

  public ActivateMessage(Licensing.SDKLicenseInfo info, UserMetadata udm, JRebelMetadata rbm, Preferences preferences, MetricsStatistics ms, Map<String, Object> additionalProperties) {
    super(MessageType.Activate, info, udm, rbm, ms);
    // Read once at construction, so later changes to the preference do not affect this message.
    this.registeredVia = preferences.get(REGISTERED_VIA_KEY);
    this.additionalProperties = additionalProperties;
  }

  @Override
  protected ValueCollection loadValues() {
    // activateValues is merged last, so its entries override base values with the same key, and
    // its native-agent removal strips the key that systemPropertyValues added.
    return ValueCollection.merge(super.loadValues(), activateValues());
  }

  private ValueCollection activateValues() {
    ValueCollection values = new ValueCollection();
    if (!isBlank(registeredVia)) {
      values.add(REGISTERED_VIA_KEY, registeredVia);
    }
    set(values, additionalProperties);
    // never send jrebel native-agent info
    values.remove("native-agent");
    return values;
  }

  private void set(ValueCollection values, Map<String, Object> additionalProperties) {
    // Entries with null values are skipped; because these run after registered-via, an extra
    // property with that key replaces it.
    for (Map.Entry<String, Object> entry : additionalProperties.entrySet()) {
      values.addIfNotNull(entry.getKey(), entry.getValue());
    }
  }

}
