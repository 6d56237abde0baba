/*
 * Checks, on the Swing event thread, that the survey dialog reports the clicked score when
 * feedback is sent, not a hovered one, and reports -1 when closed. The subclass returns empty
 * icons and skips relocation. Controls are found by their text among the content pane's direct
 * children.
 */
package org.zeroturnaround.jrebel.ide.common.nps;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.event.MouseEvent;

import java.util.Objects;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class NPSNotificationTest {

  private static NPSNotification dialog() {
    return new NPSNotification(new JFrame()) {
      @Override
      public Icon getIconForID(IconID icon) {
        return new ImageIcon();
      }

      @Override
      protected void relocateNotification() {
      }
    };
  }

  private static Component find(NPSNotification nps, String text) {
    for (Component c : nps.getContentPane().getComponents()) {
      // A radio button matches by its text. A label matches only if it has mouse listeners, which
      // separates clickable labels from plain ones, and a null text finds a label with no text.
      if (c instanceof JRadioButton && ((JRadioButton) c).getText().equals(text)
          || c instanceof JLabel && Objects.equals(text, ((JLabel) c).getText()) && c.getMouseListeners().length > 0) {
        return c;
      }
    }
    throw new AssertionError(text);
  }

  private static void click(Component c) {
    // Dispatches a synthetic left single click at the component's origin, which reaches its mouse
    // listeners.
    c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1));
  }

  @Test
  void sendGivesSelectedScoreNotHoveredOneAndCloseGivesNone() throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      NPSNotification nps = dialog();
      ((JRadioButton) find(nps, "7")).doClick();
      ((JRadioButton) find(nps, "2")).getModel().setRollover(true);
      click(find(nps, "Send feedback"));
      assertEquals(7, nps.getRating());

      NPSNotification closed = dialog();
      ((JRadioButton) find(closed, "9")).doClick();
      // the close icon is the clickable label without text
      click(find(closed, null));
      assertEquals(-1, closed.getRating());
    });
  }
}
