/*
 * Builds a two-button confirmation dialog from arguments stored at creation and reports the choice
 * to the hosting activity. Yes returns the caller's bundle unchanged, so the caller can tell which
 * action was confirmed; no returns nothing.
 */
package com.belsaria.ikonclient.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Asks a yes/no question. The hosting activity, a ConfirmDialogFragmentListener, gets the bundle
 * given to newInstance back on yes.
 */
public class ConfirmDialogFragment extends DialogFragment {

    public static ConfirmDialogFragment newInstance(String title, String message, Bundle bundle) {
        ConfirmDialogFragment frag = new ConfirmDialogFragment();

        // Kept in the fragment's arguments so title, message and bundle survive the dialog being
        // recreated.
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putBundle("bundle", bundle);
        frag.setArguments(args);

        return frag;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The activity must implement ConfirmDialogFragmentListener, or this cast throws when the
        // dialog is built.
        final ConfirmDialogFragmentListener listener = (ConfirmDialogFragmentListener) getActivity();

        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setMessage(getArguments().getString("message"))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onPositiveSelected(getArguments().getBundle("bundle"));
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onNegativeSelected();
                    }
                })
                .create();
    }

    /**
     * Only the two buttons call these methods; cancelling the dialog with back or an outside touch
     * calls neither.
     */
    public interface ConfirmDialogFragmentListener {
        void onPositiveSelected(Bundle bundle);

        void onNegativeSelected();
    }
}
