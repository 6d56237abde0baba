/*
 * Builds a PUT that uploads the zip file to the URL found in a backend reply, which must hold
 * "url", "Content-Type" and a "metadata" object or the constructor throws IOException. Metadata
 * values stored under the listed header names are copied onto the PUT as headers. The request is
 * built once in the constructor and each send executes that same PUT.
 */
package org.zeroturnaround.jrebel.ide.common.support.request;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.FileEntity;
import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONObject;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.support.SupportDataSender;

public class S3Request extends AbstractRequest {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(S3Request.class);

  /**
   * Header names forwarded from the reply's metadata to the upload; adding a constant here
   * forwards one more key.
   */
  public enum AmazonHeaders {
    COMMENT("x-amz-meta-comment"),
    EMAIL("x-amz-meta-email");
    public final String name;

    AmazonHeaders(String key) {
      this.name = key;
    }
  }

  private final HttpPut put;

  public S3Request(@NotNull SupportDataSender.IDE ide, @NotNull JSONObject responseJson, @NotNull File zip) throws IOException {
    super(ide);
    put = createS3Put(responseJson, zip);
  }

  @NotNull
  private HttpPut createS3Put(@NotNull JSONObject responseJson, @NotNull File zipContainingFiles) throws IOException {
    // If these keys hold other JSON types, the casts throw ClassCastException rather than
    // IOException.
    JSONObject metadata = (JSONObject) responseJson.get("metadata");
    String url = (String) responseJson.get("url");
    String contentType = (String) responseJson.get("Content-Type");

    if (metadata == null) {
      throw new IOException("There is no metadata in response");
    }

    if (url == null) {
      throw new IOException("There is no URL in response");
    }

    if (contentType == null) {
      throw new IOException("There is no Content-Type in response");
    }

    log.debug("Got 1st step response from support backend : " + responseJson.toJSONString());
    HttpPut put = new HttpPut(url);

    // The backend's content type is set both as a header and on the file entity, so the upload
    // carries the value the reply named.
    put.setHeader("Content-Type", contentType);

    put.setEntity(new FileEntity(zipContainingFiles, contentType));

    // The metadata keys must be the header names themselves, e.g. "x-amz-meta-email"; absent or
    // null entries are skipped without error.
    for (AmazonHeaders header : AmazonHeaders.values()) {
      String data = (String) metadata.get(header.name);
      if (data != null) {
        put.setHeader(header.name, data);
      }
    }

    return put;
  }

  @NotNull
  @Override
  public HttpResponse send(@NotNull HttpClient client) throws IOException {
    log.debug("Sending the support data to Amazon");
    return client.execute(put);
  }

  @NotNull
  public HttpPut getPut() {
    return put;
  }

}
