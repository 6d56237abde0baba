/*
 * Runs a standalone license activation window for the JRebel client. main installs a client
 * adapter that uses standalone settings and saves configuration in the background, and show then
 * opens the modal activation dialog, on macOS without an owner and elsewhere with a hidden owner
 * frame. The dialog calls back into this class as its controller: each trial or activation request
 * runs on the shared scheduler's executor, and the resulting licensing status goes back into the
 * dialog. While the dialog is open, a licensing listener forwards finished activations to the
 * Swing event thread, and it is removed once the dialog call returns.
 */
package com.talnolio.config.gui.activation;

import java.awt.Dialog;
import java.awt.Image;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.TrialRegistrationFormData;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;
import org.zeroturnaround.jrebel.ide.common.ui.activation.ActivationPanelMessage;
import org.zeroturnaround.jrebel.ide.common.ui.activation.IDEContextType;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelActivationDialog;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelLicenseActivationPanel;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelTrialOfflineActivationPanel;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelTrialOnlineActivationPanel;

public class ActivationDialog implements JRebelActivationDialog.Controller {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(ActivationDialog.class);

  private final JRebelActivationDialog activationDialog;
  /**
   * Static so that both show and showDialog can reach it; on macOS it stays null, which means the
   * dialog has no owner frame and nothing is disposed afterwards.
   */
  private static JFrame theFrame;

  /**
   * Starts the standalone program: the client runs with the standalone settings while the dialog
   * is open.
   */
  public static void main(String[] args) {
    installClientAdapter();
    show();
  }

  /**
   * Installs the standalone client: its settings, and configuration saves in the background.
   */
  public static void installClientAdapter() {
    final JRebelClientSettings settings = new StandaloneClientSettings();
    new JRebelClientAdapter() {
      {
        // The instance initializer registers this anonymous adapter as the global adapter the
        // moment it is constructed, which is why the new object is not stored anywhere.
        instance = this;
      }

      @Override
      public void asyncSaveConfiguration(final JRebelConfiguration config) {
        // Saving is queued on the shared executor so the caller is not blocked; an IOException is
        // only logged, so the caller never learns that a save failed.
        SharedScheduler.getExecutor().execute(() -> {
          try {
            config.save();
          } catch (IOException ex) {
            log.error(ex);
          }
        });
      }

      @Override
      public JRebelClientSettings getClientSettings() {
        return settings;
      }
    };
  }

  public static void show() {
    if (isMac())
      theFrame = null;
    else {
      theFrame = new JFrame("Activate JRebel");
      // At (-1000, -1000) with zero size and no decorations, the frame is out of sight while still
      // being shown and usable as the dialog's owner.
      theFrame.setBounds(-1000, -1000, 0, 0);
      // Closing this owner frame ends the whole JVM, not just the window.
      theFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      theFrame.setUndecorated(true);
      try {
        theFrame.setIconImage(ImageIO.read(ActivationDialog.class.getClassLoader().getResourceAsStream("icon.png")));
      } catch (IOException ex) {
        log.error(ex);
      }
      theFrame.setVisible(true);
    }
    ActivationDialog dlg = new ActivationDialog(theFrame);
    dlg.showDialog();
  }

  private void showDialog() {
    // Activation results reported through the licensing listener are queued onto the Swing event
    // thread before they reach the dialog.
    JRebelLicensing.ActivationFinishedListener listener =
            status -> SwingUtilities.invokeLater(() -> activationDialog.setLicensingStatus(status));
    JRebelLicensing.addActivationFinishedListener(listener);
    try {
      activationDialog.showDialog();
    } finally {
      JRebelLicensing.removeActivationFinishedListener(listener);
      if(theFrame != null) theFrame.dispose();
    }
  }

  private static boolean isMac() {
    return SystemUtils.IS_OS_MAC;
  }


  private ActivationDialog(JFrame frame) {
    activationDialog = new JRebelActivationDialog(frame, this, getLicensing().getLicensingStatus());
    // Application-modal blocks input to every other window of this program, including the hidden
    // owner frame.
    activationDialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
    activationDialog.setAlwaysOnTop(false);
    // When the hidden owner frame gains focus, the dialog is raised so the user never lands on the
    // invisible window.
    if(frame != null) frame.addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent e) {
        activationDialog.toFront();
      }
    });
    try {
      Image image = ImageIO.read(ActivationDialog.class.getClassLoader().getResourceAsStream("icon.png"));
      activationDialog.setIconImage(image);
      // The same image serves as the dialog icon and, through TaskbarUtil, as the dock or taskbar
      // icon.
      TaskbarUtil.setDockImage(image);
    } catch (IOException ex) {
      log.error(ex);
    }
  }

  private void close() {
    activationDialog.dispose();
  }

  @Override
  public void onButtonStartTrial_async(JRebelTrialOnlineActivationPanel source, TrialRegistrationFormData formData) {
    log.info("onButtonStartTrial_async: " + formData);
    // registerTrial runs on the executor thread, and its status is passed to the dialog from that
    // thread rather than through invokeLater.
    Runnable runnable = () -> activationDialog.setLicensingStatus(getLicensing().registerTrial(formData));

    asyncRun(runnable);

  }

  @Override
  public void onUserOpensLicenseAgreement(JRebelTrialOnlineActivationPanel source, String defaultLink) {
    log.info("onUserOpensLicenseAgreement: " + defaultLink);
    org.zeroturnaround.jrebel.ide.common.utils.SystemUtils.silentBrowseLink(defaultLink);
  }

  @Override
  public void onButtonActivate(JRebelTrialOfflineActivationPanel panel, String text) {
    log.info("onButtonActivate");

    // The offline panel's text is activated as a license token with a null second argument, as
    // pasted activation codes are in activateForPasted.
    Runnable runnable = () -> activationDialog.setLicensingStatus(getLicensing().activateLicenseToken(text, null));
    asyncRun(runnable);
  }

  @Override
  public void onButtonCancel(JRebelLicenseActivationPanel panel) {
    log.info("onButtonCancel()");
    close();
  }

  @Override
  public void onButtonActivate_async(final JRebelLicenseActivationPanel panel, final JRebelLicenseActivationPanel.Data data) {
    log.info("onButtonActivate_async: " + data);

    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        LicensingStatus result;
        try {
          // Each panel mode picks one activation route: a pasted code becomes a token, a license
          // file is activated directly, and a license server passes its address as the token
          // together with the email.
          switch (data.getMode()) {
            case ACTIVATION_CODE:
              result = activateForPasted(data);
              break;
            case LICENSE_FILE:
              result = activateForFile(data);
              break;
            case LICENSE_SERVER:
              result = activateForLicenseServer(data);
              break;
            default:
              // Error is not an Exception, so an unknown mode escapes the catch below instead of
              // being shown in the panel.
              throw new Error("unsupported mode returned");
          }
          activationDialog.setLicensingStatus(result);

        } catch (Exception ex) {
          // A null or empty exception message is replaced by a fixed text, so the panel always
          // shows something readable.
          String message =  StringUtils.isEmpty(ex.getMessage())? "Unexpected error during activation" : ex.getMessage();
          panel.showMessage(new ActivationPanelMessage(message, ActivationPanelMessage.Type.ERROR));
        }
      }

      @Override
      public String toString() {
        // Gives the task a fixed description instead of the default class name and hash.
        return "JRebel License activation";
      }
    };
    asyncRun(runnable);
  }

  private void asyncRun(Runnable runnable) {
    SharedScheduler.getExecutor().execute(runnable);
  }

  @Override
  @NotNull
  public JRebelLicenseActivationPanel.Data getInitialData() {
    JRebelConfiguration config = JRebelConfiguration.getDefault();
    // The configuration is reinitialised before any value is read, so the panel starts from the
    // current stored settings.
    config.reinit();

    String activationCode = getActivationCode();
    File licenseFile = config.licenseFile().getValueOrDefault();
    String licenseUrl = config.licenseServerUrl().getValueOrDefault();
    String licenseEmail = config.licenseServerEmail().getValueOrDefault();

    // The stored preference maps as follows: null gives ACTIVATION_CODE, 0 gives LICENSE_FILE, 1
    // gives LICENSE_SERVER, and any other value, for example 2, falls back to ACTIVATION_CODE.
    Integer modeValue = config.preferredLicense().getValueOrDefault();

    JRebelLicenseActivationPanel.Mode mode;
    if (modeValue == null) {
      mode = JRebelLicenseActivationPanel.Mode.ACTIVATION_CODE;
    } else {
      switch (modeValue) {
        case 0 :
          mode = JRebelLicenseActivationPanel.Mode.LICENSE_FILE;
          break;
        case 1 :
          mode = JRebelLicenseActivationPanel.Mode.LICENSE_SERVER;
          break;
        default:
          mode = JRebelLicenseActivationPanel.Mode.ACTIVATION_CODE;
          break;
      }
    }

    return new JRebelLicenseActivationPanel.Data(mode, activationCode, licenseFile, licenseUrl, licenseEmail,
        config.passProxySettings().getValueOrDefault());
  }

  private String getActivationCode() {
    // The stored token bytes are shown Base64-encoded as the activation code, and a missing entry
    // yields an empty string.
    byte[] authToken = PreferencesWrapper.getInstance().getPrefs().getBytes("jr_authentication_token");
    return authToken == null ? "" : Base64.encodeBase64String(authToken);
  }

  @NotNull
  private LicensingStatus activateForFile(JRebelLicenseActivationPanel.Data data) throws Licensing.ActivationException {
    return getLicensing().activateLicenseFile(data.getLicenseFile());
  }

  private LicensingStatus activateForPasted(JRebelLicenseActivationPanel.Data data) throws Licensing.ActivationException {
    return getLicensing().activateLicenseToken(data.getActivationCodeText(), null);
  }

  private LicensingStatus activateForLicenseServer(JRebelLicenseActivationPanel.Data data) throws Licensing.ActivationException {
    // License server activation reuses token activation, with the server address in place of the
    // token and the email as the second argument.
    return getLicensing().activateLicenseToken(data.getLicenseServerAddress(), data.getEmail());
  }

  private JRebelLicensing getLicensing() {
    return JRebelLicensing.getInstance();
  }

  @Override
  public boolean isTrialRegistrationAvailable() {
    return getLicensing().isTrialRegistrationAvailable();
  }

  /**
   * The standalone program offers no configuration view, so this button does nothing.
   */
  @Override
  public void onJRebelConfigurationButtonClick() {

  }

  @Override
  public IDEContextType getIDEContext() {
    return IDEContextType.STANDALONE;
  }
}
