/*
 * Stand-in for a licence server: takes the client's form POSTs to <base>/license-server/<action>
 * (lease, offline, online, ping, status; fields guid, email, user, oldEmail, days), writes each as
 * one line of JSON to <data folder>/license-server-requests.jsonl and refuses it, answering
 * {"code": <fault code>, "message": <text>} as the client reads it. It never grants a seat. Use
 * http://127.0.0.1:<port>/license-server as the licence-server URL.
 */
package stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.json.simple.JSONObject;

import com.sun.net.httpserver.HttpExchange;

public class LicenseServerStub {

  public static final String REQUESTS_FILE = "license-server-requests.jsonl";

  private final File requestsFile;

  LicenseServerStub(StubServer server) {
    requestsFile = new File(server.getDataDir(), REQUESTS_FILE);
    server.getHttpServer().createContext("/license-server/", this::handle);
  }

  @SuppressWarnings("unchecked")
  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    JSONObject request = new JSONObject();
    request.put("action", path.substring(path.lastIndexOf('/') + 1));
    for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0)
        request.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
    }
    synchronized (this) {
      try (OutputStream out = new FileOutputStream(requestsFile, true)) {
        out.write((request.toJSONString() + "\n").getBytes(StandardCharsets.UTF_8));
      }
    }
    JSONObject answer = refuse((String) request.get("action"), request);
    if (!"POST".equals(exchange.getRequestMethod()) || request.get("guid") == null || answer == null) {
      exchange.sendResponseHeaders(answer == null ? 404 : 400, -1);
      exchange.close();
      return;
    }
    byte[] body = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  /** The refusal of an action, with the fault code the client knows it by; null for no such action. */
  @SuppressWarnings("unchecked")
  private static JSONObject refuse(String action, JSONObject request) {
    JSONObject answer = new JSONObject();
    switch (action) {
    case "lease":
      answer.put("code", 3L);
      answer.put("message", "No seat for " + request.get("email") + ": this License Server has no licenses.");
      break;
    case "offline":
      answer.put("code", 25L);
      answer.put("message", "Offline seats of " + request.get("days") + " days are not allowed on this License Server.");
      break;
    case "online":
      answer.put("code", 20L);
      answer.put("message", "Client " + request.get("guid") + " holds no offline seat.");
      break;
    case "ping":
      answer.put("code", 3L);
      answer.put("message", "This License Server has no licenses.");
      break;
    case "status":
      answer.put("code", 17L);
      answer.put("message", "Client " + request.get("guid") + " has no pending activation.");
      break;
    default:
      return null;
    }
    return answer;
  }
}
