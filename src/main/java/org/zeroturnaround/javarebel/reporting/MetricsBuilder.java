/*
 * Gathers the dependencies and tunable settings for a metrics reporter and hands them all to a new
 * MixpanelMetrics instance in build(). A caller starts from one of the static getInstance
 * overloads. It then chains the setters, each of which returns the same builder. The add and with
 * methods ignore null, so a null argument keeps the existing default instead of clearing it. The
 * constructor creates default backends that the with methods can later replace.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.SDKLicenceInfoProvider;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.backend.MessageBackend;
import org.zeroturnaround.javarebel.reporting.backend.impl.BrowserController;
import org.zeroturnaround.javarebel.reporting.backend.impl.SegmentIOBackend;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class MetricsBuilder {

  /**
   * Passed to the default MetricsExecutor, which requeues a task whose failure cause is an
   * IOException until its retry count reaches this value, so a task runs at most three times.
   */
  private static final int RETRY_COUNT = 2;
  /**
   * Delay in milliseconds before a failed task is retried; the executor adds it to the current
   * time.
   */
  private static final long RETRY_DELAY = 15000L;
  /**
   * Used until setMessageDelay overrides it.
   */
  private static final int DEFAULT_MESSAGE_DELAY = 1000;
  /**
   * Only the exact string "true" enables test mode; if the property is absent or has any other
   * value, this is false.
   */
  private static final boolean IS_TESTING_METRICS = "true".equals(System.getProperty("rebel.test.metrics"));
  /**
   * 5000 ms in test mode, otherwise 5 * 60 * 1000 = 300000 ms, which is five minutes.
   */
  private static final long DEFAULT_MIN_STATS_INTERVAL = IS_TESTING_METRICS ? 5000L : 5 * 60 * 1000L;

  private final Preferences preferences;
  private final UserMetadata userMetadata;
  private final JRebelMetadata jRebelMetadata;
  private final MetricsExecutor executor;
  private final MetricsStatistics stats;
  private final List<MetricsFilter> filters = new ArrayList<MetricsFilter>();
  private final List<MessagingErrorCallback> errorCallbacks = new ArrayList<MessagingErrorCallback>();
  private final List<MessagingCallback> successCallbacks = new ArrayList<MessagingCallback>();
  private final SDKLicenceInfoProvider licenceInfoProvider;
  private int messageDelay = DEFAULT_MESSAGE_DELAY;
  private MessageBackend segmentIOBackend;
  private MessageBackend browserController;
  private long minStatsInterval = DEFAULT_MIN_STATS_INTERVAL;

  private MetricsBuilder(Preferences preferences, MetricsStatistics stats, MetricsExecutor executor, UserMetadata userMetadata,
                         JRebelMetadata jRebelMetadata, SDKLicenceInfoProvider licenceInfoProvider) {
    this.preferences = preferences;
    this.userMetadata = userMetadata;
    this.jRebelMetadata = jRebelMetadata;
    this.executor = executor;
    this.stats = stats;
    this.licenceInfoProvider = licenceInfoProvider;
    // Both backends are built eagerly, even when withSegmentIOBackend or withBrowserController
    // will replace them afterwards.
    this.segmentIOBackend = new SegmentIOBackend(stats, preferences);
    this.browserController = new BrowserController(preferences, userMetadata);
  }

  public MetricsBuilder addFilter(MetricsFilter filter) {
    if (filter != null) {
      filters.add(filter);
    }
    return this;
  }

  public MetricsBuilder addGlobalErrorCallback(MessagingErrorCallback callback) {
    if (callback != null) {
      errorCallbacks.add(callback);
    }
    return this;
  }

  public MetricsBuilder addGlobalSuccessCallback(MessagingCallback callback) {
    if (callback != null) {
      successCallbacks.add(callback);
    }
    return this;
  }

  public MetricsBuilder setMessageDelay(int messageDelay) {
    this.messageDelay = messageDelay;
    return this;
  }

  public MetricsBuilder withSegmentIOBackend(MessageBackend segmentIOBackend) {
    if (segmentIOBackend != null) {
      this.segmentIOBackend = segmentIOBackend;
    }
    return this;
  }

  public MetricsBuilder withBrowserController(MessageBackend browserController) {
    if (browserController != null) {
      this.browserController = browserController;
    }
    return this;
  }

  public MetricsBuilder setMinStatsInterval(long minStatsInterval) {
    this.minStatsInterval = minStatsInterval;
    return this;
  }

  /**
   * Each call creates a new metrics instance that shares this builder's executor, statistics
   * object and the same filter and callback list objects.
   */
  public Metrics build() {
    return new MixpanelMetrics(preferences, userMetadata, jRebelMetadata,
      executor,
      filters, errorCallbacks, successCallbacks,
      messageDelay, licenceInfoProvider, segmentIOBackend,
      browserController,
      stats, minStatsInterval);
  }

  /**
   * Supplies an executor with the default retry settings and otherwise delegates to the overload
   * below.
   */
  public static MetricsBuilder getInstance(Preferences preferences, UserMetadata userMetadata, JRebelMetadata jRebelMetadata,
                                           SDKLicenceInfoProvider licenceInfoProvider, MetricsStatistics stats) {
    return getInstance(
      preferences,
      new MetricsExecutor(RETRY_COUNT, RETRY_DELAY),
      userMetadata,
      jRebelMetadata,
      licenceInfoProvider,
      stats
    );
  }

  public static MetricsBuilder getInstance(Preferences preferences, MetricsExecutor executor,
                                           UserMetadata userMetadata, JRebelMetadata jRebelMetadata,
                                           SDKLicenceInfoProvider licenceInfoProvider, MetricsStatistics stats) {
    return new MetricsBuilder(preferences, stats, executor, userMetadata, jRebelMetadata, licenceInfoProvider);
  }
}
