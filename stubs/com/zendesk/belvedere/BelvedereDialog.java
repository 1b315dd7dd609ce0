// Stand-in for the Belvedere library (Zendesk file picker): the source chooser shown by Belvedere.showDialog.
package com.zendesk.belvedere;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * Lets the user choose where to pick a file from. The picker is started from the fragment that
 * owns this dialog (or else its activity), so the result comes back to that fragment's
 * onActivityResult, where {@link Belvedere#getFilesFromActivityOnResult} reads it.
 */
public class BelvedereDialog extends DialogFragment {

    static final String TAG = "BelvedereDialog";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final CharSequence[] sources = {"Choose from gallery"};
        return new AlertDialog.Builder(requireContext())
                .setTitle("Attach a file")
                .setItems(sources, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startGallery();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @SuppressWarnings("deprecation")
    private void startGallery() {
        Intent intent = Belvedere.galleryIntent();
        try {
            Fragment parent = getParentFragment();
            if (parent != null) {
                parent.startActivityForResult(intent, Belvedere.REQUEST_GALLERY);
            } else if (getActivity() != null) {
                getActivity().startActivityForResult(intent, Belvedere.REQUEST_GALLERY);
            }
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No gallery app available", e);
        }
    }
}
