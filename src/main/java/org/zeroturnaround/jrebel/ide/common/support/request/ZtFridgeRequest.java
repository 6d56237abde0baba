/*
 * Builds a signed PUT to the fridge endpoint for the file named in a backend reply, which must
 * hold "file_name" or the constructor throws IOException. The JSON body carries the user's comment
 * plus, where available, license holder details, the first recorded app server and its version,
 * and JRebel and IDE versions. Gathering these details is best effort: missing licensing status or
 * a NullPointerException while gathering leaves some or all of them out, but the request is still
 * built. send executes the prepared PUT.
 */
package org.zeroturnaround.jrebel.ide.common.support.request;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.stats.UsedContainerManager;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.ide.common.support.SupportDataSender;

public class ZtFridgeRequest extends AbstractRequest {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(ZtFridgeRequest.class);

  private final HttpPut put;

  public ZtFridgeRequest(@NotNull SupportDataSender.IDE ide, @NotNull JSONObject responseJson, @NotNull String comment) throws IOException {
    super(ide);
    put = createZtFridgePut(responseJson, comment);
  }

  private HttpPut createZtFridgePut(@NotNull JSONObject responseJson, @NotNull String comment) throws IOException {
    String fileName = (String) responseJson.get("file_name");
    if (fileName == null) {
      throw new IOException("There is no filename in response");
    }

    // getUrl already ends with the bucket, so the URL becomes base + "fridge/" + bucket + "/" +
    // file name, e.g. ending "fridge/zt-dev-null/abc.zip" in development mode.
    HttpPut fridgePutRequest = new HttpPut(getUrl("fridge/") + "/" + fileName);

    JSONObject body = new JSONObject();
    body.put("comment", comment);

    // A NullPointerException here is logged and swallowed; keys added before it stay in the body,
    // and the comment is always there.
    try {
      addMetadata(body);
    } catch (NullPointerException e) {
      log.error("Caught unexpected NPE, will continue as this is non fatal, but please report anyway! {}", e);
    }

    // Must follow addMetadata, because the signature covers the whole body as it is at this
    // moment.
    setHmacAuth(fridgePutRequest, body);

    // Values here are not Base64-encoded, so the body is sent as UTF-8 to carry non-ASCII names or
    // comments.
    fridgePutRequest.setEntity(new StringEntity(body.toJSONString(), "UTF-8"));

    return fridgePutRequest;
  }

  @NotNull
  @Override
  public HttpResponse send(@NotNull HttpClient client) throws IOException {
    log.debug("Sending optional metadata to Fridge");
    return client.execute(put);
  }

  @NotNull
  public HttpPut getPut() {
    return put;
  }

  private void addMetadata(@NotNull JSONObject json) {
    // Relies on the last licensing status Watcher recorded; with none, or no license in it, the
    // body keeps only the comment.
    LicensingStatus status = Watcher.getLastLicensingStatus();

    if (status == null || status.license == null) {
      log.debug("Unable to collect metadata, Watcher returned null.");
      return;
    }

    Licensing.SDKLicenseInfo info = status.license;

    PreferencesWrapper prefs = PreferencesWrapper.getInstance();
    UsedContainerManager manager = new UsedContainerManager(prefs.getPrefs());
    // Row 0 is read as the app server, column 0 its name and column 1 its version; an array too
    // short is caught below, and any key put before the failing index stays.
    String[][] containers = manager.getUsedContainers();

    JRebelClientSettings settings = JRebelClientAdapter.getInstance().getClientSettings();

    putIfNotNull("first-name", info.getFirstName(), json);
    putIfNotNull("last-name", info.getLastName(), json);
    putIfNotNull("email", info.getEMail(), json);
    putIfNotNull("organization", info.getLicenseeOrganization(), json);
    // Ids are comma-joined, e.g. {"a","b"} gives "a,b"; a null array joins to null, which
    // putIfNotNull skips.
    putIfNotNull("zero-ids", StringUtils.join(info.getZeroIds(), ","), json);
    putIfNotNull("license-uid", info.getUid(), json);

    if (containers != null) {
      try {
        putIfNotNull("app-server", containers[0][0], json);
        putIfNotNull("app-server-version", containers[0][1], json);
      } catch (ArrayIndexOutOfBoundsException ignore) {
        log.debug("Caught index out of bounds exception when processing the app server.");
      }
    }
    if (settings != null) {
      // Core type, license type and license source are lowercased before sending.
      putIfNotNull("jrebel-core", settings.getCoreType().toString().toLowerCase(), json);
      putIfNotNull("jrebel-version", settings.getCoreVersion() , json);
      putIfNotNull("ide", settings.getIdeName() , json);
      putIfNotNull("ide-version", settings.getIdeVersion() , json);
      putIfNotNull("ide-plugin-version", settings.getIdePluginVersion(), json);
    }

    // Type and source are sent only together: if either is null, neither key is added.
    if (info.getTypeAsString() != null && info.getSourceAsString() != null) {
      putIfNotNull("license-type", info.getTypeAsString().toLowerCase(), json);
      putIfNotNull("license-source", info.getSourceAsString().toLowerCase(), json);
    }
  }

  /**
   * Empty strings count as null: the key is left out and a debug line logged, so the body never
   * holds empty values.
   */
  private void putIfNotNull(@NotNull String key, @Nullable String value, @NotNull JSONObject json) {
    if (value != null && !value.isEmpty()) {
      json.put(key, value);
    } else {
      log.debug("Cannot add the property \"{}\" as its value is null.", key);
    }
  }

}
