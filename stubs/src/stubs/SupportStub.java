/*
 * Stand-in for the support upload: the support API that signs an upload (POST aws/sign_s3/<bucket>),
 * the storage the zip is PUT to, and the metadata endpoint (PUT fridge/<bucket>/<file name>).
 * Signed requests are checked with the client's key (system property stubs.support.clients,
 * "id:key,..."; default example-ide:example-ide-key). Kept in <data folder>/support/: the zip
 * <name>.zip, its upload metadata <name>.zip.meta.json (email, comment) and the ticket metadata
 * <name>.zip.json.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SupportStub {

  private final File dir;
  private final Map<String, String> keys = new HashMap<String, String>();
  /** upload file name -> the metadata headers the upload must carry */
  private final Map<String, JSONObject> issued = new ConcurrentHashMap<String, JSONObject>();

  public SupportStub(HttpServer server, File dataDir) {
    dir = new File(dataDir, "support");
    for (String pair : System.getProperty("stubs.support.clients", "example-ide:example-ide-key").split(",")) {
      keys.put(pair.substring(0, pair.indexOf(':')), pair.substring(pair.indexOf(':') + 1));
    }
    server.createContext("/aws/sign_s3/", this::sign);
    server.createContext("/s3/", this::upload);
    server.createContext("/fridge/", this::fridge);
  }

  private void sign(HttpExchange ex) throws IOException {
    String body = verifiedBody(ex, "POST");
    if (body == null) {
      return;
    }
    JSONObject metadata = (JSONObject) ((JSONObject) JSONValue.parse(body)).get("metadata");
    String fileName = UUID.randomUUID() + ".zip";
    JSONObject amz = new JSONObject();
    amz.put("x-amz-meta-comment", metadata.get("comment"));
    amz.put("x-amz-meta-email", metadata.get("email"));
    issued.put(fileName, amz);
    JSONObject reply = new JSONObject();
    reply.put("url", "http://" + ex.getRequestHeaders().getFirst("Host") + "/s3/" + fileName);
    reply.put("Content-Type", "application/zip");
    reply.put("metadata", amz);
    reply.put("file_name", fileName);
    send(ex, 200, reply.toJSONString());
  }

  private void upload(HttpExchange ex) throws IOException {
    String fileName = ex.getRequestURI().getPath().substring("/s3/".length());
    JSONObject amz = issued.get(fileName);
    if (!"PUT".equals(ex.getRequestMethod()) || amz == null) {
      send(ex, 403, "no upload was signed for " + fileName);
      return;
    }
    for (Object header : amz.keySet()) {
      if (!String.valueOf(amz.get(header)).equals(ex.getRequestHeaders().getFirst((String) header))) {
        send(ex, 403, "header " + header + " differs from the signed one");
        return;
      }
    }
    FileUtils.writeByteArrayToFile(new File(dir, fileName), IOUtils.toByteArray(ex.getRequestBody()));
    // the object's metadata, as the storage keeps it beside the object (decoded from Base64)
    JSONObject meta = new JSONObject();
    for (Object header : amz.keySet()) {
      meta.put(((String) header).substring("x-amz-meta-".length()), new String(Base64.decodeBase64((String) amz.get(header)), StandardCharsets.UTF_8));
    }
    FileUtils.writeStringToFile(new File(dir, fileName + ".meta.json"), meta.toJSONString(), StandardCharsets.UTF_8);
    send(ex, 200, "");
  }

  private void fridge(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    String fileName = path.substring(path.lastIndexOf('/') + 1);
    String body = verifiedBody(ex, "PUT");
    if (body == null) {
      return;
    }
    if (!issued.containsKey(fileName)) {
      send(ex, 404, "unknown ticket " + fileName);
      return;
    }
    FileUtils.writeStringToFile(new File(dir, fileName + ".json"), body, StandardCharsets.UTF_8);
    send(ex, 200, "{}");
  }

  /** The body, or null after a refusal when the method or the client's signature is wrong. */
  private String verifiedBody(HttpExchange ex, String method) throws IOException {
    String body = IOUtils.toString(ex.getRequestBody(), StandardCharsets.UTF_8);
    String requestId = ex.getRequestHeaders().getFirst("Zt-Request-Id");
    String clientId = ex.getRequestHeaders().getFirst("Zt-Client-Id");
    String signature = ex.getRequestHeaders().getFirst("Zt-Signature");
    String key = clientId == null ? null : keys.get(clientId);
    if (!method.equals(ex.getRequestMethod()) || key == null || signature == null
        || !signature.equals(HmacUtils.hmacSha1Hex(key, "Zt-Request-Id:" + requestId + "/Zt-Client-Id:" + clientId + "/" + body))) {
      send(ex, 403, "bad signature");
      return null;
    }
    return body;
  }

  private static void send(HttpExchange ex, int status, String text) throws IOException {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    ex.getResponseBody().write(bytes);
    ex.close();
  }
}
