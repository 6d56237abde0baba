/*
 * Swing form for activating a license in one of three modes: an activation code, a license file on
 * disk, or a license server address with an optional email. The constructor asks the Controller
 * for initial Data and copies it into the fields. It then attaches document listeners, so every
 * later edit re-runs updateButtons. updateButtons validates the current form through fillData and
 * relabels and enables the host's default action. When that action fires, the panel shows an
 * in-progress message and hands a fresh Data snapshot to the controller. Radio buttons switch
 * which input group is enabled through updateActiveSection.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.util.Locale;

import javax.swing.Box;
import javax.swing.Box.Filler;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;

import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.ide.common.ui.EmailFormFieldVerifier;
import org.zeroturnaround.jrebel.ide.common.ui.UiColor;
import org.zeroturnaround.jrebel.ide.common.ui.WatermarkTextField;
import org.zeroturnaround.jrebel.ide.common.utils.Assertions;
import org.zeroturnaround.jrebel.ide.common.utils.LicenseUtils;
import org.zeroturnaround.jrebel.ide.common.utils.ObjectUtils;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

/**
 * Implements DocumentListener so that typing in any of the four text inputs re-validates the form
 * and refreshes the host's buttons.
 */
public class JRebelLicenseActivationPanel extends AbstractActivationPanel implements DocumentListener {

  private static final long serialVersionUID = -6630273551065963102L;
  /**
   * Shared by all panels; used only in updateButtons, and only for the email field in server mode.
   */
  private static final EmailFormFieldVerifier emailVerifier = new EmailFormFieldVerifier();

  /**
   * Which of the three radio buttons is selected; fillData maps the selection to a Mode and
   * fillFromData maps a Mode back to a selection.
   */
  public enum Mode {
    ACTIVATION_CODE,
    LICENSE_FILE,
    LICENSE_SERVER,
  }

  /**
   * Immutable snapshot of the form's values passed to and from the Controller; only mode is
   * required, every other value may be null.
   */
  public static class Data {

    private final Mode mode;
    private final String activationCodeText;
    private final File licenseFile;
    private final String licenseServerAddress;
    private final String email;
    private final boolean useIDEProxySettings;

    public Mode getMode() {
      return mode;
    }
    
    /**
     * The String getters turn a stored null into an empty string, so callers can test isEmpty()
     * without a null check; getLicenseFile can still return null.
     */
    public String getActivationCodeText() {
      return ObjectUtils.notNullable(activationCodeText, "");
    }
    
    public File getLicenseFile() {
      return licenseFile;
    }
    
    public String getLicenseServerAddress() {
      return ObjectUtils.notNullable(licenseServerAddress, "");
    }
    
    public String getEmail() {
      return ObjectUtils.notNullable(email, "");
    }

    public boolean isUseIDEProxySettings() {
      return useIDEProxySettings;
    }

    /**
     * Rejects a null mode through Assertions; the other arguments are stored as given, null
     * included.
     */
    public Data(Mode mode, String activationCodeText, File licenseFile, String licenseServerAddress, String email, boolean useIDEProxySettings) {
      Assertions.assertNotNull("Mode must not be null", mode);
      this.mode = mode;
      this.activationCodeText = activationCodeText;
      this.licenseFile = licenseFile;
      this.licenseServerAddress = licenseServerAddress;
      this.email = email;
      this.useIDEProxySettings = useIDEProxySettings;
    }
    
    /**
     * Masks a value for logging so only its length shows, e.g. "abc" gives "<Presented 3
     * char(s)>", while null and "" give distinct markers.
     */
    private String sensitive(String text) {
      if (text == null) {
        return "<null>";
      } else if (text.isEmpty()) {
        return "<empty>";
      } else {
        return "<Presented " + text.length() + " char(s)>";
      }
    }

    /**
     * Masks the activation code and email through sensitive, but prints the license file path and
     * server address as they are.
     */
    @Override
    public String toString() {
      return "Data[mode=" + mode + "," 
          + "activationCodeText=" + sensitive(activationCodeText) + ","
          + "licenseFile=" + licenseFile + ","
          + "licenseServerAddress=" + licenseServerAddress + ","
          + "email=" + sensitive(email) + ","
          + "useIDEProxySettings=" + useIDEProxySettings + ']';
    }
    
  }

  /**
   * Callbacks the panel depends on. getInitialData is called once, in the constructor, and must
   * not return null. getIDEContext decides whether the proxy checkbox is shown.
   * onButtonActivate_async gets the panel and a Data snapshot built when the activate action
   * fires.
   */
  public interface Controller {
    void onButtonCancel(JRebelLicenseActivationPanel panel);
    void onButtonActivate_async(JRebelLicenseActivationPanel panel, Data data);
    Data getInitialData();
    IDEContextType getIDEContext();
  }

  /**
   * Kept as one field so updateButtons can bind the same listener to the default action under
   * either of its two labels.
   */
  private final ActionListener activateJRebelButtonListener = new ActionListener() {

    @Override
    public void actionPerformed(ActionEvent evt) {
      buttonActivateJRebelActionPerformed(evt);
    }
  };

  private final Controller controller;
  /**
   * Read again by updateButtons on every call to choose the default action's label; it is not
   * refreshed after construction.
   */
  private final LicensingStatus licensingStatus;

  /**
   * Order matters: components must exist before fillFromData writes to them, and listeners are
   * added only afterwards.
   */
  public JRebelLicenseActivationPanel(Controller controller, LicensingStatus licensingStatus, ActivationButtonActions buttonActions) {
    super(buttonActions);
    setName(getClass().getSimpleName());
    Assertions.assertNotNull("Controller must not be null", controller);
    Data initialData = controller.getInitialData();
    Assertions.assertNotNull("Data must not be null", initialData);
    this.controller = controller;
    this.licensingStatus = licensingStatus;
    initComponents();
    // Replaces the "Error message" text set in initComponents with blank text, so the label still
    // takes up a line before any message arrives.
    labelError.setText("   ");
    textFieldEmail.setVisible(true);
    fillFromData(initialData, licensingStatus);
    // Added after fillFromData, so the setText calls made while filling the form do not fire
    // updateButtons.
    textActivationCode.getDocument().addDocumentListener(this);
    textFieldEmail.getDocument().addDocumentListener(this);
    textFieldLicenseServerAddress.getDocument().addDocumentListener(this);
    textFilePath.getDocument().addDocumentListener(this);
    
    // Hides the proxy option when the context is STANDALONE; in any other context it is shown and
    // enabled only in server mode.
    checkBoxUseIDEProxySettings.setVisible(controller.getIDEContext() != IDEContextType.STANDALONE);
  }

  /**
   * Re-applies the enabled state of the input groups each time the host shows the panel.
   */
  @Override
  public void onPanelDisplayed() {
    super.onPanelDisplayed();
    updateActiveSection(true);
  }

  @Override
  protected JLabel getMessageLabel() {
    return labelError;
  }

  /**
   * A status-specific title set by fillFromData can remain after the message is cleared, so the
   * default title is restored here.
   */
  @Override
  public void clearMessage() {
    super.clearMessage();
    updateTitle();
  }

  /**
   * Sets the title and message from the licensing status first, then copies the Data values into
   * the fields and selects the matching radio button.
   */
  private void fillFromData(Data initialData, LicensingStatus licensingStatus) {
    try {
      updateTitle();
      // Checked in priority order: a pending activation status wins, then a valid paid license,
      // then an expired license, then loading; otherwise the message line is left blank.
      if (licensingStatus.hasActivationStatus()) {
        showMessage(new ActivationPanelMessage(licensingStatus));
      } else if (LicenseUtils.isValidNonTrial(licensingStatus)) {
        labelTitle.setText("JRebel activated");
        if (licensingStatus.license.getValidUntil() != null) {
          labelError.setForeground(SwingUtils.getDefaultJLabelTextColor());
          // %1$tB, %1$te and %1$tY all read the same date argument and give the full month name,
          // the unpadded day and the four-digit year; Locale.ENGLISH keeps the month name in
          // English on any machine.
          labelError.setText(String.format(Locale.ENGLISH, "Your JRebel license expires on %1$tB %1$te, %1$tY.", licensingStatus.license.getValidUntil()));
        }
      } else if (LicenseUtils.isExpiredNonTrial(licensingStatus) || LicenseUtils.isExpiredTrial(licensingStatus)) {
        labelTitle.setText("JRebel has expired");
        labelError.setForeground(SwingUtils.getDefaultJLabelTextColor());
        labelError.setText(Messages.wrapHtml(Messages.getLicenseExpiredMessage(licensingStatus), false));
      } else if(licensingStatus.isLoading()) {
        showMessage(new ActivationPanelMessage(licensingStatus.error, ActivationPanelMessage.Type.IN_PROGRESS));
      } else {
        labelError.setText(" ");
      }
      
      textActivationCode.setText(initialData.getActivationCodeText());
      // A null license file becomes an empty path field, which getLicenseFileField reads back as
      // null.
      textFilePath.setText(initialData.getLicenseFile() == null? "": initialData.getLicenseFile().getAbsolutePath());
      textFieldLicenseServerAddress.setText(initialData.getLicenseServerAddress());
      textFieldEmail.setText(initialData.getEmail());
      checkBoxUseIDEProxySettings.setSelected(initialData.isUseIDEProxySettings());
  
      // The constructor of Data rejects a null mode, and each of the three Mode values selects its
      // own radio button, so after this switch exactly one radio is selected.
      switch (initialData.getMode()) {
        case ACTIVATION_CODE:
          radioActivationCode.setSelected(true);
          break;
  
        case LICENSE_FILE:
          radioLicenseFile.setSelected(true);
          break;
  
        case LICENSE_SERVER:
          radioLicenseServerAddress.setSelected(true);
          break;
  
        default:
          break;
      }
    } finally {
      // Runs even if filling throws, so the field groups never stay in their construction-time
      // enabled state.
      updateActiveSection(true);
    }
  }

  /**
   * Chooses the title from LicenseUtils' preferred-source checks rather than from the
   * licensingStatus field.
   */
  private void updateTitle() {
    if (LicenseUtils.isPreferredLicenseServer() || LicenseUtils.isPreferredMyJRebel()) {
      labelTitle.setText("JRebel is activated");
    } else {
      labelTitle.setText("Choose the option below to activate your JRebel license.");
    }
  }

  /**
   * A path that is empty or only whitespace gives null; otherwise the untrimmed text becomes the
   * File, so surrounding spaces stay part of the path.
   */
  private File getLicenseFileField() {
    String text = textFilePath.getText();
    if (text.isEmpty() || text.trim().isEmpty()) {
      return null;
    }
    return new File(text);
  }

  /**
   * Reads the form into a new Data on each call. Server address and email are trimmed; the
   * activation code and file path are not. The Error branch is reached only if no radio is
   * selected.
   */
  private Data fillData() {
    Mode curMode = Mode.ACTIVATION_CODE;
    if (radioActivationCode.isSelected()) {
      curMode = Mode.ACTIVATION_CODE;
    } else if (radioLicenseFile.isSelected()) {
      curMode = Mode.LICENSE_FILE;
    } else if (radioLicenseServerAddress.isSelected()) {
      curMode = Mode.LICENSE_SERVER;
    } else {
      throw new Error("Unexpected mode, call developer");
    }
    return new Data(
        curMode, textActivationCode.getText(), getLicenseFileField(),
        textFieldLicenseServerAddress.getText().trim(), textFieldEmail.getText().trim(),
        checkBoxUseIDEProxySettings.isSelected());
  }

  /** Builds the form's components and lays them out. */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        // Rows of panelContent's grid: 0 title, 1 message, 2–3 activation code, 4–5 license file,
        // 6–8 server address and email, 9 proxy checkbox, 10 bottom spacing. Radios sit in column
        // 1 and inputs in column 2, so the inputs are indented under their radio.
        buttonGroup1 = new ButtonGroup();
        panelContent = new JPanel();
        labelTitle = new JLabel();
        labelError = new JLabel();
        radioActivationCode = new JRadioButton();
        jScrollPane1 = new JScrollPane();
        textActivationCode = new JTextArea();
        radioLicenseFile = new JRadioButton();
        checkBoxUseIDEProxySettings = new JCheckBox();
        // Fixed 40-pixel-high strut, added in row 10 below the checkbox to leave a gap at the
        // bottom.
        filler3 = new Box.Filler(new Dimension(0, 40), new Dimension(0, 40), new Dimension(32767, 40));
        // filler5 and filler1 are 20-pixel-wide struts in row 0 that fix the widths of columns 0
        // and 1: column 0 is the left margin and column 1 the indent of the inputs.
        filler5 = new Box.Filler(new Dimension(20, 0), new Dimension(20, 0), new Dimension(20, 32767));
        panelRadioButtonLicenseServer = new JPanel();
        radioLicenseServerAddress = new JRadioButton();
        labelLicenseServerLink = new JLabel();
        filler1 = new Box.Filler(new Dimension(20, 0), new Dimension(20, 0), new Dimension(20, 32767));
        panelFilePath = new JPanel();
        textFilePath = new JTextField();
        buttonBrowseLicenseFile = new JButton();
        filler2 = new Box.Filler(new Dimension(0, 0), new Dimension(0, 0), new Dimension(32767, 32767));
        filler4 = new Box.Filler(new Dimension(0, 0), new Dimension(0, 0), new Dimension(32767, 0));
        filler6 = new Box.Filler(new Dimension(0, 0), new Dimension(0, 0), new Dimension(32767, 0));
        filler7 = new Box.Filler(new Dimension(0, 0), new Dimension(0, 0), new Dimension(32767, 0));
        filler8 = new Box.Filler(new Dimension(0, 0), new Dimension(0, 0), new Dimension(32767, 0));
        filler9 = new Box.Filler(new Dimension(0, 0), new Dimension(0, 0), new Dimension(32767, 0));
        jPanel1 = new JPanel();
        textFieldLicenseServerAddress = new WatermarkTextField();
        jPanel2 = new JPanel();
        textFieldEmail = new WatermarkTextField();

        setBorder(null);

        panelContent.setBorder(null);
        panelContent.setMaximumSize(new Dimension(500, 500));
        panelContent.setLayout(new GridBagLayout());

        labelTitle.setFont(new Font("Lucida Grande", 1, 13));
        labelTitle.setText("JRebel activation");
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(10, 0, 0, 0);
        panelContent.add(labelTitle, gridBagConstraints);

        labelError.setForeground(UiColor.MESSAGE_COLOR_ERROR);
        labelError.setText("Error message");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(10, 0, 10, 0);
        panelContent.add(labelError, gridBagConstraints);

        // Putting the three radios in one ButtonGroup makes selecting one clear the others, which
        // fillData and updateActiveSection rely on.
        buttonGroup1.add(radioActivationCode);
        radioActivationCode.setText("Activation code");
        radioActivationCode.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                radioActivationCodeActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 0, 5, 0);
        panelContent.add(radioActivationCode, gridBagConstraints);

        // Fixed 128-pixel height keeps the code area a multi-line box even when empty; line
        // wrapping lets a long pasted code wrap instead of scrolling sideways.
        jScrollPane1.setMinimumSize(new Dimension(25, 128));
        jScrollPane1.setPreferredSize(new Dimension(238, 128));

        textActivationCode.setColumns(20);
        textActivationCode.setLineWrap(true);
        jScrollPane1.setViewportView(textActivationCode);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 0, 10, 0);
        panelContent.add(jScrollPane1, gridBagConstraints);

        buttonGroup1.add(radioLicenseFile);
        radioLicenseFile.setText("License file from the hard drive (jrebel.lic)");
        radioLicenseFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                radioLicenseFileActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        panelContent.add(radioLicenseFile, gridBagConstraints);

        checkBoxUseIDEProxySettings.setText("Use IDE proxy settings");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 9;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        panelContent.add(checkBoxUseIDEProxySettings, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 10;
        panelContent.add(filler3, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        panelContent.add(filler5, gridBagConstraints);

        panelRadioButtonLicenseServer.setBorder(null);
        panelRadioButtonLicenseServer.setLayout(new BorderLayout());

        // Radio and link label share a BorderLayout panel so the link text reads as the rest of
        // the radio's label, "Connect to License Server".
        buttonGroup1.add(radioLicenseServerAddress);
        radioLicenseServerAddress.setText("Connect to");
        radioLicenseServerAddress.setVerticalTextPosition(SwingConstants.BOTTOM);
        radioLicenseServerAddress.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                radioLicenseServerAddressActionPerformed(evt);
            }
        });
        panelRadioButtonLicenseServer.add(radioLicenseServerAddress, BorderLayout.WEST);

        // HTML anchor markup only styles the text as a link; the label does nothing on its own
        // until labelLicenseServerLinkMouseClicked is called by the mouse listener.
        labelLicenseServerLink.setText("<html>&nbsp;<a href=\"#\">License Server</a></html>");
        labelLicenseServerLink.setCursor(new Cursor(Cursor.HAND_CURSOR));
        labelLicenseServerLink.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                labelLicenseServerLinkMouseClicked(evt);
            }
        });
        panelRadioButtonLicenseServer.add(labelLicenseServerLink, BorderLayout.CENTER);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 0, 5, 0);
        panelContent.add(panelRadioButtonLicenseServer, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        panelContent.add(filler1, gridBagConstraints);

        buttonBrowseLicenseFile.setToolTipText("Find license file");
        buttonBrowseLicenseFile.setLabel("Browse");
        buttonBrowseLicenseFile.setVerticalAlignment(SwingConstants.TOP);
        buttonBrowseLicenseFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonBrowseLicenseFileActionPerformed(evt);
            }
        });

        // Path field fixed at 328 pixels with the Browse button right after it and no gap; both
        // are centered vertically.
        GroupLayout panelFilePathLayout = new GroupLayout(panelFilePath);
        panelFilePath.setLayout(panelFilePathLayout);
        panelFilePathLayout.setHorizontalGroup(
            panelFilePathLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(panelFilePathLayout.createSequentialGroup()
                .addComponent(textFilePath, GroupLayout.PREFERRED_SIZE, 328, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(buttonBrowseLicenseFile))
        );
        panelFilePathLayout.setVerticalGroup(
            panelFilePathLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(panelFilePathLayout.createParallelGroup(Alignment.CENTER)
                .addComponent(textFilePath, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(buttonBrowseLicenseFile))
        );

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 0, 10, 0);
        panelContent.add(panelFilePath, gridBagConstraints);

        // The large weights on column 5 and row 10 send almost all extra space to this empty cell,
        // so the form stays at its preferred size in the top-left corner.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 5;
        gridBagConstraints.gridy = 10;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 10000.0;
        gridBagConstraints.weighty = 10000.0;
        gridBagConstraints.insets = new Insets(0, 16, 0, 0);
        panelContent.add(filler2, gridBagConstraints);

        // filler4, 6, 7, 8 and 9 give column 5 the same large horizontal weight in rows 7, 8, 3, 5
        // and 1, so widening the panel never stretches the inputs.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 5;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 10000.0;
        panelContent.add(filler4, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 5;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 10000.0;
        panelContent.add(filler6, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 5;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.weightx = 10000.0;
        panelContent.add(filler7, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 5;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 10000.0;
        panelContent.add(filler8, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 5;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 10000.0;
        panelContent.add(filler9, gridBagConstraints);

        jPanel1.setBorder(null);

        textFieldLicenseServerAddress.setToolTipText("");
        // The hint texts are shown by WatermarkTextField; they are not the field's value, so
        // getText stays empty until the user types.
        textFieldLicenseServerAddress.setHint(" Enter your JRebel Group URL");

        // Server address and email fields each sit in a GroupLayout panel pinned to a preferred
        // width of 401 pixels.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(Alignment.LEADING)
            .addComponent(textFieldLicenseServerAddress, GroupLayout.PREFERRED_SIZE, 401, GroupLayout.PREFERRED_SIZE)
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(Alignment.LEADING)
            .addComponent(textFieldLicenseServerAddress, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        );

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        panelContent.add(jPanel1, gridBagConstraints);

        jPanel2.setBorder(null);

        textFieldEmail.setHint(" Enter your email address");

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(Alignment.LEADING)
            .addComponent(textFieldEmail, GroupLayout.PREFERRED_SIZE, 401, GroupLayout.PREFERRED_SIZE)
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(Alignment.LEADING)
            .addComponent(textFieldEmail, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        );

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        panelContent.add(jPanel2, gridBagConstraints);

        // The outer layout shows panelContent at its preferred size, which is capped by its
        // 500×500 maximum.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addComponent(panelContent, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addComponent(panelContent, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        );
    }

  /**
   * The in-progress message is shown before the controller is called, and the Data snapshot holds
   * the field values as they were at the moment of the click.
   */
  private void buttonActivateJRebelActionPerformed(ActionEvent evt) {
    showMessage(new ActivationPanelMessage("Activating...", ActivationPanelMessage.Type.IN_PROGRESS));
    controller.onButtonActivate_async(this, fillData());
  }

  @Override
  protected void updateButtons() {
    Data formData = fillData();
    boolean dataValid = true;
    switch (formData.getMode()) {
      case ACTIVATION_CODE:
        // Reads the field directly; text made only of spaces counts as valid because the code is
        // not trimmed.
        dataValid = formData.activationCodeText != null && !formData.activationCodeText.isEmpty();
        break;

      case LICENSE_FILE:
        // isFile requires the path to exist and be a regular file, so a directory or a missing
        // file keeps the action disabled.
        dataValid = formData.getLicenseFile() != null && formData.getLicenseFile().isFile();
        break;

      case LICENSE_SERVER:
        // Any exception, including the bare one thrown for an empty address and
        // MalformedURLException from the URL constructor, marks the form invalid. An empty email
        // is allowed; a non-empty one must pass emailVerifier.
        try {
          if (formData.getLicenseServerAddress().isEmpty()) {
            throw new Exception();
          }
          new URL(formData.getLicenseServerAddress());
          if (! textFieldEmail.getText().isEmpty() && !emailVerifier.isValid(textFieldEmail.getText())) {
            throw new IllegalArgumentException("Wrong email");
          }
        } catch (Exception ex) {
          dataValid = false;
        }
        break;

      default:
        break;
    }
    
    // Display "Activate JRebel" for expired licenses
    boolean jrebelExpired = LicenseUtils.isValidNonTrial(licensingStatus);
    // A valid paid license, or either preferred-source flag from LicenseUtils, binds the listener
    // under the change-license label; otherwise the same listener is bound under the activate
    // label.
    if(jrebelExpired || LicenseUtils.isPreferredLicenseServer() || LicenseUtils.isPreferredMyJRebel()) {
      buttonActions.defaultAction.assignChangeLicense(activateJRebelButtonListener);
    } else {
      buttonActions.defaultAction.assignActivateJRebel(activateJRebelButtonListener);
    }
    
    // Enablement follows only the validation above; the label choice does not affect it.
    buttonActions.defaultAction.setEnabled(dataValid);

    // The close and alternative actions are hidden on every call, and the change event lets the
    // host redraw its buttons with the new state.
    buttonActions.closeAction.hide();
    buttonActions.alternativeAction.hide();
    buttonActions.fireButtonsChangedEvent();
  }

  /**
   * The three radio handlers do the same thing: re-enable the group for the new selection, then
   * re-validate, because the rule to check depends on the mode.
   */
  private void radioActivationCodeActionPerformed(ActionEvent evt) {
    updateActiveSection(true);
    updateButtons();
  }

  private void radioLicenseFileActionPerformed(ActionEvent evt) {
    updateActiveSection(true);
    updateButtons();
  }

  private void radioLicenseServerAddressActionPerformed(ActionEvent evt) {
    updateActiveSection(true);
    updateButtons();
  }

    /**
     * Opens the license server getting-started page in the system browser through WebLink.
     */
    private void labelLicenseServerLinkMouseClicked(MouseEvent evt) {
      WebLink.browse("http://docs.example/license-server/getting-started.html");
    }

    /**
     * Lists only directories, so the user can navigate, and files ending in .lic in any letter
     * case. A chosen file's absolute path is written into the path field, which fires the document
     * listener and re-validates.
     */
    private void buttonBrowseLicenseFileActionPerformed(ActionEvent evt) {
      JFileChooser chooser = new JFileChooser();
      chooser.setAcceptAllFileFilterUsed(false);
      chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      chooser.addChoosableFileFilter(new FileFilter() {
        @Override
        public boolean accept(File f) {
          if (f.isDirectory()) {
            return true;
          }
          return f.getName().toUpperCase(Locale.ENGLISH).endsWith(".LIC");
        }

        @Override
        public String getDescription() {
          return "JRebel license (*.lic)";
        }
            });
      if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
        File theFile = chooser.getSelectedFile();
        textFilePath.setText(theFile.getAbsolutePath());
      }
    }

  /**
   * Disables every input first, then enables only the selected mode's group; passing false leaves
   * every input disabled. revalidate and repaint make the new enabled states visible at once.
   */
  private void updateActiveSection(boolean enabled) {
    textActivationCode.setEnabled(false);
    textFilePath.setEnabled(false);
    buttonBrowseLicenseFile.setEnabled(false);
    textFieldLicenseServerAddress.setEnabled(false);
    textFieldEmail.setEnabled(false);
    checkBoxUseIDEProxySettings.setEnabled(false);
    if (enabled) {
      if (radioActivationCode.isSelected()) {
        textActivationCode.setEnabled(true);
      } else if (radioLicenseFile.isSelected()) {
        textFilePath.setEnabled(true);
        buttonBrowseLicenseFile.setEnabled(true);
      } else if (radioLicenseServerAddress.isSelected()) {
        textFieldLicenseServerAddress.setEnabled(true);
        textFieldEmail.setEnabled(true);
        checkBoxUseIDEProxySettings.setEnabled(true);
      }
    }
    revalidate();
    repaint();
  }

  /**
   * All three DocumentListener callbacks re-validate, so inserts, removals and attribute changes
   * in any watched field update the buttons.
   */
  @Override
  public void insertUpdate(DocumentEvent e) {
    updateButtons();
  }

  @Override
  public void removeUpdate(DocumentEvent e) {
    updateButtons();
  }

  @Override
  public void changedUpdate(DocumentEvent e) {
    updateButtons();
  }

  /**
   * Runs its updates through SwingUtils.safeSwingOperation. It sets the default action's enabled
   * state straight from state, without re-running the validation in updateButtons.
   */
  @Override
  public void setFormEnabled(final boolean state) {
    SwingUtils.safeSwingOperation(new Runnable() {
      @Override
      public void run() {
        updateActiveSection(state);
        buttonActions.defaultAction.setEnabled(state);
        buttonActions.fireButtonsChangedEvent();
      }
    });
  }

  /**
   * Components are created in initComponents, which the constructor calls before any other method
   * reads them.
   */
  private JButton buttonBrowseLicenseFile;
  private ButtonGroup buttonGroup1;
  private JCheckBox checkBoxUseIDEProxySettings;
  private Filler filler1;
  private Filler filler2;
  private Filler filler3;
  private Filler filler4;
  private Filler filler5;
  private Filler filler6;
  private Filler filler7;
  private Filler filler8;
  private Filler filler9;
  private JPanel jPanel1;
  private JPanel jPanel2;
  private JScrollPane jScrollPane1;
  private JLabel labelError;
  private JLabel labelLicenseServerLink;
  private JLabel labelTitle;
  private JPanel panelContent;
  private JPanel panelFilePath;
  private JPanel panelRadioButtonLicenseServer;
  private JRadioButton radioActivationCode;
  private JRadioButton radioLicenseFile;
  private JRadioButton radioLicenseServerAddress;
  private JTextArea textActivationCode;
  private WatermarkTextField textFieldEmail;
  private WatermarkTextField textFieldLicenseServerAddress;
  private JTextField textFilePath;
}
