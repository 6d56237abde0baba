/*
 * Lets a user paste an offline trial activation code and hand it to a Controller. A document
 * listener re-runs updateButtons on each edit, so the shared Activate action is enabled only while
 * the trimmed text is non-empty. Pressing Activate shows an in-progress message, sets
 * underActivation and passes the text to Controller.onButtonActivate. Clicking the title link
 * opens an offline registration page built from the controller's IDE context. updateButtons hides
 * the close and alternative actions.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.zeroturnaround.jrebel.ide.common.ui.UiColor;
import org.zeroturnaround.jrebel.ide.common.utils.Assertions;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

public class JRebelTrialOfflineActivationPanel extends AbstractActivationPanel {

  private static final long serialVersionUID = -3759670266464883572L;

  /**
   * Held in a field so the same listener instance is reassigned to the default action on every
   * updateButtons call.
   */
  private final ActionListener activateJRebelButtonListener = new ActionListener() {
    @Override
    public void actionPerformed(ActionEvent evt) {
      buttonActivateActionPerformed(evt);
    }
  };

  private final Controller controller;

  /**
   * The controller is checked before initComponents; the activate and link handlers both depend on
   * it.
   */
  public JRebelTrialOfflineActivationPanel(Controller controller, ActivationButtonActions buttonActions) {
    super(buttonActions);

    setName(getClass().getSimpleName());

    Assertions.assertNotNull("Controller must not be null", controller);
    this.controller = controller;

    initComponents();

    // Replaces the "Error" placeholder from initComponents with blank text, so nothing shows
    // before an activation attempt.
    labelMessage.setText("   ");

    // Insert, remove and attribute changes all refresh the buttons, so the enabled state of
    // Activate follows every edit, including paste and clear.
    textAreaActivationCode.getDocument().addDocumentListener(new DocumentListener() {

      @Override
      public void insertUpdate(DocumentEvent e) {
        updateButtons();
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        updateButtons();
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        updateButtons();
      }
    });
  }

  @Override
  protected JLabel getMessageLabel() {
    return labelMessage;
  }

  /**
   * This method is called from within the constructor to initialize the form.
   */
  private void initComponents() {
    labelTitle = new javax.swing.JLabel();
    labelEnterActivationCode = new javax.swing.JLabel();
    scrollPane = new javax.swing.JScrollPane();
    textAreaActivationCode = new javax.swing.JTextArea();
    labelMessage = new javax.swing.JLabel();

    setPreferredSize(new java.awt.Dimension(480, 283));

    labelTitle.setFont(new java.awt.Font("Lucida Grande", 1, 13));
    labelTitle.setText("<html><a href=\"#\">Sign up for a free 14-day Trial on JRebel website.</a></html>");
    labelTitle.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
    labelTitle.addMouseListener(new java.awt.event.MouseAdapter() {
      @Override
      public void mouseClicked(java.awt.event.MouseEvent evt) {
        labelTitleMouseClicked(evt);
      }
    });

    labelEnterActivationCode.setText("Enter activation code:");

    textAreaActivationCode.setColumns(20);
    textAreaActivationCode.setLineWrap(true);
    textAreaActivationCode.setRows(5);
    scrollPane.setViewportView(textAreaActivationCode);

    labelMessage.setForeground(UiColor.MESSAGE_COLOR_ERROR);
    labelMessage.setText("Error");

    javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
    this.setLayout(layout);
    // Everything sits at a 28-pixel left inset. The scroll pane is fixed at 448 pixels wide, and
    // labelMessage stretches across the row.
    layout.setHorizontalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
      .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
      .addGap(28, 28, 28)
      .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addComponent(labelMessage, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
      .addGroup(layout.createSequentialGroup()
      .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addComponent(labelEnterActivationCode)
      .addComponent(labelTitle, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
      .addGap(0, 0, Short.MAX_VALUE))))
      .addGroup(layout.createSequentialGroup()
      .addGap(28, 28, 28)
      .addComponent(scrollPane, javax.swing.GroupLayout.PREFERRED_SIZE, 448, javax.swing.GroupLayout.PREFERRED_SIZE)
      .addGap(0, 0, Short.MAX_VALUE)))
      .addContainerGap())
     );
    // labelMessage gets a fixed 22-pixel row and the scroll pane a fixed 141-pixel height, so
    // showing or clearing a message does not shift the text area.
    layout.setVerticalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
      .addGap(22, 22, 22)
      .addComponent(labelTitle, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
      .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
      .addComponent(labelMessage, javax.swing.GroupLayout.PREFERRED_SIZE, 22, javax.swing.GroupLayout.PREFERRED_SIZE)
      .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
      .addComponent(labelEnterActivationCode)
      .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
      .addComponent(scrollPane, javax.swing.GroupLayout.PREFERRED_SIZE, 141, javax.swing.GroupLayout.PREFERRED_SIZE)
      .addContainerGap(42, Short.MAX_VALUE))
     );
  }

  private void buttonActivateActionPerformed(ActionEvent evt) {
    // The code is passed untrimmed; only updateButtons trims it, to decide whether Activate is
    // enabled. underActivation is an inherited flag set before the controller call.
    showMessage(new ActivationPanelMessage("Activating...", ActivationPanelMessage.Type.IN_PROGRESS));
    underActivation = true;
    controller.onButtonActivate(this, textAreaActivationCode.getText());
  }

  private void labelTitleMouseClicked(java.awt.event.MouseEvent evt) {
    WebLink.browse(WebLink.getOfflineRegistrationLink(controller.getIDEContext()));
  }

  @Override
  protected void updateButtons() {
    final String text = textAreaActivationCode.getText().trim();

    buttonActions.defaultAction.assignActivateJRebel(activateJRebelButtonListener);
    buttonActions.defaultAction.setEnabled(!text.isEmpty());

    buttonActions.closeAction.hide();
    buttonActions.alternativeAction.hide();
    buttonActions.fireButtonsChangedEvent();
  }

  @Override
  public void setFormEnabled(boolean state) {
    textAreaActivationCode.setEnabled(state);
    buttonActions.defaultAction.setEnabled(state);
    buttonActions.fireButtonsChangedEvent();
  }

  /**
   * Implemented by the caller. onButtonActivate receives this panel along with the raw code, and
   * getIDEContext supplies the input for the registration link.
   */
  public interface Controller {
    void onButtonActivate(JRebelTrialOfflineActivationPanel panel, String activationCode);
    IDEContextType getIDEContext();
  }

  /**
   * Created in initComponents; the constructor, listeners and handlers all assume it has already
   * run.
   */
  private javax.swing.JLabel labelEnterActivationCode;
  private javax.swing.JLabel labelMessage;
  private javax.swing.JLabel labelTitle;
  private javax.swing.JScrollPane scrollPane;
  private javax.swing.JTextArea textAreaActivationCode;

}
