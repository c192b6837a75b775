/*
 * Stores an edit-text preference in the current project record through DatabaseHelper instead of
 * shared preferences, and trims surrounding whitespace from both the shown text and the value
 * passed to change listeners. onAttachedToHierarchy re-runs the restore path, which reads
 * getPersistedString and passes the result through the trimming setText.
 */
package com.belsaria.ikonclient.preferences;

import android.content.ContentValues;
import android.content.Context;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.belsaria.ikonclient.database.DatabaseHelper;

public class DatabaseEditTextPreference extends EditTextPreference {

	public DatabaseEditTextPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public DatabaseEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DatabaseEditTextPreference(Context context) {
		super(context);
	}

	@Override
	protected boolean callChangeListener(Object newValue) {
		// Listeners see the trimmed text, so "  lab " arrives as "lab"; a null value passes
		// through as null.
		return super.callChangeListener(newValue == null ? null : ((String) newValue).trim());
	}
	
	@Override
	public void setText(String text) {
		super.setText(text == null ? null : text.trim());
	}
	
	@Override
	protected boolean persistString(String value) {
		
		ContentValues values = new ContentValues();
		// The ContentValues holds only this preference's key and value.
		values.put(getKey(), value);
		DatabaseHelper.getInstance(getContext()).updateCurrentProject(values);
		return true;
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		
		return DatabaseHelper.getInstance(getContext()).getCurrentProjectString(getKey(), defaultReturnValue);
	}
	
	@Override
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        super.onAttachedToHierarchy(preferenceManager);
        onSetInitialValue(true, null);
    }
}
