/*
 * Keeps the selection made in SSIDPreference in the current project record through DatabaseHelper
 * rather than shared preferences. The stored string is the one built in onDialogClosed, and the
 * restore forced on attach feeds it back into onSetInitialValue for parsing.
 */
package com.belsaria.ikonclient.preferences;

import android.content.ContentValues;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.belsaria.ikonclient.database.DatabaseHelper;

public class DatabaseSSIDPreference extends SSIDPreference {

	public DatabaseSSIDPreference(Context ctxt, AttributeSet attrs) {
		super(ctxt, attrs);
	}

	@Override
	protected boolean persistString(String value) {

		ContentValues values = new ContentValues();
		values.put(getKey(), value);
		DatabaseHelper.getInstance(getContext()).updateCurrentProject(values);
		return true;
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		// The default passed in is the last selection's text, so a missing entry keeps that
		// selection.
		return DatabaseHelper.getInstance(getContext()).getCurrentProjectString(getKey(), defaultReturnValue);
	}
	
	@Override
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        super.onAttachedToHierarchy(preferenceManager);
        onSetInitialValue(true, null);
    }
}
