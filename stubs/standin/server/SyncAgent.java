/*
 * Part of the stand-in server (see LocalServer): the sync agent's server of https://app-server.example
 * (app.sync2.SyncApi). A preparation is started for a user and locations; it builds, on its own
 * thread, one pipe-delimited text per table of the seed's sync_table_list (first line the columns,
 * "|" between values, "[NULL]" for null, booleans as 1/0), keeping the rows of those locations,
 * and signs the folder with their hash. When the user's last sync reported "Success" for the same
 * folder and the app does not force the sync, the data is current: the folder is marked latest and
 * its tables hold no rows. Status is polled or pushed as READY over the STOMP websocket
 * (StompSocket, on its own loopback port, reached through a redirect from the websocket path).
 * Tables are served as a zip of one entry per table (meta data) or the gzip text of one table. The
 * sync status sent back is recorded. Errors answer {timestamp,status,error,message}, status being
 * the app's code: 1003 no Authorization, 1009 unknown user, 1008 unknown or expired sync
 * identifier (the app restarts), 1010 the prepared folder could not be read (the app retries).
 * The public fields are the operator's switches: folder lifetime, storage faults, websocket down.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.server.LocalServer.Call;
import standin.server.LocalServer.Refused;
import standin.server.LocalServer.Reply;

public final class SyncAgent {
    private static final String BASE = "/sync-agent/v1/";
    static final String SOCKET_PATH = "/notification-service/notification-websocket/websocket";
    static final String TOPIC = "/users/queue/messages";

    /** A prepared folder older than this is gone; its download is refused with 1008. */
    public volatile long preparationLifetimeMillis = 10 * 60_000L;
    /** The next this many reads of a prepared folder fail as a storage fault, refused with 1010. */
    public volatile int failingReads;
    /** The notification service is down: no websocket, the app polls the status. */
    public volatile boolean websocketDown;

    private final LocalServer server;
    private final StompSocket socket;
    private final ExecutorService preparer = Executors.newSingleThreadExecutor();
    private final Map<String, Preparation> preparations = new HashMap<>();
    /** user and locations -> signature of the folder of the last sync reported "Success" */
    private final Map<String, String> lastSuccess = new HashMap<>();
    /** sync identifier -> the sync status the app sent */
    private final Map<String, String> statuses = new LinkedHashMap<>();

    private static final class Preparation {
        String syncIdentifier;
        String user;
        String locations;
        String sessionId;
        boolean force;
        String status = "PROGRESS";
        String signature;
        boolean latest;
        long readyAt;
        Map<String, String> tables;
    }

    SyncAgent(LocalServer server) throws IOException {
        this.server = server;
        socket = new StompSocket(this);
        server.handle("POST", BASE + "preparation", this::initiate);
        server.handle("GET", BASE + "preparation/status", this::status);
        server.handle("POST", BASE + "data", this::download);
        server.handle("POST", BASE + "sync-status", this::syncStatus);
        server.handle("GET", SOCKET_PATH, call -> {
            if (websocketDown) {
                throw error(503, 1004, "The notification service is unavailable");
            }
            return Reply.redirect(socket.url() + SOCKET_PATH);
        });
    }

    void stop() {
        socket.stop();
        preparer.shutdownNow();
    }

    /** The sync status the app reported for a sync identifier, or null. */
    public String syncStatusOf(String syncIdentifier) {
        synchronized (server) {
            return statuses.get(syncIdentifier);
        }
    }

    static Refused error(int httpStatus, int code, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("timestamp", System.currentTimeMillis());
        body.addProperty("status", code);
        body.addProperty("error", httpStatus == 404 ? "Not Found" : httpStatus == 401 ? "Unauthorized" : "Error");
        body.addProperty("message", message);
        return new Refused(Reply.json(httpStatus, body));
    }

    private String user(Call call, String userId) throws Refused {
        if (call.header("Authorization").isEmpty() || call.header("Date").isEmpty()) {
            throw error(401, 1003, "Authorization and Date headers are required");
        }
        if (server.seed.find("lc_user", "id", userId) == null) {
            throw error(404, 1009, "User not found: " + userId);
        }
        return userId;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private Reply initiate(Call call) throws Refused {
        JsonObject body = call.json().getAsJsonObject();
        Preparation p = new Preparation();
        p.user = user(call, str(body, "userId"));
        p.syncIdentifier = str(body, "syncIdentifier");
        p.force = body.has("forceSync") && !body.get("forceSync").isJsonNull() && body.get("forceSync").getAsBoolean();
        Set<String> locations = new LinkedHashSet<>();
        for (JsonElement id : body.getAsJsonArray("locationIds")) {
            locations.add(id.getAsString());
        }
        if (p.syncIdentifier.isEmpty() || locations.isEmpty()) {
            throw error(400, 1000, "syncIdentifier and locationIds are required");
        }
        p.locations = String.join(",", locations);
        p.sessionId = UUID.randomUUID().toString();
        preparations.put(p.syncIdentifier, p);
        preparer.execute(() -> prepare(p, locations));

        JsonObject config = new JsonObject();
        config.addProperty("compression", true);
        config.addProperty("waitTime", 1000);
        config.addProperty("retryGap", 500);
        JsonObject reply = new JsonObject();
        reply.add("syncRequestConfiguration", config);
        reply.addProperty("status", p.status);
        reply.addProperty("metadataBucketSize", 50);
        reply.addProperty("incrementalBucketSize", 50);
        reply.addProperty("retryNumber", 3);
        reply.addProperty("websocketSessionId", p.sessionId);
        return Reply.json(200, reply);
    }

    /** Builds the folder of a preparation, then reports it READY to the websocket session. */
    private void prepare(Preparation p, Set<String> locations) {
        synchronized (server) {
            Map<String, String> tables = new LinkedHashMap<>();
            List<String> names = new ArrayList<>(server.seed.syncTables("pull", "full"));
            names.addAll(server.seed.syncTables("push+pull", "incremental"));
            for (String table : names) {
                List<JsonObject> rows = new ArrayList<>();
                for (JsonObject row : server.seed.rows(table)) {
                    // A device gets its own user's lc_user row: the app lists every unlocked row as a user of the device.
                    if ((!row.has("subcenter_id") || locations.contains(str(row, "subcenter_id")))
                            && (!table.equals("lc_user") || p.user.equals(str(row, "id")))) {
                        rows.add(row);
                    }
                }
                tables.put(table, text(rows));
            }
            p.signature = sha256(tables.toString());
            p.latest = !p.force && p.signature.equals(lastSuccess.get(p.user + "|" + p.locations));
            if (p.latest) {
                tables.replaceAll((table, text) -> text.substring(0, text.indexOf('\n') + 1));
            }
            p.tables = tables;
            p.readyAt = System.currentTimeMillis();
            p.status = "READY";
        }
        socket.publish(p.sessionId, p.user, checkResponse(p).toString());
    }

    /** The pipe-delimited text of rows: the column line, then one line a row. */
    private static String text(List<JsonObject> rows) {
        Set<String> columns = new LinkedHashSet<>();
        for (JsonObject row : rows) {
            columns.addAll(row.keySet());
        }
        StringBuilder out = new StringBuilder(String.join("|", columns)).append('\n');
        for (JsonObject row : rows) {
            List<String> values = new ArrayList<>();
            for (String column : columns) {
                JsonElement v = row.get(column);
                if (v == null || v.isJsonNull()) {
                    values.add("[NULL]");
                } else if (v.getAsJsonPrimitive().isBoolean()) {
                    values.add(v.getAsBoolean() ? "1" : "0");
                } else {
                    values.add(v.getAsString());
                }
            }
            out.append(String.join("|", values)).append('\n');
        }
        return out.toString();
    }

    private JsonObject checkResponse(Preparation p) {
        JsonObject reply = new JsonObject();
        reply.addProperty("locationIds", p.locations);
        reply.addProperty("status", p.status);
        reply.addProperty("folderSignature", p.signature);
        reply.addProperty("syncIdentifier", p.syncIdentifier);
        reply.addProperty("latest", p.latest);
        return reply;
    }

    private Preparation preparation(String syncIdentifier) throws Refused {
        Preparation p = preparations.get(syncIdentifier);
        if (p == null) {
            throw error(404, 1008, "Invalid sync identifier " + syncIdentifier);
        }
        return p;
    }

    private Reply status(Call call) throws Refused {
        Preparation p = preparation(call.param("syncIdentifier"));
        user(call, p.user);
        return Reply.json(200, checkResponse(p));
    }

    private Reply download(Call call) throws Refused {
        JsonObject body = call.json().getAsJsonObject();
        Preparation p = preparation(str(body, "syncIdentifier"));
        user(call, str(body, "userId"));
        if (!p.user.equals(str(body, "userId")) || !"READY".equals(p.status)
                || !p.signature.equals(str(body, "folderSignature"))) {
            throw error(404, 1008, "No prepared folder " + str(body, "folderSignature"));
        }
        if (System.currentTimeMillis() - p.readyAt > preparationLifetimeMillis) {
            preparations.remove(p.syncIdentifier);
            throw error(404, 1008, "The prepared folder has expired");
        }
        if (failingReads > 0) {
            failingReads--;
            throw error(500, 1010, "The prepared folder could not be read");
        }
        JsonArray tables = body.getAsJsonArray("tables");
        boolean compression = !body.has("compression") || body.get("compression").getAsBoolean();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if ("1".equals(str(body, "syncType"))) {
                try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                    zip.setLevel(compression ? 6 : 0);
                    for (JsonElement t : tables) {
                        zip.putNextEntry(new ZipEntry(t.getAsString()));
                        zip.write(table(p, t.getAsString()));
                        zip.closeEntry();
                    }
                }
                return Reply.bytes("application/zip", bytes.toByteArray());
            }
            byte[] text = table(p, tables.get(0).getAsString());
            if (!compression) {
                return Reply.bytes("text/plain; charset=utf-8", text);
            }
            try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
                gzip.write(text);
            }
            return Reply.bytes("application/gzip", bytes.toByteArray());
        } catch (IOException e) {
            throw error(500, 1010, e.toString());
        }
    }

    private static byte[] table(Preparation p, String table) throws Refused {
        String text = p.tables.get(table);
        if (text == null) {
            throw error(404, 1000, "No table " + table + " in the prepared folder");
        }
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private Reply syncStatus(Call call) throws Refused {
        JsonObject body = call.json().getAsJsonObject();
        String user = user(call, str(body, "userId"));
        String syncIdentifier = str(body, "syncIdentifier");
        String status = str(body, "syncStatus");
        statuses.put(syncIdentifier, status);
        Preparation p = preparations.remove(syncIdentifier);
        if ("Success".equals(status) && p != null && p.user.equals(user)) {
            lastSuccess.put(p.user + "|" + p.locations, p.signature);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("syncStatus", status);
        reply.addProperty("message", "Sync status recorded");
        reply.addProperty("identifier", syncIdentifier);
        return Reply.json(200, reply);
    }

    /** Whether a READY preparation of this websocket session is waiting to be pushed. */
    String readyMessage(String sessionId, String user) {
        synchronized (server) {
            for (Preparation p : preparations.values()) {
                if (p.sessionId.equals(sessionId) && p.user.equals(user) && "READY".equals(p.status)) {
                    return checkResponse(p).toString();
                }
            }
            return null;
        }
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
