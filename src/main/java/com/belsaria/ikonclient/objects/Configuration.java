/*
 * Holds a project's client configuration read from JSON and writes it back to JSON. The JSON
 * constructor reads five keys, two of them required, and wraps an optional nested object in
 * LocalContent. The no-argument constructor gives an all-off configuration with no path and no
 * download content. For a configuration built from JSON, getObject writes the same keys back, so
 * passing its result to the JSON constructor gives the same values; toString prints that JSON.
 */
package com.belsaria.ikonclient.objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Configuration {
    private static final String TAG_DB_IS_REQUIRED = "dbIsRequired";
    private static final String TAG_DB_RELATIVE_PATH = "dbRelativePath";
    private static final String TAG_IS_JS_RELOAD_SUPPORTED = "isJsReloadSupported";
    private static final String TAG_SHOW_FAVOURITES_IN_CONTEXT_MENU = "showFavouritesInContextMenu";
    private static final String TAG_DOWNLOAD_HTML = "downloadHTML";

    private final boolean dbIsRequired;
    private final String dbRelativePath;
    private final boolean isJsReloadSupported;
    private final boolean showFavouritesInContextMenu;
    private final LocalContent downloadHTML;

    public Configuration(JSONObject object) throws JSONException {
        // getBoolean throws JSONException when the key is missing or can't be read as a boolean,
        // so dbIsRequired and showFavouritesInContextMenu are mandatory, while the other keys fall
        // back to defaults.
        this.dbIsRequired = object.getBoolean(TAG_DB_IS_REQUIRED);
        // optString gives an empty string, not null, when the key is absent, so only the
        // no-argument constructor leaves this field null.
        this.dbRelativePath = object.optString(TAG_DB_RELATIVE_PATH);
        this.isJsReloadSupported = object.optBoolean(TAG_IS_JS_RELOAD_SUPPORTED);
        this.showFavouritesInContextMenu = object.getBoolean(TAG_SHOW_FAVOURITES_IN_CONTEXT_MENU);
        JSONObject downloadHTMLObject = object.optJSONObject(TAG_DOWNLOAD_HTML);
        // A missing or non-object value leaves the field null. A present object must itself carry
        // tag and enabled, or LocalContent throws and so does this constructor.
        this.downloadHTML = downloadHTMLObject == null ? null : new LocalContent(downloadHTMLObject);
    }

    public Configuration() {
        this.dbIsRequired = false;
        this.isJsReloadSupported = false;
        this.dbRelativePath = null;
        this.showFavouritesInContextMenu=false;
        this.downloadHTML = null;
    }

    public JSONObject getObject() {
        JSONObject object;
        try {
            object = new JSONObject();
            object.put(TAG_DB_IS_REQUIRED, dbIsRequired());
            // When the path is null, org.json's put removes the key instead of storing a null, so
            // the key is left out of the output.
            object.put(TAG_DB_RELATIVE_PATH, getDbRelativePath());
            object.put(TAG_IS_JS_RELOAD_SUPPORTED, isJsReloadSupported());
            object.put(TAG_SHOW_FAVOURITES_IN_CONTEXT_MENU, showFavouritesInContextMenu());
            if (getDownloadHTML() != null)
                object.put(TAG_DOWNLOAD_HTML, getDownloadHTML().getObject());
        } catch (JSONException e) {
            // Any failed put makes the method return null instead of a partly filled object.
            object = null;
        }
        return object;
    }

    public boolean dbIsRequired() {
        return dbIsRequired;
    }

    public boolean isJsReloadSupported() {
        return isJsReloadSupported;
    }

    public String getDbRelativePath() {
        return dbRelativePath;
    }

    public boolean showFavouritesInContextMenu(){
        return showFavouritesInContextMenu;
    }

    public LocalContent getDownloadHTML() {
        return downloadHTML;
    }

    @Override
    public String toString() {
        return this.getObject().toString();
    }
}
