/*
 * Probes each host address .1 to .254 of the device's Wi-Fi /24 for a listener on the current
 * project's port, and lists every address that accepts. onActivityCreated installs the adapter and
 * starts search(), which queues one accepts() probe per host on a 16-thread pool. Each probe posts
 * its result to the main looper, where found addresses are added to the adapter and a shared
 * pending counter decides when to show the none text. onDestroyView stops the pool, and a tap
 * passes the chosen address to the activity, which must implement AddressListFragmentListener.
 */
package com.belsaria.ikonclient;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belsaria.ikonclient.database.DatabaseHelper;
import com.belsaria.ikonclient.objects.BaseProject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Lists the hosts of the current Wi-Fi network (its /24) that accept a connection on the port of
 * the project being edited, as they answer; a tap hands the address to the hosting activity.
 */
public class AddressListFragment extends ListFragment {

    /**
     * Per-host connect limit in milliseconds; with 16 threads the 254 probes run in about 16
     * rounds, so a network where nothing answers takes roughly 16 × 0.5 s = 8 s to finish.
     */
    private static final int CONNECT_TIMEOUT = 500;
    private static final int THREADS = 16;

    private AddressListFragmentListener listener;
    private ArrayAdapter<InetSocketAddress> adapter;
    private ExecutorService executor;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (AddressListFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement AddressListFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        adapter = new ArrayAdapter<InetSocketAddress>(getActivity(),
                android.R.layout.simple_list_item_1, new ArrayList<InetSocketAddress>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                InetSocketAddress address = getItem(position);
                view.setText(address.getAddress().getHostAddress() + ":" + address.getPort());
                return view;
            }
        };
        setListAdapter(adapter);
        setEmptyText(getString(R.string.address_searching));
        search();
    }

    @Override
    public void onDestroyView() {
        // Queued probes never start; results of probes already running can still be posted, and
        // the getView() check in search() ignores them.
        if (executor != null) executor.shutdownNow();
        super.onDestroyView();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        listener.onAddressSelected(adapter.getItem(position));
    }

    private void search() {
        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // The address comes in the int's low byte first.
        int ip = wifiInfo == null ? 0 : wifiInfo.getIpAddress();
        // A value of 0 means there is no Wi-Fi address or no connection info, so no range can be
        // built and the search ends at once.
        if (ip == 0) {
            setEmptyText(getString(R.string.address_none));
            return;
        }

        BaseProject project = DatabaseHelper.getInstance(getActivity()).getCurrentProject();
        // A stored port of 0 means the scheme's default: 443 when the local connection is HTTPS,
        // 80 otherwise.
        int port = project.getLocalPort() == 0 ? (project.isLocalHttps() ? 443 : 80) : project.getLocalPort();

        final Handler handler = new Handler(Looper.getMainLooper());
        final AtomicInteger pending = new AtomicInteger(254);
        executor = Executors.newFixedThreadPool(THREADS);
        for (int host = 1; host < 255; host++) {
            final InetSocketAddress address;
            try {
                address = new InetSocketAddress(InetAddress.getByAddress(new byte[]{(byte) ip,
                        (byte) (ip >> 8), (byte) (ip >> 16), (byte) host}), port);
            } catch (UnknownHostException e) {
                continue;
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    final boolean found = accepts(address);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getView() == null) return;
                            if (found) adapter.add(address);
                            // The searching text turns into the none text only once every probe
                            // has reported and none was found.
                            if (pending.decrementAndGet() == 0 && adapter.isEmpty()) {
                                setEmptyText(getString(R.string.address_none));
                            }
                        }
                    });
                }
            });
        }
        // Accepts no more tasks but lets the queued probes run; the pool's threads end once the
        // queue is drained.
        executor.shutdown();
    }

    /**
     * True means something accepted the TCP connection within the timeout; refusal, timeout or any
     * other IOException counts as no server, and the socket is closed in every case.
     */
    private static boolean accepts(InetSocketAddress address) {
        Socket socket = new Socket();
        try {
            socket.connect(address, CONNECT_TIMEOUT);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    public interface AddressListFragmentListener {
        void onAddressSelected(InetSocketAddress address);
    }
}
