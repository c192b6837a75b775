/*
 * Describes a fixed, read-only tutorial project whose connection settings come from app resources
 * instead of stored rows. Each getter reads a resource through the base class helpers, and
 * getCursor packs those same values into a one-row cursor. The only mutable state is the session
 * id, which is held in memory on this instance.
 */
package com.application.core.objects;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import com.application.core.R;

public class TutorialProject extends BaseProject {
    /**
     * Set after login and not backed by a resource, so it starts null and is lost when the
     * instance is dropped.
     */
    private String sessionId;

    /**
     * Fixed identifier of the tutorial project.
     */
    public static final int TUTORIAL_ID = -2;

    public TutorialProject(Context context) {
        super(context, TUTORIAL_ID);
    }

    @Override
    public boolean isLocalDemo() {
        return this.getBoolean(R.bool.tutorial_use_local_demo);
    }

    @Override
    public String getLabel() {
        return this.getString(R.string.tutorial_label);
    }

    @Override
    public String getUsername() {
        return this.getString(R.string.tutorial_username);
    }

    @Override
    public String getPassword() {
        return this.getString(R.string.tutorial_password);
    }

    @Override
    public String getLocalHost() {
        // An empty local host resource means there is no separate local address, so the remote
        // host value is used instead; any non-empty value is returned as it is.
        return this.getString(R.string.tutorial_local_host).equals("") ?
            this.getRemoteHost() : this.getString(R.string.tutorial_local_host);
    }

    @Override
    public int getLocalPort() {
        return this.getInteger(R.integer.tutorial_remote_port);
    }

    @Override
    public boolean isLocalHttps() {
        return this.getBoolean(R.bool.tutorial_remote_https);
    }

    @Override
    public SSIDs getSSIDs() {
        return new SSIDs(new SSID("prova"));
    }

    @Override
    public String getRemoteHost() {
        return this.getString(R.string.tutorial_remote_host);
    }

    @Override
    public int getRemotePort() {
        return this.getInteger(R.integer.tutorial_remote_port);
    }

    @Override
    public boolean isRemoteHttps() {
        return this.getBoolean(R.bool.tutorial_remote_https);
    }

    @Override
    public boolean useLocalContents() {
        return this.getBoolean(R.bool.tutorial_use_local_contents);
    }

    @Override
    public String getSessionId() {
        return this.sessionId;
    }

    @Override
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Builds a single-row MatrixCursor shaped like a project row, so code that reads projects from
     * a cursor can treat the tutorial the same way. Booleans are stored as "1" or "0" and numbers
     * as decimal strings.
     */
    public Cursor getCursor() {
        String[] columns = new String[] {
            "_id", "label",
            "username", "password",
            "host", "port", "https", "ssid",
            "remoteHost", "remotePort", "remoteHttps",
            "useLocalContents"
        };
        MatrixCursor cursor = new MatrixCursor(columns);

        // Entries must stay in the same order as the columns array, since addRow matches them by
        // position.
        String[] values = new String[] {
            String.valueOf(this.getIdentifier()),
            this.getLabel(),
            this.getUsername(),
            this.getPassword(),
            this.getLocalHost(),
            String.valueOf(this.getLocalPort()),
            String.valueOf(this.isLocalHttps() ? 1 : 0),
            "",
            this.getRemoteHost(),
            String.valueOf(this.getRemotePort()),
            String.valueOf(this.isRemoteHttps() ? 1 : 0),
            String.valueOf(this.useLocalContents() ? 1 : 0),
        };

        cursor.addRow(values);
        return cursor;
    }

    /**
     * Always returns the fixed -2, whatever identifier the base class holds.
     */
    @Override
    public long getId() {
        return TUTORIAL_ID;
    }

    /**
     * The settings come from resources, so the tutorial reports itself as not editable.
     */
    @Override
    public boolean isWriteable() {
        return false;
    }
}
