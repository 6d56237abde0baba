/*
 * Base JDialog whose constructors all lead to a JDialog constructor, and whose root pane binds the
 * Escape key to a hook that subclasses can override. JDialog calls createRootPane while it is
 * being constructed, so the Escape binding is in place before a subclass constructor runs. By
 * default onESCKeyPressing does nothing, and subclasses react by overriding it.
 */
package org.zeroturnaround.jrebel.ide.common.ui;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

public abstract class JRAbstractDialog extends JDialog {

  private static final long serialVersionUID = -3783620168993276942L;

  public JRAbstractDialog() {
    // The cast selects the Frame constructor chain, so a dialog built without arguments has no
    // owner and is modeless.
    this((JFrame)null);
  }

  public JRAbstractDialog(Frame owner) {
    this(owner, false);
  }

  public JRAbstractDialog(Frame owner, boolean modal) {
    super(owner, modal);
  }

  public JRAbstractDialog(Dialog owner) {
    this(owner, "");
  }

  public JRAbstractDialog(Dialog owner, boolean modal) {
    this(owner, "", modal);
  }

  public JRAbstractDialog(Dialog owner, String title) {
    this(owner, title, false);
  }

  public JRAbstractDialog(Dialog owner, String title, boolean modal) {
    super(owner, title, modal);
  }

  public JRAbstractDialog(Window owner) {
    this(owner, (String)null);
  }

  public JRAbstractDialog(Window owner, String title) {
    super(owner, title);
  }

  @Override
  protected JRootPane createRootPane() {
    JRootPane theRootPane = new JRootPane();
    KeyStroke stroke = KeyStroke.getKeyStroke("ESCAPE");
    Action actionListener = new AbstractAction() {

      private static final long serialVersionUID = -5146963643723382861L;

      public void actionPerformed(ActionEvent e) {
        onESCKeyPressing(e);
      }
    };
    // WHEN_IN_FOCUSED_WINDOW makes Escape fire even while a child component of the dialog has
    // focus.
    InputMap inputMap = theRootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
    inputMap.put(stroke, "ESCAPE");
    theRootPane.getActionMap().put("ESCAPE", actionListener);
    return theRootPane;
  }

  public void onESCKeyPressing(ActionEvent e) {

  }
}
