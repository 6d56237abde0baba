/*
 * Supplies the client settings for the standalone activation program: the STANDALONE product, the
 * JREBEL6 core type and the IDE name "standalone", which is also reported as the IDE product. The
 * IDE version, platform version, plugin version, agent selection and external agent path all
 * return null, and remote sync on build is reported as not supported.
 */
package com.talnolio.config.gui.activation;

import com.talnolio.jrebel.ide.common.CoreType;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;

public class StandaloneClientSettings extends JRebelClientSettings {

  @Override
  public JRebelClientSettings.Product getProduct() {
    return JRebelClientSettings.Product.STANDALONE;
  }

  @Override
  @NotNull
  public CoreType getCoreType() {
    return CoreType.JREBEL6;
  }

  @Override
  public String getCoreVersion() {
    // Taken from the Specification-Version attribute of the jar manifest, so it is null when that
    // attribute is absent.
    return StandaloneClientSettings.class.getPackage().getSpecificationVersion();
  }

  @Override
  public String getIdePluginVersion() {
    return null;
  }

  @Override
  @NotNull
  public String getIdeName() {
    return "standalone";
  }

  @Override
  public String getIdeProduct() {
    return getIdeName();
  }

  @Override
  public String getIdePlatformVersion() {
    return null;
  }

  @Override
  public String getIdeVersion() {
    return null;
  }

  @Override
  public JRebelClientSettings.AgentSelection getAgentSelection() {
    return null;
  }

  @Override
  protected void switchJRebelClientToGriffinImpl() {

  }

  @Override
  public String getExternalAgentPath() {
    return null;
  }

  @Override
  @NotNull
  public JRebelClientSettings.SyncOnBuildState isRemoteSyncOnBuild() {
    return JRebelClientSettings.SyncOnBuildState.NOT_SUPPORTED;
  }

}
