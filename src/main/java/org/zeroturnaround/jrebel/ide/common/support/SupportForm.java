/*
 * Builds a Swing panel where the user writes a support-ticket description, enters an email and
 * chooses whether to attach log files. Construction lays out the components, pre-fills both fields
 * from SupportFormInfoProvider, lists the existing log files as clickable labels, and shows a
 * log-level notice when the agent does not log at trace. Keystrokes in the two fields drive the
 * host's Send button through FormValueChangeListener, and clear an earlier validation message once
 * its cause is gone. The host calls canSend before getData; canSend shows an error and records it
 * in lastError, which the key handlers then read.
 */
package org.zeroturnaround.jrebel.ide.common.support;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.config.LogLevel;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.ui.EmailFormFieldVerifier;
import org.zeroturnaround.jrebel.ide.common.ui.WatermarkTextField;
import org.zeroturnaround.jrebel.ide.common.utils.JHtmlLabel;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;

/**
 * Form for user input
 */
public class SupportForm extends JPanel implements JHtmlLabel.LinkListener {
  
  private static final long serialVersionUID = 8134892044199278205L;
  
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(SupportForm.class);
  
  /**
   * Used by both canSend and onEmailTextChange, so the rule that raises the email error is the
   * same one that clears it.
   */
  private final EmailFormFieldVerifier EMAIL_VERIFIER = new EmailFormFieldVerifier();
  
  /**
   * Callbacks into the dialog that hosts this panel: the form toggles the host's Send button, asks
   * it to close as cancelled, and asks it to open the advanced settings.
   */
  public interface FormValueChangeListener {
    public void updateSendButtonEnabled(boolean enabled);
    public void closeWindowWithCancel();
    public void openAdvancedSettings();
  }
  
  private final FormValueChangeListener listener;
  private final SupportFormInfoProvider infoProvider;
  /**
   * Snapshot of the provider's log files, taken once at construction; both the labels and getData
   * use this array, so the list does not change while the form is open.
   */
  private final File[] logFiles;
  /**
   * The validation error canSend last raised; null until the first failed send. Key handlers
   * compare against it so they clear only the message they are able to resolve.
   */
  private Error lastError;
  
  /**
   * The two reasons canSend can refuse a send, one per check.
   */
  private static enum Error {
    ERROR_EMAIL,
    NO_TEXT
  }
  
  /**
   * Creates new form SupportForm
   */
  public SupportForm(
      @NotNull SupportFormInfoProvider provider,
      @NotNull FormValueChangeListener listener
  ) {
    // Must run first, because it creates every component field that the following lines touch.
    initComponents();
    labelInfo.addLinkListener(this);
    labelError.addLinkListener(this);
    
    // listener is assigned before setupInputFields and onCommentTextChange run, since both lead to
    // updateOkButtonEnablement calling it.
    this.listener = listener;
    this.infoProvider = provider;
    // Cloned so that later changes to the provider's array cannot alter what this form lists or
    // sends.
    this.logFiles = infoProvider.getLogFiles().clone();
    setupInputFields();
    int rows = setupLogArea();
    // Sets the initial Send button state from the pre-filled comment and email, because no key
    // event has fired yet.
    onCommentTextChange();
    rows += setupInfoText();
    // Height grows 23 pixels per extra row. Three log files plus the two-row log-level notice give
    // 5 rows, so the height is 300 + 5 * 23 = 415 pixels.
    setMinimumSize(new Dimension(620, 300 + rows * 23));
    setPreferredSize(new Dimension(620, 300 + rows * 23));
  }
  
  /**
   * Shows the log-level notice unless the agent already logs at trace. Returns how many extra rows
   * it takes (2 when shown, 0 otherwise) for the constructor's size calculation.
   */
  private int setupInfoText() {
    String linkPart = "";
    // The link to raise the level is offered only when the configured level is not TRACE; in any
    // other case the notice still names the level but has no link.
    if (!LogLevel.TRACE.equals(JRebelConfiguration.getDefault().logLevel().getValueOrDefault())) {
      linkPart = "Consider <a href=\"#openAdvanced\">enabling trace level log</a> to provide our engineers with more data. Reproduce the issue to generate new logs.";
    }
    
    // Compared case-insensitively against the lowercase name the provider returns, so any level
    // other than trace, including off or unknown, shows the notice.
    if (!infoProvider.getCurrentJRebelLogLevel().equalsIgnoreCase("trace")) {
      showInfo(String.format(
          "<html>JRebel agent log level is currently set to <b>%s</b>. %s</html>",
          infoProvider.getCurrentJRebelLogLevel(), linkPart),
          infoProvider.getTooltipHowToChangeLogLevel(),
          true
          );
      return 2;
    } else {
      showInfo(null, null, false);
      return 0;
    }
  }
  
  /**
   * Fills the four log labels from logFiles, hides the unused ones and returns the number of
   * files, which the constructor counts as extra rows. With no files, the Add logs box is
   * unchecked and disabled so that getData sends none. The base provider yields at most four
   * files, one per label.
   */
  private int setupLogArea() {
    // Both message panels start hidden; setupInfoText and canSend reveal them later.
    panelInfo.setVisible(false);
    panelError.setVisible(false);
    final JLabel[] labels = new JLabel[]{labelLog1, labelLog2, labelLog3, labelLog4};
    checkBoxAddLogs.setSelected(logFiles.length != 0);
    checkBoxAddLogs.setEnabled(logFiles.length != 0);
    if(logFiles.length == 0) {
      for (JLabel l : labels) {
        l.setVisible(false);
      }
    } else {
      int i;
      for (i = 0; i < logFiles.length; i++) {
        // Captured as a final local so each click handler opens its own file instead of reading
        // the loop index after the loop ends.
        final File theFile = logFiles[i];
        // The file name is HTML-escaped because the label renders HTML. The empty link only gives
        // the name link styling; the click itself is handled by the mouse listener.
        labels[i].setText("<html><a href=\"\">" + StringEscapeUtils.escapeHtml3(theFile.getName()) + "</a> ("+ infoProvider.getHumanReadableSize(logFiles[i]) +")</html>");
        labels[i].setToolTipText(theFile.getAbsolutePath());
        labels[i].addMouseListener(new MouseAdapter(){
          @Override
          public void mouseClicked(MouseEvent e) {
            // Opening needs both desktop support and the OPEN action, and if either is missing the
            // click does nothing. A failed open is logged and not shown to the user.
            if(java.awt.Desktop.isDesktopSupported()) {
              Desktop desk = java.awt.Desktop.getDesktop();
              if(desk.isSupported(java.awt.Desktop.Action.OPEN) ){
                try {
                  desk.open(theFile);
                } catch (Exception ex) {
                  log.error("Can't open file " + theFile, ex);
                }
              }
            }
          }
        });
      }
      // Continues from the first unused label, so labels beyond the last file stay hidden; with
      // two files, labels 3 and 4 are hidden.
      for (; i < labels.length; i++) {
        labels[i].setVisible(false);
      }
    }
    return logFiles.length;
  }
  
  @Override
  public void onLinkActivated(@NotNull JHtmlLabel source, @NotNull String link) {
    // Only the trace-level link from setupInfoText is handled; any other link, including one in
    // the error label, is ignored.
    if ("#openAdvanced".equals(link)) {
      // The text is stored statically before closing, so a form opened later pre-fills it through
      // getCommentText and getEmail.
      SupportFormInfoProvider.storeComment(editorComment.getText());
      SupportFormInfoProvider.storeEmail(textEmail.getText());
      // The form is closed as cancelled first, and only then are the settings opened.
      listener.closeWindowWithCancel();
      listener.openAdvancedSettings();
    }
  }
  
  /**
   * Sets the info label and its panel's visibility inside a Runnable passed to
   * SwingUtils.safeSwingOperation. A null text hides the panel and resets the label to its
   * placeholder whatever showPanel says; otherwise the panel's visibility follows showPanel.
   */
  private void showInfo(
      @Nullable final String text,
      @Nullable final String toolTip,
      final boolean showPanel
      ) {
    SwingUtils.safeSwingOperation(new Runnable() {
      @Override
      public void run() {
        if (text == null) {
          panelInfo.setVisible(false);
          labelInfo.setText("...");
          labelInfo.setToolTipText(null);
        }
        else {
          labelInfo.setText(text);
          labelInfo.setToolTipText(toolTip);
          panelInfo.setVisible(showPanel);
        }
      }
    });
  }
  
  /**
   * Same contract as showInfo, applied to the error panel and label.
   */
  private void showError(
      @Nullable final String text,
      @Nullable final String toolTip,
      final boolean showPanel
      ) {
    SwingUtils.safeSwingOperation(new Runnable() {
      @Override
      public void run() {
        if (text == null) {
          panelError.setVisible(false);
          labelError.setText("...");
          labelError.setToolTipText(null);
        }
        else {
          labelError.setText(text);
          labelError.setToolTipText(toolTip);
          panelError.setVisible(showPanel);
        }
      }
    });
  }
  
  /**
   * Document that ignores inserts which would exceed the length limit.
   */
  private static class JTextFieldLimit extends PlainDocument {
    private static final long serialVersionUID = 5369268935407208103L;
    
    /**
     * Maximum document length in characters, taken from the provider's limits.
     */
    private final int limit;
    
    JTextFieldLimit(final int limit) {
      this.limit = limit;
    }
    
    @Override
    public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
      // Null inserts are dropped without error.
      if (str == null) {
        return;
      }
      
      // An insert that would exceed the limit is rejected whole, not truncated: with a limit of
      // 100 and 98 characters present, pasting 5 characters inserts nothing. Removals are never
      // limited.
      if ((getLength() + str.length()) <= limit) {
        super.insertString(offset, str, attr);
      }
    }
  }
  
  private void setupInputFields() {
    
    // The limiting document is installed before setText, so the pre-filled text is subject to the
    // limit too.
    editorComment.setDocument(new JTextFieldLimit(infoProvider.getMaxCommentLength()));
    editorComment.setText(infoProvider.getCommentText());
    // Validation runs on key release, when the document already holds the new character.
    editorComment.addKeyListener(new KeyAdapter(){
      
      @Override
      public void keyReleased(KeyEvent e) {
        onCommentTextChange();
      }
    });
    
    // Null makes the text area inherit the container's traversal keys, so Tab moves focus to the
    // next field instead of typing a tab character.
    editorComment.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
    editorComment.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);

    textEmail.setDocument(new JTextFieldLimit(infoProvider.getMaxEmailLength()));
    textEmail.setText(infoProvider.getEmail());
    textEmail.addKeyListener(new KeyAdapter(){
      
      @Override
      public void keyReleased(KeyEvent e) {
        onEmailTextChange();
      }
    });
  }

  private void resetError() {
    showError(null, null, false);
  }
  
  /**
   * Updates Send first, then clears the error only if it was the email error and the address now
   * passes the verifier. A description error stays until the description is fixed.
   */
  private void onEmailTextChange() {
    updateOkButtonEnablement();
    if (
         lastError == Error.ERROR_EMAIL && 
         EMAIL_VERIFIER.isValid(textEmail.getText())
    ){
     resetError();
    }
  }
  
  /**
   * Mirror of onEmailTextChange for the description: any non-blank text clears a pending NO_TEXT
   * error.
   */
  private void onCommentTextChange() {
    if (
        lastError == Error.NO_TEXT &&
        !editorComment.getText().trim().isEmpty()
    ) {
      resetError();
    }
    updateOkButtonEnablement();
  }
  
  /**
   * Send is enabled when both fields hold non-blank text. The email format is not checked here, so
   * canSend can still refuse an enabled Send.
   */
  private void updateOkButtonEnablement() {
    listener.updateSendButtonEnabled(
        !textEmail.getText().trim().isEmpty() &&
        !editorComment.getText().trim().isEmpty()
        );
  }
  
  /**
   * Returns trimmed field values. The attached files are the form's log snapshot when Add logs is
   * checked and an empty array otherwise. getData validates nothing itself, so call canSend first.
   */
  public SupportFormData getData() {
    return new SupportFormData(
        editorComment.getText().trim(),
        textEmail.getText().trim(),
        checkBoxAddLogs.isSelected() ? logFiles : new File[0]
        );
  }
  
  /**
   * Checks the email format before the description, so only the first failure is shown and
   * recorded in lastError. For example, a bad email with an empty description reports only the
   * email. Returns true when both checks pass.
   */
  public boolean canSend() {
    if (!EMAIL_VERIFIER.isValid(textEmail.getText().trim())) {
      showError("Invalid email address.", "Email address must have valid format", true);
      lastError = Error.ERROR_EMAIL;
      return false;
    }
    if (editorComment.getText().trim().isEmpty()) {
      showError("Please provide a description.", "You can't make a ticket without description", true);
      lastError = Error.NO_TEXT;
      return false;
    }
    return true;
  }
  
  /**
   * Makes the error panel visible again with whatever text it last held; it sets no text itself.
   */
  public void triggerInvalidOkPressed() {
    panelError.setVisible(true);
  }

  /**
   * This method is called from within the constructor to initialize the form.
   */
  private void initComponents() {
    // Lays out a GridBagLayout whose rows are: 0 top margin, 1 title, 2 error panel, 3
    // introduction, 4 info panel, 5-6 description, 7 email, 8 Add logs with the log list, 9 a
    // filler. Columns 0 and 5 hold margin fillers, columns 1-2 the captions and columns 3-4 the
    // inputs.
    java.awt.GridBagConstraints gridBagConstraints;

    labelTitle = new javax.swing.JLabel();
    labelComment = new javax.swing.JLabel();
    jLabel4 = new javax.swing.JLabel();
    checkBoxAddLogs = new javax.swing.JCheckBox();
    textEmail = new WatermarkTextField();
    labelTitleText = new javax.swing.JLabel();
    jScrollPane1 = new javax.swing.JScrollPane();
    editorComment = new javax.swing.JTextArea();
    panelInfo = new javax.swing.JPanel();
    labelInfo = new JHtmlLabel();
    // Fixed 16-pixel left margin. filler4 is the matching right margin, and filler3 is a 16-pixel
    // top margin.
    filler1 = new javax.swing.Box.Filler(new java.awt.Dimension(16, 0), new java.awt.Dimension(16, 0), new java.awt.Dimension(16, 32767));
    filler3 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 16), new java.awt.Dimension(0, 16), new java.awt.Dimension(32767, 16));
    filler4 = new javax.swing.Box.Filler(new java.awt.Dimension(16, 0), new java.awt.Dimension(16, 0), new java.awt.Dimension(16, 32767));
    panelError = new javax.swing.JPanel();
    labelError = new JHtmlLabel();
    panelLogFiles = new javax.swing.JPanel();
    labelLog1 = new javax.swing.JLabel();
    labelLog2 = new javax.swing.JLabel();
    labelLog3 = new javax.swing.JLabel();
    labelLog4 = new javax.swing.JLabel();
    filler5 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 0), new java.awt.Dimension(0, 0), new java.awt.Dimension(0, 32767));

    setLayout(new java.awt.GridBagLayout());

    // Font style 1 is bold; the other labels use style 0, which is plain.
    labelTitle.setFont(new java.awt.Font("Dialog", 1, 18));
    labelTitle.setText("Submit a Support Ticket");
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.gridwidth = 4;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
    add(labelTitle, gridBagConstraints);

    labelComment.setFont(new java.awt.Font("Dialog", 0, 12));
    labelComment.setText("Description");
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 5;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.ipadx = 16;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new java.awt.Insets(16, 0, 0, 0);
    add(labelComment, gridBagConstraints);

    jLabel4.setFont(new java.awt.Font("Dialog", 0, 12));
    jLabel4.setText("Your email");
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 7;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.ipadx = 12;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new java.awt.Insets(0, 0, 16, 0);
    add(jLabel4, gridBagConstraints);

    checkBoxAddLogs.setFont(new java.awt.Font("Dialog", 0, 12));
    checkBoxAddLogs.setText("Add logs");
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 8;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 10);
    add(checkBoxAddLogs, gridBagConstraints);

    textEmail.setBorder(javax.swing.BorderFactory.createEtchedBorder());
    textEmail.setHint("Enter your email");
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 3;
    gridBagConstraints.gridy = 7;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.ipadx = 304;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new java.awt.Insets(0, 0, 16, 0);
    add(textEmail, gridBagConstraints);

    labelTitleText.setFont(new java.awt.Font("Dialog", 0, 12));
    labelTitleText.setText("<html>Describe your problem for JRebel support. Provide details on what you were working on, how the issue occurred and what you expected to happen.</html>");
    labelTitleText.setToolTipText("");
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 3;
    gridBagConstraints.gridwidth = 4;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.ipadx = 439;
    gridBagConstraints.ipady = 7;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new java.awt.Insets(6, 0, 0, 0);
    add(labelTitleText, gridBagConstraints);

    editorComment.setColumns(20);
    editorComment.setLineWrap(true);
    editorComment.setRows(5);
    jScrollPane1.setViewportView(editorComment);

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 3;
    gridBagConstraints.gridy = 5;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.gridheight = 2;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.ipadx = 386;
    gridBagConstraints.ipady = 110;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
    // The description area is the only component with horizontal weight, so it takes any extra
    // width.
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(16, 0, 16, 0);
    add(jScrollPane1, gridBagConstraints);

    panelInfo.setLayout(new java.awt.BorderLayout());

    labelInfo.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/zeroturnaround/jrebel/ide/common/icons/jr_info_18x18.png"))); // NOI18N
    labelInfo.setText("<html>...</html>");
    labelInfo.setIconTextGap(10);
    panelInfo.add(labelInfo, java.awt.BorderLayout.CENTER);

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 4;
    gridBagConstraints.gridwidth = 4;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.ipadx = 310;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new java.awt.Insets(5, 0, 5, 0);
    add(panelInfo, gridBagConstraints);

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    add(filler1, gridBagConstraints);

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    add(filler3, gridBagConstraints);

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 5;
    gridBagConstraints.gridy = 0;
    add(filler4, gridBagConstraints);

    panelError.setLayout(new java.awt.BorderLayout());

    labelError.setForeground(new java.awt.Color(255, 102, 102));
    labelError.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/zeroturnaround/jrebel/ide/common/icons/message-error18.png"))); // NOI18N
    labelError.setText("<html>...</html>");
    panelError.add(labelError, java.awt.BorderLayout.CENTER);

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.gridwidth = 4;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.insets = new java.awt.Insets(10, 0, 0, 0);
    add(panelError, gridBagConstraints);

    // Zero rows with one column lets the list grow downward, with 5 pixels between labels.
    panelLogFiles.setLayout(new java.awt.GridLayout(0, 1, 0, 5));

    labelLog1.setText("...");
    labelLog1.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
    labelLog1.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
    panelLogFiles.add(labelLog1);

    labelLog2.setText("...");
    labelLog2.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
    labelLog2.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
    panelLogFiles.add(labelLog2);

    labelLog3.setText("...");
    labelLog3.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
    labelLog3.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
    panelLogFiles.add(labelLog3);

    labelLog4.setText("...");
    labelLog4.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
    labelLog4.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
    panelLogFiles.add(labelLog4);

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 3;
    gridBagConstraints.gridy = 8;
    gridBagConstraints.gridwidth = 2;
    // -1 is GridBagConstraints.RELATIVE.
    gridBagConstraints.gridheight = -1;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new java.awt.Insets(6, 0, 0, 0);
    add(panelLogFiles, gridBagConstraints);

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 9;
    // The only vertical weight sits on this empty bottom row, so extra height collects below the
    // form instead of stretching its fields.
    gridBagConstraints.weighty = 1.0;
    add(filler5, gridBagConstraints);
  }

  // Variables declaration
  private javax.swing.JCheckBox checkBoxAddLogs;
  private javax.swing.JTextArea editorComment;
  private javax.swing.Box.Filler filler1;
  private javax.swing.Box.Filler filler3;
  private javax.swing.Box.Filler filler4;
  private javax.swing.Box.Filler filler5;
  private javax.swing.JLabel jLabel4;
  private javax.swing.JScrollPane jScrollPane1;
  private javax.swing.JLabel labelComment;
  private JHtmlLabel labelError;
  private JHtmlLabel labelInfo;
  private javax.swing.JLabel labelLog1;
  private javax.swing.JLabel labelLog2;
  private javax.swing.JLabel labelLog3;
  private javax.swing.JLabel labelLog4;
  private javax.swing.JLabel labelTitle;
  private javax.swing.JLabel labelTitleText;
  private javax.swing.JPanel panelError;
  private javax.swing.JPanel panelInfo;
  private javax.swing.JPanel panelLogFiles;
  private org.zeroturnaround.jrebel.ide.common.ui.WatermarkTextField textEmail;
  // End of variables declaration
}
