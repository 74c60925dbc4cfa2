// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), which no registry here serves.
// Log lines and exceptions are kept in memory (readable by tests) once an enabled kit has been
// started through Fabric.with; nothing is reported anywhere.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Crashlytics {

    private static Crashlytics instance;

    private static final List<String> loggedLines = new ArrayList<>();
    private static final List<Throwable> loggedExceptions = new ArrayList<>();

    private final CrashlyticsCore core;

    private Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    /**
     * Called by the Fabric stand-in for each kit it starts.
     */
    public static synchronized void setInstance(Crashlytics kit) {
        instance = kit;
    }

    private static boolean isEnabled() {
        return instance != null && !instance.core.isDisabled();
    }

    /**
     * Records the line in memory only, and only while an enabled kit is set. The real
     * Crashlytics.log with a priority and tag also writes the message to logcat.
     */
    public static synchronized void log(int priority, String tag, String msg) {
        if (isEnabled()) {
            loggedLines.add(priority + "/" + tag + ": " + msg);
        }
    }

    public static synchronized void logException(Throwable throwable) {
        if (isEnabled() && throwable != null) {
            loggedExceptions.add(throwable);
        }
    }

    public static synchronized List<String> getLoggedLines() {
        return Collections.unmodifiableList(new ArrayList<>(loggedLines));
    }

    public static synchronized List<Throwable> getLoggedExceptions() {
        return Collections.unmodifiableList(new ArrayList<>(loggedExceptions));
    }

    public static class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core != null ? core : new CrashlyticsCore.Builder().build());
        }
    }
}
