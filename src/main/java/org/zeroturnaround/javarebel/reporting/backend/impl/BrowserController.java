/*
 * Turns each report message into a tracking event and posts it over HTTP. init resolves the base
 * address from the default, sendMessage first asks the message type whether to track at all, then
 * builds the event map, encodes it and posts it with the IDE name and version as the last
 * argument. Messages whose type declines tracking are dropped without error.
 */
package org.zeroturnaround.javarebel.reporting.backend.impl;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.json.simple.JSONObject;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.backend.MessageBackend;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

/**
 * Sends messages the way a browser page does: a form field "data" with the Base64 of the JSON
 * event, posted to "track", keyed by the message id (for a register message, the e-mail).
 */
public class BrowserController implements MessageBackend {

  static final String DEFAULT_URL = "https://api.mixpanel.com";

  private final Preferences preferences;
  private final UserMetadata userMetadata;
  /**
   * Written by init and read by sendMessage, possibly on another thread; volatile makes the
   * written value visible there.
   */
  private volatile String baseUrl;

  public BrowserController(Preferences preferences, UserMetadata userMetadata) {
    this.preferences = preferences;
    this.userMetadata = userMetadata;
  }

  @Override
  public void init() {
    baseUrl = CollectorHttp.baseUrl(DEFAULT_URL);
  }

  @Override
  public void sendMessage(ReportMessage message) throws IOException {
    MessageType type = message.getType();
    if (!type.shouldTrack(message.getLicenseInfo(), preferences)) {
      return;
    }
    // Copied into a new map so the message's own properties are not changed; putting distinct_id
    // afterwards overrides any value under that key.
    Map<String, Object> properties = new LinkedHashMap<String, Object>(message.getTrackProperties());
    properties.put("distinct_id", message.getId());
    Map<String, Object> event = new LinkedHashMap<String, Object>();
    event.put("event", type.getName());
    event.put("properties", properties);
    // The event is turned into JSON text, then UTF-8 bytes, then Base64.
    String data = Base64.encodeBase64String(JSONObject.toJSONString(event).getBytes(StandardCharsets.UTF_8));
    // The Base64 text is URL-encoded because its '+', '/' and '=' characters would otherwise be
    // misread in a form body; the last argument joins IDE and version with a slash, e.g. "x" and
    // "2" give "x/2".
    CollectorHttp.post(baseUrl + "/track", "application/x-www-form-urlencoded",
        "data=" + URLEncoder.encode(data, "UTF-8"), userMetadata.ide + "/" + userMetadata.ideVersion);
  }
}
