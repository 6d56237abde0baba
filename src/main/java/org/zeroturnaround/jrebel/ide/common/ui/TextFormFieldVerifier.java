package org.zeroturnaround.jrebel.ide.common.ui;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

import org.apache.commons.lang3.StringUtils;

/**
 * Accepts a text component whose text is not blank. Subclasses narrow isValid.
 */
public class TextFormFieldVerifier extends InputVerifier {

  @Override
  public boolean verify(JComponent input) {
    // Any component that is not a text component fails verification.
    return input instanceof JTextComponent && isValid(((JTextComponent) input).getText());
  }

  public boolean isValid(String s) {
    return StringUtils.isNotBlank(s);
  }
}
