/*
 * Builds a single usage-metrics reporter on first request and returns it on each later call. The
 * nested initializer assembles it from stored preferences, the IDE and user details, the agent
 * type, a license source and the statistics provider. It then adds two message filters and success
 * and error callbacks that only log. The license source reads the last status kept by the
 * licensing watcher, so the reporter reflects each license change without being rebuilt.
 */
package org.zeroturnaround.jrebel.client.metrics;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jrebel.ide.common.CoreType;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.SDKLicenceInfoProvider;
import org.zeroturnaround.javarebel.SDKLicenseInfoImpl;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.Metrics;
import org.zeroturnaround.javarebel.reporting.MetricsBuilder;
import org.zeroturnaround.javarebel.reporting.MetricsFilter;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsProvider;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;

public abstract class IdeMetricsInstance {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(IdeMetricsInstance.class);


  /**
   * The holder class is loaded on the first call to getInstance, so the reporter is created
   * lazily. Class initialization makes that creation happen once, even under concurrent calls.
   */
  private static class LazyHolder {
    private static final Metrics INSTANCE = new IdeMetricsInitializer().create();
  }

  private IdeMetricsInstance() {
  }

  public static Metrics getInstance() {
    return LazyHolder.INSTANCE;
  }

  /**
   * Provides an initialization required for usage statistics collection
   */
  static class IdeMetricsInitializer {

    private IdeMetricsInitializer() {
    }

    private Metrics create() {
      final Preferences prefs = PreferencesWrapper.getInstance().getPrefs();
      // The first filter reads the configuration anew for each message, so toggling usage
      // reporting takes effect without rebuilding. Its result is true whenever reporting is
      // disabled.
      return MetricsBuilder.getInstance(
        prefs,
        getUserMetadata(),
        getJRebelMetadata(),
        getLicenseProvider(),
        MetricsStatisticsProvider.getInstance())
        .addFilter((ReportMessage message) -> !JRebelConfiguration.getDefault().usageReportingEnabled().getValueOrDefault())
        .addFilter(MetricsFilter.PII_CONSENT_FILTER)
        .addGlobalErrorCallback((message, exception) -> log.debug("Metrics send failed: {}", message, exception))
        .addGlobalSuccessCallback((message) -> log.debug("Metrics sending succeeded: {}", message))
        .build();
    }

    /**
     * The method reference is evaluated each time the provider is asked, not once at build time.
     */
    private SDKLicenceInfoProvider getLicenseProvider() {
      return this::getLicenceInfo;
    }

    @NotNull
    public Licensing.SDKLicenseInfo getLicenceInfo() {
      // A null or invalid last license is replaced by an info that carries only the client GUID,
      // so callers never receive null.
      Licensing.SDKLicenseInfo info = Watcher.getLastLicensingInfo();
      if (info == null || !info.isValid()) {
        info = new SDKLicenseInfoImpl.Builder().guid(JRebelLicensing.getInstance().getGuid()).build();
      }
      return info;
    }

    private UserMetadata getUserMetadata() {
      final JRebelClientSettings settings = JRebelClientAdapter.getInstance().getClientSettings();
      return new UserMetadata(
        RebelConf.getRebelUser(),
        settings.getIdeName(),
        settings.getIdeProduct(),
        settings.getIdeVersion(),
        settings.getIdePluginVersion()
      );
    }

    private JRebelMetadata getJRebelMetadata() {
      final JRebelClientSettings settings = JRebelClientAdapter.getInstance().getClientSettings();
      // Any core type other than LEGACY, including a null one, is reported as "jrebel-agent".
      String jrebelAgentType = settings.getCoreType() == CoreType.LEGACY ? "legacy-agent" : "jrebel-agent";
      return new JRebelMetadata(jrebelAgentType,
        settings.getIdePluginVersion(),
        null,
        null);
    }

  }

}
