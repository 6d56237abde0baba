/*
 * Builds the web addresses the IDE UI opens: fixed help, purchase and quick-start pages, plus
 * links carrying licence details or an origin tag. Most site addresses are assembled once at class
 * load by passing a host name through translateToStagingHost, so their host depends on that call.
 * The per-IDE lookups switch on IDEContextType. Clicks go through browse, which removes a
 * promotion tracking suffix, records a clicked flag in the licensing preferences, and opens the
 * browser without reporting errors.
 */
package org.zeroturnaround.jrebel.ide.common.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.zeroturnaround.javarebel.reporting.OptimizerUtil;
import org.zeroturnaround.jrebel.client.licensing.HeadlessTrialAPI;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensingCLI;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.MixPanelMetricsUtil;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.ide.common.ui.activation.IDEContextType;

public class WebLink {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(WebLink.class);

  /**
   * The public constants are read by other UI code; the private ones below are reached only
   * through this class's getters.
   */
  public static final String JREBEL_EULA = "http://" + MixPanelMetricsUtil.translateToStagingHost("vendor.example") + "/software/eula/";
  public static final String JREBEL_RENEW_LICENSE = "http://" + MixPanelMetricsUtil.translateToStagingHost("vendor.example") + "/software/jrebel/buy/";
 
  /**
   * The manual pages use a fixed host and skip the translateToStagingHost call used by the site
   * addresses.
   */
  public static final String LICENSE_SERVER_GETTING_STARTED = "http://manuals.vendor.example/license-server/getting-started.html";
  public static final String JREBEL_DEMO_VIDEO_ECLIPSE = "http://" + MixPanelMetricsUtil.translateToStagingHost("vendor.example") + "/software/jrebel/quickstart/eclipse/#!/jrebel-demo-video";

  private static final String JREBEL_EXTEND_TRIAL = "http://" + MixPanelMetricsUtil.translateToStagingHost("vendor.example") + "/software/jrebel/trial-ended/";
  private static final String JREBEL_BUY_A_LICENSE = "https://" + MixPanelMetricsUtil.translateToStagingHost("vendor.example") + "/software/jrebel/buy/";
  
  private static final String WHATS_NEXT_ECLIPSE = "http://" + MixPanelMetricsUtil.translateToStagingHost("vendor.example") + "/software/jrebel/quickstart/eclipse/#server-configuration";
  private static final String WHATS_NEXT_MYECLIPSE = "http://" + MixPanelMetricsUtil.translateToStagingHost("vendor.example") + "/software/jrebel/quickstart/myeclipse/#server-configuration";
  private static final String WHATS_NEXT_RAD = "http://" + MixPanelMetricsUtil.translateToStagingHost("vendor.example") + "/software/jrebel/quickstart/rad/#server-configuration";
  private static final String WHATS_NEXT_INTELLIJ = "http://" + MixPanelMetricsUtil.translateToStagingHost("vendor.example") + "/software/jrebel/quickstart/intellij/#server-configuration";
  private static final String WHATS_NEXT_NETBEANS = "http://" + MixPanelMetricsUtil.translateToStagingHost("vendor.example") + "/software/jrebel/quickstart/netbeans/#server-configuration";
  private static final String WHATS_NEXT_JDEVELOPER = "http://" + MixPanelMetricsUtil.translateToStagingHost("vendor.example") + "/software/jrebel/quickstart/jdeveloper/#server-configuration";
  private static final String WHATS_NEXT_STANDALONE = "http://" + MixPanelMetricsUtil.translateToStagingHost("vendor.example") + "/software/jrebel/quickstart/standalone/#server-configuration";

  private static final String LICENSE_SERVER_OFFLINE = "http://manuals.vendor.example/license-server/faq.html#how-can-i-use-jrebel-offline-with-license-server-licensing";
  private static final String LICENSE_SERVER_OFFLINE_STANDALONE = "http://manuals.vendor.example/license-server/jrebel-configuration.html#offline-tokens-with-standalone-configuration";
  private static final String LICENSE_SERVER_OFFLINE_ECLIPSE = "http://manuals.vendor.example/license-server/jrebel-configuration.html#offline-tokens-with-eclipse";
  private static final String LICENSE_SERVER_OFFLINE_INTELLIJ = "http://manuals.vendor.example/license-server/jrebel-configuration.html#offline-tokens-with-intellij-idea";
  private static final String LICENSE_SERVER_OFFLINE_NETBEANS = "http://manuals.vendor.example/license-server/jrebel-configuration.html#offline-tokens-with-netbeans";

  
  /** Method handles clicking on links, which may contain trial extension offers */
  public static void browse(String url) {
    // The tracking step runs first, so the browser never sees the promotion suffix; browser
    // failures are swallowed by silentBrowseLink.
    SystemUtils.silentBrowseLink(processTrackingUrl(url));
  }

  public static String processTrackingUrl(String url) {
    try {
      log.debug("processTrackingUrl " + url);
      // Promotional id is used to track clicks on promotional links (i.e. "limited time offers")
      // It is appended to the URL as a query part, which is stripped before browsing
      if (url.contains("?promotion.")) {
        String trimmedKey = url.substring(url.indexOf('?') + 1);
        JRebelLicensingCLI.getPreferences().put(trimmedKey + ".clicked", "true");
        return url.substring(0, url.indexOf('?'));
      }
      //Trying to track urls which have already question mark
      if (url.contains("&promotion.")) {
        String trimmedKey = url.substring(url.lastIndexOf('&') + 1);
        JRebelLicensingCLI.getPreferences().put(trimmedKey + ".clicked", "true");
        return url.substring(0, url.lastIndexOf('&'));
      }//Standard browse mechanism
      return url;
    } catch (Exception ex) {
      log.error(ex);
      return url;
    }
  }

  /** Method generates links for extending trial. If status is null or does not contain license,
   *  returns generic link. */
  public static String getJrebelExtendTrialLink(LicensingStatus status) {
    // Without licence data the bare page is returned; an exception while appending user info also
    // falls back to it.
    if (status == null || status.license == null) {
      return JREBEL_EXTEND_TRIAL;
    }
    try {
      StringBuilder sb = new StringBuilder(JREBEL_EXTEND_TRIAL);
      appendUserInfo(status, sb);
      return sb.toString();
    } catch (Exception e) {
      return JREBEL_EXTEND_TRIAL;
    }
  }

  /** Method generates links for buying a license. If status is null or does not contain license,
   *  returns generic link. */
  public static String getJrebelBuyALicenseLink(LicensingStatus status) {
    // Same rules as the trial link, but built on the purchase page.
    if (status == null || status.license == null) {
      return JREBEL_BUY_A_LICENSE;
    }
    try {
      StringBuilder sb = new StringBuilder(JREBEL_BUY_A_LICENSE);
      appendUserInfo(status, sb);
      return sb.toString();
    } catch (Exception e) {
      return JREBEL_BUY_A_LICENSE;
    }
  }

  /** Link to the purchase options, telling the shop which product asks. */
  public static String getViewPurchaseOptionsLink(JRebelClientSettings.Product product) {
    // The product's enum name is lower-cased without URL encoding; for example, a constant named
    // FOO gives ?source=foo.
    return JREBEL_BUY_A_LICENSE + "?source=" + product.name().toLowerCase(Locale.ENGLISH);
  }

  /**
   * Starts a new query with '?', so the base address must not already carry one. For example, an
   * email of "a b@c" is appended as email=a+b%40c.
   */
  private static void appendUserInfo(LicensingStatus status, StringBuilder sb) throws UnsupportedEncodingException {
    sb.append("?email=").append(encode(status.license.getEMail()))
      .append("&uid=").append(encode(status.license.getUid()))
      .append("&guid=").append(encode(status.license.getGuid()));
  }
  
  /**
   * A null value becomes the literal UNKNOWN instead of throwing. UTF-8 support is required on
   * every Java platform, so the checked exception is declared but not expected.
   */
  private static String encode(String param) throws UnsupportedEncodingException {
    return param != null ? URLEncoder.encode(param, "UTF-8") : "UNKNOWN";
  }

  public static String getOfflineRegistrationLink(IDEContextType ideContext) {
    // A non-null optimizer version takes precedence over ideContext and tags the link with
    // source=optimizer.
    if (OptimizerUtil.getEclipseOptimizerVersion() != null) {
      return HeadlessTrialAPI.JREBEL_OFFLINE_REGISTRATION + "?source=optimizer";
    }

    // A null ideContext makes the switch throw NullPointerException. Contexts without their own
    // case, such as JDEVELOPER, use their enum name as the source value.
    switch (ideContext) {
      case ECLIPSE:
        return HeadlessTrialAPI.JREBEL_OFFLINE_REGISTRATION + "?source=eclipse-config";
      case IDEA:
        return HeadlessTrialAPI.JREBEL_OFFLINE_REGISTRATION + "?source=intellij-config";
      case NETBEANS:
        return HeadlessTrialAPI.JREBEL_OFFLINE_REGISTRATION + "?source=netbeans-config";
      case STANDALONE:
        return HeadlessTrialAPI.JREBEL_OFFLINE_REGISTRATION + "?source=ConfigurationWizard";
      default:
        return HeadlessTrialAPI.JREBEL_OFFLINE_REGISTRATION + "?source=" + ideContext.name();
    }
  }
  
  public static String getWhatNextLink(IDEContextType ideContext) {
    // Each listed context maps to its own quick-start section.
    switch (ideContext) {
        case ECLIPSE:
          return WHATS_NEXT_ECLIPSE;
        case IDEA:
          return WHATS_NEXT_INTELLIJ;
        case NETBEANS:
          return WHATS_NEXT_NETBEANS;
        case STANDALONE:
          return WHATS_NEXT_STANDALONE;
        case JDEVELOPER:
          return WHATS_NEXT_JDEVELOPER;
        case MYECLIPSE:
          return WHATS_NEXT_MYECLIPSE;
        case RAD:
          return WHATS_NEXT_RAD;
        // Returns null for contexts without a quick-start page, so callers must check the result
        // before browsing.
        default:
          return null;
      }
  }

  /** Return link with information about requiring offline tokens, specific to IDE */
  public static String getOfflineLicenseServerLink(IDEContextType ideContext) {
    switch (ideContext) {
      case ECLIPSE:
        return LICENSE_SERVER_OFFLINE_ECLIPSE;
      case IDEA:
        return LICENSE_SERVER_OFFLINE_INTELLIJ;
      case NETBEANS:
        return LICENSE_SERVER_OFFLINE_NETBEANS;
      case STANDALONE:
        return LICENSE_SERVER_OFFLINE_STANDALONE;
      // The Eclipse-based contexts MYECLIPSE and RAD reuse the Eclipse offline-token page.
      case MYECLIPSE:
        // Same as for Eclipse
        return LICENSE_SERVER_OFFLINE_ECLIPSE;
      case RAD:
        // Same as for Eclipse
        return LICENSE_SERVER_OFFLINE_ECLIPSE;
      default:
        // Unlisted contexts, such as JDEVELOPER, get the general offline FAQ page.
        return LICENSE_SERVER_OFFLINE;
    }
  }

  
}
