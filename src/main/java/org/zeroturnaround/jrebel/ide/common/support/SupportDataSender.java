/*
 * Runs a support send as three HTTP steps over one client: a signed request whose JSON reply is
 * passed to the later steps, an upload of the zipped files from a temporary file, and a metadata
 * request with the user's comment. cancel, called from another thread, sets a volatile flag and
 * aborts whichever request start last registered. Each step passes through start, so a cancel ends
 * the send with false. Replies outside 2xx become IOExceptions, and record stores and reports the
 * outcome of each send that was not cancelled.
 */
package org.zeroturnaround.jrebel.ide.common.support;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;
import org.zeroturnaround.common.util.HttpClientBuilder;
import org.zeroturnaround.common.util.MetricsUtil;
import org.zeroturnaround.javarebel.preferences.util.IntegerPreference;
import org.zeroturnaround.javarebel.reporting.Metrics;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.IdeMetricsInstance;
import org.zeroturnaround.jrebel.client.metrics.message.SupportMessageBuilder;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.support.request.ConsumedHttpResponse;
import org.zeroturnaround.jrebel.ide.common.support.request.S3Request;
import org.zeroturnaround.jrebel.ide.common.support.request.ZtAwsRequest;
import org.zeroturnaround.jrebel.ide.common.support.request.ZtFridgeRequest;

/**
 * Sends a support request: asks the support API for an upload URL, uploads the zipped logs to it,
 * then sends the ticket metadata. The outcome of a send that was not cancelled is kept in the
 * preferences and reported to the usage metrics.
 */
public class SupportDataSender implements CancelFlagProvider {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(SupportDataSender.class);

  /**
   * The support API client: its id and the key that signs its requests.
   */
  public static class IDE {
    public final String id;
    public final String key;

    public IDE(@NotNull String id, @NotNull String key) {
      this.id = id;
      this.key = key;
    }
  }

  private final IDE ide;
  private volatile boolean cancelled;
  /**
   * The request now in flight, set by start so that cancel can abort it from another thread.
   */
  private volatile HttpRequestBase running;

  public SupportDataSender(@NotNull IDE ide) {
    this.ide = ide;
  }

  /**
   * Blocks until done. Returns true when sent and false when cancelled; a failure is thrown.
   */
  public boolean send(@NotNull SupportFormData data) throws IOException {
    long sendTime = System.currentTimeMillis();
    Integer zipSizeKb = null;
    try {
      ZtAwsRequest signRequest = new ZtAwsRequest(ide, data);
      // The proxy is chosen for the signing URL, and the same client serves all three requests; it
      // is closed before the outcome is recorded.
      try (CloseableHttpClient client = new HttpClientBuilder().withProxySettings(JRebelClientAdapter.getInstance()
          .getClientSettings().getProxyFor(signRequest.getPost().getURI().toURL())).build()) {
        start(signRequest.getPost());
        JSONObject reply = SupportUtil.getResponseJson(checked(signRequest.send(client)));

        byte[] zip = new Zipper(this, data.getFiles()).pack();
        // the zipper stops early on cancel, its bytes are then incomplete
        if (cancelled || zip == null) {
          // A cancel during zipping returns false without recording anything, and a null zip is
          // handled the same way.
          return false;
        }
        // Whole kilobytes by integer division: 1500 bytes gives 1, and anything under 1024 gives
        // 0. It stays null if the send fails before this point.
        zipSizeKb = zip.length / 1024;
        File zipFile = File.createTempFile("jrebel-support", ".zip");
        try {
          FileUtils.writeByteArrayToFile(zipFile, zip);
          S3Request upload = new S3Request(ide, reply, zipFile);
          start(upload.getPut());
          SupportUtil.flushResponse(checked(upload.send(client)));
        } finally {
          // Deleted whether the upload succeeded or threw.
          zipFile.delete();
        }

        ZtFridgeRequest metadata = new ZtFridgeRequest(ide, reply, data.getComment());
        start(metadata.getPut());
        SupportUtil.flushResponse(checked(metadata.send(client)));
      }
      record(sendTime, zipSizeKb, null);
      return true;
    } catch (IOException e) {
      // An aborted request surfaces here as an IOException, as does the one start throws after a
      // cancel; both end in false and are not recorded.
      if (cancelled) {
        log.info("Sending the support request was cancelled");
        return false;
      }
      log.error("Sending the support request failed", e);
      record(sendTime, zipSizeKb, e.getMessage());
      throw e;
    }
  }

  /**
   * Stops the send: the running request is aborted and no further step starts.
   */
  public void cancel() {
    cancelled = true;
    HttpRequestBase request = running;
    if (request != null) {
      request.abort();
    }
  }

  @Override
  public boolean isCancelled() {
    return cancelled;
  }

  /**
   * Registers the next request for cancel, or throws once cancelled so that request never goes
   * out.
   */
  private void start(HttpRequestBase request) throws IOException {
    if (cancelled) {
      throw new IOException("Cancelled");
    }
    running = request;
  }

  private HttpResponse checked(HttpResponse response) throws IOException {
    int status = response.getStatusLine().getStatusCode();
    // Only 2xx passes: 204 / 100 is 2, while 302 gives 3 and 404 gives 4, and those throw with the
    // body of the reply.
    if (status / 100 != 2) {
      throw new IOException("Support server replied " + status + ": " + new ConsumedHttpResponse(response).getContent());
    }
    return response;
  }

  private void record(long sendTime, @Nullable Integer zipSizeKb, @Nullable String issue) {
    PreferencesWrapper prefs = PreferencesWrapper.getInstance();
    String time = MetricsUtil.toMixPanelTruncatedDateFormat(sendTime);
    // The count rises for every recorded send, success or failure, and its new value goes into the
    // metrics message.
    IntegerPreference usageCount = prefs.getIntegerPref(Metrics.IDE_SUPPORT_TOTAL_USAGE_COUNT, 0);
    usageCount.increment();
    prefs.getStringPref(Metrics.IDE_SUPPORT_SEND_TIME, null).setValue(time);
    // issue is null on success, so the result is true and the stored issue is cleared.
    prefs.getBooleanPref(Metrics.IDE_SUPPORT_SEND_RESULT, null).setValue(issue == null);
    prefs.getStringPref(Metrics.IDE_SUPPORT_ISSUE, null).setValue(issue);
    prefs.getIntegerPref(Metrics.IDE_SUPPORT_ZIP_SIZE_KB, null).setValue(zipSizeKb);

    IdeMetricsInstance.getInstance().sendMessage(new SupportMessageBuilder.Builder()
        .sendTimeMixpanelTimestamp(time)
        .usageCount(usageCount.getValue())
        .zipSizeForMixpanel(zipSizeKb)
        .failureReason(issue)
        .successful(issue == null)
        .build());
  }
}
