/*
 * Helpers for the support requests: reading an HTTP response body as a JSON object, building the
 * HMAC-SHA1 request signature, Base64-encoding text taken as UTF-8, and reading a response body to
 * its end and discarding it.
 */
package org.zeroturnaround.jrebel.ide.common.support;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class SupportUtil {

  @NotNull
  public static JSONObject getResponseJson(@NotNull HttpResponse response) throws IOException {
    JSONObject json;
    try {
      // UTF-8 is used only when the entity declares no charset of its own.
      String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
      JSONParser parser = new JSONParser();
      // The literal body "null" parses to null and is rejected below, while a top-level array or
      // value fails this cast with ClassCastException, not IOException.
      json = (JSONObject) parser.parse(responseString);
      if (null == json) {
        throw new IOException("Error: empty response!");
      }

    } catch (ParseException e) {
      // Parse errors become IOException so callers handle one exception type; only the message is
      // kept, not the cause.
      throw new IOException("Error parsing the response JSON: " + e.getMessage());
    }
    return json;
  }

  @NotNull
  public static String calculateSignature(@NotNull String requestId, @NotNull String payload, @NotNull String id, @NotNull String key) {
    // The signed text joins request id, client id and body with "/", e.g. id "r1", client "c1" and
    // body "{}" give "Zt-Request-Id:r1/Zt-Client-Id:c1/{}"; the receiver must rebuild this exact
    // string, so order and separators must not change.
    String toDigest = 
        "Zt-Request-Id:" + requestId + "/" +
        "Zt-Client-Id:" + id + "/" +
        payload;
    return HmacUtils.hmacSha1Hex(key, toDigest);
  }

  @NotNull
  public static String encodeBase64(@NotNull String utf8String) throws UnsupportedEncodingException {
    byte[] base64Code = Base64.encodeBase64(utf8String.getBytes("UTF-8"));
    return new String(base64Code);
  }

  /**
   * Read errors are ignored, so this never throws IOException.
   */
  public static void flushResponse(HttpResponse response) {
    try {
      EntityUtils.toString(response.getEntity(), "UTF-8");
    } catch (IOException e) {
      // nothing to do
    }
  }
  
}
