/*
 * Binds a list of SSID objects to dialog rows, each showing a name, a marker for the connected
 * network and a checkbox. The list is the one SSIDPreference builds and later scans, so checkbox
 * clicks edit those SSID objects directly instead of keeping separate state.
 */
package com.belsaria.ikonclient.preferences;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.belsaria.ikonclient.R;
import com.belsaria.ikonclient.objects.SSID;

import java.util.List;

class SSIDListAdapter extends BaseAdapter {

	private List<SSID> mListSSID;
	private Context mContext;

	SSIDListAdapter(Context context, List<SSID> list) {
		mContext = context;
		mListSSID = list;
	}

	public void setItems(List<SSID> list) {
		mListSSID = list;
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int id) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public int getCount() {
		return mListSSID.size();
	}

	@Override
	public SSID getItem(int index) {
		return mListSSID.get(index);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// Recycled rows keep their old texts and listener, so every field below is set again for
		// the new position.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.singlerow_ssid_new, parent, false);
		}
		TextView ssidTextView = convertView
				.findViewById(R.id.home_network);
		ssidTextView.setText(getItem(position).getName());

		TextView connectedNetworkTextView = convertView
				.findViewById(R.id.connected_network);
		connectedNetworkTextView.setVisibility(getItem(position).isCurrent() ? View.VISIBLE
				: View.INVISIBLE);

		CheckBox checkButton = convertView
				.findViewById(R.id.chkselect);
		checkButton.setChecked(getItem(position).isChecked());
		checkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the model flag rather than reading the checkbox, which toggles itself on
				// the same click, so the two stay in step.
				getItem(position).setChecked(!getItem(position).isChecked());
			}
		});

		return convertView;
	}

}
