/*
 * Describes a fixed, read-only demo project whose settings all come from app resources instead of
 * the database. Its identifier is the constant -2, and isWriteable reports false. getCursor packs
 * the same values into a one-row cursor whose column names are the keys Project reads from the
 * database, so code that expects a database row can treat the demo like a stored project.
 */
package com.belsaria.ikonclient.objects;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import com.belsaria.ikonclient.R;

/*
 * Read-only demo project whose data comes from the app resources.
 */

public class TutorialProject extends BaseProject {
    /**
     * Passed to the base constructor as the identifier, returned by getId and written as the
     * cursor's _id value.
     */
    public static final int TUTORIAL_ID = -2;

    public TutorialProject(Context context) {
        super(context, TUTORIAL_ID);
    }

    @Override
    public boolean isWriteable() {
        return false;
    }

    @Override
    public long getId() {
        return TUTORIAL_ID;
    }

    @Override
    public String getLabel() {
        return getString(R.string.tutorial_label);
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
        // The local host, port and https flag reuse the remote resources, so both connection paths
        // point at the same server.
        return getString(R.string.tutorial_remote_host);
    }

    @Override
    public int getLocalPort() {
        return getInteger(R.integer.tutorial_remote_port);
    }

    @Override
    public boolean isLocalHttps() {
        return getBoolean(R.bool.tutorial_remote_https);
    }

    @Override
    public SSIDs getSSIDs() {
        // Returns one fixed SSID built in code, not read from resources.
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

    public Cursor getCursor() {
        // The column order must match the value order in the row below. Booleans are written as
        // "1" or "0", and the ssid column is left as an empty string.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "label", "username", "password", "host", "port", "https", "ssid", "remoteHost", "remotePort", "remoteHttps", "useLocalContents"});
        cursor.addRow(new String[]{String.valueOf(getIdentifier()), getLabel(), getUsername(), getPassword(), getLocalHost(), String.valueOf(getLocalPort()), String.valueOf(isLocalHttps() ? 1 : 0), "", getRemoteHost(), String.valueOf(getRemotePort()), String.valueOf(isRemoteHttps() ? 1 : 0), String.valueOf(useLocalContents() ? 1 : 0)});

        return cursor;
    }
}
