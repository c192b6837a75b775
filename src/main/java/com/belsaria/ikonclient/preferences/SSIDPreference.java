/*
 * Shows a dialog for picking several Wi-Fi network names and saves the picks as one string that
 * onSetInitialValue parses as a JSON array. Opening the dialog builds rows from the connected
 * network, the configured networks and the previous selection in mLastSSIDs; SSIDListAdapter
 * toggles checked flags on those rows. On confirm, getSSIDs gathers the checked rows plus a typed
 * name, and onDialogClosed persists them. The parsed result in mLastSSIDs decides which rows start
 * checked the next time the dialog opens.
 */
package com.belsaria.ikonclient.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.belsaria.ikonclient.R;
import com.belsaria.ikonclient.objects.SSID;
import com.belsaria.ikonclient.objects.SSIDs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

class SSIDPreference extends DialogPreference {

	private static final String TAG = SSIDPreference.class.getSimpleName();
	/**
	 * Last confirmed or restored selection; null until onSetInitialValue finds a value or the
	 * dialog is confirmed.
	 */
	private SSIDs mLastSSIDs;
	/**
	 * Rows of the open dialog; getSSIDs reads it, so onCreateDialogView must have built it first.
	 */
	private List<SSID> mList;
	private EditText txtmanualssid;
	
	SSIDPreference(Context ctxt, AttributeSet attrs) {
		super(ctxt, attrs);
	}

	@Override
	protected View onCreateDialogView() {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.ssiddialog, null);

		ListView lstssid = view.findViewById(R.id.lstssid);
		lstssid.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		txtmanualssid = view.findViewById(R.id.txtmanualssid);

		SSIDListAdapter adapter = new SSIDListAdapter(getContext(), getSavedSSID());
		lstssid.setAdapter(adapter);
		lstssid.requestFocus();

		return view;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult) {
			String value = getSSIDs().getArray().toString();
			if (callChangeListener(value)) {
				// Set before persisting so a reopened dialog pre-checks these names; getSSIDs
				// builds a fresh object here with the same contents as the saved value.
				mLastSSIDs = getSSIDs();
				persistString(value);
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray typedArray, int index) {
		// The attribute value is ignored, and the default becomes the connected network's name, or
		// null off Wi-Fi. A plain name such as Home is not JSON, so it lands in the single-SSID
		// branch of onSetInitialValue.
		return getCurrentSSID();
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// The current selection's text is the fallback for getPersistedString, so an empty store
		// keeps it; a null result leaves mLastSSIDs unchanged.
		String lastValue = mLastSSIDs == null ? null : mLastSSIDs.getArray().toString();
		String value = null;
		if (restoreValue) {
			value = getPersistedString(lastValue);
		} else {
			value = (String) defaultValue;
		}

		if (value != null) {
			try {
				mLastSSIDs = new SSIDs(new JSONArray(value));
			} catch (JSONException e) {
				// Not a JSON array: treat the value as a single SSID name
				mLastSSIDs = new SSIDs(new SSID(value));
			}
		}
	}

	private String getCurrentSSID() {

		ConnectivityManager cm = (ConnectivityManager) getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (networkInfo.isConnected()) {
			final WifiManager wifiManager = (WifiManager) getContext()
					.getApplicationContext().getSystemService(
							Context.WIFI_SERVICE);
			final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
			// WifiInfo.getSSID wraps UTF-8 names in double quotes, so "Office" with its quotes
			// becomes Office.
			if (connectionInfo != null)
				return connectionInfo.getSSID().replace("\"", "");
		}
		return null;
	}

	private List<SSID> getSavedSSID() {
		// Rebuilt each time the dialog opens; with no Wi-Fi connection it holds only the saved
		// networks.
		mList = new ArrayList<SSID>();
		try {
			ConnectivityManager cm = (ConnectivityManager) getContext()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (networkInfo.isConnected()) {
				final WifiManager wifiManager = (WifiManager) getContext()
						.getApplicationContext().getSystemService(
								Context.WIFI_SERVICE);
				final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
				SSID ssid;
				if (connectionInfo != null) {
					ssid = new SSID(connectionInfo.getSSID().replace("\"", ""));
					ssid.setCurrent(true);

					// With no earlier selection the connected network starts checked; otherwise it
					// is checked only if it was chosen before.
					if (mLastSSIDs == null || mLastSSIDs.isEmpty()) {
						ssid.setChecked(true);
					} else {
						ssid.setChecked(mLastSSIDs.contains(ssid));
					}

					mList.add(ssid);
				}

				List<WifiConfiguration> wifiConfigurations = wifiManager
						.getConfiguredNetworks();

				for (WifiConfiguration wifiConfiguration : wifiConfigurations) {

					ssid = new SSID(wifiConfiguration.SSID.replace("\"", ""));
					// Skips the connected network, matching through SSID's equals.
					if (!mList.contains(ssid)) {

						if (mLastSSIDs != null) {
							ssid.setChecked(mLastSSIDs.contains(ssid));
						} else {
							ssid.setChecked(false);
						}
						mList.add(ssid);
					}

				}
			}
		} catch (Exception e) {
			// Failures are only logged; rows added so far stay, and saved names are still appended
			// below.
			Log.e(TAG, e.toString());
		}

		// Saved networks that are neither current nor configured stay listed and checked.
		if (mLastSSIDs != null) {
			for (SSID saved : mLastSSIDs) {
				if (!mList.contains(saved)) {
					SSID ssid = new SSID(saved.getName());
					ssid.setChecked(true);
					mList.add(ssid);
				}
			}
		}

		return mList;
	}

	private SSIDs getSSIDs() {
		SSIDs ssids = new SSIDs();

		for (SSID ssid : mList) {			
			if (ssid.isChecked()) {
				ssids.add(ssid);
			}
		}

		// A typed name goes in as entered, untrimmed, after the checked rows.
		if (!TextUtils.isEmpty(txtmanualssid.getText())) {
			ssids.add(new SSID(txtmanualssid.getText().toString()));
		}

		return ssids;
	}
}
