/*
 * Part of the stand-in server (see LocalServer): the legacy sync of /tab-cphc/... (FCM token,
 * transaction numbers, push of changed rows per individual, full and incremental pulls, device
 * recovery). It keeps every pushed row per individual, as pushed ("column|type" keys), and derives
 * the global and per-individual transaction numbers from the pushed individual_txn_mgmt rows, so a
 * fresh install of a user, or another user of the subcenter, pulls back what was pushed. Master
 * tables come from the seed. Refusals: 401 (date, HMAC), 406 (app version other than 69), 510
 * (sync token not the one issued).
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.server.LocalServer.Call;
import standin.server.LocalServer.Refused;
import standin.server.LocalServer.Reply;

public final class LegacySync {
    static final String VERSION = "69";
    private static final String GET = "/tab-cphc/invokeGetServiceWithParamAndHeader/com_lc_pub_cphmdatasyncservice_";
    private static final String POST = "/tab-cphc/invokePostServiceWithHeaderAndParams/com_lc_pub_cphmdatasyncservice_";
    private static final String RECOVERY = "/tab-cphc/devicerecovery/v1/";
    private static final String TXN = "individual_txn_mgmt";

    private final LocalServer server;
    /** individual id -> table -> primary key -> row as pushed */
    private final Map<String, Map<String, Map<String, JsonObject>>> individuals = new LinkedHashMap<>();
    /** user -> that user's tablet_txn_mgmt row */
    private final Map<String, JsonObject> tabletTxn = new HashMap<>();
    private final Map<String, String> fcmTokens = new HashMap<>();
    private final Map<String, Boolean> eligible = new HashMap<>();
    private final List<JsonObject> recoveryLog = new ArrayList<>();

    LegacySync(LocalServer server) {
        this.server = server;
        server.handle("POST", "/tab-cphc/invokePostServiceWithParamAndHeader/com_lc_pub_cphcmessagingservice_v1_pushtoken", this::pushToken);
        server.handle("GET", GET + "v1_getMaxGlobalTxn", this::getMaxGlobalTxn);
        server.handle("POST", POST + "v1_getMaxIndividualTxn", this::getMaxIndividualTxn);
        server.handle("POST", POST + "v1_pushDataIndividualWise", this::pushDataIndividualWise);
        server.handle("GET", GET + "v2_pullCompleteData", this::pullCompleteData);
        server.handle("GET", GET + "v1_pullCompleteData", this::pullTable);
        server.handle("POST", POST + "v1_pullIndividualList", this::pullIndividualList);
        server.handle("POST", POST + "v1_pullIncrementalData", this::pullIncrementalData);
        server.handle("POST", RECOVERY + "user/makeEligible", this::makeEligible);
        server.handle("GET", RECOVERY + "user/checkEligible", this::checkEligible);
        server.handle("GET", RECOVERY + "indtxnmgmt/snapshot", this::snapshot);
        server.handle("POST", RECOVERY + "log/recovery", this::logRecovery);
    }

    /** The rows of a table pushed for an individual. */
    public List<JsonObject> rows(String individualId, String table) {
        Map<String, JsonObject> rows = individuals.getOrDefault(individualId, Map.of()).get(table);
        return rows == null ? new ArrayList<>() : new ArrayList<>(rows.values());
    }

    /** The FCM token the user's device last pushed, or null. */
    public String fcmTokenOf(String user) {
        synchronized (server) {
            return fcmTokens.get(user);
        }
    }

    /** The device recoveries logged so far, oldest first. */
    public List<JsonObject> recoveries() {
        synchronized (server) {
            return new ArrayList<>(recoveryLog);
        }
    }

    /** The signed user of a data sync call, after the version and sync token checks. */
    private String syncUser(Call call) throws Refused {
        String user = server.login.signedUser(call);
        String named = call.params.containsKey("user") ? call.param("user") : call.header("txnUser");
        if (!named.isEmpty() && !named.equals(user)) {
            throw new Refused(Reply.text(401, "HMAC signature does not match the user " + named));
        }
        String version = call.params.containsKey("vNo") ? call.param("vNo") : call.params.get("versionNo");
        if (version != null && !version.equals(VERSION)) {
            throw new Refused(Reply.json(406, Login.error("Sync is blocked for the version below " + VERSION)));
        }
        server.login.checkSyncToken(call, user);
        return user;
    }

    private Reply pushToken(Call call) throws Refused {
        String user = syncUser(call);
        fcmTokens.put(user, Login.text(call.json().getAsJsonObject(), "token"));
        JsonObject row = server.seed.find("lc_user", "id", user);
        JsonArray topics = new JsonArray();
        topics.add("state_" + row.get("state_id").getAsString());
        topics.add("subcenter_" + row.get("subcenter_id").getAsString());
        return Reply.json(200, topics);
    }

    private Reply getMaxGlobalTxn(Call call) throws Refused {
        String user = syncUser(call);
        return Reply.text(200, String.valueOf(maxGlobal(call.param("subCenterId"), user)));
    }

    private Reply getMaxIndividualTxn(Call call) throws Refused {
        String user = syncUser(call);
        JsonObject users = new JsonObject();
        for (Map.Entry<String, JsonElement> e : call.json().getAsJsonObject().entrySet()) {
            JsonArray list = new JsonArray();
            for (JsonElement id : e.getValue().getAsJsonArray()) {
                long max = 0;
                for (JsonObject txn : rows(id.getAsString(), TXN)) {
                    if (e.getKey().equals(str(txn, "txn_user_id"))) {
                        max = Math.max(max, num(txn, "indv_txn_num"));
                    }
                }
                JsonObject item = new JsonObject();
                item.addProperty("INDIVIDUAL_ID", id.getAsString());
                item.addProperty("TXN_NUM", max);
                list.add(item);
            }
            users.add(e.getKey(), list);
        }
        JsonObject reply = new JsonObject();
        reply.add("IND_TXN_INFO", users);
        return Reply.json(200, reply);
    }

    private Reply pushDataIndividualWise(Call call) throws Refused {
        syncUser(call);
        JsonObject body = call.json().getAsJsonObject();
        if (body.has("tablet_txn_mgmt")) {
            for (JsonElement e : body.getAsJsonArray("tablet_txn_mgmt")) {
                JsonObject row = e.getAsJsonObject();
                JsonObject known = tabletTxn.get(str(row, "txn_user_id"));
                if (known == null || num(row, "global_txn_num") >= num(known, "global_txn_num")) {
                    tabletTxn.put(str(row, "txn_user_id"), row);
                }
            }
        }
        int count = 0;
        for (JsonElement e : body.getAsJsonArray("INDIVIDUALS")) {
            JsonObject individual = e.getAsJsonObject();
            Map<String, Map<String, JsonObject>> tables = individuals.computeIfAbsent(
                    individual.get("INDIVIDUAL_ID").getAsString(), k -> new LinkedHashMap<>());
            for (JsonElement t : individual.getAsJsonArray("DATA")) {
                String table = t.getAsJsonObject().get("TABLE_NAME").getAsString();
                JsonObject list = server.seed.find("sync_table_list", "table_name", table);
                String key = list == null ? "id" : list.get("primary_key").getAsString();
                Map<String, JsonObject> rows = tables.computeIfAbsent(table, k -> new LinkedHashMap<>());
                for (JsonElement r : t.getAsJsonObject().getAsJsonArray("TABLE_RECORDS")) {
                    JsonObject row = r.getAsJsonObject();
                    rows.put(str(row, key) != null ? str(row, key) : row.toString(), row);
                }
            }
            count++;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "SUCCESS");
        reply.addProperty("individuals", count);
        return Reply.json(200, reply);
    }

    /**
     * The master tables, on every sync: the client goes on to the incremental pull only after an
     * answer with tables (it ends the download on "webservice_no_new_data_to_download:").
     */
    private Reply pullCompleteData(Call call) throws Refused {
        String user = syncUser(call);
        String subcenters = call.param("subCenterId").isEmpty()
                ? server.seed.find("lc_user", "id", user).get("subcenter_id").getAsString() : call.param("subCenterId");
        JsonObject tables = new JsonObject();
        for (String table : server.seed.syncTables("pull", "full")) {
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject row : server.seed.rows(table)) {
                if ((!row.has("subcenter_id") || inList(row.get("subcenter_id").getAsString(), subcenters))
                        && (!table.equals("lc_user") || user.equals(row.get("id").getAsString()))) {
                    rows.add(row);
                }
            }
            tables.add(table, Seed.typed(rows));
        }
        JsonObject reply = new JsonObject();
        reply.add("tables", tables);
        return Reply.json(200, reply);
    }

    /** One master table; "sync_last" (the end of a download) gets no tables. */
    private Reply pullTable(Call call) throws Refused {
        syncUser(call);
        String table = call.param("tblName");
        JsonObject tables = new JsonObject();
        if (server.seed.syncTables("pull", "full").contains(table)) {
            tables.add(table, Seed.typed(server.seed.rows(table)));
        }
        JsonObject reply = new JsonObject();
        reply.add("tables", tables);
        return Reply.json(200, reply);
    }

    /** For each user of the subcenter, the individuals with transactions newer than the client has. */
    private Reply pullIndividualList(Call call) throws Refused {
        syncUser(call);
        Map<String, Long> known = new HashMap<>();
        for (JsonElement e : call.json().getAsJsonArray()) {
            known.put(str(e.getAsJsonObject(), "txn_user_id"), num(e.getAsJsonObject(), "global_txn_num"));
        }
        Map<String, Set<String>> newer = new LinkedHashMap<>();
        for (JsonObject txn : txnRows(call.param("subCenterId"), null)) {
            String user = str(txn, "txn_user_id");
            if (num(txn, "global_txn_num") > known.getOrDefault(user, 0L)) {
                newer.computeIfAbsent(user, k -> new LinkedHashSet<>()).add(str(txn, "individual_id"));
            }
        }
        JsonObject reply = new JsonObject();
        for (Map.Entry<String, Set<String>> e : newer.entrySet()) {
            JsonArray ids = new JsonArray();
            e.getValue().forEach(ids::add);
            reply.add(e.getKey(), ids);
        }
        return Reply.json(200, reply);
    }

    /** The rows of the listed individuals, of each user, after the transaction number the client has. */
    private Reply pullIncrementalData(Call call) throws Refused {
        String requester = syncUser(call);
        Set<String> pulled = new LinkedHashSet<>(server.seed.syncTables("push+pull", "incremental"));
        pulled.addAll(server.seed.syncTables("pull", "incremental"));
        JsonArray result = new JsonArray();
        JsonObject info = call.json().getAsJsonObject().getAsJsonObject("IND_TXN_INFO");
        for (Map.Entry<String, JsonElement> e : info.entrySet()) {
            for (JsonElement item : e.getValue().getAsJsonArray()) {
                String id = str(item.getAsJsonObject(), "INDIVIDUAL_ID");
                long after = num(item.getAsJsonObject(), "TXN_NUM");
                JsonArray data = new JsonArray();
                for (Map.Entry<String, Map<String, JsonObject>> t : individuals.getOrDefault(id, Map.of()).entrySet()) {
                    if (!pulled.contains(t.getKey())) {
                        continue;
                    }
                    JsonArray records = new JsonArray();
                    for (JsonObject row : t.getValue().values()) {
                        if ((col(row, "txn_user_id") == null || e.getKey().equals(str(row, "txn_user_id")))
                                && (col(row, "indv_txn_num") == null || num(row, "indv_txn_num") > after)) {
                            records.add(row);
                        }
                    }
                    if (records.size() > 0) {
                        JsonObject table = new JsonObject();
                        table.addProperty("TABLE_NAME", t.getKey());
                        table.add("TABLE_RECORDS", records);
                        data.add(table);
                    }
                }
                JsonObject individual = new JsonObject();
                individual.addProperty("INDIVIDUAL_ID", id);
                individual.add("DATA", data);
                result.add(individual);
            }
        }
        JsonObject payload = new JsonObject();
        if (tabletTxn.containsKey(requester)) {
            JsonArray tablet = new JsonArray();
            tablet.add(tabletTxn.get(requester));
            payload.add("tablet_txn_mgmt", tablet);
        }
        payload.add("INDIVIDUALS", result);
        // the client reads what follows "||" as the members of one JSON object
        return Reply.text(200, "IND_TXN_DATA||\"data\":" + payload + "}");
    }

    private Reply makeEligible(Call call) throws Refused {
        server.login.signedUser(call);
        for (JsonElement e : call.json().getAsJsonArray()) {
            eligible.put(str(e.getAsJsonObject(), "user"), e.getAsJsonObject().get("isEligible").getAsBoolean());
        }
        return Reply.json(200, status("SUCCESS"));
    }

    /** Eligible for recovery when marked so, or when the device's numbers are behind the server's. */
    private Reply checkEligible(Call call) throws Refused {
        String user = server.login.signedUser(call);
        long serverMax = maxGlobal(call.param("subcenterId"), user);
        JsonObject reply = new JsonObject();
        reply.addProperty("is_eligible", eligible.getOrDefault(user, false)
                || Long.parseLong(call.param("ttmGtn")) < serverMax || Long.parseLong(call.param("itmGtn")) < serverMax);
        reply.addProperty("server_global_txn_num", serverMax);
        return Reply.json(200, reply);
    }

    /** The ids of the user's transactions the server holds, with their global numbers. */
    private Reply snapshot(Call call) throws Refused {
        String user = server.login.signedUser(call);
        JsonObject ids = new JsonObject();
        for (JsonObject txn : txnRows(call.header("subcenter"), user)) {
            ids.addProperty(str(txn, "id"), num(txn, "global_txn_num"));
        }
        JsonObject reply = new JsonObject();
        reply.add("ind_txn_mgmt", ids);
        return Reply.json(200, reply);
    }

    private Reply logRecovery(Call call) throws Refused {
        String user = server.login.signedUser(call);
        recoveryLog.add(call.json().getAsJsonObject());
        eligible.remove(user);
        return Reply.json(200, status("SUCCESS"));
    }

    private long maxGlobal(String subcenters, String user) {
        long max = 0;
        for (JsonObject txn : txnRows(subcenters, user)) {
            max = Math.max(max, num(txn, "global_txn_num"));
        }
        return max;
    }

    /** Pushed individual_txn_mgmt rows of these subcenters (comma-separated), of one user or all. */
    private List<JsonObject> txnRows(String subcenters, String user) {
        List<JsonObject> rows = new ArrayList<>();
        for (String id : individuals.keySet()) {
            for (JsonObject txn : rows(id, TXN)) {
                if (inList(str(txn, "subcenter_id"), subcenters) && (user == null || user.equals(str(txn, "txn_user_id")))) {
                    rows.add(txn);
                }
            }
        }
        rows.sort((a, b) -> Long.compare(num(a, "global_txn_num"), num(b, "global_txn_num")));
        return rows;
    }

    private static boolean inList(String value, String list) {
        return value != null && Arrays.asList(list.replace(" ", "").split(",")).contains(value);
    }

    /** The value of a column in a row whose keys may carry a "|type" suffix, or null. */
    static JsonElement col(JsonObject row, String column) {
        for (Map.Entry<String, JsonElement> e : row.entrySet()) {
            if (e.getKey().equals(column) || e.getKey().startsWith(column + "|")) {
                return e.getValue();
            }
        }
        return null;
    }

    static String str(JsonObject row, String column) {
        JsonElement value = col(row, column);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    static long num(JsonObject row, String column) {
        String value = str(row, column);
        return value == null || value.isEmpty() ? 0 : (long) Double.parseDouble(value);
    }

    private static JsonObject status(String status) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        return reply;
    }
}
