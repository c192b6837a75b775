/*
 * Reads every setting live from this identifier's project row through DatabaseHelper, passing a
 * default for each column. Nothing is cached, so database changes show up on the next call. SSIDs
 * are stored as text and parsed by toSSIDs.
 */
package com.application.core.objects;

import android.content.ContentValues;
import android.content.Context;

import com.application.core.R;
import com.application.core.database.DatabaseHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class Project extends BaseProject {
    public Project(Context context, long id) {
        super(context, id);
    }

    public Project(Context context, JSONObject object) throws JSONException {
        super(context, object);
    }

    @Override
    public boolean isLocalDemo() {
        // True only when the local demo resource is on and this row's id equals the tutorial id.
        return getBoolean(R.bool.tutorial_use_local_demo) && getId() == LocalTutorialProject.TUTORIAL_ID;
    }

    @Override
    public long getId() {
        // getIdentifier selects the row; this reads that row's _id column as an int, with -1 as
        // the default.
        return getProjectInt("_id", -1);
    }

    @Override
    public String getLabel() {
        return getProjectString("label", null);
    }

    @Override
    public String getUsername() {
        return getProjectString("username", null);
    }

    @Override
    public String getPassword() {
        return getProjectString("password", null);
    }

    @Override
    public String getLocalHost() {
        return getProjectString("host", null);
    }

    @Override
    public int getLocalPort() {
        return getProjectInt("port", 0);
    }

    @Override
    public boolean isLocalHttps() {
        // Both https flags fall back to the https and remoteHttps boolean resources.
        return getProjectBoolean("https", getBoolean(R.bool.https));
    }

    @Override
    public SSIDs getSSIDs() {
        return toSSIDs(getProjectString("ssid", null));
    }

    @Override
    public String getRemoteHost() {
        return getProjectString("remoteHost", null);
    }

    @Override
    public int getRemotePort() {
        return getProjectInt("remotePort", 0);
    }

    @Override
    public boolean isRemoteHttps() {
        return getProjectBoolean("remoteHttps", getBoolean(R.bool.remoteHttps));
    }

    @Override
    public boolean useLocalContents() {
        // Local content defaults to on.
        return getProjectBoolean("useLocalContents", true);
    }

    @Override
    public String getSessionId() {
        return getProjectString("sessionId", null);
    }

    @Override
    public void setSessionId(String sessionId) {
        setProjectString("sessionId", sessionId);
    }

    private int getProjectInt(String columnName, int defaultValue) {
        return DatabaseHelper.getInstance(getContext()).getProjectInt(getIdentifier(), columnName, defaultValue);
    }

    private String getProjectString(String columnName, String defaultValue) {
        return DatabaseHelper.getInstance(getContext()).getProjectString(getIdentifier(), columnName, defaultValue);
    }

    private boolean getProjectBoolean(String columnName, boolean defaultValue) {
        return DatabaseHelper.getInstance(getContext()).getProjectBoolean(getIdentifier(), columnName, defaultValue);
    }

    /**
     * updateCurrentProject receives no identifier, so the write goes to whichever row
     * DatabaseHelper treats as current.
     */
    private void setProjectString(String key, String value) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(key, value);
        DatabaseHelper.getInstance(getContext()).updateCurrentProject(contentValues);
    }

    @Override
    public boolean isWriteable() {
        return true;
    }
}
