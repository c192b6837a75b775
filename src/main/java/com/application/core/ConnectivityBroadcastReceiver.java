/*
 * Classifies the device's network as LOCAL, REMOTE or DISCONNECTED. The receiver reacts to
 * connectivity broadcasts and pushes the result to a listener, while getStatus answers the same
 * question on demand from the active network. Wi-Fi counts as local only when the current SSID is
 * among the current project's saved SSIDs; mobile counts as remote, ethernet as local and other
 * connected types as disconnected. Listener and context are static, so the most recently
 * constructed receiver's listener receives events from every instance.
 */
package com.application.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.application.core.database.DatabaseHelper;
import com.application.core.objects.BaseProject;
import com.application.core.objects.SSID;
import com.application.core.objects.SSIDs;

public class ConnectivityBroadcastReceiver extends BroadcastReceiver { //NO_UCD
    private static final String TAG = "ConnectivityBroadcastReceiver";

    public enum Status {
        LOCAL,
        REMOTE,
        DISCONNECTED
    }

    interface ConnectivityChangeListener {
        void connectivityChanged(Status status);
    }

    /**
     * Static, so constructing a new receiver replaces the listener for all instances; onReceive
     * calls it without a null check, so a receiver must be built through the constructor before
     * broadcasts arrive.
     */
    private static ConnectivityChangeListener mListener;

    private static Context mContext;

    public ConnectivityBroadcastReceiver(Context context, ConnectivityChangeListener listener) {
        super();
        mContext = context;
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Filled from the broadcast only when no constructor has set it yet.
        if (mContext == null) {
            mContext = context;
        }

        if (intent.getExtras() != null) {
            NetworkInfo ni = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
                switch (ni.getType()) {
                    case ConnectivityManager.TYPE_WIFI:
                        SSIDs savedSSIDs = getSavedSSIDs(context);
                        if (savedSSIDs != null) {
                            // Without saved SSIDs the Wi-Fi event is dropped and the listener
                            // hears nothing. With saved SSIDs {Home}, a current SSID of Home gives
                            // LOCAL and Cafe gives REMOTE.
                            mListener.connectivityChanged(savedSSIDs.contains(new SSID(getCurrentSSID(context))) ? Status.LOCAL : Status.REMOTE);
                        }
                        break;

                    case ConnectivityManager.TYPE_MOBILE: {
                        mListener.connectivityChanged(Status.REMOTE);
                        break;
                    }

                    case ConnectivityManager.TYPE_ETHERNET: {
                        mListener.connectivityChanged(Status.LOCAL);
                        break;
                    }

                    default: {
                        mListener.connectivityChanged(Status.DISCONNECTED);
                        break;
                    }
                }
            } else {
                // When the info is missing or not connected, DISCONNECTED is reported if the
                // broadcast flags no connectivity or lacks that extra, since the default is true.
                boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
                if (noConnectivity) {
                    mListener.connectivityChanged(Status.DISCONNECTED);
                }
            }
        } else {
            intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
        }
    }

    private static SSIDs getSavedSSIDs(Context context) {
        BaseProject project = DatabaseHelper.getInstance(context).getCurrentProject();
        return project.getSSIDs();
    }

    private static String getCurrentSSID(Context context) {
        String ssid = null;
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();

            if (connectionInfo != null && connectionInfo.getSSID() != null) {
                // Android wraps a UTF-8 readable SSID in double quotes, so they are stripped to
                // match saved names. Any failure leaves null, which is still wrapped in an SSID
                // and compared.
                ssid = connectionInfo.getSSID().replace("\"", "");
            }
        } catch (Exception ignored) {
        }

        return ssid;
    }

    public Context getContext() {
        return mContext;
    }

    public static Status getStatus(Context context, SSIDs savedSSIDs) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_MOBILE: {
                    return Status.REMOTE;
                }

                case ConnectivityManager.TYPE_ETHERNET: {
                    return Status.LOCAL;
                }

                case ConnectivityManager.TYPE_WIFI: {
                    BaseProject project = DatabaseHelper.getInstance(context).getCurrentProject();
                    // With a demo URL set, forceToLocal may return LOCAL before the SSID check; a
                    // null from it falls through to the SSID comparison.
                    if (project.getDemoUrl() != null) {
                        Status status = forceToLocal(project, networkInfo, context.getString(R.string.localhost));
                        if (status != null) {
                            return status;
                        }
                    }

                    // Unlike onReceive, missing saved SSIDs yield REMOTE here rather than no
                    // answer.
                    return savedSSIDs != null && savedSSIDs.contains(new SSID(getCurrentSSID(context))) ? Status.LOCAL : Status.REMOTE;
                }

                default: {
                    return Status.DISCONNECTED;
                }
            }
        }

        return Status.DISCONNECTED;
    }

    private static Status forceToLocal(BaseProject project, NetworkInfo networkInfo, String localHost) {
        // Gives LOCAL only on an isZytronix device whose demo URL differs from the localhost
        // string resource and whose network is connected; null means no override.
        if (ConnectivityBroadcastReceiver.isZytronix() && !project.getDemoUrl().equals(localHost) && networkInfo.isConnected()) {
            return Status.LOCAL;
        }

        return null;
    }

    public static boolean isLocal(Context context, SSIDs savedSSIDs) {
        return getStatus(context, savedSSIDs) == Status.LOCAL;
    }

    public static boolean isEthernet(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        // When Wi-Fi is connected or connecting and the system has no ethernet network info, the
        // answer comes from isZytronix instead.
        if (isTouch(context) && networkInfo == null) {
            return isZytronix();
        }

        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * True when Wi-Fi network info exists and is connected or connecting.
     */
    public static boolean isTouch(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    public static boolean isZytronix() {
        // Exact, case-sensitive comparison of the device brand.
        return Build.BRAND.equals("alps");
    }
}
