/*
 * Tells the user a map update is available. Confirming calls updateMap when the host is
 * MainActivity and otherwise does nothing; cancelling just closes the dialog. The show overload
 * lets the caller choose a commit that allows state loss. If the commit still throws
 * IllegalStateException, it logs the error and, when the app context exists, shows the dialog
 * title as a long toast instead.
 */
package com.galvovel.izurvive.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.galvovel.ginfo.pubg.R;
import com.galvovel.izurvive.activity.App;
import com.galvovel.izurvive.activity.BaseDialogFragment;
import com.galvovel.izurvive.activity.MainActivity;

import timber.log.Timber;

public class MapUpdateAvailableDialog extends BaseDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(R.string.dialog_map_update_available_title);
        dialogBuilder.setMessage(R.string.dialog_map_update_available_message)
                .setPositiveButton(R.string.dialog_map_update_available_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The instanceof test is also false when the fragment has no activity, so
                        // updateMap is skipped in that case.
                        if (getActivity() instanceof MainActivity)
                            ((MainActivity) getActivity()).updateMap();
                    }
                })
                .setNegativeButton(R.string.dialog_map_update_available_cancel, null);
        return dialogBuilder.create();
    }

    /**
     * Adds the dialog through its own transaction instead of the framework show, so the caller
     * picks the commit mode.
     */
    public void show(FragmentManager manager, String tag, boolean commitAllowingStateLoss) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            if (commitAllowingStateLoss) {
                // This commit succeeds even after the activity has saved its state, but the dialog
                // may then be missing when that state is restored.
                ft.commitAllowingStateLoss();
            } else {
                ft.commit();
            }
        } catch (IllegalStateException e) {
            Timber.e(e, "Error when showing map-update-available-dialog");
            if (App.getContext() != null) {
                Toast.makeText(App.getContext(), R.string.dialog_map_update_available_title, Toast.LENGTH_LONG).show();
            }
        }
    }
}
