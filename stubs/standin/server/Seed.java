/*
 * Part of the stand-in server (see LocalServer): its seed data, read from data/seed.json. The file
 * holds "tables" (table name -> rows, with the column names of the app's ORMLite entities and plain
 * JSON values), "accounts" (user id -> the mobile number the server knows, never sent to the app)
 * and "rsaPrivateKey" (base64 PKCS#8, the private half of the app's assets/dlc.properties
 * KEY_RSA_PUBKEY). Files served by getVideo are in data/files/.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

public final class Seed {
    public final Path dataDir;
    private final JsonObject root;

    Seed(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        root = JsonParser.parseString(new String(Files.readAllBytes(dataDir.resolve("seed.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** The seed rows of a table (plain column names), empty when the seed has none. */
    public List<JsonObject> rows(String table) {
        List<JsonObject> rows = new ArrayList<>();
        JsonElement t = root.getAsJsonObject("tables").get(table);
        if (t != null) {
            for (JsonElement row : t.getAsJsonArray()) {
                rows.add(row.getAsJsonObject());
            }
        }
        return rows;
    }

    /** Adds a row to a table of the seed (in memory), as the state's administrator would on the server. */
    public void add(String table, JsonObject row) {
        JsonObject tables = root.getAsJsonObject("tables");
        if (!tables.has(table)) {
            tables.add(table, new JsonArray());
        }
        tables.getAsJsonArray(table).add(row);
    }

    /** The first seed row of the table whose column has the value, or null. */
    public JsonObject find(String table, String column, String value) {
        for (JsonObject row : rows(table)) {
            if (row.has(column) && !row.get(column).isJsonNull() && row.get(column).getAsString().equals(value)) {
                return row;
            }
        }
        return null;
    }

    /** sync_table_list rows with this direction and refresh type, active ones only. */
    public List<String> syncTables(String direction, String refreshType) {
        List<String> names = new ArrayList<>();
        for (JsonObject row : rows("sync_table_list")) {
            if (row.get("sync_status").getAsString().equals("active")
                    && row.get("sync_direction").getAsString().equals(direction)
                    && row.get("sync_refresh_type").getAsString().equals(refreshType)) {
                names.add(row.get("table_name").getAsString());
            }
        }
        return names;
    }

    /** The mobile number of a user account, or null for an unknown user. */
    public String mobile(String userId) {
        JsonObject account = root.getAsJsonObject("accounts").getAsJsonObject(userId);
        return account == null ? null : account.get("mobile").getAsString();
    }

    public PrivateKey rsaPrivateKey() throws Exception {
        byte[] der = Base64.getDecoder().decode(root.get("rsaPrivateKey").getAsString());
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    /**
     * A row as the legacy sync sends rows: each key "column|type" with type 1 integer, 2 real and 3
     * text or null (booleans go as integers 1/0).
     */
    public static JsonObject typed(JsonObject row) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : row.entrySet()) {
            JsonElement v = e.getValue();
            if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean()) {
                out.addProperty(e.getKey() + "|1", v.getAsBoolean() ? 1 : 0);
            } else if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) {
                String n = v.getAsString();
                boolean real = n.contains(".") || n.contains("e") || n.contains("E");
                out.add(e.getKey() + (real ? "|2" : "|1"), new JsonPrimitive(v.getAsNumber()));
            } else {
                out.add(e.getKey() + "|3", v);
            }
        }
        return out;
    }

    public static JsonArray typed(List<JsonObject> rows) {
        JsonArray out = new JsonArray();
        for (JsonObject row : rows) {
            out.add(typed(row));
        }
        return out;
    }
}
