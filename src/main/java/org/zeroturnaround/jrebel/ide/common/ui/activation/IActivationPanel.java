package org.zeroturnaround.jrebel.ide.common.ui.activation;

/**
 * A tab of the activation dialog that shows the messages of an activation.
 */
public interface IActivationPanel {

  void showMessage(ActivationPanelMessage message);

  void clearMessage();
}
