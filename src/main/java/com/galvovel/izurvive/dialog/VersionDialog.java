/*
 * Shows a fixed version title and message with a single OK button; it takes no arguments and keeps
 * no state.
 */
package com.galvovel.izurvive.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.galvovel.ginfo.pubg.R;
import com.galvovel.izurvive.activity.BaseDialogFragment;

public class VersionDialog extends BaseDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(R.string.dialog_version_title);
        dialogBuilder.setMessage(R.string.dialog_version_message)
                .setPositiveButton(R.string.ok, null);
        return dialogBuilder.create();
    }
}
