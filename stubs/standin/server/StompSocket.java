/*
 * Part of the stand-in server (see LocalServer and SyncAgent): the STOMP websocket of the sync
 * agent's notification service. The JDK HttpServer cannot switch a connection to a websocket, so
 * this is its own small server on a loopback port: it takes the websocket handshake, reads the
 * client's masked text frames as STOMP frames (CONNECT with the username and websocketSessionId
 * headers, SUBSCRIBE, UNSUBSCRIBE, DISCONNECT) and sends MESSAGE frames of a session's READY
 * preparation to that session's subscriptions of /users/queue/messages.
 */
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

final class StompSocket {
    private final SyncAgent agent;
    private final ServerSocket serverSocket;
    private final List<Session> sessions = new CopyOnWriteArrayList<>();

    private final class Session {
        final Socket socket;
        String user = "";
        String sessionId = "";
        /** subscription id -> destination */
        final Map<String, String> subscriptions = new HashMap<>();
        int messages;

        Session(Socket socket) {
            this.socket = socket;
        }

        synchronized void send(String text) throws IOException {
            byte[] payload = text.getBytes(StandardCharsets.UTF_8);
            OutputStream out = socket.getOutputStream();
            out.write(0x81);
            if (payload.length < 126) {
                out.write(payload.length);
            } else {
                out.write(126);
                out.write(payload.length >> 8);
                out.write(payload.length & 0xff);
            }
            out.write(payload);
            out.flush();
        }

        synchronized void push(String json) throws IOException {
            for (Map.Entry<String, String> s : subscriptions.entrySet()) {
                if (s.getValue().equals(SyncAgent.TOPIC)) {
                    send("MESSAGE\ndestination:" + SyncAgent.TOPIC + "\nsubscription:" + s.getKey()
                            + "\nmessage-id:" + (++messages) + "\ncontent-type:application/json\n\n" + json + "\u0000");
                }
            }
        }
    }

    StompSocket(SyncAgent agent) throws IOException {
        this.agent = agent;
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::accept, "stomp-socket");
        accept.setDaemon(true);
        accept.start();
    }

    String url() {
        return "http://127.0.0.1:" + serverSocket.getLocalPort();
    }

    void stop() {
        try {
            serverSocket.close();
            for (Session s : sessions) {
                s.socket.close();
            }
        } catch (IOException ignored) {
            // closing anyway
        }
    }

    /** Sends the preparation's READY message to the subscriptions of the session's connections. */
    void publish(String sessionId, String user, String json) {
        for (Session s : sessions) {
            if (s.sessionId.equals(sessionId) && s.user.equals(user)) {
                try {
                    s.push(json);
                } catch (IOException ignored) {
                    // the connection is gone; the app polls the status instead
                }
            }
        }
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread t = new Thread(() -> serve(new Session(socket)), "stomp-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Session session) {
        try (Socket socket = session.socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            String key = null;
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                if (line.toLowerCase().startsWith("sec-websocket-key:")) {
                    key = line.substring(line.indexOf(':') + 1).trim();
                }
            }
            OutputStream out = socket.getOutputStream();
            if (key == null) {
                out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.US_ASCII)));
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            sessions.add(session);
            while (true) {
                int opcode = in.readUnsignedByte() & 0x0f;
                int second = in.readUnsignedByte();
                long length = second & 0x7f;
                if (length == 126) {
                    length = in.readUnsignedShort();
                } else if (length == 127) {
                    length = in.readLong();
                }
                byte[] mask = new byte[4];
                if ((second & 0x80) != 0) {
                    in.readFully(mask);
                }
                byte[] payload = new byte[(int) length];
                in.readFully(payload);
                for (int i = 0; i < payload.length; i++) {
                    payload[i] ^= mask[i % 4];
                }
                if (opcode == 8) {
                    synchronized (session) {
                        out.write(new byte[]{(byte) 0x88, 0});
                    }
                    return;
                } else if (opcode == 1 && !frame(session, new String(payload, StandardCharsets.UTF_8))) {
                    return;
                }
            }
        } catch (Exception e) {
            // connection closed
        } finally {
            sessions.remove(session);
        }
    }

    /** Handles one STOMP frame; false when the client disconnects. */
    private boolean frame(Session session, String text) throws IOException {
        int end = text.indexOf("\n\n");
        String[] lines = (end < 0 ? text : text.substring(0, end)).split("\n");
        Map<String, String> headers = new HashMap<>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                headers.putIfAbsent(lines[i].substring(0, colon), lines[i].substring(colon + 1));
            }
        }
        switch (lines[0].trim()) {
            case "CONNECT":
            case "STOMP":
                session.user = headers.getOrDefault("username", "");
                session.sessionId = headers.getOrDefault("websocketSessionId", "");
                session.send("CONNECTED\nversion:1.2\nheart-beat:0,0\n\n\u0000");
                return true;
            case "SUBSCRIBE":
                synchronized (session) {
                    session.subscriptions.put(headers.getOrDefault("id", ""), headers.getOrDefault("destination", ""));
                }
                String ready = agent.readyMessage(session.sessionId, session.user);
                if (ready != null) {
                    session.push(ready);
                }
                return true;
            case "UNSUBSCRIBE":
                synchronized (session) {
                    session.subscriptions.remove(headers.getOrDefault("id", ""));
                }
                return true;
            case "DISCONNECT":
                if (headers.containsKey("receipt")) {
                    session.send("RECEIPT\nreceipt-id:" + headers.get("receipt") + "\n\n\u0000");
                }
                return false;
            default:
                session.send("ERROR\nmessage:Unknown command " + lines[0] + "\n\n\u0000");
                return true;
        }
    }

    private static String readLine(DataInputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new IOException("closed");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.US_ASCII);
    }
}
