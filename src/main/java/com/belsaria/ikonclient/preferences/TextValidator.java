package com.belsaria.ikonclient.preferences;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

/**
 * Checks a field after each change: the field's error is cleared, then validate() sets it again
 * when the new text is bad.
 */
public abstract class TextValidator implements TextWatcher {
    private final TextView textView;

    public TextValidator(TextView textView) {
        this.textView = textView;
    }

    public abstract void validate(TextView textView, String text);

    @Override
    public final void afterTextChanged(Editable s) {
        // Cleared first, so text that passes leaves no stale error behind.
        textView.setError(null);
        // Checks the view's whole current text, not just the edited span.
        validate(textView, textView.getText().toString());
    }

    /**
     * Final, so subclasses only provide validate().
     */
    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
