/*
 * Classifies the device's network as LOCAL, REMOTE or DISCONNECTED. Wi-Fi counts as local only
 * when its SSID is among the project's saved SSIDs. Ethernet is always local, mobile data is
 * always remote, and any other connected type counts as disconnected. onReceive applies these
 * rules to connectivity broadcasts and reports to the listener, using the SSIDs of the current
 * project in the database. getStatus applies the same rules on demand to the active network, using
 * SSIDs supplied by the caller. Both paths read the Wi-Fi name through getCurrentSSID.
 */
package com.belsaria.ikonclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import androidx.annotation.NonNull;

import com.belsaria.ikonclient.database.DatabaseHelper;
import com.belsaria.ikonclient.objects.BaseProject;
import com.belsaria.ikonclient.objects.SSID;
import com.belsaria.ikonclient.objects.SSIDs;

public class ConnectivityBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = ConnectivityBroadcastReceiver.class.getSimpleName();

    public enum Status {
        LOCAL,
        REMOTE,
        DISCONNECTED
    }

    private Context mContext;
    private ConnectivityChangeListener mListener;

    /**
     * The context may be null here; onReceive fills it from the first broadcast.
     */
    public ConnectivityBroadcastReceiver(Context context, ConnectivityChangeListener listener) {
        mContext = context;
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent receiverIntent) {

        if (mContext == null)
            mContext = context;

        Bundle bundle = receiverIntent.getExtras();
        if (bundle != null) {
            // Takes the network from the broadcast extras rather than from ConnectivityManager, so
            // the classification concerns the network this broadcast describes.
            NetworkInfo networkInfo = (NetworkInfo) bundle.get(ConnectivityManager.EXTRA_NETWORK_INFO);
            // Non-connected states such as CONNECTING report nothing unless the broadcast also
            // carries the no-connectivity flag.
            if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {

                switch (networkInfo.getType()) {
                    case ConnectivityManager.TYPE_WIFI:

                        final SSIDs savedSSIDs = getSavedSSIDs(context);

                        // With no saved SSID list, any Wi-Fi is treated as remote.
                        if (savedSSIDs != null) {
                            final SSID currentSSID = new SSID(getCurrentSSID(context));
                            final boolean isLocal = savedSSIDs.contains(currentSSID);
                            mListener.connectivityChanged(isLocal ? Status.LOCAL : Status.REMOTE);
                        } else {
                            mListener.connectivityChanged(Status.REMOTE);
                        }

                        break;

                    case ConnectivityManager.TYPE_ETHERNET:
                        mListener.connectivityChanged(Status.LOCAL);
                        break;

                    case ConnectivityManager.TYPE_MOBILE:
                        mListener.connectivityChanged(Status.REMOTE);
                        break;

                    // Connected types other than Wi-Fi, Ethernet and mobile, such as Bluetooth
                    // tethering, are reported as DISCONNECTED.
                    default:
                        mListener.connectivityChanged(Status.DISCONNECTED);
                        break;
                }

            } else if (receiverIntent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                mListener.connectivityChanged(Status.DISCONNECTED);
            }
        }

    }

    private static SSIDs getSavedSSIDs(Context context) {

        // The project comes from the DatabaseHelper singleton, so a receiver always checks the
        // current project and not one it was given.
        final BaseProject project = DatabaseHelper.getInstance(context).getCurrentProject();

        return project.getSSIDs();

    }

    private static String getCurrentSSID(Context context) {

        String ssid = null;

        try {

            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            if (wifiInfo != null && wifiInfo.getSSID() != null) {
                // Android reports most SSIDs wrapped in double quotes. Every quote character is
                // removed, so "\"Home\"" becomes Home, which is the form the comparison with saved
                // SSIDs expects.
                ssid = wifiInfo.getSSID().replace("\"", "");
            }

        } catch (final Exception e) {
        }

        return ssid;

    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Reads the active network instead of a broadcast. A null SSID list makes every Wi-Fi network
     * REMOTE.
     */
    public static Status getStatus(final Context context, final SSIDs ssids) {

        final ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

        Status status;

        if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {

            switch (networkInfo.getType()) {

                case ConnectivityManager.TYPE_WIFI:
                    boolean isLocal = false;
                    if (ssids != null) {
                        final SSID ssid = new SSID(getCurrentSSID(context));
                        isLocal = ssids.contains(ssid);
                    }
                    status = isLocal ? Status.LOCAL : Status.REMOTE;
                    break;

                case ConnectivityManager.TYPE_ETHERNET:
                    status = Status.LOCAL;
                    break;

                case ConnectivityManager.TYPE_MOBILE:
                    status = Status.REMOTE;
                    break;

                default:
                    status = Status.DISCONNECTED;
                    break;

            }

        } else {
            // Covers both the case with no active network and an active network that is not yet
            // connected.
            status = Status.DISCONNECTED;
        }

        return status;

    }

    public static boolean isLocal(final Context context, final SSIDs ssids) {
        return getStatus(context, ssids) == Status.LOCAL;
    }

    /**
     * Asks about the Ethernet network even when it is not the active network, and a connecting
     * network counts as well.
     */
    public static boolean isEthernet(@NonNull final Context context) {

        final ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);

        return networkInfo != null && networkInfo.isConnectedOrConnecting();

    }

    /**
     * Package-private, so only classes in this package can register as the listener.
     */
    interface ConnectivityChangeListener {

        void connectivityChanged(Status status);

    }

}
