/*
 * Sends the whole individual table from one device to another over Wi-Fi Direct and shows incoming
 * data. On resume the fragment registers WifiDirectReceiver and starts peer discovery; discovered
 * peers fill the list, and tapping one sets targetDevice. Send calls connect; when connection info
 * arrives, the group owner accepts on port 12345 and the other side connects to it as a client.
 * Either side then runs a ConnectedThread that reads bytes and posts them to messageHandler for
 * display. The socket and dataThread fields are written by worker threads and read from the UI
 * thread; onDestroy clears the cache and closes everything.
 */
package app.family.form;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.util2.SessionPrefs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import wifi.WifiDirectReceiver;

import app.sync.SyncService;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.common.ormlite.DatabaseHelper;
import logging.ErrorLogger;

public class WifiTransferFragment extends Fragment {

    Context context;

    WifiP2pManager p2pManager;
    WifiManager wifiManager;
    WifiP2pManager.Channel p2pChannel;
    WifiDirectReceiver wifiReceiver;

    /**
     * Keyed by device name, so two peers with the same name share one entry and the last one seen
     * wins.
     */
    HashMap<String, WifiP2pDevice> peers;
    ListView peerList;
    TextView messageView;
    Button sendButton, refreshButton;

    WifiP2pDevice targetDevice;
    ConnectedThread dataThread;

    ServerSocket serverSocket;
    Socket acceptedSocket, clientSocket;
    /**
     * Both sides use this fixed port: the server binds to it and the client connects to it.
     */
    final int port = 12345;

    /**
     * These listeners are handed to WifiDirectReceiver when it is registered.
     */
    public WifiP2pManager.PeerListListener peerListListener = peers -> onPeersAvailable(peers);

    WifiP2pManager.ConnectionInfoListener connectionInfoListener =
            info -> onConnectionInfoAvailable(info);

    @SuppressLint("HandlerLeak")
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // arg1 is the number of bytes read, so only that many bytes are decoded (with the
                // default charset); each message replaces the previous text.
                String readMessage = new String((byte[]) msg.obj, 0, msg.arg1);
                messageView.setText("Last Message Came at " + new Date().toString() + " with Size "
                        + readMessage.length() + "\n" + readMessage);
            }
            super.handleMessage(msg);
        }
    };

    public class ConnectedThread extends Thread {

        Socket socket;
        InputStream inputStream;
        OutputStream outputStream;

        /**
         * If getting either stream fails, the error is logged and that stream stays null.
         */
        public ConnectedThread(Socket socket1) {
            try {
                this.socket = socket1;
                inputStream = socket1.getInputStream();
                outputStream = socket1.getOutputStream();
            } catch (IOException e) {
                new ErrorLogger("IOException InputStream", e);
            }
        }

        /**
         * Each call writes on a new thread, so write returns at once and a failed write is only
         * logged.
         */
        public void write(final byte[] buffer) {
            Thread sendDataThread = new Thread() {
                @Override
                public void run() {
                    try {
                        outputStream.write(buffer);
                    } catch (IOException e) {
                        new ErrorLogger("IOException OutputStream", e);
                    }
                    super.run();
                }
            };
            sendDataThread.start();
        }

        @Override
        public void run() {

            try {
                int available;
                // A 3 KB buffer, so a larger payload arrives over several reads and each part is
                // shown as a separate message.
                byte[] input = new byte[3 * 1024];
                // socket is set only in the constructor, so the loop ends only at end of stream or
                // on an IOException.
                while (socket != null) {
                    available = inputStream.read(input);
                    if (available < 0) {
                        // The peer closed the connection
                        break;
                    }
                    // Zero-byte reads post nothing.
                    if (available > 0) {
                        messageHandler.obtainMessage(1, available, -1, input)
                                .sendToTarget();
                    }
                }
            } catch (IOException e) {
                new ErrorLogger("IOException InputStream", e);
            }
            super.run();
        }
    }

    public class ClientThread extends Thread {

        String host;

        public ClientThread(InetAddress hostAddress) {
            host = hostAddress.getHostAddress();
            // Stored in the shared field so closeSockets can close it later.
            clientSocket = new Socket();
        }

        @Override
        public void run() {
            try {
                // Waits up to 10 seconds; on failure the error is logged and dataThread is left
                // unchanged.
                clientSocket.connect(new InetSocketAddress(host, port), 10_000);
                dataThread = new ConnectedThread(clientSocket);
                dataThread.start();
            } catch (IOException e) {
                new ErrorLogger("IOException Client socket connect", e);
            }
            super.run();
        }
    }

    public class ServerThread extends Thread {
        @Override
        public void run() {
            try {
                serverSocket = new ServerSocket();
                // Set before bind so the port can be bound again while a previous session's socket
                // is still closing.
                serverSocket.setReuseAddress(true);
                serverSocket.bind(new InetSocketAddress(port));
                // Blocks until one peer connects; only that single connection is accepted.
                acceptedSocket = serverSocket.accept();
                dataThread = new ConnectedThread(acceptedSocket);
                dataThread.start();
            } catch (IOException e) {
                new ErrorLogger("IOException Server socket", e);
            }
            super.run();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wi_fi_transfer, container, false);

        initViews(view);

        return view;
    }

    private void initViews(View view) {
        context = getActivity().getApplicationContext();

        p2pManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // No channel listener is passed, so loss of the framework channel is not reported here.
        p2pChannel = p2pManager.initialize(context, context.getMainLooper(), null);

        peers = new HashMap<>();

        messageView = view.findViewById(R.id.msg);
        sendButton = view.findViewById(R.id.send);
        refreshButton = view.findViewById(R.id.refresh);
        sendButton.setOnClickListener(view1 -> onSendClicked(view1));
        refreshButton.setOnClickListener(view1 -> onRefreshClicked(view1));

        peerList = view.findViewById(R.id.list);
        peerList.setOnItemClickListener((adapterView, view1, i, l) -> onPeerSelected(adapterView, view1, i, l));
    }

    private void onRefreshClicked(View view1) {
        // Unregisters and then registers a fresh receiver, and clears the message view; discovery
        // is not restarted here.
        unregisterWifiReceiver();
        registerWifiReceiver();
        messageView.setText("");
    }

    private void onSendClicked(View view1) {
        connectToPeer();
    }

    private void onPeerSelected(AdapterView<?> adapterView, View view, int i, long l) {

        // Looks up the device by the tapped name in peers.
        String name = (String) adapterView.getAdapter().getItem(i);
        targetDevice = peers.get(name);
        Toast.makeText(context, targetDevice.deviceName, Toast.LENGTH_SHORT).show();
    }

    private void startPeerDiscovery() {
        // Without fine location permission, discovery is skipped silently and no permission
        // request is made.
        if (ContextCompat
                .checkSelfPermission(MainActivity.getInstance2(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        p2pManager.discoverPeers(p2pChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int i) {
                new StringBuilder().append("discoverPeers onFailure ").append(i);
            }
        });
    }

    private void connectToPeer() {
        WifiP2pConfig config = new WifiP2pConfig();

        // Does nothing when no peer has been selected or when location permission is missing.
        if (targetDevice == null) {
            return;
        }

        config.deviceAddress = targetDevice.deviceAddress;

        if (ContextCompat
                .checkSelfPermission(MainActivity.getInstance2(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        p2pManager.connect(p2pChannel, config, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                // Data is sent only if a ConnectedThread already exists when connect succeeds;
                // otherwise nothing is sent, and a later Send press after the sockets are up
                // starts the transfer.
                if (dataThread != null) {
                    new SendDataTask().execute();
                }
            }

            @Override
            public void onFailure(int i) {
            }
        });
    }

    // Serializes every row of the individual table to JSON
    private String loadIndividualsJson() {
        // Opens a separate DatabaseHelper with the session password and serializes every
        // individual row into one JSON string held in memory.
        String allTodaysWeek = null;
        DatabaseHelper newHelper = new DatabaseHelper(context);
        newHelper.getWritableDatabase(SessionPrefs.getDbPassword());
        Cursor core = newHelper.getWritableDb().rawQuery("select * from individual", null);
        allTodaysWeek = new SyncService(null, MainActivity.getInstance2()).
                cursorToJsonNoLimit(core).toString();
        core.close();

        return allTodaysWeek;
    }


    //add task to send the data over connection
    private class SendDataTask extends AsyncTask<Void, Void, Void> {

        /**
         * Shown before the background work and cancelled afterwards; because write is
         * asynchronous, it closes once the bytes are handed off, not when they arrive.
         */
        ProgressDialog progressDialog;

        @Override
        protected Void doInBackground(Void... voids) {
            String dataToSend = loadIndividualsJson();
            new StringBuilder().append("Size of dataToSend: ").append(dataToSend.length());
            // The string is encoded with the platform default charset.
            dataThread.write(dataToSend.getBytes());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (progressDialog != null)
                progressDialog.cancel();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(MainActivity.getInstance2());
            progressDialog.setCancelable(false);
            progressDialog.setTitle("Preparing and Sending....");
            progressDialog.show();
        }
    }

    /**
     * The group owner runs the server side, and the other device connects as a client to the
     * owner's address. The 1-second pause gives the owner's server socket time to start listening,
     * and it blocks the calling thread meanwhile. An interrupt during the pause is restored on the
     * thread.
     */
    private void onConnectionInfoAvailable(WifiP2pInfo info) {
        InetAddress hostAddress = info.groupOwnerAddress;
        if (info.groupFormed && info.isGroupOwner) {
            new ServerThread().start();
        } else if (info.groupFormed) {
            // targetDevice is replaced by a device whose address holds the owner's IP text.
            targetDevice = new WifiP2pDevice();
            targetDevice.deviceAddress = hostAddress.getHostAddress();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                if (!Thread.currentThread().isInterrupted()) {
                    Thread.currentThread().interrupt();
                }
            }
            new ClientThread(hostAddress).start();
        }
    }


    private void onPeersAvailable(WifiP2pDeviceList peers1) {
        Collection<WifiP2pDevice> providers = peers1.getDeviceList();

        // An empty or missing list returns early, so the previously shown peers stay visible.
        if (providers == null || providers.size() <= 0) {
            return;
        }

        Iterator<WifiP2pDevice> iterator = providers.iterator();
        WifiP2pDevice provider;
        List<String> peersList = new ArrayList<>();

        // Cleared first so names from an earlier scan are dropped.
        peers.clear();

        while (iterator.hasNext()) {
            provider = iterator.next();
            peersList.add(provider.deviceName);
            peers.put(provider.deviceName, provider);
        }

        ArrayAdapter adapter = new ArrayAdapter<>(context,
                android.R.layout.simple_list_item_1, peersList);

        adapter.notifyDataSetChanged();
        peerList.setAdapter(adapter);
    }

    /**
     * Disconnects Wi-Fi, closes the channel, clears peers, then closes each socket; a failed close
     * is logged and the next one is still attempted.
     */
    private void closeSockets() {
        if (wifiManager != null) {
            wifiManager.disconnect();
        }

        if (p2pChannel != null) {
            p2pChannel.close();
        }

        if (peers != null) {
            peers.clear();
        }

        if (acceptedSocket != null) {
            try {
                acceptedSocket.close();
            } catch (IOException e) {
                new ErrorLogger("IOException WiFi socket close", e);
            }
        }

        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                new ErrorLogger("IOException Server socket close", e);
            }
        }

        if (clientSocket != null) {
            try {
                clientSocket.close();
            } catch (IOException e) {
                new ErrorLogger("IOException Client socket close", e);
            }
        }
    }

    private void unregisterWifiReceiver() {
        // Paired with registerWifiReceiver: the receiver is registered in onResume and on refresh,
        // and unregistered in onPause and before re-registering.
        getActivity().unregisterReceiver(wifiReceiver);
    }

    private void registerWifiReceiver() {
        wifiReceiver = new WifiDirectReceiver(p2pManager, p2pChannel,
                peerListListener, connectionInfoListener);
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

        getActivity().registerReceiver(wifiReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // The cache is cleared before the sockets close.
        clearCache(context);
        closeSockets();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        unregisterWifiReceiver();
        super.onPause();
    }

    @Override
    public void onResume() {
        registerWifiReceiver();
        startPeerDiscovery();

        super.onResume();
    }

    public void clearCache(Context context) {
        File cacheDir = context.getCacheDir();
        deleteRecursive(cacheDir);
    }

    /**
     * Deletes depth-first and stops at the first failure, returning false; null or a path that is
     * neither file nor directory returns false. For example, cache/a/b.txt deletes b.txt, then a,
     * then cache itself.
     */
    public boolean deleteRecursive(File f) {
        if (f != null && f.isDirectory()) {
            String[] children = f.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursive(new File(f, children[i]));
                if (!success) {
                    return false;
                }
            }
            return f.delete();
        } else if (f != null && f.isFile()) {
            return f.delete();
        } else {
            return false;
        }
    }
}
