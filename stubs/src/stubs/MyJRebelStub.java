/*
 * Stand-in for myJRebel, which the client asks about a 100-byte activation code: takes the form POST
 * to <base>/myjrebel/api/activate (fields code, guid) and refuses it as an unknown code,
 * {"status": "INVALID_KEY"}. It never sends a licence. Point the client at it with
 * -Drebel.myjrebel.url=http://127.0.0.1:<port>/myjrebel
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;

public class MyJRebelStub {

  MyJRebelStub(StubServer server) {
    server.getHttpServer().createContext("/myjrebel/api/activate", this::handle);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    if (!"POST".equals(exchange.getRequestMethod()) || !form.contains("code=")) {
      exchange.sendResponseHeaders(400, -1);
      exchange.close();
      return;
    }
    byte[] body = "{\"status\":\"INVALID_KEY\"}".getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
