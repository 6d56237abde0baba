/*
 * Builds a signed POST to the "aws/sign_s3/" endpoint whose JSON body holds the user's e-mail and
 * shortened comment, both Base64-encoded, and the bucket region. The request is made once in the
 * constructor and executed by send.
 */
package org.zeroturnaround.jrebel.ide.common.support.request;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONObject;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.support.SupportDataSender;
import org.zeroturnaround.jrebel.ide.common.support.SupportFormData;
import org.zeroturnaround.jrebel.ide.common.support.SupportUtil;

public class ZtAwsRequest extends AbstractRequest {

  /**
   * Upper bound, in characters, of the comment sent in the metadata.
   */
  private static final int MAX_COMMENT_LENGTH = 1024;

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(ZtAwsRequest.class);

  private final SupportFormData data;

  private final HttpPost post;

  public ZtAwsRequest(@NotNull SupportDataSender.IDE ide, @NotNull SupportFormData data) throws IOException {
    super(ide);
    this.data = data;
    post = createZtPost();
  }

  @NotNull
  private HttpPost createZtPost() throws IOException {
    HttpPost post = new HttpPost(getUrl("aws/sign_s3/"));

    // Comments within the limit pass unchanged; a 2000-character comment becomes its first 1021
    // characters plus "...", 1024 in all.
    String shortenedComment = StringUtils.abbreviate(data.getComment(), MAX_COMMENT_LENGTH);

    JSONObject metadata = new JSONObject();
    // Base64 output is pure ASCII, which is what lets the body be sent as US-ASCII below even when
    // the e-mail or comment holds non-ASCII characters.
    metadata.put("email", SupportUtil.encodeBase64(data.getEmail()));
    metadata.put("comment", SupportUtil.encodeBase64(shortenedComment));

    JSONObject body = new JSONObject();
    body.put("metadata", metadata);
    body.put("region", getBucketRegion());

    // Signing comes after the body is complete and before it is serialized, so the signed text and
    // the sent text come from the same object.
    setHmacAuth(post, body);

    String bodyString = body.toJSONString();
    post.setEntity(new StringEntity(bodyString, "US-ASCII"));

    return post;
  }

  @NotNull
  @Override
  public HttpResponse send(@NotNull HttpClient client) throws IOException {
    log.debug("Requesting the Amazon URL from the ZT backend");
    return client.execute(post);
  }

  @NotNull
  public HttpPost getPost() {
    return post;
  }

}
