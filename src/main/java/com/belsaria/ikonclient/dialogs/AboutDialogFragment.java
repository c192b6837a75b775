/*
 * Builds an about box whose message shows the version, then adds site, email and phone lines only
 * for the resources that are non-empty. Linkify turns those lines into links, and once the dialog
 * is shown onStart makes the message text respond to taps on them.
 */
package com.belsaria.ikonclient.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import androidx.annotation.NonNull;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import com.belsaria.ikonclient.BuildConfig;
import com.belsaria.ikonclient.R;

public class AboutDialogFragment extends DialogFragment {

    public static AboutDialogFragment newInstance() {
        return new AboutDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = String.format(getString(R.string.version), BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE);

        String site = getString(R.string.app_site);
        String email = getString(R.string.app_email);
        String phone = getString(R.string.app_phone);

        // Each line is added only when its resource string is non-empty, so a blank resource
        // leaves that line out entirely.
        if (!site.isEmpty()) message += ("\n" + String.format(getString(R.string.about_site), site));
        if (!email.isEmpty()) message += ("\n" + String.format(getString(R.string.about_email), email));
        if (!phone.isEmpty()) message += ("\n" + String.format(getString(R.string.about_phone), phone));

        SpannableString s = new SpannableString(message);
        // The spans only mark the links. Taps do nothing until a movement method is set in
        // onStart.
        Linkify.addLinks(s, Linkify.PHONE_NUMBERS | Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.app_name)
                .setMessage(s)
                .setPositiveButton(android.R.string.ok, null);

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The message TextView exists only once the dialog is shown, so this lookup happens in
        // onStart rather than in onCreateDialog.
        TextView textMessage = getDialog().findViewById(android.R.id.message);

        textMessage.setMovementMethod(LinkMovementMethod.getInstance());
    }

}
