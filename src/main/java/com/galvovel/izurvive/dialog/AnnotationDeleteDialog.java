/*
 * Asks the user to confirm deleting a map annotation and reports the answer to the fragment set as
 * its target. The annotation travels in the fragment arguments and is read back when the dialog is
 * built. Confirming attaches it to the host activity's intent under "data_marker" and calls the
 * target's onActivityResult with RESULT_OK. Cancelling sends RESULT_CANCELED with that same
 * intent. Both buttons call getTargetFragment() with no null check, so a target fragment must be
 * set before the dialog is shown.
 */
package com.galvovel.izurvive.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.galvovel.ginfo.pubg.R;
import com.galvovel.izurvive.activity.BaseDialogFragment;
import com.galvovel.izurvive.model.Annotation;

public class AnnotationDeleteDialog extends BaseDialogFragment {

    /**
     * The annotation is stored as a Serializable under "annotation" so it is still in the
     * arguments when the fragment is recreated.
     */
    public static AnnotationDeleteDialog newInstance(Annotation annotation) {
        AnnotationDeleteDialog fragment = new AnnotationDeleteDialog();
        Bundle arguments = new Bundle();
        arguments.putSerializable("annotation", annotation);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Annotation annotation = (Annotation) getArguments().getSerializable("annotation");
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(getString(R.string.dialog_marker_delete_title));
        dialogBuilder.setMessage(getString(R.string.dialog_marker_delete_message, annotation.getName()));

        dialogBuilder.setPositiveButton(getString(R.string.dialog_marker_delete_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The activity's own intent carries the result, so this extra stays on that intent
                // after the dialog closes.
                getActivity().getIntent().putExtra("data_marker", annotation);
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, getActivity().getIntent());
            }
        });

        dialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // No extra is added here; only the result code tells the target that nothing is to
                // be deleted.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, getActivity().getIntent());
            }
        });

        return dialogBuilder.create();
    }
}
