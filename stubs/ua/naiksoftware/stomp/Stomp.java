/*
 * Stand-in for the StompProtocolAndroid library (ua.naiksoftware.stomp), which no registry serves:
 * only the members app.sync2.NotificationSocket calls, written from those calls. A STOMP client
 * over OkHttp's WebSocket.
 */
package ua.naiksoftware.stomp;

import java.util.Map;

import okhttp3.OkHttpClient;

public final class Stomp {
    public enum ConnectionProvider {
        OKHTTP
    }

    private Stomp() {
    }

    /** A client of the STOMP endpoint at uri; connectHttpHeaders go with the websocket handshake. */
    public static StompClient over(ConnectionProvider provider, String uri, Map<String, String> connectHttpHeaders,
                                   OkHttpClient okHttpClient) {
        // The provider argument is ignored, so this stub always builds an OkHttp client.
        return new StompClient(okHttpClient, uri, connectHttpHeaders);
    }
}
