/*
 * Stand-in for the online trial registration: answers the client's GET <base>/trial/register?ping
 * with {"status": 0} and refuses every registration (query fields first_name, last_name, email,
 * phone, organization; guid is empty without a licence) with a non-zero status and a message as
 * "content": -1 and {"<field>": "revalidate"} under "errors" for a missing field, else -3. It
 * never hands out a trial token. Point the client at it with -Drebel.trial.url=http://127.0.0.1:<port>/trial/register
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;

import com.sun.net.httpserver.HttpExchange;

public class TrialServiceStub {

  private static final String[] FIELDS = { "first_name", "last_name", "email", "phone", "organization" };

  TrialServiceStub(StubServer server) {
    server.getHttpServer().createContext("/trial/register", this::handle);
  }

  @SuppressWarnings("unchecked")
  private void handle(HttpExchange exchange) throws IOException {
    String query = exchange.getRequestURI().getRawQuery();
    Map<String, String> fields = new HashMap<>();
    for (String pair : (query == null ? "" : query).split("&")) {
      int eq = pair.indexOf('=');
      fields.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
    }
    JSONObject answer = new JSONObject();
    if (fields.containsKey("ping")) {
      answer.put("status", 0L);
    } else {
      answer.put("status", -3L);
      answer.put("content", "Trial registration for " + fields.get("email") + " is closed.");
      for (String field : FIELDS) {
        if (fields.get(field) == null || fields.get(field).isEmpty()) {
          answer.put("status", -1L);
          answer.put("content", field + " is required.");
          JSONObject errors = new JSONObject();
          errors.put(field, "revalidate");
          answer.put("errors", errors);
          break;
        }
      }
    }
    byte[] body = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
