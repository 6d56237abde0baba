package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.RebelConf;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.zeroturnaround.javarebel.Licensing.ActivationException;
import org.zeroturnaround.javarebel.LicensingMessage;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

/**
 * Client of the licence server at conf.a.c(). Each request is a form POST to the server URL plus
 * "/" and the action (lease, offline, online, ping, status) with the client's guid, email and user;
 * the answer is JSON: {"code": 0, "lease": Base64 signed licence} for a granted seat, else the
 * fault code of the refusal or state and its "message".
 */
class x {
  private static final String PREF_OFFLINE_LEASE = "jr_ls_offline_lease";
  private static final x INSTANCE = new x();

  static x e() {
    return INSTANCE;
  }

  /** An offline seat is held while its lease is stored. */
  static boolean c() {
    return PreferencesWrapper.getInstance().getPrefs().get(PREF_OFFLINE_LEASE) != null;
  }

  /** Reads the settings again before an activation. */
  void d() {
    JRebelConfiguration.getDefault().reinit();
  }

  /** Returns the offline seat. */
  void b() throws ActivationException {
    call("online", null, ActivationException.LS_CONNECT_FAILURE_GO_ONLINE_FAILED);
    PreferencesWrapper.getInstance().getPrefs().remove(PREF_OFFLINE_LEASE);
  }

  /** Takes the seat offline for that many days. */
  void a(int days) throws ActivationException {
    Map<String, String> form = new HashMap<>();
    form.put("days", String.valueOf(days));
    v lease = call("offline", form, ActivationException.LS_CONNECT_FAILURE);
    try {
      o.a(lease);
    }
    catch (h e) {
      throw new ActivationException(ActivationException.INVALID_LICENSE, e, e.a());
    }
    PreferencesWrapper.getInstance().getPrefs().putBytes(PREF_OFFLINE_LEASE, lease.lease);
  }

  /** Throws when the server can't be reached or refuses. */
  void g() {
    try {
      call("ping", null, ActivationException.LS_CONNECT_FAILURE);
    }
    catch (ActivationException e) {
      throw new IllegalStateException(e.getErrorText(), e);
    }
  }

  /** The state of a pending activation, as the server tells it; a plain answer means confirmed. */
  ActivationException f() {
    try {
      call("status", null, ActivationException.LS_CONNECT_FAILURE);
      return new ActivationException(ActivationException.REBEL_CLIENT_CONFIRMED, null);
    }
    catch (ActivationException e) {
      return e;
    }
  }

  /** Leases a seat; oldMail and guid are those the client had before this activation. */
  v a(String oldMail, String guid) throws ActivationException {
    Map<String, String> form = new HashMap<>();
    form.put("oldEmail", oldMail);
    form.put("guid", guid);
    return call("lease", form, ActivationException.LS_CONNECT_FAILURE);
  }

  private v call(String action, Map<String, String> form, int connectFailureCode) throws ActivationException {
    String url = com.talnolio.javarebel.conf.a.c();
    if (url == null)
      throw new ActivationException(ActivationException.LS_NOT_CONFIGURED, null);
    Map<String, String> all = new HashMap<>();
    all.put("guid", d.a());
    all.put("email", com.talnolio.javarebel.conf.a.d());
    all.put("user", RebelConf.getRebelUser());
    if (form != null)
      all.putAll(form);
    JSONObject answer;
    try {
      answer = post(url.replaceAll("/+$", "") + "/" + action, all);
    }
    catch (Exception e) {
      throw new ActivationException(connectFailureCode, e);
    }
    int code = answer.get("code") == null ? connectFailureCode : ((Number) answer.get("code")).intValue();
    LicensingMessage message = answer.get("message") == null ? null : new LicensingMessage((String) answer.get("message"));
    if (code == 0)
      return new v(answer.get("lease") == null ? null : Base64.decodeBase64((String) answer.get("lease")));
    if (ActivationException.isManagedLicensePendingCode(code) || code == ActivationException.CONFIRMATION_EMAIL_FAILED)
      throw new b(code, message);
    throw new ActivationException(code, null, message);
  }

  /** Posts the form and reads the JSON answer; an HTTP error status throws. */
  static JSONObject post(String url, Map<String, String> form) throws Exception {
    StringBuilder body = new StringBuilder();
    for (Map.Entry<String, String> entry : form.entrySet())
      body.append(body.length() == 0 ? "" : "&").append(entry.getKey()).append('=')
          .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(10000);
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    try (OutputStream out = connection.getOutputStream()) {
      out.write(body.toString().getBytes(StandardCharsets.UTF_8));
    }
    if (connection.getResponseCode() != 200)
      throw new IOException(url + ": " + connection.getResponseCode() + " " + connection.getResponseMessage());
    try (InputStream in = connection.getInputStream()) {
      return (JSONObject) new JSONParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
    }
  }
}
