/*
 * Wraps a licensing SDK object to answer the client's license queries: activation by token, file
 * or online trial registration, offline/online switching, pending-activation polling and
 * trial-footprint checks. Status reads go through doCarefulWithFirstVersionOfLS3, which reuses the
 * last status recorded by Watcher when an activation is still pending, has timed out or its
 * confirmation email failed, and otherwise asks the SDK directly. Trial registration and the trial
 * ping both call getApiJsonResponse, which turns every HTTP outcome into a JSON object with
 * "status" and "content". Successful activations of license type 129 report connectivity, and a
 * static listener attaches activation-metric errors to the license after each finished activation.
 */
package org.zeroturnaround.jrebel.client.licensing;

import com.talnolio.javarebel.SDKLicensingImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Calendar;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.zeroturnaround.common.util.HttpClientBuilder;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingMessage;
import org.zeroturnaround.javarebel.reporting.Metrics;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.IdeMetricsInstance;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.util.CachedValueKeeper;

public class JRebelLicensingCLI extends JRebelLicensing {

    private static final Log log = JRebelClientAdapter.getInstance().getLogger(JRebelLicensingCLI.class);

    private final Licensing licensing = new SDKLicensingImpl();

    /**
     * Caches the result of pinging the registration endpoint; it is built with a two-minute span
     * (120000 ms), false and the probe below. The probe yields true only when the reply's "status"
     * is 0; a missing status unboxes to a NullPointerException, which the catch turns into false.
     */
    private static final CachedValueKeeper<Boolean> TRIAL_API_ACCESSIBILITY_FLAG = new CachedValueKeeper<Boolean>(
            TimeUnit.MINUTES.toMillis(2),
            false,
            new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    try {
                        JSONObject response = getApiJsonResponse(log, HeadlessTrialAPI.JREBEL_ONLINE_REGISTRATION + "?ping");
                        Long status = (Long) response.get("status");
                        if (status == 0) {
                            return true;
                        }
                        log.debug("Trial ping failed: {}", response.toJSONString());
                    } catch (Exception e) {
                        log.error("trial API accessibility check failed: " + e.getMessage());
                    }
                    return false;
                }
            });

    static {
        // Runs at class load, so every finished activation passes its status to
        // addExtraToLicenseInfo on this private instance, whichever instance started the
        // activation.
        addActivationFinishedListener(new ActivationFinishedListener() {
            private final JRebelLicensingCLI cli = new JRebelLicensingCLI();

            @Override
            public void onActivationFinished(LicensingStatus licensingStatus) {
                cli.addExtraToLicenseInfo(licensingStatus);
            }
        });
    }

    /**
     * Both mode switches return a freshly read status, so callers see the state after the SDK call
     * rather than before it.
     */
    @Override
    public LicensingStatus goOffline(int days) throws Licensing.ActivationException {
        licensing.goOffline(days);
        return getLicensingStatus();
    }

    @Override
    public LicensingStatus goOnline() throws Licensing.ActivationException {
        licensing.goOnline();
        return getLicensingStatus();
    }

    @Override
    public LicensingStatus activateLicenseToken(String licenseToken, final String email) {
        // Strips carriage returns and line feeds so a token pasted across several lines becomes
        // one string; a null token throws here.
        licenseToken = licenseToken.replaceAll("(\\r|\\n)", "");
        // A null email becomes "", so the SDK never receives null from this path.
        final String finalEmail = StringUtils.trimToEmpty(email);

        // The result is reported as an offline trial, unlike registerTrial, which reports online.
        return processOfflineTrial(doActivationAction(input -> licensing.activateFromKey(input, finalEmail), licenseToken));
    }

    @NotNull
    @Override
    public LicensingStatus activateLicenseFile(final File licenseFile) {
        return doActivationAction(licensing::activateFromFile, licenseFile);
    }

    @Override
    @NotNull
    public LicensingStatus getLicensingStatus() {
        log.debug("getLicensingStatus()");
        // The chosen status is handed to Watcher, so the next call's "last known status" is
        // whatever this call returned.
        LicensingStatus status = doCarefulWithFirstVersionOfLS3();
        Watcher.gotSomeLicensingStatus(status);
        return status;
    }

    @NotNull
    private LicensingStatus doCarefulWithFirstVersionOfLS3() {
        log.trace("doCarefulWithFirstVersionOfLS3");
        LicensingStatus lastKnownStatus = Watcher.getLastLicensingStatus();
        log.trace("lastKnownStatus {}", lastKnownStatus);
        // Only a status that carries activation details can short-circuit the direct SDK query;
        // everything else falls through to getLicensingStatusDirectly.
        if (lastKnownStatus.hasActivationStatus()) {
            ActivationStatus lastActivationStatus = lastKnownStatus.getActivationStatus();
            if (lastActivationStatus.isPending()) {
                // While pending, the SDK is polled for the current pending state; once it is
                // confirmed or activated the full license is read and run through the activation
                // path.
                ActivationStatus activationStatus = getActivationStatus();

                if (activationStatus.isConfirmed() || activationStatus.isActivated()) {
                    LicensingStatus activatedStatus = getLicensingStatusDirectly();
                    doActivateFromPendingLsClient(activatedStatus);
                    return activatedStatus;
                }
                // Still pending: keeps the previously known license but attaches the newly polled
                // activation state.
                return new LicensingStatus(lastKnownStatus.license, activationStatus);
            }

            // Timed-out or email-failed activations return the cached status without touching the
            // SDK.
            if (lastActivationStatus.isTimeout() || lastActivationStatus.isConfirmationEmailFailed()) {
                return lastKnownStatus;
            }
        }

        return getLicensingStatusDirectly();
    }

    private void doActivateFromPendingLsClient(LicensingStatus licensingStatus) {
        if (!licensingStatus.isValid()) {
            return;
        }
        // The identity action feeds an already obtained license through doActivationAction, so a
        // license confirmed from pending goes the same way as a fresh activation.
        doActivationAction(license -> license, licensingStatus.license);
    }

    @NotNull
    private LicensingStatus getLicensingStatusDirectly() {
        log.debug("getLicensingStatus");
        try {
            Licensing.SDKLicenseInfo license = licensing.getCurrentLicense();
            if (license.isValid()) {
                return new LicensingStatus(license);
            }
            // An invalid license keeps its own message, except that a null message or the exact
            // "no license found" text is replaced by MSG_NO_VALID_LICENSE.
            LicensingMessage errorMessage = license.getErrorMessage();
            if (errorMessage == null) {
                errorMessage = MSG_NO_VALID_LICENSE;
            }
            else {
                if ("UNABLE TO INITIALIZE LICENSING - NO LICENSE FOUND".equals(errorMessage.getText())) {
                    errorMessage = MSG_NO_VALID_LICENSE;
                }
            }
            return new LicensingStatus(license, errorMessage);
        } catch (Licensing.ExpiredLicenseException e) {
            // An expired license still carries its info, taken from the exception.
            return new LicensingStatus(e.getLicenseInfo(), MSG_LICENSE_EXPIRED);
        } catch (Licensing.ActivationException e) {
            log.debug("got ActivationException with faultCode: {}", e.getFaultCode());
            return new LicensingStatus(e);
        }
    }

    @Override
    public Boolean isTrialFootstepDetected() {
        try {
            licensing.wasEvalHere();
            return Boolean.FALSE;
        } catch (Licensing.ActivationException ex) {
            if (ex.getFaultCode() == 19) {
                return Boolean.TRUE;
            }
        }
        return null;
    }

    @Override
    @Nullable
    public Calendar getFoundTrialLicenseEndDate() {
        // Only the exception path yields a value: fault 11 gives null, fault 19 gives a parsed
        // date, and a normal return, another code or an unparsable text ends in
        // IllegalStateException.
        try {
            licensing.getTrialEnd();
        } catch (Licensing.ActivationException ex) {
            if (ex.getFaultCode() == 11) {
                return null;
            }
            if (ex.getFaultCode() == 19) {
                try {
                    Calendar newcal = Calendar.getInstance();
                    // the error text carries a hex encoded timestamp
                    newcal.setTimeInMillis(Long.parseLong(ex.getErrorText(), 16));
                    return newcal;
                } catch (Exception ex2) {
                }
            }
        }
        throw new IllegalStateException();
    }

    @NotNull
    private ActivationStatus getActivationStatus() {
        log.debug("getActivationStatus()");
        // The pending state arrives as an exception object that is only read, never thrown; its
        // fault code and message become the ActivationStatus.
        Licensing.ActivationException status = licensing.getPendingStatus();
        log.debug("Got activation status: {}", status.getErrorMessage());
        return new ActivationStatus(status.getFaultCode(), status.getErrorMessage());
    }

    @Override
    public boolean isTrialRegistrationAvailable() {
        try {
            // Any failure of the cache, not only a false probe, counts as unavailable.
            return TRIAL_API_ACCESSIBILITY_FLAG.get();
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public LicensingStatus registerTrial(final TrialRegistrationFormData data) {
        String registeredVia = data.getRegisteredVia();
        // The form data's string form is appended to the endpoint; a registeredVia of "cli" adds
        // "&registered_via=cli", and null adds nothing.
        final String jsonRequestUrl = HeadlessTrialAPI.JREBEL_ONLINE_REGISTRATION
                + data.toString()
                + (registeredVia != null ? "&registered_via=" + registeredVia : "");

        return processOnlineTrial(
                doActivationAction(
                        new ActivationAction<String>() {
                            @NotNull
                            @Override
                            public Licensing.SDKLicenseInfo activate(String input) throws Licensing.ActivationException {
                                try {
                                    JSONObject response = getApiJsonResponse(input);
                                    Long status = (Long) response.get("status");
                                    String trialToken = (String) response.get("content");
                                    // A non-zero status or missing "content" token is a failure;
                                    // the fault-3 exception thrown here is caught below and
                                    // rewrapped with the same text.
                                    if (status != 0 || trialToken == null) {
                                        log.debug(response.toJSONString());
                                        throw new Licensing.ActivationException(3, null,
                                                new LicensingMessage(response.toJSONString()));
                                    }
                                    if (registeredVia != null) {
                                        // The source is saved to preferences only after the server
                                        // accepted the registration and before the token is
                                        // activated.
                                        PreferencesWrapper.getInstance().getStringPref("registered-via", null).setValue(registeredVia);
                                    }
                                    // The returned trial token is activated with a null email,
                                    // bypassing the trimming done in activateLicenseToken.
                                    return licensing.activateFromKey(trialToken, null);
                                } catch (Exception e) {
                                    String overriddenMessage = e.getMessage();
                                    if (e instanceof Licensing.ActivationException) {
                                        Licensing.ActivationException ae = (Licensing.ActivationException) e;
                                        log.debug("Failed to register trial: " + ae.getFaultCode() + ". " + ae);
                                        // Fault code 18 is reported as a reused email address,
                                        // with the message ending in "\"status\":-4".
                                        if (18 == ae.getFaultCode()) {
                                            overriddenMessage = "Email address '" + data.getEmail() + "' has already been used. \"status\":-4";
                                        }
                                    }
                                    log.debug("Failed to register trial: " + e.toString());
                                    // Every failure leaves as an ActivationException with fault
                                    // code 3, whatever its cause.
                                    throw new Licensing.ActivationException(3, null, new LicensingMessage(overriddenMessage));
                                }
                            }
                        },
                        jsonRequestUrl)
        );
    }

    @Override
    public String getGuid() {
        return licensing.getGuid();
    }

    @Override
    public void checkLicenseServerAvailability() {
        licensing.checkLicenseServerAvailability();
    }


    protected JSONObject getApiJsonResponse(String url) throws IOException, ParseException {
        return getApiJsonResponse(log, url);
    }

    private static JSONObject getApiJsonResponse(Log log, String url) throws IOException, ParseException {
        // A null URL yields a synthetic reply with status -1 and content "Empty URL" instead of a
        // request.
        if (url == null) {
            return makeJsonResponse(-1, "Empty URL");
        }

        log.trace("getApiJsonResponse url=" + url);
        // A new client is built per call, using the proxy configured for this URL and a 10-second
        // timeout (10000 ms).
        CloseableHttpClient httpclient = new HttpClientBuilder()
                .withProxySettings(JRebelClientAdapter.getInstance().getClientSettings().getProxyFor(new URL(url)))
                .withTimeout(TimeUnit.SECONDS.toMillis(10))
                .build();
        HttpGet request = new HttpGet(url);
        HttpResponse response = httpclient.execute(request);
        int statusCode = response.getStatusLine().getStatusCode();

        log.debug(url + " - status:" + statusCode);
        // Non-200 replies become a synthetic object whose status is the HTTP code, e.g. 503, which
        // callers treat as failure because it is not 0.
        if (statusCode != 200) {
            httpclient.close();
            return makeJsonResponse(statusCode, response.getStatusLine().getReasonPhrase());
        }


        BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
        try {
            StringBuilder result = new StringBuilder();
            String line;
            // Lines are joined without separators, so newlines in the body are dropped before
            // parsing.
            while ((line = rd.readLine()) != null) {
                result.append(line);
            }
            EntityUtils.consume(response.getEntity());
            log.trace("result " + result.toString());

            // The cast throws ClassCastException when the body is valid JSON but not an object,
            // such as an array.
            return (JSONObject) new JSONParser().parse(result.toString());
        } finally {
            IOUtils.closeQuietly(rd);
            httpclient.close();
        }
    }

    protected static JSONObject makeJsonResponse(long statusCode, String content) {
        JSONObject result = new JSONObject();
        // The status is stored as a boxed Long, matching the (Long) casts callers apply to real
        // server replies.
        result.put("status", statusCode);
        result.put("content", content);
        return result;
    }

    /*
     * report usage
     */


    private LicensingStatus processOnlineTrial(LicensingStatus result) {
        // Online registration reports connectivity with offline=false, only for a valid license of
        // type 129.
        if (isValidEvaluation(result)) {
            sendConnectivityMessage(false);
        }
        return result;
    }

    private LicensingStatus processOfflineTrial(LicensingStatus result) {
        if (isValidEvaluation(result)) {
            sendConnectivityMessage(true);
        }
        return result;
    }

    private boolean isValidEvaluation(LicensingStatus result) {
        // Null results, invalid licenses and any type other than 129 all count as not an
        // evaluation.
        return result != null && result.isValid() && 129 == result.license.getLicenseType();
    }

    private void sendConnectivityMessage(boolean offline) {
        log.info("Sending connectivity message");
        Metrics metrics = IdeMetricsInstance.getInstance();
        metrics.sendConnectivityMessage(offline);
    }

    /*
     * Send activation event
     */
    public void addExtraToLicenseInfo(LicensingStatus licensingStatus) {
        Licensing.SDKLicenseInfo info = licensingStatus.license;
        // Null or invalid licenses get no activation metric and no extra.
        if (info == null || !info.isValid()) return;
        // Whatever errors the metric send recorded become the license's extra properties.
        info.setExtra(sendActivationMessage(info));
    }

    /***
     *
     * @param info Information about the licence
     * @return Errors that occurred during sending the mixpanel event
     */
    private Properties sendActivationMessage(final Licensing.SDKLicenseInfo info) {
        final Properties errors = new Properties();
        log.info("Sending activation message");
        Metrics metrics = IdeMetricsInstance.getInstance();


        // The two callbacks write into the shared errors object under separate keys, so a
        // browser-side and a core-side failure can both be recorded.
        metrics.sendActivationMessage(info, getExtraPropertiesForActivation(),
                (ReportMessage message, Exception exception) -> errors.setProperty("mixpanel-browser-issue", extractInfo(exception)),
                (message, exception) -> errors.setProperty("mixpanel-core-issue", extractInfo(exception))
        );

        return errors;
    }

    @NotNull
    private Map<String, Object> getExtraPropertiesForActivation() {
        return JRebelClientAdapter.getInstance().getClientSettings().getMetricsProperties();
    }

    private String extractInfo(Exception e) {
        if (e == null) return "";
        // Returns the message if present, else the class name; a null exception gives "".
        return e.getMessage() != null ? e.getMessage() : e.getClass().getName();
    }
}
