/*
 * Any fragment that extends this class is registered with App's reference watcher when destroyed,
 * and overriding onDestroy must call super to keep that.
 */
package com.galvovel.izurvive.activity;

import android.support.v4.app.Fragment;

/**
 * Base of the app's fragments: a destroyed fragment is handed to Leak Canary's watcher.
 */
public class BaseFragment extends Fragment {

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy, so the fragment's teardown is complete first.
        App.getRefWatcher(getActivity()).watch(this);
    }

}
