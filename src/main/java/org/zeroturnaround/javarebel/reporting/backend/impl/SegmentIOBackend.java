/*
 * Sends one report message to the metrics collector as up to two JSON POSTs, first an identify
 * call and then a track call. For stats messages it then records a heartbeat. The collector base
 * URL is resolved once in init, from the rebel.metrics.url setting or the default, and every later
 * send appends the call path to it. A failing POST throws out of sendMessage, so the calls after
 * it, including the heartbeat, are skipped.
 */
package org.zeroturnaround.javarebel.reporting.backend.impl;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.backend.MessageBackend;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

/**
 * Sends messages as JSON "identify" and "track" calls keyed by the message id (the licence guid),
 * each only when the message type allows it for the licence. A sent stats message starts a new
 * heartbeat interval.
 */
public class SegmentIOBackend implements MessageBackend {

  static final String DEFAULT_URL = "https://api.segment.io/v1";

  private final MetricsStatistics stats;
  private final Preferences preferences;
  /**
   * Volatile because init writes it and sendMessage may read it on another thread; it is null
   * until init runs, so init must come first.
   */
  private volatile String baseUrl;

  public SegmentIOBackend(MetricsStatistics stats, Preferences preferences) {
    this.stats = stats;
    this.preferences = preferences;
  }

  @Override
  public void init() {
    baseUrl = CollectorHttp.baseUrl(DEFAULT_URL);
  }

  @Override
  public void sendMessage(ReportMessage message) throws IOException {
    Licensing.SDKLicenseInfo info = message.getLicenseInfo();
    MessageType type = message.getType();
    if (type.shouldIdentify(info)) {
      // LinkedHashMap keeps insertion order, so the JSON body lists userId, traits and timestamp
      // in that order; the track call below works the same way.
      Map<String, Object> call = new LinkedHashMap<String, Object>();
      call.put("userId", message.getId());
      call.put("traits", message.getIdentifyProperties());
      call.put("timestamp", message.getTimestamp());
      CollectorHttp.post(baseUrl + "/identify", "application/json", JSONObject.toJSONString(call), null);
    }
    if (type.shouldTrack(info, preferences)) {
      Map<String, Object> call = new LinkedHashMap<String, Object>();
      call.put("userId", message.getId());
      call.put("event", type.getName());
      call.put("properties", message.getTrackProperties());
      call.put("timestamp", message.getTimestamp());
      CollectorHttp.post(baseUrl + "/track", "application/json", JSONObject.toJSONString(call), null);
    }
    // Only reached when both POSTs succeeded or were skipped, so a failed send does not start a
    // new heartbeat interval.
    if (type == MessageType.Stats) {
      stats.writeHeartbeat();
    }
  }
}
