package org.zeroturnaround.jrebel.client.args;

import com.talnolio.javarebel.conf.RebelConf;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.common.util.EnvironmentUtil;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.notifications.MiscNotifications;
import org.zeroturnaround.jrebel.client.preferences.PreferencesHelper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

public class LaunchingArgs {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(LaunchingArgs.class);

  public interface DefaultJRebelProvider {
    @NotNull JRebel getDefault();
  }

  private final DefaultJRebelProvider provider;

  public LaunchingArgs(@NotNull DefaultJRebelProvider provider) {
    this.provider = provider;
  }

  /**
   * {@link #getInstallationArgs} method modifies JavaVM arguments in order to install JRebel.
   * Subsequent calls to this method must produce identical result.
   * @param vm JavaVM instance which startup arguments to modify.
   * @param monitor progress monitor, marked as done when this method returns
   */
  public ArgChanges getInstallationArgs(@NotNull JavaVM vm, @NotNull ProgressMonitor monitor) throws Exception {
    // Runs before the default JRebel is read below, so a switch to Griffin made here can be seen
    // by that read.
    switchToGriffinIfRequired(vm);

    try {
      JRebel jrebel = provider.getDefault();
      RebelArgsBuilder args = new RebelArgsBuilder(jrebel);

      if (jrebel.isGriffin()) {
        args.merge(getGriffinArguments(vm, monitor, jrebel));

      } else if (vm.needsRebelBootstrap()) {
        args.bootClasspathWithAgentJar(jrebel.getBootstrapJarFile(vm, monitor));
        args.noverify();

      } else {
        args.javaagent();
      }

      args.proxySettings(JRebelConfiguration.getDefault());
      // The undo removals go into the same change set, which keeps installation and undo
      // compatible as the contract above requires.
      args.merge(getUndoInstallationArgs());

      return args.getChanges();

    } finally {
      monitor.done();
    }
  }

  private ArgChanges getGriffinArguments(@NotNull JavaVM vm, @NotNull ProgressMonitor monitor, JRebel jrebel) throws Exception {
    RebelArgsBuilder args = new RebelArgsBuilder(jrebel);

    // A null result means the native agent cannot be used, so the bootstrap jar plus javaagent
    // route is taken instead.
    String osArch = getOsArchIfCanUseNativeAgent(jrebel, vm);
    log.info("can use native agent: {}", osArch != null);

    if (osArch != null) {
      // The architecture string decides the library variant, e.g. a configured "amd64" selects the
      // 64-bit library.
      args.nativeAgent(EnvironmentUtil.is64Bit(osArch));
    } else {
      // The agent jar is left off the boot classpath here because javaagent() below supplies it.
      args.bootClasspathWithoutAgentJar(jrebel.getBootstrapJarFile(vm, monitor));
      args.javaagent();
    }

    return args.getChanges();
  }

  @Nullable
  private String getOsArchIfCanUseNativeAgent(@NotNull JRebel jrebel, @NotNull JavaVM vm) {
    boolean usingNativeAgent = jrebel.useNativeAgent();

    log.debug("usingNativeAgent: {}, JavaVM: {}", usingNativeAgent, vm);

    // Returns an architecture only when the native agent is enabled and a library exists for that
    // architecture; a VM with no os.arch also yields null.
    if (usingNativeAgent) {
      String osArch = getJavaBitness(vm);

      log.debug("osArch: {}", osArch);

      boolean hasForOs = false;
      if (osArch != null) {
        hasForOs = jrebel.hasNativeAgentFor(osArch);
      }

      log.debug("hasNativeAgentForOS: {}", hasForOs);

      if (hasForOs) {
        return osArch;
      }
    }

    return null;
  }


  /**
   * Describes the IDE and the user base path; nothing here depends on the VM being launched.
   */
  public ArgChanges getEnvironmentArgs() {
    ArgChanges changes = new ArgChanges();
    JRebelClientSettings settings = JRebelClientAdapter.getInstance().getClientSettings();

    changes.add(RebelArgs.rebelEnvIde(settings.getIdeName()));
    changes.add(RebelArgs.rebelEnvIdeProduct(settings.getIdeProduct()));
    changes.add(RebelArgs.rebelEnvIdeVersion(settings.getIdeVersion()));
    changes.add(RebelArgs.rebelEnvIdePluginVersion(settings.getIdePluginVersion()));
    changes.add(RebelArgs.rebelBasePath(JRebelCommon.getUserHomeDir().getAbsoluteFile()));

    return changes;
  }

  /**
   * Based on the configured rebel.ide.jvm.bitness property or the VM's os.arch determine Java bitness.
   *
   * @param vm JavaVM where to do lookup at.
   * @return "amd64" or "x86" if bitness is configured, otherwise the VM's os.arch value.
   */
  private String getJavaBitness(JavaVM vm) {
    String jvmBitness = RebelConf.getProperty("rebel.ide.jvm.bitness");

    if (StringUtils.isNotBlank(jvmBitness)) {
      log.info("Using user configured bitness: {}", jvmBitness);
      // Any configured value containing "64" maps to "amd64", e.g. "64" or "x86_64"; anything
      // else, e.g. "32", maps to "x86". A blank value falls through to the VM's os.arch.
      return jvmBitness.contains("64") ? "amd64" : "x86";
    }

    return (String) vm.getVersionProperties().get("os.arch");
  }

  /**
   * {@link #getUndoInstallationArgs} method undoes modifications made to JavaVM arguments when <code>getInstallationArgs</code> was called.
   * Subsequent calls to this method must produce identical result. <code>getInstallationArgs</code> and <code>getUndoInstallationArgs</code>
   * must be compatible in a way that the set of arguments in <code>undo</code> instance will exactly undo modifications made to specified
   * JavaVM arguments by <code>getInstallationArgs</code>.
   */
  public ArgChanges getUndoInstallationArgs() {
    ArgChanges changes = new ArgChanges();

    // A placeholder path stands in for the real location in the agent, native agent, patches and
    // metadata arguments.
    File widlcard = new File(".");
    changes.remove(RebelArgs.agent(widlcard));
    changes.remove(RebelArgs.nativeAgent(widlcard));
    changes.remove(RebelArgs.patches(widlcard));

    changes.remove(RebelArgs.bootClasspath());

    changes.remove(RebelArgs.NOVERIFY);
    changes.remove(RebelArgs.SHARECLASSES_NONE);

    changes.remove(RebelArgs.rebelMetadataPath(widlcard));

    JRebelConfiguration config = JRebelConfiguration.getDefault();
    changes.remove(RebelArgs.configFile(config));
    changes.remove(RebelArgs.logFile(config));

    changes.remove(RebelArgs.notificationUrl(""));

    return changes;
  }

  /**
   * From Legacy to Griffin.
   * We currently only support switching to Griffin - if the VM being launched is Java 9 or later.
   */
  private void switchToGriffinIfRequired(@NotNull JavaVM vm) {
    // Only the Legacy to Griffin direction is handled; a VM older than Java 9 leaves the agent
    // choice unchanged.
    if (!provider.getDefault().isGriffin() && vm.isJava9OrLater()) {
      log.info("Will attempt to switch to embedded griffin agent as Legacy Agent does not support Java 9");
      JRebelClientAdapter.getInstance().getClientSettings().switchJRebelClientToGriffin();
      MiscNotifications.showSwitchedToGriffinAgentBecauseOfJava9();

      // Also update preferences
      PreferencesHelper.updateGriffinAutoswitchPrefs(false);
    }

  }

}
