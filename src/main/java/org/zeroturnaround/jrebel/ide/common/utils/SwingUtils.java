/*
 * Helpers for Swing UI code. They guess whether the current look-and-feel is dark from its panel
 * background, run work on the event dispatch thread from any thread, and turn text containing an
 * HTML anchor into a clickable JLabel. The run helpers call the block directly when already on the
 * dispatch thread, which avoids the Error invokeAndWait throws there; otherwise they hand the
 * block to SwingUtilities. A click on the label passes the extracted href to
 * SystemUtils.browseLink.
 */
package org.zeroturnaround.jrebel.ide.common.utils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.TextComponent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class SwingUtils {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(SwingUtils.class);

  /*
  *   RGB -> brightness
  *   r*r*.241 + g*g*.691 + b*b*.068
  *
  */
  public static int calculateBrightness(Color color) {
    // The weights sum to 1.0, so the result ranges from 0 to 255 and the int cast truncates. For
    // example, white gives 255, and pure red gives sqrt(65025 * 0.241), about 125.
    return (int) Math.sqrt(
            color.getRed() * color.getRed() * 0.241
                    + color.getGreen() * color.getGreen() * 0.691
                    + color.getBlue() * color.getBlue() * 0.068);
  }

  public static boolean isDarkLAF() {
    Color panelBack = UIManager.getColor("Panel.background");

    if (panelBack == null) {
      // no colours assume light...
      return false;
    }

    // Threshold 150: mid-grey (128,128,128) gives 128 and so counts as dark.
    return calculateBrightness(panelBack) < 150;
  }

  /**
   * Returns false only when the wait is interrupted; a RuntimeException from the block, wrapped or
   * direct, still propagates.
   */
  public static boolean silentSafeSwingOperationBlocking(Runnable block) {
    try {
      safeSwingOperationBlocking(block);
    } catch (InterruptedException ex) {
      return false;
    }
    return true;
  }

  public static void safeSwingOperationBlocking(Runnable block) throws InterruptedException {
    if (SwingUtilities.isEventDispatchThread()) {
      block.run();
    } else {
      try {
        // Blocks the caller until the block has finished on the dispatch thread; an exception
        // thrown by the block arrives wrapped and is rethrown unchecked.
        SwingUtilities.invokeAndWait(block);
      } catch (InvocationTargetException ex) {
        throw new RuntimeException("Invocation exception", ex);
      }
    }
  }

  /**
   * Off the dispatch thread this returns before the block runs, so the caller cannot rely on its
   * effects right afterwards.
   */
  public static void safeSwingOperation(Runnable block) {
    if (SwingUtilities.isEventDispatchThread()) {
      block.run();
    } else {
      SwingUtilities.invokeLater(block);
    }
  }

  public static void safeSetText(final String text, final TextComponent component) {
    safeSwingOperation(new Runnable() {
      public void run() {
        component.setText(text);
      }
    });
  }

  public static Color getDefaultJLabelTextColor() {
    Color color = UIManager.getLookAndFeel().getDefaults().getColor("Label.foreground");
    // Falls back to black when the look-and-feel defines no label foreground.
    return color == null ? Color.black : color;
  }

  /**
   * Captures the href value, quoted or not, up to the first quote, whitespace or '>'; for example,
   * href = "abc" yields abc. Only the first match in the text is used.
   */
  private static final Pattern HYPERLINK_PATTERN = Pattern.compile(
          "href\\s*=\\s*\\\"?([^\"\\s>]*)\\\"?\\s*[^>]*[>]{1}", Pattern.CASE_INSENSITIVE);

  /** If text is a html text with hyperlink, decode it to Label with that hyperlink else return text */
  public static Object decodeStringToStringOrJLabel(String text) {
    Object result;
    if (text == null) {
      // A null input becomes an empty string, so the result is never null.
      result = "";
    } else {
      final String lowercased = text.toLowerCase(Locale.ENGLISH);
      // if text contains a hyperlink - return it as JLabel.
      // we also accept it as one-line html
      if (lowercased.contains("</a>")) {
        String hlink = "";

        Matcher matcher = HYPERLINK_PATTERN.matcher(text);
        if (matcher.find()) {//There is hyperlink
          hlink = matcher.group(1);
        }
        String htmltxt;
        // Adds html tags when absent so that JLabel renders the markup instead of showing the tags
        // as literal text.
        if (!lowercased.contains("</html>")) {
          htmltxt = "<html>" + text + "</html>";
        } else {
          htmltxt = text;
        }

        final JLabel thelabel = new JLabel(htmltxt);
        // If no href could be parsed, the label still shows a hand cursor but has no tooltip, and
        // clicks do nothing.
        if (!hlink.isEmpty()) {
          thelabel.setToolTipText(hlink);
        }
        thelabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        final String hlink_final = hlink;
        thelabel.addMouseListener(new MouseAdapter() {
          @Override
          public void mouseClicked(MouseEvent e) {
            if (!hlink_final.isEmpty()) {
              try {
                // Failures, including a malformed URI, are logged here instead of escaping the
                // mouse handler.
                SystemUtils.browseLink(hlink_final);
              } catch (Exception ex) {
                log.error(ex);
              }
            }
          }
        });

        result = thelabel;

      } else {
        result = text;
      }
    }

    return result;
  }

}
