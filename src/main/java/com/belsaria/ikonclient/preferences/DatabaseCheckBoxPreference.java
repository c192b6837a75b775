/*
 * Stores a checkbox preference in the current project record through DatabaseHelper instead of
 * shared preferences, keyed by the preference key. Writes go through persistBoolean and reads
 * through getPersistedBoolean, and attaching to the hierarchy forces a restore so the box shows
 * the database value.
 */
package com.belsaria.ikonclient.preferences;

import android.content.ContentValues;
import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.belsaria.ikonclient.database.DatabaseHelper;

public class DatabaseCheckBoxPreference extends CheckBoxPreference {

	public DatabaseCheckBoxPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public DatabaseCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DatabaseCheckBoxPreference(Context context) {
		super(context);
	}

	@Override
	protected boolean persistBoolean(boolean value) {
			
		ContentValues values = new ContentValues();
		values.put(getKey(), value);
		DatabaseHelper.getInstance(getContext()).updateCurrentProject(values);
		// True is returned whatever happens, so the framework treats every write as stored.
		return true;
	}
	
	@Override
	protected boolean getPersistedBoolean(boolean defaultReturnValue) {
		
		return DatabaseHelper.getInstance(getContext()).getCurrentProjectBoolean(getKey(), defaultReturnValue);
	}
	
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// Both arguments are ignored: restoreValue true makes the framework read
		// getPersistedBoolean, so the null default is never used.
		super.onSetInitialValue(true, null);
	}
	
	@Override
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        super.onAttachedToHierarchy(preferenceManager);
        // This second restore runs after the framework's own initial-value pass, which decides
        // from shared preferences rather than the database.
        onSetInitialValue(true, null);
    }
}
