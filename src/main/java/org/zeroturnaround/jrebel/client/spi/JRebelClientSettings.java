/*
 * Declares the settings an IDE integration supplies about its environment, plus static helpers
 * that store install and EULA data through the shared preferences wrapper. Subclasses supply the
 * IDE name, versions, product and agent choices. getMetricsProperties gathers several of those
 * into an ordered map, and getIdeTempFolder picks a folder in the home directory based on the
 * product. Switching to Griffin goes through a final method that checks a configuration flag
 * before it calls the subclass hook.
 */
package org.zeroturnaround.jrebel.client.spi;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jrebel.ide.common.CoreType;

import java.io.File;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.http.ProxyProvider;
import org.zeroturnaround.http.ProxySettings;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

/**
 * Provides settings about the client environment.
 */
public abstract class JRebelClientSettings implements ProxyProvider {

    /**
     * Preference keys; the static getters and setters below ask the wrapper for a preference
     * object with their key on every call instead of keeping one.
     */
    private static final String PROPERTY_REBEL_FIRST_INSTALL_TIMESTAMP = "rebel.first.install.timestamp";
    private static final String PROPERTY_REBEL_ACTIVATION_EULA_AGREED = "rebel.activation.eula.agreed";
    private static final String PROPERTY_IDE_RECENT_INSTALLED_VERSION = "rebel.ide.recent.installed.version";
    private static final String PROPERTY_IDE_NEWEST_INSTALLED_VERSION = "rebel.ide.newest.installed.version";

    public enum Product {
        ECLIPSE,
        INTELLIJ,
        NETBEANS,
        JDEVELOPER,
        STANDALONE
    }

    @NotNull
    public abstract CoreType getCoreType();

    public abstract String getCoreVersion();

    public abstract String getIdePluginVersion();

    @NotNull
    public abstract String getIdeName();

    public abstract String getIdeProduct();

    public abstract String getIdeVersion();
    public abstract String getIdePlatformVersion();
    /**
     * Default null means the count is unknown; subclasses that can count projects or servers
     * override these, and a null still goes into the metrics map as an entry.
     */
    @Nullable
    public Integer getJavaProjectsCount(){
        return null;
    }
    @Nullable
    public Integer getJavaServersCount(){
        return null;
    }

    /**
     * Writes the current time only when no value is stored yet, so repeated calls keep the first
     * install time.
     */
    public static void setFirstInstallTimestamp() {
        LongPreference firstInstall = PreferencesWrapper.getInstance().getLongPref(
                PROPERTY_REBEL_FIRST_INSTALL_TIMESTAMP, null);

        if (!firstInstall.isPresent()) {
            firstInstall.setValue(System.currentTimeMillis());
        }
    }

    /**
     * Stored as a boolean preference that defaults to false, so getEulaFlag reports false until
     * setEulaFlag(true) has been called.
     */
    public static void setEulaFlag(boolean eulaFlag) {
        PreferencesWrapper.getInstance().getBooleanPref(
                PROPERTY_REBEL_ACTIVATION_EULA_AGREED, false).setValue(eulaFlag);
    }

    public static boolean getEulaFlag() {
        return PreferencesWrapper.getInstance().getBooleanPref(
                PROPERTY_REBEL_ACTIVATION_EULA_AGREED, false).getValue();
    }

    @Nullable
    public static Version getIdeRecentInstalledVersion() {
        String version = PreferencesWrapper.getInstance().getStringPref(
                PROPERTY_IDE_RECENT_INSTALLED_VERSION, null).getValue();
        // A missing preference gives null instead of a Version; a stored string is parsed again on
        // each call.
        return version == null ? null : new Version(version);
    }

    public static void setIdeRecentInstalledVersion(@NotNull Version version) {
        // Stores version.toString(), which the getter parses back with new Version.
        PreferencesWrapper.getInstance().getStringPref(PROPERTY_IDE_RECENT_INSTALLED_VERSION, null).setValue(version.toString());
    }

    @Nullable
    public static Version getIdeNewestInstalledVersion() {
        String version = PreferencesWrapper.getInstance()
                .getStringPref(PROPERTY_IDE_NEWEST_INSTALLED_VERSION, null).getValue();
        return version == null ? null : new Version(version);
    }

    public static void setIdeNewestInstalledVersion(@NotNull Version version) {
        PreferencesWrapper.getInstance().getStringPref(PROPERTY_IDE_NEWEST_INSTALLED_VERSION, null).setValue(version.toString());
    }

    @Nullable
    public static Long getFirstInstallTimestamp() {
        // Null until setFirstInstallTimestamp has stored a value.
        return PreferencesWrapper.getInstance().getLongPref(PROPERTY_REBEL_FIRST_INSTALL_TIMESTAMP, null).getValue();
    }


    @Override
    @Nullable
    public ProxySettings getProxyFor(@NotNull URL url) { return null; }

    @NotNull
    public abstract Product getProduct();

    public boolean isNotificationsEnabled() {
        // Notifications stay on unless rebel.ide.disable_notifications is true; a missing setting
        // counts as false.
        return !RebelConf.getBooleanOrDefault("rebel.ide.disable_notifications", false);
    }

    /**
     * Being final, this keeps the disable check in place for every subclass; subclasses implement
     * only switchJRebelClientToGriffinImpl.
     */
    public final void switchJRebelClientToGriffin() {
        if (isAgentSwitchingDisabled()) {
            return;
        }
        switchJRebelClientToGriffinImpl();
    }

    private boolean isAgentSwitchingDisabled() {
        // Switching is allowed unless rebel.ide.external_agent.disable_autoswitch is true; a
        // missing setting counts as false.
        return RebelConf.getBooleanOrDefault("rebel.ide.external_agent.disable_autoswitch", false);
    }

    protected abstract void switchJRebelClientToGriffinImpl();

    @Nullable
    public abstract AgentSelection getAgentSelection();
    @Nullable
    public abstract String getExternalAgentPath();

    @NotNull
    public abstract SyncOnBuildState isRemoteSyncOnBuild();

    public enum AgentSelection {
        GRIFFIN,
        LEGACY,
        EXTERNAL,
    }


    public enum SyncOnBuildState {
        ENABLED(true),
        DISABLED(false),
        /**
         * NOT_SUPPORTED maps to a null metric value, which stays distinct from DISABLED's false.
         */
        NOT_SUPPORTED(null);

        final Boolean metricValue;
        SyncOnBuildState(Boolean metricValue) { this.metricValue = metricValue; }

        public Boolean getMetricValue() { return metricValue; }
    }

    public Map<String, Object> getMetricsProperties() {
        // LinkedHashMap keeps the insertion order
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("ide", getIdeName());
        props.put("ide-version", getIdeVersion());
        props.put("ide-product", getIdeProduct());
        props.put("ide.platform-version", getIdePlatformVersion());
        props.put("ide-plugin-version", getIdePluginVersion());
        props.put("ide.java-projects", getJavaProjectsCount());
        props.put("ide.java-servers", getJavaServersCount());
        return props;
    }

    @NotNull
    public File getIdeTempFolder() {
        // Resolved against the user home directory; for example, an INTELLIJ product gives the
        // .intellij_temp folder under the home directory.
        return new File(JRebelCommon.getUserHomeDir(), getTempFolderName());
    }

    private String getTempFolderName() {
        Product product = getProduct();
        switch (product) {
        case ECLIPSE:
            return ".eclipse_temp";
        case NETBEANS:
            return ".nb_jrcpy";
        case INTELLIJ:
            return ".intellij_temp";
        case JDEVELOPER:
            return ".jdeveloper_temp";
        case STANDALONE:
            return ".standalone_temp";
        default:
            // Every current Product constant has its own case, so only a constant without a case
            // reaches this line; a null product throws NullPointerException at the switch instead.
            throw new IllegalStateException("Unexpected product " + product);
        }
    }
}
