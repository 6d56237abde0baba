/*
 * Drives SupportForm on the Swing event thread against a temporary rebel.base home and checks what
 * it yields and shows. Each test seeds the comment and e-mail through SupportFormInfoProvider's
 * static store. It then builds the form with a listener that records each callback as a string in
 * events. Finally it reads canSend, getData or the visible label texts. The home property and
 * configuration are reset before and after each test, and storeComment(null) is called afterward,
 * so one test's log files and input stay out of the next.
 */
package org.zeroturnaround.jrebel.ide.common.support;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

class SupportFormTest {

  /**
   * JUnit gives each test a fresh empty directory; pointAtHome makes it the configuration's home,
   * so the log files a test writes here are the ones the form can list.
   */
  @TempDir
  Path home;

  /**
   * Listener callbacks in call order, such as "enabled=false", "cancel" and "advanced"; every form
   * a test builds adds to the same list, and the link test compares it whole.
   */
  private final List<String> events = new ArrayList<String>();

  /**
   * Only the log-level tooltip is overridden, returning an empty string; getCommentText, read back
   * in the link test, is the provider's own method.
   */
  private final SupportFormInfoProvider provider = new SupportFormInfoProvider() {
    @Override
    public String getTooltipHowToChangeLogLevel() {
      return "";
    }
  };

  /**
   * reinit comes after the property is set so the default configuration is rebuilt with the new
   * home in place.
   */
  @BeforeEach
  void pointAtHome() {
    System.setProperty("rebel.base", home.toString());
    JRebelConfiguration.getDefault().reinit();
  }

  /**
   * Configuration and stored inputs are reached statically and shared by every test in the JVM, so
   * both are put back here.
   */
  @AfterEach
  void reset() {
    System.clearProperty("rebel.base");
    JRebelConfiguration.getDefault().reinit();
    SupportFormInfoProvider.storeComment(null);
  }

  /**
   * The inputs are stored before construction so the form starts from them; the one-element array
   * carries the form out of the invokeAndWait lambda, which cannot assign a local variable.
   */
  private SupportForm form(String comment, String email) throws Exception {
    SupportFormInfoProvider.storeComment(comment);
    SupportFormInfoProvider.storeEmail(email);
    SupportForm[] form = new SupportForm[1];
    SwingUtilities.invokeAndWait(() -> form[0] = new SupportForm(provider, new SupportForm.FormValueChangeListener() {
      public void updateSendButtonEnabled(boolean enabled) {
        events.add("enabled=" + enabled);
      }
      public void closeWindowWithCancel() {
        events.add("cancel");
      }
      public void openAdvancedSettings() {
        events.add("advanced");
      }
    }));
    return form[0];
  }

  /**
   * The empty invokeAndWait first lets work already queued on the event thread run. Then every
   * visible JLabel whose direct parent is also visible is collected, depth first, one per line.
   * The method recurses into every child container, labels included.
   */
  private static String texts(Container c) throws Exception {
    SwingUtilities.invokeAndWait(() -> { });
    StringBuilder all = new StringBuilder();
    for (Component child : c.getComponents()) {
      if (child instanceof JLabel && child.isVisible() && child.getParent().isVisible()) {
        all.append(((JLabel) child).getText()).append('\n');
      }
      if (child instanceof Container) {
        all.append(texts((Container) child));
      }
    }
    return all.toString();
  }

  @Test
  void filledFormGivesTrimmedDataWithExistingLogFiles() throws Exception {
    // writeString returns the path, turned into a File so it compares equal with the File array
    // from getData.
    File agentLog = Files.writeString(home.resolve("jrebel.log"), "agent").toFile();
    File licensingLog = Files.writeString(home.resolve("jrebel-licensing.log"), "licensing").toFile();

    // Leading and trailing blanks and the newline are expected to be trimmed from both values.
    SupportForm form = form(" It broke \n", " me@example.com ");

    assertTrue(form.canSend());
    SupportFormData data = form.getData();
    assertEquals("It broke", data.getComment());
    assertEquals("me@example.com", data.getEmail());
    // the IDE log does not exist and is left out
    assertArrayEquals(new File[] {agentLog, licensingLog}, data.getFiles());
    // The licensing log's file name is expected somewhere in the visible label text.
    assertTrue(texts(form).contains("jrebel-licensing.log"));
  }

  @Test
  void canSendRefusesBadEmailOrEmptyDescriptionAndShowsWhy() throws Exception {
    // "me@" has no domain, so sending is refused even though a description is present.
    SupportForm noEmail = form("It broke", "me@");
    assertFalse(noEmail.canSend());
    assertTrue(texts(noEmail).contains("Invalid email address."));

    // A comment of blanks only counts as no description.
    SupportForm noText = form("  ", "me@example.com");
    assertFalse(noText.canSend());
    assertTrue(texts(noText).contains("Please provide a description."));
    // events holds the callbacks of both forms, so this shows only that some form reported the
    // button disabled.
    assertTrue(events.contains("enabled=false"));
  }

  @Test
  void logLevelHintLinkKeepsInputAndOpensAdvancedSettings() throws Exception {
    SupportForm form = form("half written", "me@example.com");
    assertTrue(texts(form).contains("<a href=\"#openAdvanced\">"));

    // The href string selects the action; the label passed is a new, unattached JHtmlLabel.
    form.onLinkActivated(new org.zeroturnaround.jrebel.ide.common.utils.JHtmlLabel(), "#openAdvanced");

    // Expected order: the enable report from construction, then cancel closing the window, then
    // advanced settings opening.
    assertEquals(List.of("enabled=true", "cancel", "advanced"), events);
    // The half-written comment is expected to survive the cancel and be readable from the
    // provider.
    assertEquals("half written", provider.getCommentText());
  }
}
