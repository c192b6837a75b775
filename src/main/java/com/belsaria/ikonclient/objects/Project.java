/*
 * Supplies a stored project's settings by looking up each value in the database under this
 * project's identifier. Each getter goes through one of three private helpers that call
 * DatabaseHelper on every use, so nothing is cached and a changed row shows on the next call. Each
 * key has its own fallback: -1 for the id, null for text, 0 for ports, a resource boolean for each
 * https flag and true for local contents.
 */
package com.belsaria.ikonclient.objects;

import android.content.Context;

import com.belsaria.ikonclient.R;
import com.belsaria.ikonclient.database.DatabaseHelper;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Basic Project class. This class wraps all Project-related data in one place.
 */

public class Project extends BaseProject {

    public Project(Context context, long identifier) {
        super(context, identifier);
    }

    public Project(Context context, JSONObject object) throws JSONException {
        super(context, object);
    }

    @Override
    public boolean isWriteable() {
        return true;
    }

    @Override
    public long getId() {
        // The _id value is read as an int and widened to long, with -1 passed as the default for
        // the lookup.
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
        // The fallback comes from the https boolean resource, so the app's build resources decide
        // the default when no value is stored.
        return getProjectBoolean("https", getBoolean(R.bool.https));
    }

    @Override
    public SSIDs getSSIDs() {
        // The stored ssid text is handed to the base class's toSSIDs, with null as the lookup
        // default.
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
        return getProjectBoolean("useLocalContents", true);
    }

    /**
     * Each helper fetches the shared DatabaseHelper instance and reads one key for
     * getIdentifier(), passing def on as the fallback.
     */
    private int getProjectInt(String key, int def){
        return DatabaseHelper.getInstance(getContext()).getProjectInt(getIdentifier(), key, def);
    }

    private String getProjectString(String key, String def){
        return DatabaseHelper.getInstance(getContext()).getProjectString(getIdentifier(), key, def);
    }

    private boolean getProjectBoolean(String key, boolean def){
        return DatabaseHelper.getInstance(getContext()).getProjectBoolean(getIdentifier(), key, def);
    }

}
