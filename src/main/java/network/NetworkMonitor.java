/*
 * Broadcast receiver that, on every broadcast it gets, asks ScreeningUtils whether the network is
 * available and wraps the answer as ONLINE or OFFLINE in a NetworkEvent for its one listener.
 */
package network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util2.ScreeningUtils;

/** Tells its listener whether the device is online each time connectivity changes. */
public class NetworkMonitor extends BroadcastReceiver {

    public enum State { ONLINE, OFFLINE }

    public interface NetworkStateListener {
        void onNetworkStateChanged(NetworkEvent networkEvent);
    }

    public static class NetworkEvent {
        private final State state;

        public NetworkEvent(State state) {
            this.state = state;
        }

        public State getState() {
            return state;
        }
    }

    private final Context context;
    private NetworkStateListener listener;

    public NetworkMonitor(Context context) {
        this.context = context;
    }

    public void setListener(NetworkStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without a listener the broadcast is dropped; the intent is not read, and the check uses
        // the constructor's context rather than the one passed in.
        if (listener != null) {
            listener.onNetworkStateChanged(new NetworkEvent(
                    ScreeningUtils.isNetworkAvailable(this.context) ? State.ONLINE : State.OFFLINE));
        }
    }
}
