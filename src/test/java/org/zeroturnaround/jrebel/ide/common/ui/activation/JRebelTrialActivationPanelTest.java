/*
 * Checks that the trial panel's start button becomes enabled only when all text fields hold
 * acceptable values and the agreement box is ticked, and that clicking it hands the entered data
 * to the controller. All of it runs inside one invokeAndWait on the event thread. The panel's
 * private fields are read by reflection, so renaming one of them breaks this test.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

class JRebelTrialActivationPanelTest {

  /**
   * Each start-trial callback adds first name, e-mail and company joined by single spaces.
   */
  private final List<String> started = new ArrayList<>();

  private final JRebelTrialActivationPanel.Controller controller = new JRebelTrialActivationPanel.Controller() {
    public void onButtonStartTrial(JRebelTrialActivationPanel panel, JRebelTrialActivationPanel.Data data) {
      started.add(data.getFirstName() + " " + data.getEmail() + " " + data.getCompany());
    }
    public void onButtonCancel(JRebelTrialActivationPanel panel) {
    }
    public void onUserOpensLicenseAgreement(JRebelTrialActivationPanel panel) {
    }
  };

  /**
   * Reads a private field by its declared name; the unchecked cast lets the caller assign it to
   * the type it needs, and a missing field fails the test with an AssertionError.
   */
  @SuppressWarnings("unchecked")
  private static <T> T field(JRebelTrialActivationPanel panel, String name) {
    try {
      Field field = JRebelTrialActivationPanel.class.getDeclaredField(name);
      field.setAccessible(true);
      return (T) field.get(panel);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  @Test
  void startIsEnabledOnlyOnceEveryFieldMatchesAndTheAgreementIsTicked() throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      JRebelTrialActivationPanel panel = new JRebelTrialActivationPanel(controller);
      AbstractButton agreed = field(panel, "checkBoxAgreed");
      AbstractButton start = field(panel, "buttonStartTrial");

      // the other fields were never focused and are empty
      ((JTextComponent) field(panel, "textFieldFirstName")).setText("Ann");
      // Only the first name is filled, so ticking the agreement must leave start disabled.
      agreed.doClick();
      assertFalse(start.isEnabled());

      ((JTextComponent) field(panel, "textFieldLastName")).setText("Lee");
      ((JTextComponent) field(panel, "textFieldEmail")).setText(" ann@example.com ");
      ((JTextComponent) field(panel, "textFieldPhone")).setText("+1 555-0100");
      ((JTextComponent) field(panel, "textFieldCompany")).setText("Acme-Tools Co");
      // With all fields filled, the box is unticked and ticked again so a new change reaches the
      // panel; three clicks in total leave it ticked.
      agreed.doClick();
      agreed.doClick();
      assertTrue(start.isEnabled());
      start.doClick();
      // The e-mail was entered with blanks around it and is expected to arrive trimmed.
      assertEquals(List.of("Ann ann@example.com Acme-Tools Co"), started);
    });
  }
}
