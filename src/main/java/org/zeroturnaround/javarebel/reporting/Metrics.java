/*
 * Declares the reporting service: string keys for stored or reported metric values, one send
 * method per kind of message, and generic sendMessage overloads that take a MessageBuilder. The
 * activation and generic send paths accept callbacks, either as separate register and activate
 * error callbacks or as lists of success and error callbacks. createStatsMessage returns a
 * ReportMessage, while every other method returns void.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.builder.MessageBuilder;

public interface Metrics {

  /**
   * Every key but IDE_SENDING_STATS_TIMESTAMP uses a dotted area.name form, matching the
   * debugger.* keys in DebuggerUtil.
   */
  String IDE_COUNT_PROJECTS_WITH_JREBEL_ENABLED = "ide.projects-with-jrebel";
  String IDE_COUNT_JAVA_PROJECTS = "ide.java-projects";
  String IDE_COUNT_JAVA_SERVERS = "ide.java-servers";
  String NPS_SHOWING_COUNT = "nps.showing-count";
  String NPS_TIME_SUBMITTED = "nps.time-submitted";
  String NPS_SCORE = "nps.score";
  String NPS_NOTIFICATION_SHOWN = "nps.notification.shown";

  String IDE_SUPPORT_SEND_TIME = "ide-support.send-time";
  String IDE_SUPPORT_SEND_RESULT = "ide-support.send-result";
  String IDE_SUPPORT_SEND_SUCCESSFUL = "ide-support.send-successful";
  String IDE_SUPPORT_ISSUE = "ide-support.issue";
  String IDE_SUPPORT_ZIP_SIZE_KB = "ide-support.zip-size-kb";
  String IDE_SUPPORT_TOTAL_USAGE_COUNT = "ide-support.total-usage-count";

  String REBEL_XML_GENERATED_BY = "rebel-xml.generated-by";
  String REBEL_XML_BUILD_TOOL_VERSION = "rebel-xml.build-tool-version";
  String REBEL_XML_PLUGIN_VERSION = "rebel-xml.plugin-version";

  String IDE_STARTUP_SCENARIO = "ide.startup-scenario";
  String IDE_NOTIFICATIONS_DISABLED = "ide.notifications.disabled";
  String IDE_AGENT_SOURCE = "ide.agent.source";
  String IDE_PROTOCOL_LATEST_MESSAGE_TIMESTAMP = "ide-protocol.latest-message";
  String IDE_SENDING_STATS_TIMESTAMP = "send-stats-from-ide";
  String STATS_SENT_BY = "stats.sent-by";

  String IDE_SWITCHED_TO_NIGHTLY = "ide.switched-to-nightly";
  String IDE_AGENT_AUTOSWITCH_TIME = "ide.agent.autoswitch.time";
  String IDE_AGENT_AUTOSWITCH_REASON = "ide.agent.autoswitch.reason";
  String IDE_LS_AUTORENEW_OFFLINE = "ide.ls.autorenew-offline";
  String ZTLM_MIGRATION_TIME = "migration.ztlm-automigrated-at";

  String LS_BULK_STATISTICS = "license-server.bulk-stats";
  String PAAS_CLOUDFOUNDRY = "paas.cloud-foundry";
  String PAAS_OPENSHIFT = "paas.openshift";
  String PAAS_HANACLOUD = "paas.hana-cloud";

  void persistVmStatsProperties();

  /**
   * Takes separate error callbacks for the register and the activate message.
   */
  void sendActivationMessage(Licensing.SDKLicenseInfo licenseInfo, Map<String, Object> params, MessagingErrorCallback registerErrorCallback,
      MessagingErrorCallback activateErrorCallback);

  void sendReloadMessage();

  void sendConfiguredMessage(boolean isDirectoryMonitored);

  void sendStartupMessage();

  /**
   * The no-argument form sits beside the full overload below, which adds the IDE flag, extra
   * properties and callbacks.
   */
  void sendStatsMessage();

  /**
   * Callbacks are varargs and may be omitted. sentByIde and additionalProperties are passed through
   * to the stats message.
   */
  void sendStatsMessage(boolean sentByIde, Map<String, ?> additionalProperties, MessagingCallback... callbacks);

  ReportMessage createStatsMessage();

  void sendMulticastMessage();

  void sendConnectivityMessage(boolean isOffline);

  void sendMessage(MessageBuilder messageBuilder);

  /**
   * Takes success and error callbacks as separate lists, where the single-argument overload takes
   * none.
   */
  void sendMessage(MessageBuilder messageBuilder, List<MessagingCallback> callbacks, List<MessagingErrorCallback> errorCallbacks);

  void shutdown();

}
