/*
 * Swing input verifier that accepts a text component when its text matches a regex given at
 * construction.
 */
package org.zeroturnaround.jrebel.ide.common.ui;

import java.util.regex.Pattern;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

import org.zeroturnaround.jrebel.ide.common.utils.Assertions;

public class RegexVerifier extends InputVerifier {

  private final Pattern pattern;

  public RegexVerifier(Pattern pattern) {
    Assertions.assertNotNull("Pattern must not be null", pattern);
    this.pattern = pattern;
  }

  @Override
  public boolean verify(JComponent input) {
    boolean result = false;
    // Any component that is not a text component fails. matches() needs the whole text to fit the
    // pattern, so a match inside the text is not enough.
    if (input instanceof JTextComponent) {
      String text = ((JTextComponent) input).getText();
      result = pattern.matcher(text).matches();
    }
    return result;
  }

}
