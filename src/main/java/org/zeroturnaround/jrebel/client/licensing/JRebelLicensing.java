/*
 * Base class for the client's licensing operations. Subclasses run an activation through
 * doActivationAction, which turns a licence view or an exception into a LicensingStatus and passes
 * it to every registered listener. The listener list and the log are static, so all instances
 * share them.
 */
package org.zeroturnaround.jrebel.client.licensing;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingMessage;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * The client's view of licensing: statuses, activations and the trial. {@link #getInstance()} gives
 * the one the licence watcher uses. Every finished activation is told to the activation-finished
 * listeners.
 */
public abstract class JRebelLicensing {

  /**
   * Logger supplied by the client adapter, which must already be in place when this class loads.
   */
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(JRebelLicensing.class);

  public static final LicensingMessage MSG_NO_VALID_LICENSE = new LicensingMessage("No valid license found.");
  public static final LicensingMessage MSG_LICENSE_EXPIRED = new LicensingMessage("The license has expired.");

  /**
   * Copy-on-write, so the loop in doActivationAction goes over a snapshot: listeners added or
   * removed meanwhile take effect from the next activation.
   */
  private static final CopyOnWriteArrayList<ActivationFinishedListener> activationFinishedListeners = new CopyOnWriteArrayList<>();

  public interface ActivationFinishedListener {
    void onActivationFinished(LicensingStatus licensingStatus);
  }

  public interface ActivationAction<T> {
    @NotNull
    Licensing.SDKLicenseInfo activate(T input) throws Licensing.ActivationException;
  }

  public static JRebelLicensing getInstance() {
    // Delegates to Watcher, so this is not a fixed singleton of this class.
    return Watcher.getLicensing();
  }

  public static void addActivationFinishedListener(ActivationFinishedListener listener) {
    // The same listener is kept only once, however often it is added.
    activationFinishedListeners.addIfAbsent(listener);
  }

  public static void removeActivationFinishedListener(ActivationFinishedListener listener) {
    activationFinishedListeners.remove(listener);
  }

  public static Preferences getPreferences() {
    return PreferencesWrapper.getInstance().getPrefs();
  }

  /**
   * Runs the activation and turns its licence or failure into a status, which the
   * activation-finished listeners get before it is returned.
   */
  protected <T> LicensingStatus doActivationAction(ActivationAction<T> action, T input) {
    LicensingStatus status;
    try {
      Licensing.SDKLicenseInfo info = action.activate(input);
      // A valid licence carries no error; an invalid one carries its own error message or, when it
      // has none, MSG_NO_VALID_LICENSE.
      status = info.isValid() ? new LicensingStatus(info)
          : new LicensingStatus(info, info.getErrorMessage() != null ? info.getErrorMessage() : MSG_NO_VALID_LICENSE);
    }
    catch (Licensing.ExpiredLicenseException e) {
      // An expired licence keeps its licence view and gets the fixed expired message.
      status = new LicensingStatus(e.getLicenseInfo(), MSG_LICENSE_EXPIRED);
    }
    catch (Licensing.ActivationException e) {
      log.debug("Activation failed with fault code {}", e.getFaultCode());
      // This constructor turns a pending-activation fault code into an activation status, and any
      // other code into an error text.
      status = new LicensingStatus(e);
    }
    for (ActivationFinishedListener listener : activationFinishedListeners) {
      // Each listener is isolated: its exception is logged and the remaining listeners still run,
      // so a failing listener never changes the returned status.
      try {
        listener.onActivationFinished(status);
      }
      catch (Exception e) {
        log.error(e);
      }
    }
    return status;
  }

  public abstract LicensingStatus goOffline(int days) throws Licensing.ActivationException;

  public abstract LicensingStatus goOnline() throws Licensing.ActivationException;

  public abstract LicensingStatus activateLicenseToken(String licenseToken, String email);

  public abstract LicensingStatus activateLicenseFile(File licenseFile);

  public abstract LicensingStatus getLicensingStatus();

  public abstract Boolean isTrialFootstepDetected();

  public abstract Calendar getFoundTrialLicenseEndDate();

  public abstract boolean isTrialRegistrationAvailable();

  public abstract LicensingStatus registerTrial(TrialRegistrationFormData data);

  public abstract String getGuid();

  public abstract void checkLicenseServerAvailability();
}
