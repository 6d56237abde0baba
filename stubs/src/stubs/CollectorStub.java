/*
 * Stand-in for the usage-metrics collector: takes the events that the metrics backends post to
 * <base>/collector/<call> (JSON bodies, or a form field "data" holding the Base64 of the JSON) and
 * appends each as one line of JSON, with "call" set to the last path part, to
 * <data folder>/collector-events.jsonl. Point the client at it with
 * -Drebel.metrics.url=http://127.0.0.1:<port>/collector
 */
package stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import com.sun.net.httpserver.HttpExchange;

public class CollectorStub {

  public static final String EVENTS_FILE = "collector-events.jsonl";

  private final File eventsFile;

  CollectorStub(StubServer server) {
    eventsFile = new File(server.getDataDir(), EVENTS_FILE);
    server.getHttpServer().createContext("/collector/", this::handle);
  }

  @SuppressWarnings("unchecked")
  private void handle(HttpExchange exchange) throws IOException {
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    Object event = "POST".equals(exchange.getRequestMethod()) ? JSONValue.parse(decode(body)) : null;
    int status = 400;
    if (event instanceof Map) {
      String path = exchange.getRequestURI().getPath();
      JSONObject line = new JSONObject();
      line.put("call", path.substring(path.lastIndexOf('/') + 1));
      line.putAll((Map<Object, Object>) event);
      synchronized (this) {
        try (OutputStream out = new FileOutputStream(eventsFile, true)) {
          out.write((line.toJSONString() + "\n").getBytes(StandardCharsets.UTF_8));
        }
      }
      status = 200;
    }
    exchange.sendResponseHeaders(status, -1);
    exchange.close();
  }

  /**
   * A form body "data=..." carries the event as Base64; any other body is the JSON itself.
   */
  private static String decode(String body) throws UnsupportedEncodingException {
    if (body.startsWith("data=")) {
      return new String(Base64.decodeBase64(URLDecoder.decode(body.substring(5), "UTF-8")), StandardCharsets.UTF_8);
    }
    return body;
  }
}
