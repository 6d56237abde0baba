/*
 * Drives the tabbed activation dialog: it builds a trial tab and a license tab from the current
 * licensing status, chooses the shown tab, and swaps in confirmation panels as new statuses
 * arrive. Construction registers it with the Watcher and suspends new license notifications, and
 * cleanup undoes both. Watcher callbacks and activation results both enter through
 * setLicensingStatus. createPanels must run before postInit, showMessage or a status update, since
 * those treat the selected tab as an AbstractActivationPanel.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.awt.Component;
import java.util.Calendar;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.zeroturnaround.common.Either;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.LicenseNotifier;
import org.zeroturnaround.jrebel.ide.common.utils.Assertions;
import org.zeroturnaround.jrebel.ide.common.utils.LicenseUtils;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;

public class TabsController implements Watcher.Listener {
  public final static String TITLE_LABEL = "Activate JRebel";
  private final static String HAVE_LICENSE_LABEL = "I already have a license";
  private final static String TRY_JREBEL_LABEL = "Try JRebel for FREE";

  private final JTabbedPane tabbedPanel;
  private volatile LicensingStatus licensingStatus;
  private final LicenseChangeTracker licenseTracker;
  private final ActivationButtonActions buttonActions;
  private final JRebelActivationDialog.Controller dialogController;
  /**
   * -1 means no override. Otherwise createPanels selects this index, clamped to the tab range, so
   * it must be set before createPanels runs.
   */
  private int forceTabIndex = -1;

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(TabsController.class);

  public TabsController(JTabbedPane tabbedPanel, LicensingStatus licensingStatus, ActivationButtonActions buttonActions, JRebelActivationDialog.Controller dialogController) {
    this.tabbedPanel = tabbedPanel;
    this.buttonActions = buttonActions;
    this.dialogController = dialogController;
    Watcher.listenForLicenseChange(this);
    LicenseNotifier.suspendNewNotifications();
    // The Watcher's last status wins; the constructor argument is used only when the Watcher has
    // none.
    this.licensingStatus = Watcher.getLastLicensingStatus();
    if (this.licensingStatus == null) {
      this.licensingStatus = licensingStatus;
    }
    licenseTracker = new LicenseChangeTracker(this.licensingStatus);
    Assertions.assertNotNull("LicensingStatus must not be null", this.licensingStatus);
    LicenseUtils.traceLog(this.licensingStatus);
  }

  /**
   * Adds a trial tab unless the status is a non-trial license, then always adds a license tab, and
   * reports whether the trial tab was added. The trial tab is a confirmation panel for an active
   * trial or a detected expired trial, and otherwise the online or offline trial form. The last
   * tab is selected when a license server or myJRebel is preferred or a non-trial license exists,
   * e.g. index 1 with both tabs or 0 with one.
   */
  public boolean createPanels() {
    int selectedIndex = 0;
    boolean trialPanelAdded = false;
    if (!LicenseUtils.isNonTrial(licensingStatus)) {
      if (LicenseUtils.isTrial(licensingStatus)) {
        tabbedPanel.addTab(TRY_JREBEL_LABEL, new JRebelLicenseConfirmationPanel(licensingStatus, buttonActions, this));
      } else if (LicenseUtils.hasFootstepOfTrial() && isTrialLicenseExpired()) {
        tabbedPanel.addTab(TRY_JREBEL_LABEL, new JRebelLicenseConfirmationPanel(new LicensingStatus(null,
            "Trial License expired."), buttonActions,
            this));
      } else if (dialogController.isTrialRegistrationAvailable()) {
        tabbedPanel.addTab(TRY_JREBEL_LABEL,
            new JRebelTrialOnlineActivationPanel(dialogController, licensingStatus, buttonActions));
      } else {
        tabbedPanel.addTab(TRY_JREBEL_LABEL, new JRebelTrialOfflineActivationPanel(dialogController, buttonActions));
      }
      trialPanelAdded = true;
    }
    tabbedPanel.addTab(HAVE_LICENSE_LABEL,
                       new JRebelLicenseActivationPanel(dialogController, licensingStatus, buttonActions));
    if (LicenseUtils.isPreferredLicenseServer() || LicenseUtils.isPreferredMyJRebel() || 
    		LicenseUtils.isNonTrial(licensingStatus)) {
      selectedIndex = tabbedPanel.getTabCount() - 1;
    }
    if (forceTabIndex != -1) {
      selectedIndex = forceTabIndex;
    }
    setSelectedTabForIndex(selectedIndex);
    return trialPanelAdded;
  }

  /**
   * True only when a trial end date was detected and is already past.
   */
  private boolean isTrialLicenseExpired() {
    Calendar detectedTrialUntil = LicenseUtils.getDetectedTrialEndDate();
    if (detectedTrialUntil != null && detectedTrialUntil.before(Calendar.getInstance())) {
      return true;
    }
    return false;
  }

  /**
   * Notifies the initially selected panel once, then on every later tab change; this needs a tab
   * to be selected.
   */
  public void postInit() {
    onPanelChanged();
    tabbedPanel.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        onPanelChanged();
      }
    });
  }

  private void setSelectedTabForIndex(int index) {
    // Clamps into the tab range, so index 1 with one tab selects tab 0; at least one tab must
    // exist. The tab is enabled because showLicenseStatus may have disabled tab 0.
    int tabToSelect = Math.max(0, Math.min(tabbedPanel.getTabCount() - 1, index));
    tabbedPanel.setEnabledAt(tabToSelect, true);
    tabbedPanel.setSelectedIndex(tabToSelect);
    tabbedPanel.repaint();
  }

  public void showEnterALicense() {
    // onPanelChanged is called directly because reselecting the same index fires no change event.
    setSelectedTabForIndex(1);
    onPanelChanged();
  }

  private AbstractActivationPanel currentActivationPanel() {
    return (AbstractActivationPanel)tabbedPanel.getSelectedComponent();
  }

  private void onPanelChanged() {
    currentActivationPanel().onPanelDisplayed();
  }

  public void showMessage(final ActivationPanelMessage message) {
    Runnable r = new Runnable() {
      @Override
      public void run() {
        currentActivationPanel().showMessage(message);
      }
    };

    // Runs at once on the event dispatch thread and is queued otherwise; the panel is looked up
    // when the task runs, not when it is queued.
    if (SwingUtilities.isEventDispatchThread()) {
      r.run();
    } else {
      SwingUtilities.invokeLater(r);
    }
  }

  public void setLicensingStatus(final Either<String, Licensing.SDKLicenseInfo> result) {
    SwingUtils.safeSwingOperation(new Runnable() {
      @Override
      public void run() {
        setLicensingStatus(new LicensingStatus(result));
      }
    });
  }

  public void setLicensingStatus(final LicensingStatus newLicensingStatus) {
    SwingUtils.safeSwingOperation(new Runnable() {
      @Override
      public void run() {
        // The previous status is kept so showLicenseStatus can skip tab switching when the update
        // replaces a loading state.
        licenseTracker.compareToInitialLicenseStatus(newLicensingStatus);
        LicensingStatus previousLicensingStatus = licensingStatus;
        licensingStatus = newLicensingStatus;
        LicenseUtils.traceLog(newLicensingStatus);
        showLicenseStatus(previousLicensingStatus);
      }
    });
  }

  /**
   * Prefers the first panel flagged as under activation and clears its flag, so the outcome
   * reaches the panel that started it even if another tab is selected.
   */
  private void showLicenseStatus(LicensingStatus previousLicensingStatus) {
    AbstractActivationPanel thePanel = null;
    for (Component component : tabbedPanel.getComponents()) {
      if (component instanceof AbstractActivationPanel
        && ((AbstractActivationPanel)component).isUnderActivation()) {
        thePanel = (AbstractActivationPanel)component;
        thePanel.resetUnderActivationFlag();
        break;
      }
    }

    if (thePanel == null) {
      thePanel = currentActivationPanel();
    }
    log.debug("showLicenseStatus " + licensingStatus);
    if (licensingStatus.hasError()) {
      // An error containing "status":-4 replaces tab 0 with a confirmation panel for this status;
      // other errors become a message on the chosen panel.
      if (licensingStatus.error.contains("\"status\":-4")) {
        tabbedPanel.setComponentAt(0, new JRebelLicenseConfirmationPanel(licensingStatus, buttonActions, this));
        onPanelChanged();
      } else {
        ActivationPanelMessage message = new ActivationPanelMessage(licensingStatus);
        thePanel.showMessage(message);
      }
    } else {
      log.debug("updating panel");
      thePanel.clearMessage();
      // A trial result selects tab 0; any other license disables tab 0 and selects tab 1 before
      // the selected tab becomes a confirmation panel.
      if (!previousLicensingStatus.isLoading()) {
        if (LicenseUtils.isTrial(licensingStatus)) {
          setSelectedTabForIndex(0);
        } else {
          tabbedPanel.setEnabledAt(0, false);
          setSelectedTabForIndex(1);
        }
        replaceWithConfirmationPanel();
      }
      onPanelChanged();
    }
  }

  private void replaceWithConfirmationPanel() {
    boolean isTrial = LicenseUtils.isTrial(licensingStatus);
    log.trace("TabsController.replaceWithConfirmationPanel()");
    log.trace("is trial " + isTrial);
    log.trace("number of tabs " + tabbedPanel.getTabCount());
    // Retitles the replaced tab to match the license kind; a lone trial tab gets a license tab
    // appended after it.
    tabbedPanel.setComponentAt(tabbedPanel.getSelectedIndex(),
                               new JRebelLicenseConfirmationPanel(licensingStatus, buttonActions, this));
    tabbedPanel.setTitleAt(tabbedPanel.getSelectedIndex(), isTrial ? TRY_JREBEL_LABEL : HAVE_LICENSE_LABEL);
    if (tabbedPanel.getTabCount() == 1 && isTrial) {
      tabbedPanel.addTab(HAVE_LICENSE_LABEL, new JRebelLicenseActivationPanel(dialogController, licensingStatus, buttonActions));
    }
  }

  public LicenseChangeTracker getLicenseTracker() {
    return licenseTracker;
  }

  /**
   * Read only by createPanels.
   */
  public void forceTabIndex(int forceTabIndex) {
    this.forceTabIndex = forceTabIndex;
  }

  @Override
  public void licenseStatusChanged(LicensingStatus newStatus) {
    setLicensingStatus(newStatus);
  }

  public void cleanup() {
    Watcher.removeLicenseChangeListener(this);
    LicenseNotifier.resumeNewNotifications();
  }
}
