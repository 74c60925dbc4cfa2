/*
 * Any subclass is registered with App's reference watcher when destroyed, and a subclass that
 * overrides onDestroy must call super to keep that.
 */
package com.galvovel.izurvive.activity;

import android.support.v4.app.DialogFragment;

/**
 * Base of the app's dialogs: a destroyed dialog is handed to Leak Canary's watcher.
 */
public class BaseDialogFragment extends DialogFragment {

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy, so the dialog's own teardown is finished before it is
        // watched.
        App.getRefWatcher(getActivity()).watch(this);
    }

}
