/*
 * Sends usage and licensing analytics messages through pluggable backends, mostly on a background
 * executor. Most public send methods wrap a MessageBuilder, and sendAsync queues it on the
 * executor with the configured delay. When the task runs, it builds the message with current
 * licence and metadata, passes it through the filters, and sends it, then runs global and per-call
 * callbacks. Static flags and timestamps limit startup and configured messages to one per JVM and
 * throttle reload and stats sends across every instance. Preferences hold the startup count,
 * first-seen times and last stats date, which success callbacks update.
 */
package org.zeroturnaround.javarebel.reporting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.SDKLicenceInfoProvider;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.backend.LazyInitMessageBackendDecorator;
import org.zeroturnaround.javarebel.reporting.backend.MessageBackend;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.builder.MessageBuilder;
import org.zeroturnaround.javarebel.reporting.model.builder.StatsMessageBuilder;
import org.zeroturnaround.javarebel.reporting.model.impl.ActivateMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.ConfiguredMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.ConnectivityMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.MulticastMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.RegisterMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.ReloadMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.StartupMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.StatisticsMessage;
import org.zeroturnaround.javarebel.reporting.stats.JVMLanguageStatsListener;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.SpringStatsListener;

public class MixpanelMetrics implements Metrics{

  private final static Logger log = LoggerFactory.getLogger(MixpanelMetrics.class);
  /**
   * Minimum gap in milliseconds between two reload messages.
   */
  private static final long MIN_RELOAD_INTERVAL = 5000;
  private static final boolean IS_TESTING_METRICS = "true".equals(System.getProperty("rebel.test.metrics"));

  private static final String CONFIGURED_FIRST_TIME = "configured-startup-time";
  private static final String STARTUP_FIRST_TIME = "first-startup-time";
  private static final String STARTUP_COUNT_KEY = "last-startup-count";
  private static final String LAST_STATS_DATE_KEY = "last-stats-date";

  private final MetricsExecutor executor;
  /**
   * These four fields are static, so the once-only and throttle state is shared by every
   * MixpanelMetrics instance in the JVM.
   */
  private static final AtomicBoolean configuredMessageSent = new AtomicBoolean(false);
  private static final AtomicBoolean startupMessageSent = new AtomicBoolean(false);
  private static volatile long nextReloadEventAllowedAt = 0;
  private static volatile long nextStatsCheckAllowedAt = 0;

  private final SDKLicenceInfoProvider licenceInfoProvider;
  private final MessageBackend segmentIOBackend;
  private final MessageBackend browserController;
  private final Preferences preferences;
  private final UserMetadata userMetadata;
  private final JRebelMetadata jRebelMetadata;
  private final List<MetricsFilter> filters;
  private final List<MessagingErrorCallback> globalErrorCallbacks;
  private final List<MessagingCallback> globalSuccessCallbacks;
  private final int messageDelay;
  private final MetricsStatistics stats;
  private final StatsPersister statsPersister;
  private final long minStatsInterval;

  MixpanelMetrics(Preferences preferences, UserMetadata userMetadata,
    JRebelMetadata jRebelMetadata, MetricsExecutor executor, List<MetricsFilter> filters,
    List<MessagingErrorCallback> globalErrorCallbacks, List<MessagingCallback> globalSuccessCallbacks,
    int messageDelay, SDKLicenceInfoProvider licenceInfoProvider, MessageBackend segmentIOBackend, MessageBackend browserController, MetricsStatistics stats, long minStatsInterval) {

    this.licenceInfoProvider = licenceInfoProvider;
    this.preferences = preferences;
    // Both backends are wrapped in LazyInitMessageBackendDecorator, and all sends go through the
    // wrapped versions.
    this.segmentIOBackend = new LazyInitMessageBackendDecorator(segmentIOBackend);
    this.browserController = new LazyInitMessageBackendDecorator(browserController);
    this.userMetadata = userMetadata;
    this.jRebelMetadata = jRebelMetadata;
    this.filters = filters;
    this.globalErrorCallbacks = globalErrorCallbacks;
    this.globalSuccessCallbacks = globalSuccessCallbacks;
    this.messageDelay = messageDelay;
    this.stats = stats;
    this.executor = executor;
    // The executor is started here, so messages queued right after construction can run without a
    // separate start call.
    this.executor.start();
    this.statsPersister = new StatsPersister(preferences);
    this.minStatsInterval = minStatsInterval;
  }

  @Override
  public void persistVmStatsProperties() {
    // Builds the current statistics properties and stores them through StatsPersister;
    // sendStatsMessage merges them back into the message when it is sent by the IDE.
    StatisticsMessage message = new StatisticsMessage(MessageType.Stats, licenceInfoProvider.getLicenceInfo(), userMetadata, jRebelMetadata, stats){};
    statsPersister.store(message.getProperties());
  }

  @Override
  public void sendActivationMessage(final Licensing.SDKLicenseInfo info, Map<String, Object> additionalProperties,
      MessagingErrorCallback registerErrorCallback, MessagingErrorCallback activateErrorCallback) {
    // Runs synchronously on the caller's thread, not on the executor, and each send has its own
    // try so a failed activate still lets register be attempted.
    try {
      filterAndSend(new ActivateMessage(info, userMetadata, jRebelMetadata, preferences, stats, additionalProperties),
        segmentIOBackend, Collections.<MessagingCallback>emptyList(),
        Collections.singletonList(activateErrorCallback));
    } catch (IOException ex) {
      // The IOException is rethrown by send only after the error callbacks have run, so logging at
      // debug level is enough here.
      log.debug("Sending activate failed", ex);
    }

    try {
      // Register goes straight to send, so the filters are skipped, and it uses the browser
      // controller backend instead of the analytics one.
      send(new RegisterMessage(info, userMetadata, jRebelMetadata),
        browserController, Collections.<MessagingCallback>emptyList(),
        Collections.singletonList(registerErrorCallback));
    } catch (IOException ex) {
      log.debug("Sending register failed", ex);
    }
  }

  @Override
  public void sendReloadMessage() {
    long now = System.currentTimeMillis();
    if (now < nextReloadEventAllowedAt) {
      return;
    }

    // Throttle example: a reload at t=1000 sets the limit to 6000, so a call at 4000 is dropped
    // and one at 6000 or later is sent.
    nextReloadEventAllowedAt = now + MIN_RELOAD_INTERVAL;

    sendAsync(new MessageBuilder() {
      @Override
      public ReportMessage build(Licensing.SDKLicenseInfo info, UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
        return new ReloadMessage(info, preferences, userMetadata, jRebelMetadata, stats);
      }
    });
  }

  @Override
  public void sendConfiguredMessage(final boolean isDirectoryMonitored) {
    // compareAndSet lets only the first caller in the JVM through; later calls return even if that
    // first send failed.
    if (!configuredMessageSent.compareAndSet(false, true)) {
      return;
    }

    sendAsync(new MessageBuilder() {
      @Override
      public ReportMessage build(Licensing.SDKLicenseInfo info, UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
        // getFirstTime runs here, on the executor thread at build time, so the first configured
        // time is recorded when the message is built, not when it is requested.
        return new ConfiguredMessage(info, getFirstTime(CONFIGURED_FIRST_TIME), isDirectoryMonitored,
          userMetadata, jRebelMetadata, stats);
      }
    });
  }

  @Override
  public void sendStartupMessage() {
    if (!startupMessageSent.compareAndSet(false, true)) {
      return;
    }

    // The next count is computed when the method is called. For example, a stored value of 4 sends
    // 5, and 5 is written back only by the success callback, so a failed send leaves 4.
    final long count = 1 + Long.valueOf(preferences.get(STARTUP_COUNT_KEY, "0"));
    sendAsync(new MessageBuilder() {
      @Override
      public ReportMessage build(Licensing.SDKLicenseInfo info, UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
        return new StartupMessage(info, getFirstTime(STARTUP_FIRST_TIME), count, userMetadata, jRebelMetadata, stats);
      }
    }, Collections.<MessagingCallback>singletonList(new MessagingCallback() {
      @Override
      public void callback(ReportMessage message) {
        // update the count only on success
        preferences.put(STARTUP_COUNT_KEY, String.valueOf(count));
      }
    }));
  }

  @Override
  public void sendStatsMessage() {
    sendStatsMessage(false, Collections.<String, Object>emptyMap());
  }

  @Override
  public void sendStatsMessage(final boolean sentByIde, final Map<String, ?> additionalProperties, final MessagingCallback... callbacks) {

    long now = System.currentTimeMillis();
    if (now < nextStatsCheckAllowedAt) {
      return;
    }

    // The next allowed time is set before checking for data, so a call that finds nothing to send
    // still uses up the whole interval.
    nextStatsCheckAllowedAt = now + minStatsInterval;

    // In test mode the last date is ignored, so every available daily entry is requested.
    String lastDate = IS_TESTING_METRICS ? null : preferences.get(LAST_STATS_DATE_KEY);
    long untilTimestamp = getStatsUntilTimestamp(sentByIde);
    LinkedList<StatsMessageBuilder> messages = createStatsMessages(lastDate, untilTimestamp);
    if (messages.isEmpty()) {
      return; // nothing changed, don't send the stats again
    }

    // remove the multiple messages for missing days if storage was empty
    if (lastDate == null && messages.size() > 1) {
      StatsMessageBuilder builder = messages.getLast();
      messages.clear();
      messages.add(builder);
    }

    for (final StatsMessageBuilder builder : messages) {

      // Each message has its own success callback, so the stored last date moves forward one day
      // per successful send. The callback also clears the one-off report keys so they are not
      // reported again.
      MessagingCallback callback = new MessagingCallback() {
        @Override
        public void callback(ReportMessage message) {
          // only store the date on successful sends
          if (!IS_TESTING_METRICS) {
            preferences.put(LAST_STATS_DATE_KEY, builder.getDaily().getDate());
          }

          List<String> propertiesToRemove = new ArrayList<String>();
          propertiesToRemove.addAll(RemoteStatsUtil.getRemovableProperties());
          propertiesToRemove.addAll(MigrateStatsUtil.getRemovableProperties());
          propertiesToRemove.addAll(DebuggerUtil.getRemovableProperties());
          propertiesToRemove.addAll(SpringStatsListener.getRemovableProperties());
          propertiesToRemove.addAll(JVMLanguageStatsListener.getRemovableProperties());
          propertiesToRemove.addAll(Arrays.asList(
            // Agent auto switch problem reporting
            "ide.agent.autoswitch.reason",
            "ide.agent.autoswitch.time"
          ));

          PreferencesReaderUtil.clearKeys(preferences, propertiesToRemove);
        }
      };

      final List<MessagingCallback> messagingCallbacks = new ArrayList<MessagingCallback>();
      messagingCallbacks.addAll(Arrays.asList(callbacks));
      // Caller callbacks come first in the list, so they run before the date is stored and the
      // keys are cleared.
      messagingCallbacks.add(callback);

      final Map<String, Object> storedAndAdditionalProps = new HashMap<String, Object>();
      if (sentByIde) {
        storedAndAdditionalProps.putAll(statsPersister.load());
      }
      // Additional properties are added after the persisted ones, so on a shared key the caller's
      // value wins.
      storedAndAdditionalProps.putAll(additionalProperties);
      sendAsync(new MessageBuilder() {
        @Override
        public ReportMessage build(Licensing.SDKLicenseInfo info, UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
          return builder.setSendByIde(sentByIde)
            .setAdditionalProperties(storedAndAdditionalProps)
            .build(info, userMetadata, jRebelMetadata);
        }
      }, messagingCallbacks);

    }
  }

  private long getStatsUntilTimestamp(boolean sentByIde) {
    // When stats are normally sent from the IDE, a send that does not come from the IDE stops one
    // day earlier. For example, now minus 86,400,000 ms leaves today to the IDE.
    if (!sentByIde && preferences.get("send-stats-from-ide") != null) {
      return System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1);
    }
    return System.currentTimeMillis();
  }

  private LinkedList<StatsMessageBuilder> createStatsMessages(String firstDate, long untilDate) {
    // Each builder gets its own daily entry but shares the full dailies list, the used containers
    // and the startup count read once here.
    List<MetricsStatistics.Daily> dailies = stats.getDailyStatistics(firstDate, untilDate);
    LinkedList<StatsMessageBuilder> builders = new LinkedList<StatsMessageBuilder>();
    if (dailies.isEmpty()) {
      return builders;
    }
    String[][] usedContainers = stats.getUsedContainers();
    long startupCount = Long.valueOf(preferences.get(MixpanelMetrics.STARTUP_COUNT_KEY, "0"));
    for (MetricsStatistics.Daily daily : dailies) {
      StatsMessageBuilder builder = new StatsMessageBuilder()
        .setDaily(daily)
        .setUsedContainers(usedContainers)
        .setPreferences(preferences)
        .setStats(stats)
        .setDailies(dailies)
        .setStartupCount(startupCount);
      builders.add(builder);
    }
    return builders;
  }

  @Override
  public ReportMessage createStatsMessage() {
    return createStatsMessage(System.currentTimeMillis());
  }

  /**
   * Builds the newest daily message synchronously without filtering, sending or updating the
   * stored date. If no daily data exists, it returns a plain statistics message instead.
   */
  public ReportMessage createStatsMessage(long untilDate) {
    String fromDate = preferences.get(LAST_STATS_DATE_KEY);
    LinkedList<StatsMessageBuilder> builders = createStatsMessages(fromDate, untilDate);
    if (!builders.isEmpty()) {
      return builders.getLast().build(licenceInfoProvider.getLicenceInfo(), userMetadata, jRebelMetadata);
    } else {
      // no daily statistics available, fall back to a plain statistics message
      return new StatisticsMessage(MessageType.Stats, licenceInfoProvider.getLicenceInfo(), userMetadata, jRebelMetadata, stats){};
    }
  }


  @Override
  public void sendMulticastMessage() {
    sendAsync(new MessageBuilder() {
      @Override
      public ReportMessage build(Licensing.SDKLicenseInfo info, UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
        return new MulticastMessage(info, userMetadata, jRebelMetadata, stats);
      }
    });
  }

  @Override
  public void sendMessage(MessageBuilder messageBuilder) {
    sendAsync(messageBuilder);
  }

  @Override
  public void sendMessage(MessageBuilder messageBuilder, List<MessagingCallback> successCallbacks, List<MessagingErrorCallback> errorCallbacks) {
    sendAsync(messageBuilder, successCallbacks, errorCallbacks);
  }

  private void sendAsync(final MessageBuilder messageBuilder) {
    sendAsync(messageBuilder, Collections.<MessagingCallback>emptyList());
  }

  private void sendAsync(final MessageBuilder messageBuilder, final List<MessagingCallback> callbacks) {
    sendAsync(messageBuilder, callbacks, Collections.<MessagingErrorCallback>emptyList());
  }

  /**
   * Building happens inside the task, so the licence info and metadata are read at send time,
   * after messageDelay. An IOException from send is rethrown unchecked from the task.
   */
  private void sendAsync(final MessageBuilder messageBuilder, final List<MessagingCallback> callbacks, final List<MessagingErrorCallback> errorCallbacks) {
    executor.add(new Runnable() {
      @Override
      public void run() {
        try {
          ReportMessage message = messageBuilder.build(licenceInfoProvider.getLicenceInfo(), userMetadata, jRebelMetadata);
          filterAndSend(message, segmentIOBackend, callbacks, errorCallbacks);
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
      }
    }, messageDelay);
  }

  private void filterAndSend(ReportMessage message, MessageBackend backend, List<MessagingCallback> callbacks,
      List<MessagingErrorCallback> errorCallbacks) throws IOException {
    // The first filter that discards the message stops everything: nothing is sent and neither
    // success nor error callbacks run.
    for (MetricsFilter filter : filters) {
      if (filter.shouldDiscardMessage(message)) {
        return;
      }
    }

    send(message, backend, callbacks, errorCallbacks);
  }

  private void send(ReportMessage message, MessageBackend backend, List<MessagingCallback> callbacks,
      List<MessagingErrorCallback> errorCallbacks) throws IOException {
    try {
      backend.sendMessage(message);
      // Success callbacks run inside the try, so an exception thrown by one of them is handled the
      // same way as a failed send.
      for (MessagingCallback successCallback : globalSuccessCallbacks) {
        successCallback.callback(message);
      }

      if (callbacks != null) {
        for (MessagingCallback callback : callbacks) {
          callback.callback(message);
        }
      }
    } catch (Exception e) {
      // Global error callbacks run before the per-call ones. Only an IOException is rethrown; any
      // other exception ends here once the callbacks have run.
      for (MessagingErrorCallback globalErrorCallback : globalErrorCallbacks) {
        globalErrorCallback.callback(message, e);
      }

      if (errorCallbacks != null) {
        for (MessagingErrorCallback errorCallback : errorCallbacks) {
          errorCallback.callback(message, e);
        }
      }

      if (e instanceof IOException) {
        throw (IOException) e;
      }
    }
  }

  @Override
  public void sendConnectivityMessage(final boolean isOffline) {
      sendAsync(new MessageBuilder() {
        @Override
        public ReportMessage build(Licensing.SDKLicenseInfo info, UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
          return new ConnectivityMessage(info, isOffline, userMetadata, jRebelMetadata, stats);
        }
      });
  }

  /**
   * On the first call it stores the current time under the key and returns it. Later calls parse
   * and return that stored value, so the time stays fixed across restarts.
   */
  private long getFirstTime(String key) {
    String first = preferences.get(key);
    long time;
    if (first == null) {
      time = System.currentTimeMillis();
      preferences.put(key, Long.toString(time));
    } else {
      time = Long.valueOf(first);
    }

    return time;
  }

  @Override
  public void shutdown() {
    executor.stop();
  }
}
