/*
 * Builds one HTML document from a title and body at construction and returns that same string as
 * every notification message.
 */
package org.zeroturnaround.jrebel.ide.common.notifications.producers;

import org.zeroturnaround.jrebel.ide.common.notifications.MessageProducer;
import org.zeroturnaround.jrebel.ide.common.notifications.Notification;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.common.util.IdeStringUtils;

public class HtmlMessageProducer implements MessageProducer {

  private static final long serialVersionUID = 8332448538916712787L;

  private final String html;

  public HtmlMessageProducer(String title, String body) {
    this.html = IdeStringUtils.replaceWithHtmlLineBreaks("<html><head><title>" + title + "</title></head><body>" + body + "</body></html>");
  }

  @Override
  public Object produceMessage(UserNotifications source, Notification notification, boolean extendInfo) {
    // The source, notification and extendInfo arguments are ignored.
    return html;
  }

  public String getHtml() {
    return html;
  }

  public String getTitle() {
    // Parses the stored, already converted html, so it may not equal the constructor's title.
    return IdeStringUtils.extractHtmlTitleContent(html, "");
  }

  public String getBody() {
    // Same parsing as getTitle, applied to the body element.
    return IdeStringUtils.extractHtmlBodyContent(html, "");
  }
}
