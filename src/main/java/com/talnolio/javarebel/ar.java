package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.json.simple.JSONObject;

/**
 * Asks myJRebel (at conf.a.a()) about an activation code.
 */
class ar {
  /** Null when myJRebel can't be reached or gives no answer. */
  static as a(byte[] code) {
    Map<String, String> form = new HashMap<>();
    form.put("code", Base64.encodeBase64String(code));
    form.put("guid", d.a());
    try {
      JSONObject answer = x.post(com.talnolio.javarebel.conf.a.a() + "/api/activate", form);
      String license = (String) answer.get("license");
      return new as((String) answer.get("status"), license == null ? null : Base64.decodeBase64(license));
    }
    catch (Exception e) {
      return null;
    }
  }
}
