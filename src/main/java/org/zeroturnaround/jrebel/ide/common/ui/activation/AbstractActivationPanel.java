/*
 * Base panel for license activation screens. It shows status messages in a label supplied by the
 * subclass and enables or disables the form through subclass hooks. showMessage and clearMessage
 * pass their work to SwingUtils.safeSwingOperation, so they can be called from any thread. The
 * underActivation flag is volatile so that a background activation and the UI thread see the same
 * value; this class only reads and clears it.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.ui.UiColor;
import org.zeroturnaround.jrebel.ide.common.utils.Icons;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;

/**
 * Common base class.
 */
public abstract class AbstractActivationPanel extends JPanel implements IActivationPanel {

  private final static Log log = JRebelClientAdapter.getInstance().getLogger(AbstractActivationPanel.class);
  private static final long serialVersionUID = 4679298954889551858L;

  protected ActivationButtonActions buttonActions;
  protected volatile boolean underActivation;

  boolean isUnderActivation() {
    return underActivation;
  }

  void resetUnderActivationFlag() {
    this.underActivation = false;
  }

  public AbstractActivationPanel(ActivationButtonActions buttonActions) {
    this.buttonActions = buttonActions;
  }

  @Override
  public void showMessage(final ActivationPanelMessage message) {
    SwingUtils.safeSwingOperation(new Runnable() {
      @Override
      public void run() {
        JLabel labelMessage = getMessageLabel();
        // Only ERROR messages are logged and passed through processMessage, which lets a subclass
        // rewrite the error text; other types show their text unchanged.
        if (ActivationPanelMessage.Type.ERROR.equals(message.getType())) {
          log.error(message.getText());
          labelMessage.setText(processMessage(message.getText()));
        }
        else {
          labelMessage.setText(message.getText());
        }
        // If the type is null or matches no branch, the label keeps the icon and color of the
        // previous message. ERROR and SUCCESS re-enable the form, and IN_PROGRESS disables it
        // until a later message arrives.
        if (ActivationPanelMessage.Type.ERROR.equals(message.getType())) {
          labelMessage.setIcon(Icons.ACTIVATION_RESULT_ERROR);
          labelMessage.setForeground(UiColor.MESSAGE_COLOR_ERROR);
          setFormEnabled(true);
        }
        else if (ActivationPanelMessage.Type.IN_PROGRESS.equals(message.getType())) {
          labelMessage.setIcon(Icons.ACTIVATION_IN_PROGRESS);
          labelMessage.setForeground(UiColor.MESSAGE_COLOR_IN_PROGRESS);
          setFormEnabled(false);
        }
        else if (ActivationPanelMessage.Type.SUCCESS.equals(message.getType())) {
          labelMessage.setIcon(Icons.FORM_FIELD_OK);
          labelMessage.setForeground(UiColor.MESSAGE_COLOR_OK);
          setFormEnabled(true);
        }
        labelMessage.setVisible(true);
      }
    });
  }

  protected String processMessage(String message) {
    return message;
  }

  protected abstract JLabel getMessageLabel();

  public abstract void setFormEnabled(boolean b);

  @Override
  public void clearMessage() {
    SwingUtils.safeSwingOperation(new Runnable() {
      @Override
      public void run() {
        JLabel labelMessage = getMessageLabel();
        labelMessage.setIcon(null);
        // A single space keeps the label's height reserved, so the layout does not shift when a
        // message appears later.
        labelMessage.setText(" "); // We should not make label invisible!
      }
    });
  }

  protected abstract void updateButtons();

  /**
   * Each time the panel is shown, the subclass's updateButtons refreshes the button state.
   */
  public void onPanelDisplayed() {
    updateButtons();
  }
}
