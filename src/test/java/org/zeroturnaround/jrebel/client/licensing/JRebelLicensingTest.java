/*
 * Runs the licensing jobs of the JRebelLicensing singleton against a stub server and checks the
 * error text or fault code that each path gives. The stub is started once for the class, and its
 * trial and myjrebel URLs are set as system properties. Each test points rebel.base at its own
 * temp folder and clears rebel.properties, so stored licences, properties and preferences start
 * empty while the singleton is shared. properties() reads the jrebel.properties under that base,
 * or "" when there is none, to show what an activation stored.
 */
package org.zeroturnaround.jrebel.client.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolio.javarebel.SDKLicensingImpl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

import stubs.StubServer;

/**
 * The licensing jobs, run from JRebelLicensing.getInstance() against the refusing licence-server and
 * trial stand-ins. Nothing here may ever see a valid licence.
 */
class JRebelLicensingTest {

  private static StubServer stub;
  private static String lsUrl;

  @TempDir
  Path base;

  @BeforeAll
  static void startStandIns(@TempDir Path data) throws IOException {
    stub = new StubServer(0, data.toFile());
    stub.start();
    // A token that is this URL is treated as a licence-server activation, as the licence-server
    // test shows.
    lsUrl = stub.getBaseUrl() + "/license-server";
    System.setProperty("rebel.trial.url", stub.getBaseUrl() + "/trial/register");
    System.setProperty("rebel.myjrebel.url", stub.getBaseUrl() + "/myjrebel");
  }

  @AfterAll
  static void stopStandIns() {
    stub.stop();
  }

  @BeforeEach
  void pointAtTempBase() {
    System.setProperty("rebel.base", base.toString());
    // Cleared because tokenFormsAreRefusedWithTheirFaultCodes points it at a directory.
    System.clearProperty("rebel.properties");
  }

  private static JRebelLicensing licensing() {
    return JRebelLicensing.getInstance();
  }

  private String properties() throws IOException {
    File file = base.resolve("jrebel.properties").toFile();
    return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
  }

  @Test
  void noLicenceGivesNoValidLicenseAndWatcherTellsChanges() {
    LicensingStatus status = licensing().getLicensingStatus();
    assertFalse(status.isValid());
    assertEquals(JRebelLicensing.MSG_NO_VALID_LICENSE.getText(), status.error);
    // getLicensingStatus also hands its result to the Watcher, which keeps it as the last status.
    assertEquals(status, Watcher.getLastLicensingStatus());

    List<LicensingStatus> seen = new ArrayList<>();
    Watcher.Listener listener = seen::add;
    Watcher.listenForLicenseChange(listener);
    try {
      // Two equal loading statuses and then the no-licence status give only two notifications, so
      // a repeated status is not delivered again.
      Watcher.gotSomeLicensingStatus(LicensingStatus.createInitialLoadingStatus());
      Watcher.gotSomeLicensingStatus(LicensingStatus.createInitialLoadingStatus());
      licensing().getLicensingStatus();
    } finally {
      Watcher.removeLicenseChangeListener(listener);
    }
    assertEquals(2, seen.size());
    assertTrue(seen.get(0).isLoading());
    assertEquals(status, seen.get(1));
  }

  @Test
  void tokenFormsAreRefusedWithTheirFaultCodes() throws IOException {
    // A token whose decoded bytes contain the licence class name gets as far as signature
    // checking. A token of 100 zero bytes, and one with a space and a line break, are turned down
    // as invalid codes instead.
    String signed = Base64.encodeBase64String(("xx" + com.talnolio.licensing.UserLicense.class.getName() + "xx").getBytes());
    assertEquals("The license signature cannot be verified.", licensing().activateLicenseToken(signed, null).error);
    assertEquals("Invalid license code.", licensing().activateLicenseToken(Base64.encodeBase64String(new byte[100]), null).error);
    assertEquals("Invalid license code.", licensing().activateLicenseToken("no such\r\ncode", null).error);
    // None of the refused tokens leaves a licence file behind.
    assertFalse(base.resolve("jrebel.lic").toFile().exists());

    Files.createDirectories(base.resolve("props-dir"));
    System.setProperty("rebel.properties", base.resolve("props-dir").toString());
    // With rebel.properties pointing at a directory, activation stops with this message even for
    // the token "x".
    assertEquals("Activation failed: jrebel.properties not writable.", licensing().activateLicenseToken("x", null).error);
  }

  @Test
  void licenceFileMissingOrInvalidIsRefused() throws IOException {
    assertEquals("The provided License file does not exist or is unreadable.",
        licensing().activateLicenseFile(base.resolve("none.lic").toFile()).error);
    File invalid = Files.write(base.resolve("bad.lic"), "not signed".getBytes()).toFile();
    LicensingStatus status = licensing().activateLicenseFile(invalid);
    assertFalse(status.isValid());
    // The error names the file by its absolute path.
    assertEquals("The file " + invalid.getAbsolutePath() + " is not a license file.", status.error);
    // A refused file is not recorded in the properties.
    assertFalse(properties().contains("rebel.license.file"));
  }

  @Test
  void licenceServerActivationIsSentThereRefusedAndNotStored() throws IOException {
    // The email is given with spaces around it; the error shows it trimmed.
    LicensingStatus status = licensing().activateLicenseToken(lsUrl, " me@example.com ");
    assertFalse(status.isValid());
    assertEquals("No seat for me@example.com: this License Server has no licenses.", status.error);
    // The stub logs each request as a JSON line in its data folder. The lease request must carry
    // the client's GUID.
    String requests = new String(Files.readAllBytes(new File(stub.getDataDir(), "license-server-requests.jsonl").toPath()));
    assertTrue(requests.contains("\"action\":\"lease\"") && requests.contains(licensing().getGuid()));
    // Nothing is stored, so the status still reports no valid licence.
    assertFalse(properties().contains("rebel.license.url"));
    assertTrue(licensing().getLicensingStatus().error.equals(JRebelLicensing.MSG_NO_VALID_LICENSE.getText()));
  }

  @Test
  void licenceServerOperationsAreRefused() throws Exception {
    // Configures a licence server with an email and preferred licence 1, so the operations below
    // go to the stub.
    Files.write(base.resolve("jrebel.properties"),
        ("rebel.license.url=" + lsUrl + "\nrebel.license.email=me@example.com\nrebel.preferred.license=1\n").getBytes());
    // goOffline(3) asks for an offline seat of 3 days; the refusal carries both a fault code and a
    // text.
    Licensing.ActivationException offline = assertThrows(Licensing.ActivationException.class, () -> licensing().goOffline(3));
    assertEquals(25, offline.getFaultCode());
    assertEquals("Offline seats of 3 days are not allowed on this License Server.", offline.getErrorText());
    assertEquals(20, assertThrows(Licensing.ActivationException.class, () -> licensing().goOnline()).getFaultCode());
    assertEquals("This License Server has no licenses.",
        assertThrows(IllegalStateException.class, () -> licensing().checkLicenseServerAvailability()).getMessage());
    assertEquals(17, new SDKLicensingImpl().getPendingStatus().getFaultCode());

    // Once a server is configured, the status reports its refusal instead of the no-licence
    // message.
    LicensingStatus status = licensing().getLicensingStatus();
    assertFalse(status.isValid());
    assertEquals("No seat for me@example.com: this License Server has no licenses.", status.error);
  }

  @Test
  void trialRegistrationIsAvailableButRefused() {
    assertTrue(licensing().isTrialRegistrationAvailable());
    TrialRegistrationFormData data = new TrialRegistrationFormData("Ann", "Lee", "ann@example.com", "555", "Acme", licensing().getGuid());
    LicensingStatus status = licensing().registerTrial(data);
    assertFalse(status.isValid());
    // The error carries the stub's JSON reply. Passing the error as the assertion message shows it
    // whole on failure.
    assertTrue(status.error.contains("\"content\":\"Trial registration for ann@example.com is closed.\""), status.error);
    assertTrue(status.error.contains("\"status\":-3"), status.error);
  }

  @Test
  void guidFootprintAndTrialEnd() {
    String guid = licensing().getGuid();
    assertNotNull(guid);
    // The GUID stays the same across calls.
    assertEquals(guid, licensing().getGuid());
    assertEquals(Boolean.FALSE, licensing().isTrialFootstepDetected());
    assertNull(licensing().getFoundTrialLicenseEndDate());

    // Storing an activation time under jr_license_activated is what makes a trial footstep
    // detected.
    PreferencesWrapper.getInstance().getPrefs().put("jr_license_activated", "2020-01-01T00:00:00");
    assertEquals(Boolean.TRUE, licensing().isTrialFootstepDetected());
    Calendar end = licensing().getFoundTrialLicenseEndDate();
    // The expected end is the stored activation time, read as UTC in epoch milliseconds, plus 14
    // days of 86400000 ms.
    assertEquals(1577836800000L + 14 * 86400000L, end.getTimeInMillis());
    // A detected footstep still gives no valid licence.
    assertFalse(licensing().getLicensingStatus().isValid());
  }
}
