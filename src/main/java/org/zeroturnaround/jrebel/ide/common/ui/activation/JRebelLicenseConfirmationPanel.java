/*
 * Shows the outcome of a license check as a large header and an HTML message, and sets the
 * dialog's shared default, close and alternative buttons to match that outcome. The constructor
 * picks the header and message once from the LicensingStatus. updateButtons reads the same status,
 * plus the tab controller's license tracker, to assign, enable or hide each button. Button clicks
 * go through three AbstractAction fields: two open a web page built from the status, and one asks
 * the tab controller to show the license entry tab.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.JLabel;

import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.ide.common.utils.Assertions;
import org.zeroturnaround.jrebel.ide.common.utils.LicenseUtils;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

public class JRebelLicenseConfirmationPanel extends AbstractActivationPanel {

  private static final long serialVersionUID = -2713450486561702081L;

  /**
   * Group 1 captures the text between the single quotes. The constructor uses it only when the
   * error text also contains "status":-4.
   */
  private static final Pattern EMAIL_ALREADY_USED_PATTERN = Pattern.compile("Email address '(.*)' has already been used");

  /**
   * Set once and read again by updateButtons and the link handlers, so the buttons follow the same
   * status the text was built from.
   */
  private final LicensingStatus licensingStatus;
  private final TabsController tabsController;

  protected JLabel labelHeader;
  protected JLabel labelMessage;

  /**
   * The checks run in this order: valid trial, valid non-trial, expired trial, expired non-trial.
   * A status matching more than one takes the first branch, and anything matching none falls to
   * the error branch. tabsController is not null-checked; it is dereferenced here only in the
   * valid-trial branch, but updateButtons uses it on most paths.
   */
  public JRebelLicenseConfirmationPanel(LicensingStatus licensingStatus, ActivationButtonActions buttonActions, TabsController tabsController) {
    super(buttonActions);
    Assertions.assertNotNull("LicensingStatus must not be null", licensingStatus);

    setName(getClass().getSimpleName());

    // The labels must exist before the branches below set their text. Every branch replaces the
    // placeholder header and message. The two activated branches keep the green header colour from
    // initComponents, and the others reset it to the default label colour.
    initComponents();

    this.licensingStatus = licensingStatus;
    this.tabsController = tabsController;

    if(LicenseUtils.isValidTrial(licensingStatus)) {
      labelHeader.setText("JRebel activated");
      // When the tracker reports the trial as activated, only the confirmation is shown; otherwise
      // the active-trial text gets a bold question about changing the license.
      if(tabsController.getLicenseTracker().isTrialActivated()) {
        labelMessage.setText(Messages.wrapHtml(Messages.getTrialActivatedMessage(licensingStatus), false));
      } else {
        labelMessage.setText(Messages.wrapHtml(
            Messages.getTrialActiveMessage(licensingStatus) + "\n\n<b>" + "Do you want to change your license?" + "</b>", true));
      }
    } else if(LicenseUtils.isValidNonTrial(licensingStatus)) {
      labelHeader.setText("JRebel activated");
      labelMessage.setText(Messages.wrapHtml(Messages.getLicenseActivatedMessage(licensingStatus), false));
    } else if(LicenseUtils.isExpiredTrial(licensingStatus)) {
      labelHeader.setText("JRebel Trial has ended");
      labelHeader.setForeground(SwingUtils.getDefaultJLabelTextColor());
      labelMessage.setText(Messages.wrapHtml(Messages.getTrialExpiredMessage(licensingStatus), false));
    } else if(LicenseUtils.isExpiredNonTrial(licensingStatus)) {
      labelHeader.setText("JRebel has expired");
      labelHeader.setForeground(SwingUtils.getDefaultJLabelTextColor());
      labelMessage.setText(Messages.wrapHtml(Messages.getLicenseExpiredMessage(licensingStatus), false));
    } else { // incorrect status
      labelHeader.setText("JRebel Trial has ended");
      labelHeader.setForeground(SwingUtils.getDefaultJLabelTextColor());
      // When error is null the matcher runs on an empty string, so no NullPointerException occurs.
      // The email message needs both the status -4 marker and a pattern match. For example, an
      // error holding "status":-4 and Email address 'x' has already been used yields group(1) = x.
      Matcher m = EMAIL_ALREADY_USED_PATTERN.matcher(licensingStatus.error != null ? licensingStatus.error : "");
      if(licensingStatus.error != null && licensingStatus.error.contains("\"status\":-4") && m.find()) {
        labelMessage.setText(Messages.wrapHtml(Messages.getEmailAlreadyUsedMessage(m.group(1)), false));
      } else {
        // Any other failure shows the raw error text, or a fixed fallback when there is none.
        labelMessage.setText(Messages.wrapHtml(licensingStatus.error != null ? licensingStatus.error : "Error reading license", false));
      }
    }
  }

  @Override
  protected JLabel getMessageLabel() {
    return labelMessage;
  }

  /**
   * This method is called from within the constructor to initialize the form.
   */
  private void initComponents() {
    labelHeader = new javax.swing.JLabel();
    labelMessage = new javax.swing.JLabel();

    // The message label's minimum, preferred and maximum sizes are all 445 by 220. Because the
    // horizontal group uses its preferred width, long text cannot widen it.
    setMaximumSize(new java.awt.Dimension(556, 339));

    labelHeader.setFont(new java.awt.Font("Arial", 1, 32));
    labelHeader.setForeground(new java.awt.Color(143, 185, 30));
    labelHeader.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
    labelHeader.setText("JRebel Activated");

    labelMessage.setText("<html><body>Your JRebel Trial ends at <br>We have sent you a confirmation at </body></html>");
    labelMessage.setVerticalAlignment(javax.swing.SwingConstants.TOP);
    labelMessage.setMaximumSize(new java.awt.Dimension(445, 220));
    labelMessage.setMinimumSize(new java.awt.Dimension(445, 220));
    labelMessage.setPreferredSize(new java.awt.Dimension(445, 220));

    // The layout uses a 27-pixel left inset, with the header 21 pixels from the top and the
    // message 18 pixels below it. The message may grow vertically from 256, and extra width stays
    // empty on the right.
    javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
      .addGap(27, 27, 27)
      .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addComponent(labelHeader)
      .addComponent(labelMessage, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
      .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
     );
    layout.setVerticalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
      .addGap(21, 21, 21)
      .addComponent(labelHeader)
      .addGap(18, 18, 18)
      .addComponent(labelMessage, javax.swing.GroupLayout.DEFAULT_SIZE, 256, Short.MAX_VALUE)
      .addContainerGap())
     );
  }

  @Override
  protected void updateButtons() {
    if(LicenseUtils.isValidNonTrial(licensingStatus)) {
      buttonActions.defaultAction.hide();
      buttonActions.closeAction.enable();
      buttonActions.alternativeAction.hide();
    } else {
      if(tabsController.getLicenseTracker().isTrialActivated()) {
        buttonActions.defaultAction.assignBuyALicense(buyALicenseAction);
        buttonActions.closeAction.enable();
        buttonActions.alternativeAction.hide();
      } else {
        if(LicenseUtils.isExpiredTrial(licensingStatus)) {
          buttonActions.defaultAction.assignExtendMyTrial(extendMyTrialAction);
          buttonActions.closeAction.hide();
          buttonActions.alternativeAction.assignEnterALicense(enterLicenseAction);
        } else {
          buttonActions.defaultAction.assignBuyALicense(buyALicenseAction);
          if(LicenseUtils.isExpiredTrial(licensingStatus)) {
            buttonActions.closeAction.assignExtendMyTrial(extendMyTrialAction);
          } else {
            buttonActions.closeAction.assignOk(new ActionListener() {
              @Override
              public void actionPerformed(ActionEvent e) {
                buttonActions.disposeDialog();
              }
            });
          }
          buttonActions.alternativeAction.hide();
        }
      }
    }
    buttonActions.fireButtonsChangedEvent();
  }

  private void buttonEnterLicenseActionPerformed(ActionEvent evt) {
    // Switches the dialog to the license entry tab instead of opening a browser.
    tabsController.showEnterALicense();
  }

  private void buttonExtendTrialActionPerformed(ActionEvent evt) {
    // The target link is derived from licensingStatus.
    WebLink.browse(WebLink.getJrebelExtendTrialLink(licensingStatus));
  }

  private void buttonBuyALicense(ActionEvent evt) {
    WebLink.browse(WebLink.getJrebelBuyALicenseLink(licensingStatus));
  }

  @Override
  public void setFormEnabled(boolean state) {
    buttonActions.defaultAction.setEnabled(state);
    buttonActions.alternativeAction.setEnabled(state);
    buttonActions.fireButtonsChangedEvent();
  }

  /**
   * Field initializers run after the superclass constructor returns and before the rest of the
   * constructor body. Each action simply forwards its event to the matching private handler above.
   */
  private final AbstractAction extendMyTrialAction = new AbstractAction() {
    private static final long serialVersionUID = -5644390861803492172L;

    @Override
    public void actionPerformed(ActionEvent e) {
      buttonExtendTrialActionPerformed(e);
      
    }
  };
  private final AbstractAction buyALicenseAction = new AbstractAction() {
    private static final long serialVersionUID = -5644390861803492172L;
    
    @Override
    public void actionPerformed(ActionEvent e) {
      buttonBuyALicense(e);
    }
  };
  
  private final AbstractAction enterLicenseAction = new AbstractAction() {
    private static final long serialVersionUID = -5644390861803492172L;

    @Override
    public void actionPerformed(ActionEvent e) {
      buttonEnterLicenseActionPerformed(e);
    }
  };
  
}
