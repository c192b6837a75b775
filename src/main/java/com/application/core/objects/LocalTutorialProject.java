/*
 * Supplies fixed tutorial settings from app resources instead of stored rows, under the constant
 * tutorial identifier. Only the session id is held, in memory, so it is lost with the object.
 * isWriteable reports the project as read-only.
 */
package com.application.core.objects;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import com.application.core.R;

public class LocalTutorialProject extends BaseProject {
    public static final int TUTORIAL_ID = -2;

    public LocalTutorialProject(Context context) {
        super(context, TUTORIAL_ID);
    }

    @Override
    public boolean isLocalDemo() {
        return getBoolean(R.bool.tutorial_use_local_demo);
    }

    @Override
    public String getLabel() {
        return getString(R.string.tutorial_local_demo_name);
    }

    @Override
    public String getUsername() {
        return getString(R.string.tutorial_username);
    }

    @Override
    public String getPassword() {
        return getString(R.string.tutorial_password);
    }

    @Override
    public String getLocalHost() {
        // An empty local host resource falls back to the remote host, so both sides can point at
        // the same server.
        return getString(R.string.tutorial_local_host).equals("") ?
                getRemoteHost() : getString(R.string.tutorial_local_host);
    }

    @Override
    public int getLocalPort() {
        // The local port and the local https flag read the remote resources, so both endpoints
        // share the same port and scheme.
        return getInteger(R.integer.tutorial_remote_port);
    }

    @Override
    public boolean isLocalHttps() {
        return getBoolean(R.bool.tutorial_remote_https);
    }

    @Override
    public SSIDs getSSIDs() {
        // A fixed one-item list, so getSSIDs is never null.
        return new SSIDs(new SSID("prova"));
    }

    @Override
    public String getRemoteHost() {
        return getString(R.string.tutorial_remote_host);
    }

    @Override
    public int getRemotePort() {
        return getInteger(R.integer.tutorial_remote_port);
    }

    @Override
    public boolean isRemoteHttps() {
        return getBoolean(R.bool.tutorial_remote_https);
    }

    @Override
    public boolean useLocalContents() {
        return getBoolean(R.bool.tutorial_use_local_contents);
    }

    private String mSessionId;

    @Override
    public String getSessionId() {
        return mSessionId;
    }

    @Override
    public void setSessionId(String sessionId) {
        mSessionId = sessionId;
    }

    /**
     * One-row cursor with the columns of a stored project row. The ssid column is left empty and
     * booleans are written as 1 or 0.
     */
    public Cursor getCursor() {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "label", "username", "password", "host",
                "port", "https", "ssid", "remoteHost", "remotePort", "remoteHttps", "useLocalContents"});
        cursor.addRow(new String[]{String.valueOf(getIdentifier()), getLabel(), getUsername(),
                getPassword(), getLocalHost(), String.valueOf(getLocalPort()),
                String.valueOf(isLocalHttps() ? 1 : 0), "", getRemoteHost(),
                String.valueOf(getRemotePort()), String.valueOf(isRemoteHttps() ? 1 : 0),
                String.valueOf(useLocalContents() ? 1 : 0)});
        return cursor;
    }

    @Override
    public long getId() {
        return TUTORIAL_ID;
    }

    @Override
    public boolean isWriteable() {
        return false;
    }
}
