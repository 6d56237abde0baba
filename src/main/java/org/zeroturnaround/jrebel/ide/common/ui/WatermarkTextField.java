package org.zeroturnaround.jrebel.ide.common.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;

/**
 * A JTextField replacement that can display hint text until the field has obtained focus.<br/>
 * Doesn't modify the object model, so calling getText() before the user enters information will
 * return an empty string.
 * 
 */
public class WatermarkTextField extends JTextField implements FocusListener {

  private static final long serialVersionUID = -5241569829014963539L;

  private String hint = "";
  private boolean showingHint;
  private Color foreground = Color.black;
  private Color hintForeground = Color.gray;
  private Font hintFont;
  private Font normalFont;

  public WatermarkTextField() {
    super();
    this.showingHint = true;
    addFocusListener(this);
    // Colour and font are read after super() so the hint is derived from the look-and-feel
    // defaults.
    this.foreground = super.getForeground();
    this.hintForeground = doHintColor(foreground);
    this.normalFont = super.getFont();
    hintFont = normalFont;
    refresh();
  }

  public void setHint(String hint) {
    this.hint = hint != null ? hint : "";
    refresh();
  }

  @Override
  public void setFont(Font font) {
    super.setFont(font);
    if (font != null) {
      this.normalFont = font;
      this.hintFont = font;
    }
    refresh();
  }

  /**
   * Moves brightness 0.4 away from its side of the midpoint. For example, black (0) becomes 0.4
   * and 0.9 becomes 0.5. Hue and saturation are kept.
   */
  protected static Color doHintColor(Color colour) {
    float[] hsb = Color.RGBtoHSB(colour.getRed(), colour.getGreen(), colour.getBlue(), null);
    // if we have a white-ish colour like F0F8FF, we get a full brightness... collides with background
    // shift it a little, not just always darker...
    if (hsb[2] > .5f) {
      hsb[2] -= 0.4f;
    }
    else {
      hsb[2] += 0.4f;
    }
    // The clamp keeps brightness inside the 0..1 range that HSBtoRGB expects.
    hsb[2] = Math.min(1.0f, Math.max(hsb[2], 0f));
    return new Color(Color.HSBtoRGB(hsb[0], hsb[1], hsb[2]));
  }

  @Override
  public void setForeground(Color color) {
    super.setForeground(color);
    this.foreground = color;
    this.hintForeground = doHintColor(foreground);
    refresh();
  }

  private void refresh() {
    // update visible state
    if (showingHint) {
      // refresh can be reached from the setFont/setForeground overrides while the superclass is
      // still constructing, before a document exists.
      if (getDocument() != null) {
        super.setForeground(hintForeground);
        super.setFont(hintFont);
        super.setText(hint);
      }
    }
    else {
      if (getDocument() != null) {
        super.setForeground(foreground);
        super.setFont(normalFont);
        super.setText("");
      }
    }
    // update element size
    revalidate();
    repaint();
  }

  // ================= Focus Listener Impl ======================================
  // =============================================================

  public void focusGained(FocusEvent e) {
    // getText() returns "" while the hint shows, so focusing a hinted field clears it, but typed
    // text is kept.
    if (getText().isEmpty()) {
      showingHint = false;
      refresh();
    }
  }

  public void focusLost(FocusEvent e) {
    // Only a field left empty gets the hint back.
    if (getText().isEmpty()) {
      showingHint = true;
      refresh();
    }
  }

  // ================= Text State Management ======================================
  // =============================================================

  @Override
  public void setText(String txt) {
    // We should not just set showingHint = txt.isEmpty(); but also reset text if it is not empty. 
    // Because refresh() method cleans text if showingHint flag is false.
    super.setText(txt);
    // A null txt throws here, so callers must pass "" to clear the field.
    showingHint = txt.isEmpty();
    refresh();
    if (!txt.isEmpty()) {
      super.setText(txt);
    }
  }

  @Override
  public String getText() {
    // The hint text never leaks out through getText.
    return showingHint ? "" : super.getText();
  }
}
