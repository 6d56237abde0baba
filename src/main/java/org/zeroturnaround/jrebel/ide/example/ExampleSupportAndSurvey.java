/*
 * Builds the example's support dialog and its survey controller. openSupport stores any
 * description and e-mail, then builds the dialog on the event thread. There, a SupportForm is
 * wired to a Send button that runs SupportDataSender on a separate thread, and to a Cancel button
 * that cancels that sender and closes the dialog. initSurvey registers a controller whose doShow
 * opens an empty window and shows the survey popup at its lower right. The popup reports being
 * shown, a chosen rating or a cancel to the survey listener.
 */
package org.zeroturnaround.jrebel.ide.example;

import com.talnolio.jrebel.ide.common.CoreType;
import com.talnolio.jrebel.ide.common.IDEType;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.nps.IdeNPSShower;
import org.zeroturnaround.jrebel.ide.common.nps.NPSListener;
import org.zeroturnaround.jrebel.ide.common.nps.NPSNotification;
import org.zeroturnaround.jrebel.ide.common.support.SupportDataSender;
import org.zeroturnaround.jrebel.ide.common.support.SupportForm;
import org.zeroturnaround.jrebel.ide.common.support.SupportFormInfoProvider;

/**
 * The example host's support dialog and survey controller.
 */
class ExampleSupportAndSurvey {

  /**
   * The support API client of the example: the support stand-in knows this id and key.
   */
  private static final SupportDataSender.IDE IDE = new SupportDataSender.IDE("example-ide", "example-ide-key");

  /**
   * Opens the support dialog. Arguments: [send [description [email]]]; "send" presses Send at once.
   */
  static void openSupport(final String... args) {
    // The description and e-mail are stored before the form is built on the event thread.
    if (args.length > 1) {
      SupportFormInfoProvider.storeComment(args[1]);
    }
    if (args.length > 2) {
      SupportFormInfoProvider.storeEmail(args[2]);
    }
    SwingUtilities.invokeLater(() -> {
      final JDialog dialog = new JDialog((JFrame) null, "Support");
      final JButton send = new JButton("Send");
      final JButton cancel = new JButton("Cancel");
      // One sender per dialog, so Cancel aborts only this dialog's send.
      final SupportDataSender sender = new SupportDataSender(IDE);
      final SupportForm form = new SupportForm(new SupportFormInfoProvider() {
        @Override
        public String getTooltipHowToChangeLogLevel() {
          return "Set rebel.log.level in jrebel.properties";
        }
      }, new SupportForm.FormValueChangeListener() {
        public void updateSendButtonEnabled(boolean enabled) {
          send.setEnabled(enabled);
        }
        public void closeWindowWithCancel() {
          dialog.dispose();
        }
        public void openAdvancedSettings() {
          System.out.println("Advanced settings: set rebel.log.level=trace in jrebel.properties");
        }
      });
      send.addActionListener(e -> {
        // An invalid form is flagged on screen and nothing is sent.
        if (!form.canSend()) {
          form.triggerInvalidOkPressed();
          System.out.println("Support request refused, see the form");
          return;
        }
        // Disabled so a second click cannot start a parallel send.
        send.setEnabled(false);
        // send blocks until all requests finish, so it runs off the event thread; the dialog is
        // closed through invokeLater once it returns true or false.
        new Thread(() -> {
          try {
            System.out.println(sender.send(form.getData()) ? "Support request sent" : "Support request cancelled");
            SwingUtilities.invokeLater(dialog::dispose);
          } catch (IOException ex) {
            System.out.println("Support request failed: " + ex.getMessage());
          }
        }).start();
      });
      cancel.addActionListener(e -> {
        // Aborts the request in flight; the sending thread then gets false and prints that the
        // request was cancelled.
        sender.cancel();
        dialog.dispose();
      });
      JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      buttons.add(cancel);
      buttons.add(send);
      dialog.add(form, BorderLayout.CENTER);
      dialog.add(buttons, BorderLayout.SOUTH);
      dialog.pack();
      dialog.setVisible(true);
      if (args.length > 0 && "send".equals(args[0])) {
        // With send as first argument the Send listener fires at once; the listener does not read
        // its event, so null is passed.
        send.getActionListeners()[0].actionPerformed(null);
      }
    });
  }

  /**
   * Registers the survey; when it is due it shows over an empty IDE window.
   */
  static void initSurvey() {
    IdeNPSShower.init(0, new IdeNPSShower.Controller() {
      public String getPluginVersion() {
        return JRebelClientAdapter.getInstance().getClientSettings().getIdePluginVersion();
      }
      public int getActiveRemoteServerCount() {
        return 0;
      }
      public IDEType getIDEType() {
        return IDEType.STANDALONE;
      }
      public CoreType getCoreType() {
        return JRebelClientAdapter.getInstance().getClientSettings().getCoreType();
      }
      public boolean canShow() {
        return true;
      }
      public void doShow(final NPSListener listener) {
        JFrame frame = new JFrame("Example IDE");
        frame.setSize(800, 600);
        frame.setVisible(true);
        final NPSNotification nps = new NPSNotification(frame) {
          @Override
          public Icon getIconForID(IconID id) {
            // A square outline, 15 px for the close-view icon id and 30 px for any other.
            int size = id == IconID.CLOSE_VIEW_ECLIPSE ? 15 : 30;
            BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            Graphics gfx = image.getGraphics();
            gfx.setColor(Color.WHITE);
            gfx.drawRect(0, 0, size - 1, size - 1);
            gfx.dispose();
            return new ImageIcon(image);
          }

          @Override
          protected void relocateNotification() {
            Rectangle p = parent.getBounds();
            // Bottom right of the parent, 30 px from its right edge and 50 px from its bottom: a
            // 300x150 popup over an 800x600 window at 0,0 goes to 470,400.
            setLocation(p.x + p.width - getWidth() - 30, p.y + p.height - getHeight() - 50);
          }
        };
        nps.addWindowListener(new WindowAdapter() {
          @Override
          public void windowClosed(WindowEvent e) {
            // A rating of 0 or more counts as a choice, and a negative rating as a cancel.
            if (nps.getRating() >= 0) {
              listener.onSelected(nps.getRating());
            } else {
              listener.onCancel();
            }
          }
        });
        nps.setVisible(true);
        // Reported after the popup is visible.
        listener.onShow();
      }
    });
  }
}
