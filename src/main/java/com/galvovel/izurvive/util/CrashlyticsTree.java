/*
 * Once planted in Timber, forwards each accepted log call to Crashlytics as a log line and, when a
 * throwable is attached, also records that throwable as a non-fatal exception.
 */
package com.galvovel.izurvive.util;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import timber.log.Timber;

/**
 * A Timber tree that hands log lines of level INFO and above, and the throwables logged with them,
 * to Crashlytics. Verbose and debug lines are dropped.
 */
public class CrashlyticsTree extends Timber.Tree {

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        if (priority == Log.VERBOSE || priority == Log.DEBUG) {
            return;
        }

        Crashlytics.log(priority, tag, message);

        if (t != null) {
            Crashlytics.logException(t);
        }
    }
}
