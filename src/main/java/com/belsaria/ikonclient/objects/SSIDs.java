package com.belsaria.ikonclient.objects;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A list of home Wi-Fi networks, stored and sent as a JSON array of their names.
 */
public class SSIDs extends Array<SSID> {

    public SSIDs() {
    }

    public SSIDs(SSID ssid) {
        add(ssid);
    }

    public SSIDs(JSONArray names) throws JSONException {
        for (int i = 0; i < names.length(); i++) {
            // Array order is kept.
            add(new SSID(names.getString(i)));
        }
    }

    @Override
    public JSONArray getArray() {
        JSONArray names = new JSONArray();
        for (SSID ssid : this) {
            // Names are written in list order, so reading them back gives the same order.
            names.put(ssid.getName());
        }
        return names;
    }
}
