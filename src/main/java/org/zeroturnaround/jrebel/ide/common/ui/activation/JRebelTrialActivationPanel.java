/*
 * Swing form that collects a user's first and last name, email, phone and company for a trial and
 * hands them to a Controller. Each field gets a regex verifier, and the start button is enabled
 * only when every field passes and the agreement box is ticked. That check reruns whenever a field
 * loses focus or the box is clicked. Clicking start copies the trimmed field text into an
 * immutable Data and passes it to the controller, while cancel and clicks on the agreement text
 * are forwarded unchanged. The panel only collects and forwards; what each action leads to is up
 * to the controller.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.regex.Pattern;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

import org.zeroturnaround.jrebel.ide.common.ui.RegexVerifier;
import org.zeroturnaround.jrebel.ide.common.utils.Assertions;

/**
 * Trial activation panel to ask user his name, email and company etc.
 */
public class JRebelTrialActivationPanel extends JPanel {

  private static final long serialVersionUID = -2713450486561702088L;
  /**
   * Receives every user action; it is null-checked in the constructor, so the handlers can call it
   * without a check.
   */
  private final Controller controller;

  /**
   * Callbacks that the panel forwards user actions to. Each receives the panel itself as its first
   * argument.
   */
  public interface Controller {
    void onButtonStartTrial(JRebelTrialActivationPanel panel, Data data);

    void onButtonCancel(JRebelTrialActivationPanel panel);

    void onUserOpensLicenseAgreement(JRebelTrialActivationPanel panel);
  }

  /**
   * Immutable snapshot of the form. The constructor is private, so only the enclosing panel can
   * build one, and only from trimmed field text when start is clicked.
   */
  public static class Data {

    private final String firstName;
    private final String lastName;
    private final String email;
    private final String phone;
    private final String company;

    private Data(String firstName, String lastName, String email, String phone, String company) {
      this.firstName = firstName;
      this.lastName = lastName;
      this.email = email;
      this.phone = phone;
      this.company = company;
    }

    public String getFirstName() {
      return firstName;
    }

    public String getLastName() {
      return lastName;
    }

    public String getEmail() {
      return email;
    }

    public String getPhone() {
      return phone;
    }

    public String getCompany() {
      return company;
    }

  }

  /**
   * initComponents must run first because it creates the text fields. Setting the verifiers before
   * it would dereference null fields.
   */
  public JRebelTrialActivationPanel(Controller controller) {
    initComponents();
    Assertions.assertNotNull("Controller must not be null", controller);
    this.controller = controller;

    // Letters A-Z only, with optional surrounding whitespace. So "  Ann " passes, while "Anne
    // Marie", "O'Neil", accented letters and an empty field all fail. Last name uses the same
    // rule. Swing also consults these verifiers when focus tries to leave a field, so a field with
    // invalid text may keep focus.
    textFieldFirstName.setInputVerifier(new RegexVerifier(Pattern.compile("^\\s*[a-zA-Z]+\\s*$")));
    textFieldLastName.setInputVerifier(new RegexVerifier(Pattern.compile("^\\s*[a-zA-Z]+\\s*$")));
    // A part that does not start with a dot, an '@', then a part that does not end in a dot.
    textFieldEmail.setInputVerifier(new RegexVerifier(Pattern.compile("^\\s*[^.][\\s\\S]*\\@[\\S.]+[^.@]\\s*$")));
    // An optional plus followed directly by a digit, then one or more digits, each of which may be
    // preceded by dashes or whitespace. "+372 5555-1234" passes as "+3", "72", " 5555", "-1234".
    // "(555) 123" fails on the parentheses, and "+ 372" fails because a digit must follow the plus
    // directly.
    textFieldPhone.setInputVerifier(new RegexVerifier(Pattern.compile("^\\s*(?:[+]\\d)?(?:[-\\s]*[\\d])+\\s*$")));
    // One or more word characters (letters, digits, underscore), each of which may be preceded by
    // spaces or dashes. "Acme Corp" and "Big-Co 2" pass. "AT&T", "Acme, Inc." and "Acme-" fail,
    // the last because a trailing dash has no word character after it.
    textFieldCompany.setInputVerifier(new RegexVerifier(Pattern.compile("^(?:[\\s-]*\\w)+\\s*$")));
}

  /**
   * This method is called from within the constructor to
   * initialize the form.
   */
  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents() {

    labelFillOutFormToStart = new JLabel();
    labelFirstName = new JLabel();
    labelLastName = new JLabel();
    labelEmail = new JLabel();
    labelPhone = new JLabel();
    labelCompany = new JLabel();
    checkBoxAgreed = new JCheckBox();
    buttonStartTrial = new JButton();
    buttonCancel = new JButton();
    labelTextThatUserAgree = new JLabel();
    textFieldFirstName = new JFormattedTextField();
    textFieldLastName = new JFormattedTextField();
    textFieldEmail = new JFormattedTextField();
    textFieldPhone = new JFormattedTextField();
    textFieldCompany = new JFormattedTextField();

    // Font style 1 is Font.BOLD.
    labelFillOutFormToStart.setFont(new Font("Arial", 1, 18)); // NOI18N
    labelFillOutFormToStart.setText("Fill out the form to start your free 14 day JRebel trial.");

    labelFirstName.setText("First name");

    labelLastName.setText("Last name");

    labelEmail.setText("Email");

    labelPhone.setText("Phone");

    labelCompany.setText("Company");

    // Ticking or unticking the box reruns validation, so the button turns on as soon as the box is
    // ticked if all fields already pass.
    checkBoxAgreed.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        checkBoxAgreedActionPerformed(evt);
      }
    });

    buttonStartTrial.setText("Start my trial now");
    // Starts disabled because empty fields fail every verifier and the box starts unticked.
    buttonStartTrial.setEnabled(false);
    buttonStartTrial.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        buttonStartTrialActionPerformed(evt);
      }
    });

    buttonCancel.setText("Cancel");
    buttonCancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        buttonCancelActionPerformed(evt);
      }
    });

    // A JLabel only renders the anchor as styled text and does not follow it. The mouse listener
    // below handles the click, and it fires for a click anywhere on the label, not just on the
    // link words.
    labelTextThatUserAgree.setText("<html>I agree with the terms & conditions of the <a href=\"ugu\">JRebel License Agreement</a></html>");
    labelTextThatUserAgree.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent evt) {
        labelTextThatUserAgreeMouseClicked(evt);
      }
    });

    // Validation runs on focus loss rather than while typing. After editing the last field, the
    // button only updates once focus moves elsewhere.
    textFieldFirstName.addFocusListener(new FocusAdapter() {
      public void focusLost(FocusEvent evt) {
        textFieldFirstNameFocusLost(evt);
      }
    });
    textFieldLastName.addFocusListener(new FocusAdapter() {
      public void focusLost(FocusEvent evt) {
        textFieldLastNameFocusLost(evt);
      }
    });
    textFieldEmail.addFocusListener(new FocusAdapter() {
      public void focusLost(FocusEvent evt) {
        textFieldEmailFocusLost(evt);
      }
    });

    textFieldPhone.addFocusListener(new FocusAdapter() {
      public void focusLost(FocusEvent evt) {
        textFieldPhoneFocusLost(evt);
      }
    });
    textFieldCompany.addFocusListener(new FocusAdapter() {
      public void focusLost(FocusEvent evt) {
        textFieldCompanyFocusLost(evt);
      }

    });
    // Labels form one column and fields a second column. That column is not resizable, so every
    // field takes the company field's preferred width of 353. There is a 27-pixel left gap and a
    // trailing gap of at least 16.
    GroupLayout layout = new GroupLayout(this);
    setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
        .addGap(27, 27, 27)
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
          .addGroup(layout.createSequentialGroup()
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
              .addComponent(labelCompany)
              .addComponent(labelEmail)
              .addComponent(labelLastName)
              .addComponent(labelFirstName)
              .addComponent(labelPhone))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
              .addComponent(textFieldFirstName)
              .addComponent(textFieldLastName)
              .addComponent(textFieldEmail)
              .addComponent(textFieldPhone)
              .addComponent(textFieldCompany, GroupLayout.DEFAULT_SIZE, 353, Short.MAX_VALUE)))
          .addGroup(layout.createSequentialGroup()
            .addComponent(buttonStartTrial)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(buttonCancel))
          .addComponent(labelFillOutFormToStart)
          .addGroup(layout.createSequentialGroup()
            .addComponent(checkBoxAgreed)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(labelTextThatUserAgree, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
        .addContainerGap(16, Short.MAX_VALUE))
    );
    // Gives both buttons the same width, that of the wider one.
    layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {buttonCancel, buttonStartTrial});

    // Each label is centred vertically on its field. The two buttons share a baseline, and fixed
    // gaps (55 above the heading, 18 and 21 around the agreement row, 35 below) set the spacing.
    layout.setVerticalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
        .addGap(55, 55, 55)
        .addComponent(labelFillOutFormToStart)
        .addGap(23, 23, 23)
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
          .addComponent(labelFirstName)
          .addComponent(textFieldFirstName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
          .addComponent(labelLastName)
          .addComponent(textFieldLastName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
          .addComponent(labelEmail)
          .addComponent(textFieldEmail, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
          .addComponent(labelPhone)
          .addComponent(textFieldPhone, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
          .addComponent(labelCompany)
          .addComponent(textFieldCompany, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        .addGap(18, 18, 18)
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
          .addComponent(checkBoxAgreed)
          .addComponent(labelTextThatUserAgree, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        .addGap(21, 21, 21)
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(buttonCancel)
          .addComponent(buttonStartTrial))
        .addGap(35, 35, 35))
    );
  }// </editor-fold>//GEN-END:initComponents

  /**
   * Any click on the label counts as opening the license agreement. The panel only reports it to
   * the controller.
   */
  private void labelTextThatUserAgreeMouseClicked(MouseEvent evt) {//GEN-FIRST:event_labelTextThatUserAgreeMouseClicked
    controller.onUserOpensLicenseAgreement(this);
  }//GEN-LAST:event_labelTextThatUserAgreeMouseClicked

  /**
   * No validation is repeated here; the handler relies on the button being enabled only after
   * validateFields passed. Trimming removes the surrounding whitespace the verifiers allow, so "
   * Ann " reaches the controller as "Ann".
   */
  private void buttonStartTrialActionPerformed(ActionEvent evt) {//GEN-FIRST:event_buttonStartTrialActionPerformed
    Data fieldsData = new Data(
      textFieldFirstName.getText().trim(),
      textFieldLastName.getText().trim(),
      textFieldEmail.getText().trim(),
      textFieldPhone.getText().trim(),
      textFieldCompany.getText().trim()
    );
    controller.onButtonStartTrial(this, fieldsData);
  }//GEN-LAST:event_buttonStartTrialActionPerformed

  private void buttonCancelActionPerformed(ActionEvent evt) {//GEN-FIRST:event_buttonCancelActionPerformed
    controller.onButtonCancel(this);
  }//GEN-LAST:event_buttonCancelActionPerformed

  /**
   * Same recheck as the focus handlers below; all six share updateStartButton.
   */
  private void checkBoxAgreedActionPerformed(ActionEvent evt) {//GEN-FIRST:event_checkBoxAgreedActionPerformed
    updateStartButton();
  }//GEN-LAST:event_checkBoxAgreedActionPerformed

  /**
   * Each field's focus-lost handler reruns the whole form check, not just the check for its own
   * field.
   */
  private void textFieldFirstNameFocusLost(FocusEvent evt) {//GEN-FIRST:event_textFieldFirstNameFocusLost
    updateStartButton();
  }//GEN-LAST:event_textFieldFirstNameFocusLost

  private void textFieldLastNameFocusLost(FocusEvent evt) {//GEN-FIRST:event_textFieldLastNameFocusLost
    updateStartButton();
  }//GEN-LAST:event_textFieldLastNameFocusLost

  private void textFieldEmailFocusLost(FocusEvent evt) {//GEN-FIRST:event_textFieldEmailFocusLost
    updateStartButton();
  }//GEN-LAST:event_textFieldEmailFocusLost

  private void textFieldPhoneFocusLost(FocusEvent evt) {//GEN-FIRST:event_textFieldPhoneFocusLost
    updateStartButton();
  }//GEN-LAST:event_textFieldPhoneFocusLost

  private void textFieldCompanyFocusLost(FocusEvent evt) {//GEN-FIRST:event_textFieldCompanyFocusLost
    updateStartButton();
  }//GEN-LAST:event_textFieldCompanyFocusLost

  /**
   * The button's enabled state is the only record the panel keeps of whether the form is valid.
   */
  private void updateStartButton() {
    buttonStartTrial.setEnabled(validateFields());
  }

  /**
   * Example: all five fields are valid but the box is unticked, so the last operand is false and
   * the result is false. The button stays disabled.
   */
  private boolean validateFields() {
    // The non-short-circuit & evaluates every check. The result is true only when all five fields
    // pass their regex verifiers and the box is ticked; a field that never had focus is checked too.
    boolean flag = textFieldFirstName.getInputVerifier().verify(textFieldFirstName)
         & textFieldLastName.getInputVerifier().verify(textFieldLastName)
         & textFieldEmail.getInputVerifier().verify(textFieldEmail)
         & textFieldPhone.getInputVerifier().verify(textFieldPhone)
         & textFieldCompany.getInputVerifier().verify(textFieldCompany)
         & checkBoxAgreed.isSelected();
    return flag;
  }


  // Variables declaration - do not modify//GEN-BEGIN:variables
  private JButton buttonCancel;
  /**
   * Assigned only in initComponents, which is why the widget fields are not final.
   */
  private JButton buttonStartTrial;
  private JCheckBox checkBoxAgreed;
  private JLabel labelCompany;
  private JLabel labelEmail;
  private JLabel labelFillOutFormToStart;
  private JLabel labelFirstName;
  private JLabel labelLastName;
  private JLabel labelPhone;
  private JLabel labelTextThatUserAgree;
  /**
   * The formatted text fields are created with no formatter in the shown code. Input checks come
   * from the regex verifiers, and getText returns the typed text.
   */
  private JFormattedTextField textFieldCompany;
  private JFormattedTextField textFieldEmail;
  private JFormattedTextField textFieldFirstName;
  private JFormattedTextField textFieldLastName;
  private JFormattedTextField textFieldPhone;
  // End of variables declaration//GEN-END:variables

}
