/*
 * Builds the trial sign-up form: five text fields with their own verifiers, a terms checkbox and a
 * license-agreement link, laid out with GroupLayout. Each edit to a field re-runs its verifier
 * through a document listener and swaps the status icon beside the field. It then calls
 * updateButtons, which enables the shared default button only when all five verifiers pass and the
 * checkbox is ticked. Pressing that button trims the field texts into TrialRegistrationFormData,
 * shows an in-progress message and hands the data to the Controller. Replies come back through
 * processMessage, which maps field-specific errors to a message and marks the matching field
 * invalid.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.TrialRegistrationFormData;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.ui.EmailFormFieldVerifier;
import org.zeroturnaround.jrebel.ide.common.ui.PhoneFormFieldVerifier;
import org.zeroturnaround.jrebel.ide.common.ui.TextFormFieldVerifier;
import org.zeroturnaround.jrebel.ide.common.ui.UiColor;
import org.zeroturnaround.jrebel.ide.common.utils.Assertions;
import org.zeroturnaround.jrebel.ide.common.utils.Icons;

public class JRebelTrialOnlineActivationPanel extends AbstractActivationPanel {

  private static final long serialVersionUID = -2713450486561702088L;

  /**
   * Callbacks the panel raises; the panel only gathers input and does not itself register the
   * trial or open the agreement.
   */
  public interface Controller {

    /**
     * Called from the start button's action listener after the in-progress message is shown, with
     * every field already trimmed and the license GUID or null.
     */
    public void onButtonStartTrial_async(JRebelTrialOnlineActivationPanel fromPanel, TrialRegistrationFormData formData);

    public void onUserOpensLicenseAgreement(JRebelTrialOnlineActivationPanel fromPanel, String url);
  }

  private final Controller controller;
  /**
   * May be null; buttonStartTrialActionPerformed then sends a null GUID, as it also does when the
   * status carries no license.
   */
  private final LicensingStatus licensingStatus;

  /**
   * Order matters: initComponents must run before any field is touched, and verifiers are
   * installed before the document listeners because FieldListener calls getInputVerifier() on
   * every edit.
   */
  public JRebelTrialOnlineActivationPanel(Controller controller, LicensingStatus licensingStatus, ActivationButtonActions buttonActions) {
    super(buttonActions);
    this.setName(this.getClass().getSimpleName());
    Assertions.assertNotNull("Controller must not be null", controller);
    this.controller = controller;
    this.licensingStatus = licensingStatus;
    initComponents();

    // Replaces the layout placeholder text "Error message" with blanks, so no error shows when the
    // form first appears.
    labelMessage.setText("   ");

    textFieldFirstName.setInputVerifier(new TextFormFieldVerifier());
    textFieldLastName.setInputVerifier(new TextFormFieldVerifier());
    textFieldEmail.setInputVerifier(new EmailFormFieldVerifier());
    textFieldPhone.setInputVerifier(new PhoneFormFieldVerifier());
    textFieldCompany.setInputVerifier(new TextFormFieldVerifier());

    // Ties one field's document to the icon label beside it; every insert, removal or attribute
    // change re-verifies the whole field, so the icon follows the current text.
    class FieldListener implements DocumentListener {
      private final JComponent component;
      private final JLabel statusIndicator;

      FieldListener(JComponent component, JLabel statusIndicator) {
        this.component = component;
        this.statusIndicator = statusIndicator;
      }

      private void updateIcon() {
        if (component.getInputVerifier().verify(component)) {
          statusIndicator.setIcon(Icons.FORM_FIELD_OK);
        } else {
          statusIndicator.setIcon(Icons.FORM_FIELD_INVALID);
        }
        // Re-evaluates the shared default button after each edit, so it becomes enabled as soon as
        // the last invalid field turns valid, provided the checkbox is ticked.
        updateButtons();
      }

      @Override
      public void insertUpdate(DocumentEvent e) {
        updateIcon();
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        updateIcon();
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        updateIcon();
      }
    }

    textFieldFirstName.getDocument().addDocumentListener(new FieldListener(textFieldFirstName, labelStateName));
    textFieldLastName.getDocument().addDocumentListener(new FieldListener(textFieldLastName, labelStateSurname));
    textFieldEmail.getDocument().addDocumentListener(new FieldListener(textFieldEmail, labelStateEmail));
    textFieldPhone.getDocument().addDocumentListener(new FieldListener(textFieldPhone, labelStatePhone));
    textFieldCompany.getDocument().addDocumentListener(new FieldListener(textFieldCompany, labelStateCompany));
  }

  /**
   * Turns a server or exception message into the text the base class shows. Blank or null input
   * yields an empty string. A message containing "revalidate" is searched for field names in a
   * fixed order (first name, last name, phone, organization, email). Only the first match is
   * reported, and its status icon is set to invalid; for example, a message naming both phone and
   * email reports only the phone error. Any other message containing "Exception" becomes a generic
   * connection error, and everything else passes through unchanged.
   */
  @Override
  protected String processMessage(String message) {
    if (StringUtils.isBlank(message)) {
      return "";
    }
    if (message.contains("\"revalidate\"")) {
      if (message.contains("first_name")) {
        labelStateName.setIcon(Icons.FORM_FIELD_INVALID);
        return Messages.ERR_TRIAL_ACTIVATION_FIRSTNAME_MISSING;
      } else if (message.contains("\"last_name\"")) {
        labelStateSurname.setIcon(Icons.FORM_FIELD_INVALID);
        return Messages.ERR_TRIAL_ACTIVATION_LASTNAME_MISSING;
      } else if (message.contains("\"phone\"")) {
        labelStatePhone.setIcon(Icons.FORM_FIELD_INVALID);
        return Messages.ERR_TRIAL_ACTIVATION_PHONE_MISSING;
      } else if (message.contains("\"organization\"")) {
        labelStateCompany.setIcon(Icons.FORM_FIELD_INVALID);
        return Messages.ERR_TRIAL_ACTIVATION_COMPANY_MISSING;
      } else if (message.contains("\"email\"")) {
        labelStateEmail.setIcon(Icons.FORM_FIELD_INVALID);
        // Within an email error, "already used" selects the duplicate-address message; any other
        // email error is reported as an invalid address.
        if (message.contains("already used")) {
          return Messages.ERR_TRIAL_ACTIVATION_EMAIL_ALREADY_USED;
        }
        return Messages.ERR_TRIAL_ACTIVATION_EMAIL_INVALID;
      }
    }
    // Also reached when a revalidate message names none of the known fields.
    if (message.contains("Exception")) {
      return "Connection failed, please try again.";
    }
    return message;
  }

  /**
   * Gives the base class the label in which processed messages are displayed.
   */
  @Override
  protected JLabel getMessageLabel() {
    return labelMessage;
  }

  /**
   * This method is called from within the constructor to
   * initialize the form.
   */
  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">
  private void initComponents() {

    labelFillOutFormToStart = new JLabel();
    labelFirstName = new JLabel();
    labelLastName = new JLabel();
    labelEmail = new JLabel();
    labelPhone = new JLabel();
    labelCompany = new JLabel();
    checkBoxAgreed = new JCheckBox();
    labelTextThatUserAgree = new JLabel();
    textFieldFirstName = new JFormattedTextField();
    textFieldLastName = new JFormattedTextField();
    textFieldEmail = new JFormattedTextField();
    textFieldPhone = new JFormattedTextField();
    textFieldCompany = new JFormattedTextField();
    labelStateName = new JLabel();
    labelStateSurname = new JLabel();
    labelStateEmail = new JLabel();
    labelStatePhone = new JLabel();
    labelStateCompany = new JLabel();
    labelMessage = new JLabel();

    setMaximumSize(new Dimension(556, 339));
    setPreferredSize(new Dimension(480, 360));

    labelFillOutFormToStart.setFont(new Font("Lucida Grande", 1, 13)); // NOI18N
    labelFillOutFormToStart.setText("Get started with a free 14-day JRebel Trial.");

    labelFirstName.setText("First name");

    labelLastName.setText("Last name");

    labelEmail.setText("Email");

    labelPhone.setText("Phone");

    labelCompany.setText("Company");

    checkBoxAgreed.setText("I agree with the terms & conditions of");
    // Ticking or unticking the box re-runs updateButtons, because the checkbox state is part of
    // validateFields.
    checkBoxAgreed.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        checkBoxAgreedActionPerformed(evt);
      }
    });

    labelTextThatUserAgree.setText("<html><a href=\"ugu\">JRebel License Agreement</a></html>");
    // The label works as a link only through this mouse click, which forwards to the controller;
    // the href inside the HTML is not used.
    labelTextThatUserAgree.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent evt) {
        labelTextThatUserAgreeMouseClicked(evt);
      }
    });

    // Status labels hold a single space so they have height before any icon is assigned.
    labelStateName.setText(" ");
    labelStateName.setToolTipText("");

    labelStateSurname.setText(" ");

    labelStateEmail.setText(" ");

    labelStatePhone.setText(" ");

    labelStateCompany.setText(" ");

    labelMessage.setForeground(UiColor.MESSAGE_COLOR_ERROR);
    labelMessage.setText("Error message");

    // Horizontally: a 27px left margin, then the checkbox row, the title, a 440px message label,
    // and a three-column grid. The grid holds captions, fields and 27px status icons. The field
    // column is not resizable and the company field is fixed at 353px, so the other fields take
    // that column's width.
    GroupLayout layout = new GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(
        layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(27, 27, 27)
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(checkBoxAgreed)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(labelTextThatUserAgree, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addComponent(labelFillOutFormToStart)
                    .addComponent(labelMessage, GroupLayout.PREFERRED_SIZE, 440, GroupLayout.PREFERRED_SIZE)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                            .addComponent(labelCompany)
                            .addComponent(labelEmail)
                            .addComponent(labelLastName)
                            .addComponent(labelFirstName)
                            .addComponent(labelPhone))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(Alignment.LEADING, false)
                            .addComponent(textFieldFirstName)
                            .addComponent(textFieldLastName)
                            .addComponent(textFieldEmail)
                            .addComponent(textFieldPhone)
                            .addComponent(textFieldCompany, GroupLayout.PREFERRED_SIZE, 353, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                            .addComponent(labelStateName, GroupLayout.PREFERRED_SIZE, 27, GroupLayout.PREFERRED_SIZE)
                            .addComponent(labelStateSurname, GroupLayout.PREFERRED_SIZE, 27, GroupLayout.PREFERRED_SIZE)
                            .addComponent(labelStateEmail, GroupLayout.PREFERRED_SIZE, 27, GroupLayout.PREFERRED_SIZE)
                            .addComponent(labelStatePhone, GroupLayout.PREFERRED_SIZE, 27, GroupLayout.PREFERRED_SIZE)
                            .addComponent(labelStateCompany, GroupLayout.PREFERRED_SIZE, 27, GroupLayout.PREFERRED_SIZE))))
                .addGap(3, 3, 3))
    );
    // Vertically: the title, a 34px message band, then five rows that each centre caption, field
    // and icon, then the checkbox row, with bottom space that can grow from 87px.
    layout.setVerticalGroup(
        layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(21, 21, 21)
                .addComponent(labelFillOutFormToStart)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(labelMessage, GroupLayout.PREFERRED_SIZE, 34, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.CENTER)
                        .addComponent(labelFirstName)
                        .addComponent(textFieldFirstName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(labelStateName))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.CENTER)
                        .addComponent(labelLastName)
                        .addComponent(textFieldLastName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(labelStateSurname))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.CENTER)
                        .addComponent(labelEmail)
                        .addComponent(textFieldEmail, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(labelStateEmail))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.CENTER)
                        .addComponent(labelPhone)
                        .addComponent(textFieldPhone, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(labelStatePhone))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.CENTER)
                        .addComponent(labelCompany)
                        .addComponent(textFieldCompany, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(labelStateCompany))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(Alignment.CENTER)
                        .addComponent(labelTextThatUserAgree, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(checkBoxAgreed))
                        .addContainerGap(87, Short.MAX_VALUE))
    );
  }// </editor-fold>

  // Variables declaration
  private JCheckBox checkBoxAgreed;
  private JLabel labelCompany;
  private JLabel labelEmail;
  private JLabel labelFillOutFormToStart;
  private JLabel labelFirstName;
  private JLabel labelLastName;
  private JLabel labelMessage;
  private JLabel labelPhone;
  private JLabel labelStateCompany;
  private JLabel labelStateEmail;
  private JLabel labelStateName;
  private JLabel labelStatePhone;
  private JLabel labelStateSurname;
  private JLabel labelTextThatUserAgree;
  private JFormattedTextField textFieldCompany;
  private JFormattedTextField textFieldEmail;
  private JFormattedTextField textFieldFirstName;
  private JFormattedTextField textFieldLastName;
  private JFormattedTextField textFieldPhone;

  // End of variables declaration

  private final ActionListener activateJRebelButtonListener = new ActionListener() {
    // Kept as one field instance, so each updateButtons call hands the same listener to
    // assignActivateJRebel.
    @Override
    public void actionPerformed(ActionEvent evt) {
      buttonStartTrialActionPerformed(evt);
    }
  };

  /**
   * Reconfigures the shared dialog buttons for this panel. The default button runs the trial
   * sign-up and is enabled only when validateFields passes; the close and alternative buttons are
   * hidden, and listeners are then told the buttons changed. It is called on each field edit and
   * checkbox toggle.
   */
  @Override
  protected void updateButtons() {
    buttonActions.defaultAction.assignActivateJRebel(activateJRebelButtonListener);
    buttonActions.defaultAction.setEnabled(validateFields());
    buttonActions.closeAction.hide();
    buttonActions.alternativeAction.hide();
    buttonActions.fireButtonsChangedEvent();
  }

  private void labelTextThatUserAgreeMouseClicked(MouseEvent evt) {
    JRebelClientAdapter.getInstance().debug("JRebelTrialActivationPanel onUserOpensLicenseAgreement");
    // Hands the agreement address to the controller rather than opening it here.
    controller.onUserOpensLicenseAgreement(this, "http://vendor.example/software/eula/");
  }

  private void buttonStartTrialActionPerformed(ActionEvent evt) {
    // Texts are trimmed, so surrounding whitespace is never sent. The GUID is taken from the
    // current license only when both the status and its license are present; otherwise it is null.
    TrialRegistrationFormData formData = new TrialRegistrationFormData(
        textFieldFirstName.getText().trim(),
        textFieldLastName.getText().trim(),
        textFieldEmail.getText().trim(),
        textFieldPhone.getText().trim(),
        textFieldCompany.getText().trim(),
        licensingStatus != null && licensingStatus.license != null ? licensingStatus.license.getGuid() : null);
    JRebelClientAdapter.getInstance().debug("JRebelTrialActivationPanel onButtonStartTrial_async with data: " + formData.toString());
    // The in-progress message is shown before the controller call, so it is already visible while
    // the request runs.
    showMessage(new ActivationPanelMessage("JRebel activation in process...", ActivationPanelMessage.Type.IN_PROGRESS));
    controller.onButtonStartTrial_async(this, formData);
  }

  private void checkBoxAgreedActionPerformed(ActionEvent evt) {
    updateButtons();
  }

  /**
   * True only when all five field verifiers pass and the agreement box is ticked; evaluation stops
   * at the first failure.
   */
  private boolean validateFields() {
    // @formatter:off
    return textFieldFirstName.getInputVerifier().verify(textFieldFirstName) &&
           textFieldLastName.getInputVerifier().verify(textFieldLastName) &&
           textFieldEmail.getInputVerifier().verify(textFieldEmail) &&
           textFieldPhone.getInputVerifier().verify(textFieldPhone) &&
           textFieldCompany.getInputVerifier().verify(textFieldCompany) &&
           checkBoxAgreed.isSelected();
    // @formatter:on
  }

  /**
   * Enables or disables the five text fields. Disabling also disables the default button, while
   * enabling recomputes it from validateFields. The checkbox and link are left as they are.
   */
  @Override
  public void setFormEnabled(boolean state) {
    textFieldFirstName.setEnabled(state);
    textFieldLastName.setEnabled(state);
    textFieldEmail.setEnabled(state);
    textFieldPhone.setEnabled(state);
    textFieldCompany.setEnabled(state);

    buttonActions.defaultAction.setEnabled(state ? validateFields() : false);
    buttonActions.fireButtonsChangedEvent();
  }

}
