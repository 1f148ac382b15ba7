/*
 * Stand-in for StompProtocolAndroid (see Stomp): the client. connect opens the websocket and sends
 * CONNECT with the given headers; frames asked for before the server's CONNECTED wait for it.
 * topic subscribes when the Flowable is subscribed to and unsubscribes when it is cancelled.
 */
package ua.naiksoftware.stomp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import ua.naiksoftware.stomp.dto.StompHeader;
import ua.naiksoftware.stomp.dto.StompMessage;

public final class StompClient {
    private final OkHttpClient client;
    private final String uri;
    private final Map<String, String> httpHeaders;
    private final Map<String, FlowableEmitter<StompMessage>> subscriptions = new ConcurrentHashMap<>();
    private final List<String> waiting = new ArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private WebSocket socket;
    private volatile boolean connected;

    StompClient(OkHttpClient client, String uri, Map<String, String> httpHeaders) {
        this.client = client;
        this.uri = uri;
        this.httpHeaders = httpHeaders;
    }

    public boolean isConnected() {
        return connected;
    }

    public void connect(List<StompHeader> headers) {
        Request.Builder request = new Request.Builder().url(uri);
        if (httpHeaders != null) {
            for (Map.Entry<String, String> h : httpHeaders.entrySet()) {
                request.addHeader(h.getKey(), h.getValue());
            }
        }
        StringBuilder connect = new StringBuilder("CONNECT\naccept-version:1.1,1.2\nheart-beat:0,0\n");
        if (headers != null) {
            for (StompHeader h : headers) {
                connect.append(h.getKey()).append(':').append(h.getValue()).append('\n');
            }
        }
        String connectFrame = connect.append("\n\u0000").toString();
        socket = client.newWebSocket(request.build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                webSocket.send(connectFrame);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                received(text);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                closed(null);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                closed(t);
            }
        });
    }

    public Flowable<StompMessage> topic(String destinationPath) {
        return Flowable.create(emitter -> {
            String id = String.valueOf(ids.incrementAndGet());
            subscriptions.put(id, emitter);
            emitter.setCancellable(() -> {
                if (subscriptions.remove(id) != null) {
                    send("UNSUBSCRIBE\nid:" + id + "\n\n\u0000");
                }
            });
            send("SUBSCRIBE\nid:" + id + "\ndestination:" + destinationPath + "\nack:auto\n\n\u0000");
        }, BackpressureStrategy.BUFFER);
    }

    public void disconnect() {
        if (socket != null) {
            send("DISCONNECT\n\n\u0000");
            socket.close(1000, null);
        }
        closed(null);
    }

    private void send(String frame) {
        synchronized (waiting) {
            if (!connected) {
                waiting.add(frame);
                return;
            }
        }
        socket.send(frame);
    }

    private void received(String text) {
        int end = text.indexOf("\n\n");
        String head = end < 0 ? text : text.substring(0, end);
        String body = end < 0 ? "" : text.substring(end + 2);
        int nul = body.indexOf('\u0000');
        if (nul >= 0) {
            body = body.substring(0, nul);
        }
        String[] lines = head.split("\n");
        String command = lines[0].trim();
        if (command.equals("CONNECTED")) {
            List<String> frames;
            synchronized (waiting) {
                connected = true;
                frames = new ArrayList<>(waiting);
                waiting.clear();
            }
            for (String frame : frames) {
                socket.send(frame);
            }
        } else if (command.equals("MESSAGE")) {
            for (int i = 1; i < lines.length; i++) {
                if (lines[i].startsWith("subscription:")) {
                    FlowableEmitter<StompMessage> emitter = subscriptions.get(lines[i].substring(13));
                    if (emitter != null) {
                        emitter.onNext(new StompMessage(body));
                    }
                }
            }
        } else if (command.equals("ERROR")) {
            closed(new IllegalStateException("STOMP error: " + head));
        }
    }

    private void closed(Throwable error) {
        synchronized (waiting) {
            connected = false;
            waiting.clear();
        }
        List<FlowableEmitter<StompMessage>> emitters = new ArrayList<>(subscriptions.values());
        subscriptions.clear();
        for (FlowableEmitter<StompMessage> emitter : emitters) {
            if (error == null) {
                emitter.onComplete();
            } else {
                emitter.tryOnError(error);
            }
        }
    }
}
