/*
 * Part of the stand-in server (see LocalServer): the screening service's help tickets
 * (POST /help/ticket/save, kept by id), the media files (GET /getVideo?videoName=, served from
 * data/files/) and the portal's views of an individual (GET /tab-cphc/php/individual/{id}/
 * initialAssessment/currentMedication/ and .../vitalsHistory/), made from the
 * portal_health_record rows that the legacy sync pushed for that individual: the prescribed
 * medicines are the "selMeds" of the treatment records (type 948, one per condition) of the latest
 * assessment date, the vitals every record whose data holds "bpVitals" or "sugarVitals", by
 * assessment date, newest first.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import standin.server.LocalServer.Call;
import standin.server.LocalServer.Refused;
import standin.server.LocalServer.Reply;

public final class Portal {
    static final int TREATMENT_RECORD = 948;
    private static final String INDIVIDUAL = "/tab-cphc/php/individual/([^/]+)/initialAssessment/";

    private final LocalServer server;
    private final Map<String, JsonObject> tickets = new LinkedHashMap<>();

    Portal(LocalServer server) {
        this.server = server;
        server.handle("POST", "/help/ticket/save", this::saveTickets);
        server.handle("GET", "/getVideo", this::getVideo);
        server.handle("GET", INDIVIDUAL + "currentMedication/?", this::currentMedication);
        server.handle("GET", INDIVIDUAL + "vitalsHistory/?", this::vitalsHistory);
    }

    /** The help tickets received, by id. */
    public Map<String, JsonObject> tickets() {
        synchronized (server) {
            return new LinkedHashMap<>(tickets);
        }
    }

    private Reply saveTickets(Call call) throws Refused {
        JsonElement body = call.json();
        if (!body.isJsonArray()) {
            return Reply.json(400, Login.error("FAILED: a list of tickets is expected"));
        }
        for (JsonElement e : body.getAsJsonArray()) {
            JsonObject ticket = e.getAsJsonObject();
            if (!ticket.has("id") || !ticket.has("subcenter_id") || !ticket.has("message")) {
                return Reply.json(400, Login.error("FAILED: a ticket needs id, subcenter_id and message"));
            }
            tickets.put(ticket.get("id").getAsString(), ticket);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "OK");
        return Reply.json(200, reply);
    }

    private Reply getVideo(Call call) throws IOException {
        Path name = Paths.get(call.param("videoName")).getFileName();
        Path file = name == null ? null : server.seed.dataDir.resolve("files").resolve(name);
        if (file == null || !Files.isRegularFile(file)) {
            return Reply.text(404, "No such file: " + call.param("videoName"));
        }
        String n = name.toString().toLowerCase();
        String type = n.endsWith(".pdf") ? "application/pdf" : n.endsWith(".mp3") ? "audio/mpeg"
                : n.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
        return Reply.bytes(type, Files.readAllBytes(file));
    }

    private Reply currentMedication(Call call) throws Refused {
        server.login.signedUser(call);
        String latest = null;
        List<JsonObject> visit = new ArrayList<>();
        for (JsonObject row : server.sync.rows(call.group(1), "portal_health_record")) {
            if (LegacySync.num(row, "health_record_type_id") == TREATMENT_RECORD) {
                int newer = latest == null ? 1 : assessed(row).compareTo(latest);
                if (newer > 0) {
                    visit.clear();
                    latest = assessed(row);
                }
                if (newer >= 0) {
                    visit.add(row);
                }
            }
        }
        JsonObject reply = new JsonObject();
        JsonArray prescribed = new JsonArray();
        JsonArray medicines = new JsonArray();
        if (latest != null) {
            reply.addProperty("assesDate", latest);
        }
        for (JsonObject row : visit) {
            JsonElement data = data(row);
            List<JsonElement> found = new ArrayList<>();
            collect(data, "selMeds", found);
            for (JsonElement list : found) {
                for (JsonElement m : list.getAsJsonArray()) {
                    prescribed.add(prescribed(m.getAsJsonObject(), row));
                }
            }
            if (data.isJsonObject() && data.getAsJsonObject().has("medicines")) {
                medicines.addAll(data.getAsJsonObject().getAsJsonArray("medicines"));
            }
        }
        reply.add("medicines", medicines);
        reply.add("medicinesPrescribed", prescribed);
        return Reply.json(200, reply);
    }

    private Reply vitalsHistory(Call call) throws Refused {
        server.login.signedUser(call);
        TreeMap<String, JsonArray> byDate = new TreeMap<>((a, b) -> b.compareTo(a));
        for (JsonObject row : server.sync.rows(call.group(1), "portal_health_record")) {
            JsonElement data = data(row);
            if (data.isJsonObject() && (data.getAsJsonObject().has("bpVitals") || data.getAsJsonObject().has("sugarVitals"))) {
                JsonObject entry = data.getAsJsonObject().deepCopy();
                entry.addProperty("userId", LegacySync.str(row, "created_user"));
                String date = assessed(row);
                byDate.computeIfAbsent(date.length() > 10 ? date.substring(0, 10) : date, k -> new JsonArray()).add(entry);
            }
        }
        JsonObject reply = new JsonObject();
        byDate.forEach(reply::add);
        return Reply.json(200, reply);
    }

    /** A selMeds entry as the portal lists a prescribed medicine. */
    private static JsonObject prescribed(JsonObject m, JsonObject row) {
        JsonObject p = new JsonObject();
        p.addProperty("conditn", textOf(m, "condition"));
        p.addProperty("date", assessed(row));
        p.addProperty("duratn", m.has("durStr") ? textOf(m, "durStr") : textOf(m, "dur"));
        p.addProperty("duratnMonths", "");
        p.addProperty("duratnYears", "");
        p.addProperty("freq", textOf(m, "freq"));
        p.addProperty("id", m.has("id") && !m.get("id").isJsonNull() ? m.get("id").getAsInt() : 0);
        p.addProperty("lastUpdatedBy", LegacySync.str(row, "created_user"));
        p.addProperty("lastUpdatedFacility", LegacySync.str(row, "txn_sub_center"));
        p.addProperty("medCl", textOf(m, "medCl"));
        p.addProperty("medicineSourceType", 2);
        p.addProperty("name", textOf(m, "name"));
        p.addProperty("quan", m.has("quan") && !m.get("quan").isJsonNull() ? m.get("quan").getAsInt() : 0);
        p.addProperty("spInst", textOf(m, "spInst"));
        return p;
    }

    private static void collect(JsonElement e, String name, List<JsonElement> found) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
                if (m.getKey().equals(name) && m.getValue().isJsonArray()) {
                    found.add(m.getValue());
                } else {
                    collect(m.getValue(), name, found);
                }
            }
        } else if (e.isJsonArray()) {
            e.getAsJsonArray().forEach(item -> collect(item, name, found));
        }
    }

    private static JsonElement data(JsonObject row) {
        try {
            return JsonParser.parseString(String.valueOf(LegacySync.str(row, "data")));
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static String assessed(JsonObject row) {
        String date = LegacySync.str(row, "assessment_date");
        return date != null ? date : String.valueOf(LegacySync.str(row, "created_time"));
    }

    private static String textOf(JsonObject m, String name) {
        return m.has(name) && !m.get(name).isJsonNull() ? m.get(name).getAsString() : "";
    }
}
