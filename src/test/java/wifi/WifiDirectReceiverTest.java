/*
 * Checks which requests WifiDirectReceiver sends to its WifiP2pManager for each Wi-Fi Direct
 * broadcast, under Robolectric. RecordingManager overrides the two request methods so they append
 * a word to a list instead of reaching the service. The test delivers four intents in a fixed
 * order and compares the whole list at the end.
 */
package wifi;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The transfer screen hears of peers and of its connection through the receiver. */
@RunWith(RobolectricTestRunner.class)
public class WifiDirectReceiverTest {

    /** Records what the receiver asks the Wi-Fi Direct service for. */
    static class RecordingManager extends WifiP2pManager {
        /**
         * Words are appended in call order, and the assertion compares order as well, so a
         * repeated or reordered request fails the test.
         */
        final List<String> asked = new ArrayList<>();

        RecordingManager() {
            super(null);
        }

        @Override
        public void requestPeers(Channel channel, PeerListListener listener) {
            // The listener is never called, so the callbacks handed to the receiver never run in
            // this test.
            asked.add("peers");
        }

        @Override
        public void requestConnectionInfo(Channel channel, ConnectionInfoListener listener) {
            asked.add("connection");
        }
    }

    /**
     * Puts a NetworkInfo built by Robolectric's shadow, of Wi-Fi type and with the given detailed
     * and simple states, into a connection-changed intent.
     */
    private static Intent connectionChanged(NetworkInfo.DetailedState state, NetworkInfo.State simple) {
        Intent intent = new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        intent.putExtra(WifiP2pManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, simple));
        return intent;
    }

    @Test
    public void peersAreAskedForOnAPeerChangeAndTheConnectionOnlyOnceConnected() {
        RecordingManager manager = new RecordingManager();
        WifiDirectReceiver receiver = new WifiDirectReceiver(manager, null, peers -> { }, info -> { });

        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        // The disconnected change after the peer change must record nothing, and only the
        // connected one below may add "connection". The state-changed intent at the end must add
        // nothing either, which leaves exactly ["peers", "connection"].
        receiver.onReceive(RuntimeEnvironment.getApplication(),
                connectionChanged(NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED));
        receiver.onReceive(RuntimeEnvironment.getApplication(),
                connectionChanged(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED));
        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION));

        List<String> expected = new ArrayList<>();
        expected.add("peers");
        expected.add("connection");
        assertEquals(expected, manager.asked);
    }
}
