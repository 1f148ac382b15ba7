/*
 * Turns Wi-Fi Direct broadcasts into requests on the given WifiP2pManager and channel, whose
 * answers arrive at the listeners passed to the constructor. A peers-changed broadcast always asks
 * for the peer list. A connection-changed one asks for connection info only when its network info
 * says connected, so a disconnect requests nothing. Any other action is ignored.
 */
package wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;

/**
 * Wi-Fi Direct broadcasts of the data transfer screen: a changed peer list asks the manager for
 * the peers, a new connection asks for the connection info (group owner address); the listeners
 * are the screen's.
 */
public class WifiDirectReceiver extends BroadcastReceiver {
    private final WifiP2pManager manager;
    private final WifiP2pManager.Channel channel;
    private final WifiP2pManager.PeerListListener peerListListener;
    private final WifiP2pManager.ConnectionInfoListener connectionInfoListener;

    public WifiDirectReceiver(WifiP2pManager manager, WifiP2pManager.Channel channel,
            WifiP2pManager.PeerListListener peerListListener,
            WifiP2pManager.ConnectionInfoListener connectionInfoListener) {
        this.manager = manager;
        this.channel = channel;
        this.peerListListener = peerListListener;
        this.connectionInfoListener = connectionInfoListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without a manager nothing can be requested, so every broadcast is dropped.
        if (manager == null) {
            return;
        }
        String action = intent.getAction();
        if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            manager.requestPeers(channel, peerListListener);
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            // The extra may be absent, hence the null check before isConnected.
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            if (networkInfo != null && networkInfo.isConnected()) {
                manager.requestConnectionInfo(channel, connectionInfoListener);
            }
        }
    }
}
