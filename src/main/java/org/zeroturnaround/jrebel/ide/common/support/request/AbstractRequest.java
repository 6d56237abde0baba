/*
 * Base for the support requests: each subclass builds its HTTP request in its constructor and
 * executes it in send. Shared helpers choose the backend base URL, bucket and region from the
 * feature flag or test switch, and add the request-id, client-id and signature headers derived
 * from the IDE's id and key.
 */
package org.zeroturnaround.jrebel.ide.common.support.request;

import com.talnolio.javarebel.conf.RebelConf;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONObject;
import org.zeroturnaround.jrebel.ide.common.support.SupportDataSender;
import org.zeroturnaround.jrebel.ide.common.support.SupportUtil;

public abstract class AbstractRequest {

  private static final String ZT_API_URL = "https://api.vendor.example/";

  private static final String ZT_DEV_API_URL = "https://api-devel.vendor.example/";

  /**
   * Settings that point the support API elsewhere, e.g. at a stand-in on this machine.
   */
  private static final String PROPERTY_API_URL = "rebel.support.api_url";

  private static final String PROPERTY_DEV_API_URL = "rebel.support.dev_api_url";

  private static final String SUPPORT_BUCKET = "jr-support-tickets";

  private static final String SUPPORT_DEV_BUCKET = "zt-dev-null";

  /**
   * Test switch; when true, getUrl and getBucketRegion pick the development endpoint, bucket and
   * region exactly as the feature flag does.
   */
  private static final AtomicBoolean IS_TEST = new AtomicBoolean(false);

  protected final SupportDataSender.IDE ide;

  protected AbstractRequest(@NotNull SupportDataSender.IDE ide) {
    this.ide = ide;
  }

  @NotNull
  protected abstract HttpResponse send(@NotNull HttpClient client) throws IOException;

  /**
   * The caller must pass the same body object it later sends, because the signature covers
   * body.toJSONString(); changing the body afterwards breaks the match. A new random UUID gives
   * each call its own request id.
   */
  protected void setHmacAuth(@NotNull HttpRequestBase request, @NotNull JSONObject body) {
    final String requestId = UUID.randomUUID().toString();

    request.setHeader("Zt-Request-Id", requestId);
    request.setHeader("Zt-Client-Id", ide.id);
    final String signature = SupportUtil.calculateSignature(requestId, body.toJSONString(), ide.id, ide.key);
    request.setHeader("Zt-Signature", signature);

    request.setHeader("Content-Type", "application/json");
  }

  @NotNull
  protected String getUrl(String api) {
    // The result is base + api + bucket, e.g. api "fridge/" in development mode gives the
    // development base followed by "fridge/zt-dev-null"; the configuration settings replace only
    // the base.
    if (RebelConf.isFeatureFlagEnabled() || isTest()) {
      return RebelConf.getString(PROPERTY_DEV_API_URL, ZT_DEV_API_URL) + api + SUPPORT_DEV_BUCKET;
    } else {
      return RebelConf.getString(PROPERTY_API_URL, ZT_API_URL) + api + SUPPORT_BUCKET;
    }
  }

  @NotNull
  protected String getBucketRegion() {
    // Uses the same condition as getUrl so the region always matches the bucket that getUrl
    // picked.
    if (RebelConf.isFeatureFlagEnabled() || isTest()) {
      return "eu-west-1";
    } else {
      return "us-east-1";
    }
  }

  public static boolean isTest() {
    return IS_TEST.get();
  }

}
