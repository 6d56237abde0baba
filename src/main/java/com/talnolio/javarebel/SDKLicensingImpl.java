/*
 * Implements the Licensing interface: public calls either read the current license or activate one
 * from a pasted key, an offline file or a license-server address, then return the outcome as an
 * SDKLicenseInfo. Key, signed and file activations go through findAndValidateLicenseFromSource,
 * which pulls a result from an az supplier, runs the extra check step and records an h failure on
 * that result instead of throwing. translateLicenseInfo copies the common fields, then casts to
 * the subtype that matches the license source for extra fields. Both public activation calls first
 * require a writable property file and a passing ensureActivationAllowed.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.RebelPropertyResolver;
import com.talnolio.licensing.UserLicense;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.zeroturnaround.javarebel.LicenceType;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.LicensingMessage;
import org.zeroturnaround.javarebel.SDKLicenseInfoImpl;

public class SDKLicensingImpl implements Licensing {
  private static final LicensingLogger log = LicensingLoggerFactory.getInstance("Licensing");

  private static final int SIGNED_LICENSE_LENGTH = 100;

  /**
   * The provider is built once, during class initialization, inside a privileged block; afterwards
   * it is read and replaced only through the class-locked bcp and setBcp.
   */
  private static BouncyCastleProvider bouncyCastleProvider = AccessController.doPrivileged(new PrivilegedAction<BouncyCastleProvider>() {
    private BouncyCastleProvider create() { return new BouncyCastleProvider(); }

    public final BouncyCastleProvider run() { return new BouncyCastleProvider(); }});
  /**
   * Calling this forces class initialization, so the provider above gets created; the body itself
   * does nothing.
   */
  public static void init() {  }

  public static synchronized BouncyCastleProvider bcp() { return bouncyCastleProvider; }

  public SDKLicensingImpl() {}

  public static synchronized void setBcp(BouncyCastleProvider provider) { bouncyCastleProvider = provider; }

  public SDKLicenseInfo getCurrentLicense() throws ActivationException {
    log.info("=== Event: getCurrentLicense");
    // The ay source is built with a null argument, and the pull goes through the shared validator,
    // so a failure arrives as g() on the result rather than as an exception.
    m license = findAndValidateLicenseFromSource(new ay(null));
    if (license.g() != null) {
      log.debug("info contains error: {}", license.g().getMessage());
      // Of all the errors in the cause chain, only a managed-license-pending ActivationException
      // is thrown; any other error falls through, and the info is still returned with its error
      // message.
      ActivationException activationException = findActivationException(license.g());
      log.trace("activationexception: {}", activationException);
      if (ActivationException.isManagedLicensePendingException(activationException))
        throw activationException; 
    } 
    // Invalid plus e() gives the expired exception; an invalid result without e() is returned
    // normally, carrying its error.
    if (!license.c() && license.e())
      throw new ExpiredLicenseException(translateLicenseInfo(license)); 
    log.trace("translating info: {}", license);
    return translateLicenseInfo(license);
  }

  public SDKLicenseInfo activateFromKey(String key, String mail) throws ActivationException {
    // Runs before any key handling, so an unwritable property file fails with code 4 before
    // anything is stored.
    ensurePropertiesWritable();
    return activate(key, mail);
  }

  private SDKLicenseInfo activate(String key, String mail) throws ActivationException {
    x.e().d();
    ensureActivationAllowed();
    // Only CR, LF and plain spaces are removed, so a key wrapped across lines or pasted with
    // spaces still decodes; tabs are kept.
    String key2 = key.replaceAll("\\r|\\n| ", "");
    if (key2.startsWith("http://") || key2.startsWith("https://"))
      return activateFromLicenseServer(key2, mail); 
    // Anything that is not a URL is taken as Base64; the decoded bytes are then sorted by content,
    // then by length.
    byte[] bKey = Base64.decodeBase64(key2.getBytes());
    String bKey2 = null;
    try {
      bKey2 = new String(bKey, "US-ASCII");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    } 
    // Decoded text that names the UserLicense class is taken as a serialized user license; the
    // same steps appear in activateFromUserLicense.
    if (bKey2.contains(UserLicense.class.getName())) {
      byte[] signedLicense = bKey;
      File f = bk.b(bKey);
      // A first copy from bk.b is validated and deleted right away; only when it passes is the
      // permanent copy from bk.a written, validated again and registered.
      m license = validateLicenseFile(f);
      f.delete();
      if (license.c()) {
        File file = bk.a(signedLicense);
        license = validateLicenseFile(file);
        bk.a(0);
        bk.a(file);
        Date now = new Date();
        TimeZone utc = TimeZone.getTimeZone("UTC");
        // The activation time is stored as UTC in a fixed US-locale pattern, so the stored text
        // does not depend on the machine's zone or locale.
        DateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        utcFormat.setTimeZone(utc);
        String str = utcFormat.format(now);
        bi.c(str);
        return translateLicenseInfo(license);
      } 
      // An expired trial gets its own code, 18, carrying the translated info; any other failure
      // carries just the info.
      if (license.f() && "Trial License expired.".equals(license.g().getMessage())) {
        SDKLicenseInfo licenseInfo = translateLicenseInfo(license);
        throw new ActivationException(18, (Throwable)null, licenseInfo.getErrorMessage(), licenseInfo);
      } 
      throw new ActivationException(translateLicenseInfo(license));
    } 
    // a key of exactly this many bytes is treated as a signed license
    if (bKey.length == SIGNED_LICENSE_LENGTH) {
      as cl;
      byte[] signedLicense = bKey;
      if ((cl = ar.a(bKey)) == null)
        throw new ActivationException(8, (Throwable)null); 
      if (cl.k())
        throw new ActivationException(7, (Throwable)null); 
      if (cl.m())
        throw new ActivationException(10, (Throwable)null); 
      if (cl.l())
        throw new ActivationException(24, (Throwable)null); 
      m license;
      // The decoded bytes are validated through LicenseSupplier; only on success are they stored
      // with bi.a and bk.a(2) called, the same steps as activateFromSignedLicense.
      if (!(license = findAndValidateLicenseFromSource(new LicenseSupplier(cl))).c())
        throw new ActivationException(translateLicenseInfo(license)); 
      bi.a(signedLicense);
      bk.a(2);
      return translateLicenseInfo(license);
    } 
    throw new ActivationException(7, (Throwable)null);
  }

  /**
   * Validates an existing file without storing it, and turns e() into the expired exception, as
   * activateFromFile does.
   */
  private static SDKLicenseInfo activateFromLicenseFile(File licenseFile) throws ActivationException, ExpiredLicenseException {
    if (!licenseFile.exists())
      throw new ActivationException(11, (Throwable)null); 
    ba src;
    m r = findAndValidateLicenseFromSource(src = new ba(licenseFile.getAbsolutePath()));
    SDKLicenseInfoImpl res = translateLicenseInfo(r);
    if (r.c())
    { return res; }
    else if (r.e())
    { throw new ExpiredLicenseException(res); }
    else
    { throw new ActivationException(res); }
  }

  /**
   * Follows the same order as activateFromKey: writable check, x.e().d(), then the allowed check,
   * before the file is read.
   */
  public SDKLicenseInfo activateFromFile(File offlineActivationFile) throws ActivationException {
    ensurePropertiesWritable();
    x.e().d();
    ensureActivationAllowed();
    File offlineActivationFile2 = offlineActivationFile;
    if (!offlineActivationFile2.exists())
      throw new ActivationException(11, (Throwable)null); 
    ba src = new ba(offlineActivationFile2.getAbsolutePath());
    m r = findAndValidateLicenseFromSource(src);
    SDKLicenseInfoImpl res = translateLicenseInfo(r);
    if (r.c()) {
      SDKLicenseInfoImpl res2 = res;
      // The file and mode 0 are registered only when validation passed; a failed file leaves
      // stored settings untouched.
      bk.a(offlineActivationFile);
      bk.a(0);
      return res2;
    } 
    if (r.e())
      throw new ExpiredLicenseException(res); 
    throw new ActivationException(res);
  }

  private static void ensureActivationAllowed() throws ActivationException {
    if (x.c())
      throw new ActivationException(21, (Throwable)null); 
  }

  public void goOnline() throws ActivationException {
    log.info("=== Event: goOnline");
    x.e().b();
  }

  public void goOffline(int holdTime) throws ActivationException {
    log.info("=== Event: goOffline");
    x.e().a(holdTime);
  }

  public String getGuid() { return d.a(); }

  public void checkLicenseServerAvailability() { x.e().g(); }

  public ActivationException getPendingStatus() { log.info("=== Event: getPendingStatus");
    return x.e().f(); }

  /**
   * Always ends in an exception: code 11 when c.b() throws or returns null, otherwise code 19 with
   * the end time in milliseconds as lowercase hex, such as 255 ms becoming "ff".
   */
  public void getTrialEnd() throws ActivationException {
    Calendar trialEndAsCalendar = null;
    try {
      trialEndAsCalendar = c.b();
    } catch (Exception e) {
      trialEndAsCalendar = null;
    } 
    if (trialEndAsCalendar == null)
      throw new ActivationException(11, (Throwable)null); 
    throw new ActivationException(19, (Throwable)null, new LicensingMessage(Long.toHexString(trialEndAsCalendar.getTimeInMillis())));
  }

  /**
   * Returns normally only when bi.c() yields null.
   */
  public void wasEvalHere() throws ActivationException {
    if (bi.c() != null)
      throw new ActivationException(19, (Throwable)null);
  }

  private static SDKLicenseInfo activateFromSignedLicense(byte[] signedLicense) throws ActivationException {
    as cl;
    if ((cl = ar.a(signedLicense)) == null)
      throw new ActivationException(8, (Throwable)null); 
    if (cl.k())
      throw new ActivationException(7, (Throwable)null); 
    if (cl.m())
      throw new ActivationException(10, (Throwable)null); 
    if (cl.l())
      throw new ActivationException(24, (Throwable)null); 
    m license;
    if (!(license = findAndValidateLicenseFromSource(new LicenseSupplier(cl))).c())
      throw new ActivationException(translateLicenseInfo(license)); 
    bi.a(signedLicense);
    bk.a(2);
    return translateLicenseInfo(license);
  }

  private SDKLicenseInfo activateFromLicenseServer(String licenseServer, String mail) throws ActivationException {
    String oldMail = com.talnolio.javarebel.conf.a.d();
    // The email counts as changed only when an earlier one exists, is non-empty, and differs from
    // a non-null new one; a first activation never makes a new GUID.
    final boolean emailChanged = oldMail != null && oldMail.length() != 0 && mail != null && !mail.equals(oldMail);
    final String newGuid = emailChanged ? bd.a() : null;
    String currentGuid = d.a();
    // These values are set only for this request; the finally block passes null to both again,
    // whether the call succeeds or fails.
    com.talnolio.javarebel.conf.a.a(licenseServer);
    com.talnolio.javarebel.conf.a.b(mail);
    d.a(newGuid);
    final AtomicBoolean guidSaved = new AtomicBoolean(false);
    Runnable storeLicense = new Runnable() {
        public final void run() {
          // storeLicenseServerSettings reads conf.a.c() and conf.a.d(), so it must run inside the
          // try, before the finally block passes null to them.
          storeLicenseServerSettings();
          if (emailChanged) {
            SDKLicensingImpl.log.info("Detected change in License Server activation email - new GUID saved: {}", newGuid);
            bi.a(newGuid);
            guidSaved.set(true);
          } 
        }
      };
    try {
      v resp = x.e().a(oldMail, currentGuid);
      m license = o.a(resp);
      storeLicense.run();
      return translateLicenseInfo(license);
    } catch (b e) {
      // A b failure still stores the server settings before it is rethrown, unlike every other
      // failure.
      storeLicense.run();
      throw e;
    } catch (ActivationException e) {
      // Rethrown as is so the catch-all below does not wrap it in code 5.
      throw e;
    } catch (h e) {
      throw new ActivationException(5, e, e.a());
    } catch (Exception e) {
      throw new ActivationException(5, e, new LicensingMessage(e.getMessage()));
    } finally {
      com.talnolio.javarebel.conf.a.a(null);
      com.talnolio.javarebel.conf.a.b(null);
      // Unless the new GUID was saved, d.a(null) is called, so a failed activation leaves no GUID
      // behind.
      if (!guidSaved.get())
        d.a(null); 
    } 
  }

  /**
   * Walks the cause chain from the given throwable itself and returns the first
   * ActivationException, or null if there is none.
   */
  private static ActivationException findActivationException(Throwable failure) {
    for (; null != failure; failure = failure.getCause()) {
      if (failure instanceof ActivationException)
        return (ActivationException)failure; 
    } 
    return null;
  }

  private static void storeLicenseServerSettings() {
    bk.a(com.talnolio.javarebel.conf.a.c());
    bk.b(com.talnolio.javarebel.conf.a.d());
    bk.a(1);
  }

  private static SDKLicenseInfo activateFromUserLicense(byte[] signedLicense) throws ActivationException {
    File f = bk.b(signedLicense);
    m license = validateLicenseFile(f);
    f.delete();
    if (license.c()) {
      File file = bk.a(signedLicense);
      license = validateLicenseFile(file);
      bk.a(0);
      bk.a(file);
      Date now = new Date();
      TimeZone utc = TimeZone.getTimeZone("UTC");
      DateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
      utcFormat.setTimeZone(utc);
      String str = utcFormat.format(now);
      bi.c(str);
      return translateLicenseInfo(license);
    } 
    if (license.f() && "Trial License expired.".equals(license.g().getMessage())) {
      SDKLicenseInfo licenseInfo = translateLicenseInfo(license);
      throw new ActivationException(18, (Throwable)null, licenseInfo.getErrorMessage(), licenseInfo);
    } 
    throw new ActivationException(translateLicenseInfo(license));
  }

  private static m validateLicenseFile(File offlineActivationFile) {
    ba src;
    return findAndValidateLicenseFromSource(src = new ba(offlineActivationFile.getAbsolutePath()));
  }

  private static String formatUtc(Date dateToConvert) {
    TimeZone utc = TimeZone.getTimeZone("UTC");
    DateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    utcFormat.setTimeZone(utc);
    return utcFormat.format(dateToConvert);
  }

  /**
   * The eight listed types map to 129 through 136; any other constant, UNLICENSED included, gets
   * 128.
   */
  private static int toLicenseTypeCode(LicenceType lt) {
    switch (lt) {
      case EVALUATION:
        return 129;
      case PERSONAL:
        return 130;
      case BASE:
        return 131;
      case ENTERPRISE:
        return 132;
      case FLOATING:
        return 133;
      case DEDICATED:
        return 134;
      case FULL:
        return 135;
      case MANAGED:
        return 136;
    } 
    return 128;
  }

  public static SDKLicenseInfoImpl translateLicenseInfo(m info) {
    SDKLicenseInfoImpl.Builder b = new SDKLicenseInfoImpl.Builder();
    b.errorMessage((info.g() != null) ? info.g().a() : null)
    .licenseType(toLicenseTypeCode(info.k()))
    .typeAsString(info.k().name())
    .guid((info.k() == LicenceType.UNLICENSED) ? null : d.a())
    .sourceAsString(info.j())
    .uid(info.o())
    .valid(info.c())
    .validFrom(info.n())
    .validUntil(info.m());
    if (info.i() != null)
      switch (info.i()) {
        case REMOTING:
          r rl = (r)info;
          b.email(rl.s())
          .guid(d.a())
          .ide(rl.q())
          .licenseeName(rl.r())
          .licenseeOrganization(rl.t())
          .licenseSource(rl.u())
          .licenseSourceRemoting(true)
          .licenseType(toLicenseTypeCode(((r)info).p()))
          .typeAsString(((r)info).p().name());
          break;
        case LICENSE_FILE:
          p f = (p)info;
          b.additionalInfo(f.t())
          .areSeatsUnlimited(f.v().b())
          .licenseeName(StringUtils.isEmpty(f.p()) ? f.s() : f.p())
          .firstName(f.q())
          .lastName(f.r())
          .licenseeOrganization(f.s())
          .licenseFile(f.y())
          .licenseLocation(f.y().toURI())
          .licenseSource(4)
          .email(f.u())
          .numberOfSeats((f.v().c() != null) ? f.v().c().intValue() : 0)
          .orderId(f.h())
          .zeroIds((f.z() == null) ? null : Collections.singletonList(f.z()))
          .activationTimestamp(bi.o());
          break;
        case LICENSE_SERVER:
          String licenseServerUrl = com.talnolio.javarebel.conf.a.c();
          n nlsinfo = (n)info;
          b.licenseeName(nlsinfo.s())
          .licenseeOrganization(nlsinfo.s())
          .licenseLocation(stripLastPathSegment(licenseServerUrl))
          .licenseSource(3)
          .email(com.talnolio.javarebel.conf.a.d())
          .lsTokenType(nlsinfo.t())
          .offlineLease(nlsinfo.r())
          .licenseServerVersion(nlsinfo.v())
          .licenseServerGuid(nlsinfo.u())
          .zeroIds(nlsinfo.w())
          .orderId(nlsinfo.h())
          .licenseServerSeatPoolType(nlsinfo.x())
          .licenseServerIsEvaluationLicense(nlsinfo.y())
          .licenseServerLicenseValidFrom(nlsinfo.p())
          .licenseServerLicenseValidUntil(nlsinfo.q());
          break;
        case MYJREBEL:
          q jrebelSourceInfo = (q)info;
          // The last case passes bi.g() through bd.a() as the authentication code and takes its
          // location from conf.a.a().
          b.myJRebelAuthenticationCode(bd.a(bi.g()))
          .additionalInfo(jrebelSourceInfo.p())
          .licenseeName(jrebelSourceInfo.q())
          .email(jrebelSourceInfo.r())
          .licenseSource(1)
          .licenseLocation(com.talnolio.javarebel.conf.a.a());
          break;
        default:
          // An unknown source only logs; the builder keeps the common fields set above.
          log.info("Weird license source: {}", info.i());
          break;
      }  
    return b.build();
  }

  // drops trailing slashes, then everything from the last remaining slash on
  private static String stripLastPathSegment(String url) {
    String result = url;
    while (result.endsWith("/"))
      result = result.substring(0, result.length() - 1); 
    // With no slash left, the text is returned as trimmed; "abc/" becomes "abc".
    int i = result.lastIndexOf('/');
    if (i >= 0)
      result = result.substring(0, i); 
    return result;
  }

  /**
   * Holds the `as` value so that o.a runs only inside findAndValidateLicenseFromSource's try,
   * where its h failure is recorded on the result.
   */
  static final class LicenseSupplier implements az {
    private final as source;

    public LicenseSupplier(as source) {
      this.source = source;
    }
    public final m a() throws h { return o.a(this.source); }
   }

  private static void ensurePropertiesWritable() throws ActivationException {
    if (!RebelPropertyResolver.canWritePropertyFile()) {
      File f = RebelPropertyResolver.getPropertiesFile();
      log.errorEcho(f.getAbsolutePath() + " is not writable. Activation failed.");
      throw new ActivationException(4, (Throwable)null);
    } 
  }

  public static m findAndValidateLicenseFromSource(az sup) {
    // Starts from m.a(), so a fallback result exists to record the error on if sup.a() throws.
    m res = m.a();
    try {
      res = sup.a();
      // A supplier returning null is treated as a failure: a fresh m.a() result gets the "No valid
      // license found." error.
      if (null == res) {
        res = m.a();
        throw new h("No valid license found.");
      } 
      // When f() holds, the result is returned as it came, skipping both the e() check and b().
      if (res.f())
        return res; 
      (new e()).a(res);
      res.b();
    } catch (h e) {
      res.a(e);
    } 
    return res;
  }
}
