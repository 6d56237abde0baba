/*
 * Reads an HTTP response's body into a string once, at construction, and keeps it with the
 * response so callers can check status and content without handling the entity stream.
 */
package org.zeroturnaround.jrebel.ide.common.support.request;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.util.EntityUtils;

/**
 * Put the EntityUtils.toString() out of the request methods.
 */
public class ConsumedHttpResponse {
  private final String content;
  private final HttpResponse httpResponse;

  public ConsumedHttpResponse(final HttpResponse httpResponse) throws IOException {
    this.httpResponse = httpResponse;
    // UTF-8 applies only when the response declares no charset; a read failure propagates as
    // IOException.
    this.content = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
  }

  public String getContent() {
    return this.content;
  }

  /**
   * The entity was already read in the constructor, so take the body from getContent.
   */
  public HttpResponse getHttpResponse() {
    return this.httpResponse;
  }

  public StatusLine getStatusLine() {
    return httpResponse.getStatusLine();
  }
}
