/*
 * Wraps a JSON object that must hold a string tag and a boolean enabled flag. It reads both at
 * construction and keeps the same object, so getObject and toString return the input as given.
 */
package com.belsaria.ikonclient.objects;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalContent {
    private static final String KEY_TAG = "tag";
    private static final String KEY_ENABLED = "enabled";

    private final String tag;
    private final boolean enabled;
    private final JSONObject object;


    public LocalContent(JSONObject object) throws JSONException {
        // The reference itself is stored. Later changes to the caller's object show in getObject
        // and toString but not in the tag and enabled values already read.
        this.object=object;
        this.tag = object.getString(KEY_TAG);
        this.enabled = object.getBoolean(KEY_ENABLED);
    }

    public String getTag() {
        return tag;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public JSONObject getObject() {
        return object;
    }

    @Override
    public String toString() {
        return object.toString();
    }
}
