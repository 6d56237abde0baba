package org.zeroturnaround.jrebel.client.spi;

import com.talnolio.jrebel.ide.common.CoreType;

import java.lang.reflect.Field;
import java.util.Calendar;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.logger.Log;

/** Provides java interface for bridging communication between legacy and griffin clients
 *
 */
public abstract class JRebelClientAdapter {

    /**
     * This is volatile so an instance set by one thread is seen by getInstance in others.
     */
    protected static volatile JRebelClientAdapter instance;

    /** Provides access to the current JRebelClientAdapter object */
    public static JRebelClientAdapter getInstance() {
        try {
            // With no instance yet, each call returns a new wrapper that is never stored. Holders
            // such as static loggers then delegate to whatever instance is set later.
            return instance == null
                    ? new JRebelSmartWrapper()
                    : instance;
        } catch (Exception ex) {
            // Only the wrapper constructor can throw here. Its checked exception becomes an Error,
            // so callers need no handling.
            throw new Error("Can't get any JRebelClientAdapter instance and generate a fake", ex);
        }
    }

    private final static class JRebelSmartWrapper extends JRebelClientAdapter {
        private final Field field;

        private JRebelSmartWrapper() throws Exception {
            super();
            field = JRebelClientAdapter.class.getDeclaredField("instance");
        }

        // reads the static instance reflectively, so an instance set later is picked up
        private JRebelClientAdapter getCurrentInstance() {
            try {
                field.setAccessible(true);
                return (JRebelClientAdapter)field.get(null);
            } catch(Exception ex) {
                ex.printStackTrace();
                // A reflection failure is printed and then treated like no instance being set.
                return null;
            }
        }

        @Override
        public void asyncSaveConfiguration(final JRebelConfiguration config) {
            JRebelClientAdapter theAdapter = getCurrentInstance();
            if (theAdapter != null) {
                // With no instance set, the save is dropped without notice.
                theAdapter.asyncSaveConfiguration(config);
            }
        }

        @Override
        @NotNull
        public JRebelClientSettings getClientSettings() {
            JRebelClientAdapter theAdapter = getCurrentInstance();
            if (theAdapter != null) {
                return theAdapter.getClientSettings();
            }
            // These are fallback settings while no instance is set: legacy core, standalone
            // product and no sync-on-build support. The IDE name is empty to honour @NotNull, the
            // other values are null, and switching does nothing.
            return new JRebelClientSettings() {
                @Override
                @NotNull
                public CoreType getCoreType() { return CoreType.LEGACY; }

                @Override
                public String getCoreVersion() { return null; }

                @Override
                public String getIdePluginVersion() { return null; }

                @NotNull
                @Override
                public String getIdeName() { return ""; }

                @Override
                public String getIdeProduct() { return null; }

                @Override
                public String getIdePlatformVersion() { return null; }

                @Override
                public String getIdeVersion() { return null; }

                @Override
                @NotNull
                public Product getProduct() { return JRebelClientSettings.Product.STANDALONE; }

                @Override
                public AgentSelection getAgentSelection() { return null; }

                @Override
                protected void switchJRebelClientToGriffinImpl() { }

                @Override
                public String getExternalAgentPath() { return null; }

                @NotNull
                @Override
                public SyncOnBuildState isRemoteSyncOnBuild() { return SyncOnBuildState.NOT_SUPPORTED; }
            };
        }

        @Override
        public String toString() { return JRebelSmartWrapper.class.getName() + "[" + getCurrentInstance() + ']'; }
    }

    /** Saves the jrebel configuration asynchronously */
    public abstract void asyncSaveConfiguration(final JRebelConfiguration config);

    /** Creates a logger for the given class */
    public Log getLogger(Class<?> klass) {
        return Log.getInstance(klass);
    }

    /** Writes a trace line to the adapter's log */
    public void trace(String message) {
        getLogger(JRebelClientAdapter.class).trace(message);
    }

    /** Writes a debug line to the adapter's log */
    public void debug(String message) {
        getLogger(JRebelClientAdapter.class).debug(message);
    }

    /** Whether a trial was used on this machine; null when that can't be told */
    public Boolean hasTrialFootstep() {
        return JRebelLicensing.getInstance().isTrialFootstepDetected();
    }

    /** The end of the trial found on this machine, or null */
    public Calendar getTrialUntil() {
        return JRebelLicensing.getInstance().getFoundTrialLicenseEndDate();
    }

    /** Creates an exception with the given message */
    public Exception newException(String message) {
        return new Exception(message);
    }

    /** Get the client settings externally set from the client */
    public abstract JRebelClientSettings getClientSettings();
}
