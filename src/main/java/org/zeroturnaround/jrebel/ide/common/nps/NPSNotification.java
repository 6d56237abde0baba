/*
 * Draws an undecorated, modeless feedback dialog on a fixed 350 by 145 pixel layout that asks for
 * a 0 to 10 rating, and keeps it positioned against its parent window as the parent moves or
 * resizes. All components are placed with absolute bounds from the constructor, and subclasses
 * supply the icons and the placement rule. Picking a radio button only records a pending choice;
 * Send feedback commits it to the rating read through getRating, and the close icon clears both
 * before disposing. main opens a demo frame with red placeholder icons.
 */
package org.zeroturnaround.jrebel.ide.common.nps;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.common.EnvironmentUtil;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public abstract class NPSNotification extends JDialog {

  private static final long serialVersionUID = -5102601349134379740L;

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(NPSNotification.class);

  public enum IconID {
    JREBEL_WHITE_THEME_ICON,
    CLOSE_VIEW_ECLIPSE
  }

  private final static Color BACKGROUND_GREEN = new Color(149, 193, 31);
  private final static Color DESCRIPTION_GREEN = new Color(68, 88, 14);
  private final static Color SUBMIT_GREEN = new Color(48, 63, 10);

  protected final Window    parent;

  /**
   * Index of the currently selected radio button, -1 while none is selected; it is read when Send
   * feedback is clicked.
   */
  private final AtomicInteger selectedRadiobutton = new AtomicInteger(-1);
  /**
   * Committed score; it stays -1 unless Send feedback was clicked with a selection, and the close
   * icon resets it to -1.
   */
  private final AtomicInteger selectedRating = new AtomicInteger(-1);

  /**
   * The constructor calls the abstract methods while the subclass is still being constructed, so
   * overrides may use parent, which is assigned first, but not fields declared in their own class.
   */
  public NPSNotification(@NotNull Window parent) {
    super(parent, Dialog.ModalityType.MODELESS);
    this.parent = parent;
    setUndecorated(true);
    setResizable(false);
    buildNotification();
  }

  public abstract Icon getIconForID(IconID icon);

  /**
   * Returns -1 when the dialog was closed without sending.
   */
  public int getRating() {
    return this.selectedRating.get();
  }

  private void buildNotification() {
    createWindow();
    createTitleArea();
    createRatingArea();
    createSendButton();
  }

  private void createWindow() {
    int width = 350;
    int height = 145;
    setSize(width, height);
    // setShape can throw where shaped windows are not supported; the dialog then keeps square
    // corners.
    try {
      // rounded corners (the non-public AWTUtilities API this used is gone since Java 11)
      setShape(new RoundRectangle2D.Double(0D, 0D, width, height, 5D, 5D));
    } catch (Exception e) {
      log.warn("Cannot draw rounded corners", e);
    }
    // With a null layout, every child below is placed by setBounds in dialog coordinates.
    setLayout(null);
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent windowEvent) {
        dispose();
      }
    });
    getContentPane().setBackground(BACKGROUND_GREEN);
    setBackground(DESCRIPTION_GREEN);
    // Positions the dialog once now, since the follower below only reacts to later parent moves or
    // resizes; setSize above must come first because placement may use the dialog size.
    relocateNotification();
    final ComponentAdapter follower = new ComponentAdapter() {
      @Override
      public void componentMoved(ComponentEvent e) {
        super.componentMoved(e);
        relocateNotification();
      }

      @Override
      public void componentResized(ComponentEvent e) {
        super.componentResized(e);
        relocateNotification();
      }
    };
    parent.addComponentListener(follower);
    // Once the dialog is disposed the parent no longer holds it.
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosed(WindowEvent windowEvent) {
        parent.removeComponentListener(follower);
      }
    });
  }

  protected abstract void relocateNotification();

  private void createTitleArea() {
    createJRebelIcon();
    createTitleQuestion();
    createExitButton();
  }

  private void createJRebelIcon() {
    JLabel label = new JLabel();
    label.setIcon(getIconForID(IconID.JREBEL_WHITE_THEME_ICON));
    add(label);
    label.setBounds(15, 10, 30, 30);
  }

  private void createTitleQuestion() {
    JLabel label = new JLabel();
    label.setText("<html>How likely would you be to recommend<br/>JRebel to a friend or colleague?</html>");
    label.setFont(label.getFont().deriveFont(Font.BOLD));
    label.setForeground(Color.WHITE);
    // On Windows the size stays the same; elsewhere it drops to 80 percent, applied after the bold
    // style.
    changeFontSize(label, 100f);
    add(label);
    label.setBounds(70, 10, 230, 30);
  }

  private void createExitButton() {
    JLabel label = new JLabel(getIconForID(IconID.CLOSE_VIEW_ECLIPSE));
    label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    label.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // Clearing both values makes getRating report -1 even if a score was picked before
        // closing.
        selectedRadiobutton.set(-1);
        selectedRating.set(-1);
        dispose();
      }
    });
    add(label);
    label.setBounds(320, 13, 15, 15);
  }

  private void createRatingArea() {
    createRadioButtonDescriptions(createRadioButtonsWithLabels());
  }

  /**
   * Lays out 11 buttons for scores 0 to 10, each 29 pixels wide starting at x = 20, and returns
   * the x just past the last one: 20 + 11 × 29 = 339.
   */
  private int createRadioButtonsWithLabels() {
    Point begin = new Point(20, 50);
    final int XSTEP = 29;
    ButtonGroup buttons = new ButtonGroup();
    for (int i = 0; i <= 10; i++) {
      final int buttonRating = i;
      JRadioButton radioButton = new JRadioButton();
      buttons.add(radioButton);
      radioButton.setMargin(null);
      radioButton.setBorder(null);
      radioButton.setOpaque(false);
      radioButton.setText(String.valueOf(buttonRating));
      changeFontSize(radioButton, 95f);
      // The number sits centered above the circle, and the transparent, borderless button lets the
      // green background show through.
      radioButton.setVerticalTextPosition(SwingConstants.TOP);
      radioButton.setHorizontalTextPosition(SwingConstants.CENTER);
      radioButton.setForeground(Color.BLACK);
      radioButton.setBackground(Color.WHITE);
      radioButton.setFocusPainted(false);
      radioButton.addChangeListener(new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {
          // rollover and press change the model too; only a selection picks the score
          if (radioButton.isSelected()) selectedRadiobutton.set(buttonRating);
        }
      });
      add(radioButton);
      radioButton.setBounds(begin.x, begin.y,  XSTEP, 35);
      begin.x += XSTEP;
    }
    return begin.x;

  }

  private void createRadioButtonDescriptions(int radioButtonEndX) {
    JLabel notLikely = new JLabel("Not likely at all");
    JLabel veryLikely = new JLabel("Very likely");

    for (JLabel label : new JLabel[]{notLikely, veryLikely}) {
      changeFontSize(label, 95f);
      label.setForeground(DESCRIPTION_GREEN);
      add(label);
    }
    int fromTop = 90;
    int height = 20;
    notLikely.setBounds(15, fromTop, 80, height);
    veryLikely.setBounds(280, fromTop, 60, height);
  }

  private void createSendButton() {
    final JLabel label = new JLabel("Send feedback");
    label.setHorizontalAlignment(SwingConstants.CENTER);
    label.setVerticalAlignment(SwingConstants.CENTER);
    label.setBorder(BorderFactory.createLineBorder(SUBMIT_GREEN, 1));
    label.setForeground(SUBMIT_GREEN);
    label.setFont(label.getFont().deriveFont(Font.BOLD));
    label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    label.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // Ignores other mouse buttons and clicks made with no selection, so the dialog stays open
        // until a score is picked.
        if (e.getButton() != MouseEvent.BUTTON1 || selectedRadiobutton.get() < 0) return;
        selectedRating.set(selectedRadiobutton.get());
        dispose();
      }

      @Override
      public void mouseEntered(MouseEvent e) {
        label.setForeground(Color.BLACK);
      }

      @Override
      public void mouseExited(MouseEvent e) {
        label.setForeground(SUBMIT_GREEN);
      }
    });

    changeFontSize(label, 100f);
    add(label);
    label.setBounds(130, 110, 92, 23);
  }

  /**
   * Scales the current font by percentage / 100, with a further factor of 0.8 on systems other
   * than Windows. For example, a 12 pt font at 95 percent becomes 11.4 on Windows and 12 × 95 ×
   * 0.8 / 100 = 9.12 elsewhere.
   */
  private void changeFontSize(JComponent component, float percentage) {
    Font font = component.getFont();
    double fontSizeModifier = EnvironmentUtil.isWindows() ? 1 : 0.8;
    component.setFont(font.deriveFont((float) (font.getSize() * percentage * fontSizeModifier / 100)));
  }

  /**
   * Demo harness: one second after an 800 by 600 frame opens, the timer, firing on the Swing event
   * thread, shows the dialog.
   */
  public static void main(final String... args) {
    final JFrame frame = new JFrame("Test");
    Timer timer = new Timer(1000, new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        NPSNotification nps = new NPSNotification(frame) {
          @Override
          public Icon getIconForID(IconID id) {
            // Placeholder icons are solid red squares sized to the spots they fill, 16 pixels for
            // the close icon and 30 for the logo; any other id throws.
            Image image;
            switch (id) {
              case CLOSE_VIEW_ECLIPSE:
                image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB); break;
              case JREBEL_WHITE_THEME_ICON:
                image = new BufferedImage(30, 30, BufferedImage.TYPE_INT_ARGB); break;
              default:
                throw new Error("Unexpected image id : " + id);
            }

            Graphics gfx = image.getGraphics();
            try {
              gfx.setColor(Color.RED);
              gfx.fillRect(0, 0, image.getWidth(null), image.getHeight(null));
            } finally { gfx.dispose(); }
            return new ImageIcon(image);
          }

          @Override
          public void relocateNotification() {
            Rectangle parentBounds = parent.getBounds();

            // Anchors the dialog bottom-right with a 30 pixel right margin and a 50 pixel bottom
            // margin. For a frame at 0,0 of size 800 by 600, the dialog goes to x = 800 − 350 − 30
            // = 420 and y = 600 − 145 − 50 = 405.
            Point loc = new Point(
              parentBounds.x + parentBounds.width  - this.getSize().width  - 30,
              parentBounds.y + parentBounds.height - this.getSize().height - 50);

            setLocation(loc);
          }
        };
        nps.setVisible(true);
      }
    });
    timer.setRepeats(false);
    timer.start();

    // Closing the frame ends the JVM.
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.setSize(800, 600);
    frame.setVisible(true);
  }

}
