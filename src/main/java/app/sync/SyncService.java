/*
 * Synchronises the local SQLCipher database with a remote HTTP service, and also carries the
 * login, OTP, device-registration and recovery calls that share its signed headers.
 * startUploadSync pushes locally changed individuals through pushIndividualTxns, which repeats in
 * rounds of about 1000 records, and then hands over to runDownloadSync. runDownloadSync pulls the
 * full-refresh tables, loops pullAllData over incremental batches and ends with a "sync_last"
 * pull. Each network method builds a fresh OkHttp client and returns a string in which
 * "server_error" or "client_error" marks failure, leaving the detail in lastMessage or
 * errorMessage. finishSync reports the end of a run to the listener.
 */
package app.sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTableConfig;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http.RealResponseBody;

import app.login.InactivityTimer;

import keystore.KeyStoreManager;

import app.util2.SessionPrefs;
import app.util2.ScreeningUtils;
import app.util2.SyncTable;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.choaddtreatment.App;
import org.daldanex.ncd.common.ormlite.DatabaseHelper;
import org.daldanex.ncd.common.ormlite.family;
import org.daldanex.ncd.common.ormlite.id_mgmt;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.ormlite.lc_user;
import org.daldanex.ncd.common.ormlite.state;
import org.daldanex.ncd.common.ormlite.sync_status;
import org.daldanex.ncd.common.ormlite.tablet_txn_mgmt;
import org.daldanex.ncd.common.ormlite.updated_individual_sync;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okio.GzipSource;
import okio.Okio;

import reporting.CrashReporter;
import logging.ErrorLogger;
import tasks.PostSyncTasks;

/**
 * One instance holds the state of a single sync run. The counters, the sync identifier, the shared
 * id list and the messages are plain fields with no locking, so the methods that read them rely on
 * the calls of one run happening one after another. Only startUploadSync is synchronized, and it
 * locks the instance itself.
 */
public class SyncService {

    private static final MediaType jsonMediaType = MediaType
            .get("application/json; charset=utf-8");
    private static final MediaType octetStreamMediaType = MediaType
            .get("application/octet-stream");
    private final boolean blocked = false;
    private String userId;
    /**
     * Sent URL-encoded as the syncIdentifier parameter on every sync request. startUploadSync sets
     * it to the category, a dash and a random UUID, and passes that value on to runDownloadSync,
     * which stores its checkSum argument here. The upload and the following download of one run
     * therefore carry the same identifier.
     */
    private String syncIdentifier = "";
    /**
     * Holds the ids chosen for the current upload round by queryUpdatedIndividualIds.
     * buildIndividualPayload reads the field again and needs the server's answer to match it in
     * length and order, so it must not change between those two calls.
     */
    private JSONArray individualIds = null;
    /**
     * Counts the rows serialised by cursorToJsonLimited since buildIndividualPayload last set it
     * to 0. It is the measure behind the 1000-record cut-off of an upload round.
     */
    private int recordCount;
    /**
     * Set to 1 when buildIndividualPayload stopped before the last individual, and to 0 otherwise.
     * While it is 1, pushIndividualTxns calls itself again, keeps the first round's upload total
     * and leaves out the tablet_txn_mgmt rows. startUploadSync and runDownloadSync put it back to
     * 0.
     */
    private int moreData = 0;
    private int downloadTotal = 0;
    private int uploadTotal = 0;
    private int downloadedCount = 0;
    private int uploadedCount = 0;
    /**
     * Holds the raw body of the last fetchMaxGlobalTxn answer. It is bound as the global_txn_num
     * threshold when changed individuals are chosen. The transaction check at the end of a sync
     * parses it with Integer.parseInt and compares it with the local tablet_txn_mgmt number. It
     * stays empty until an upload has run on this instance.
     */
    private String serverMaxTxn = "";
    /**
     * Maps each individual id of the current download to "Pending" or "Done".
     * buildIndividualTxnMap adds the entries and insertPulledData marks each one Done inside that
     * individual's transaction. The map is not emptied between pullAllData rounds, so its size is
     * the running total shown in the progress text; runDownloadSync clears it once per download.
     */
    private final LinkedHashMap<String, String> individualStatus = new LinkedHashMap<>();
    private final String logTag = getClass().getSimpleName();
    private final RuntimeExceptionDao<sync_status, Integer> syncStatusDao;
    private final RuntimeExceptionDao<tablet_txn_mgmt, Integer> txnMgmtDao;
    private final RuntimeExceptionDao<updated_individual_sync, Integer> updatedIndividualDao;
    private final ProgressDialog progressDialog;
    /**
     * Counts the retries caused by certificate or SSL handshake failures; the methods that retry
     * in that case refuse to start once it reaches 3. Like unauthorizedCount, it is set to 0 only
     * by the constructor, so the cap lasts as long as the instance.
     */
    private int certMismatchCount;
    /**
     * Counts the retries made after a 510 answer that produced a fresh sync token. The sync calls
     * check it before sending and give up once it reaches 3.
     */
    private int unauthorizedCount;
    private final SQLiteDatabase database;
    private final String deviceId;
    private final Context context;
    private SyncListener listener;
    /**
     * Failure detail for the upload side. fetchMaxGlobalTxn, pushIndividualData,
     * getMaxIndividualTxn, fetchTabletTxnJson and pushIndividualTxns write it, and startUploadSync
     * passes it to finishSync when the upload fails.
     */
    private String errorMessage;
    /**
     * Failure detail for the download side. The pull methods write it and runDownloadSync hands it
     * to finishSync on failure. Several paths also store success text here, such as "pull_success"
     * or a 200 body.
     */
    private String lastMessage;
    private final String serverUrl;
    private final String serviceUrl;
    /**
     * Read once from the "syncStatusLogin" preference when the instance is built. runDownloadSync
     * sets that preference on success, but this field keeps its first value, so only a new
     * instance sees the change. It decides the first-time-sync mode, whether an empty full-refresh
     * payload is accepted and whether the search index is refreshed after a pull.
     */
    private final boolean loginSyncDone;
    /**
     * The subcenter used by the download queries in queryTxnInfo and buildTxnInfoJson.
     * runDownloadSync, startUploadSync and getOtp set it from their arguments. A full pull of
     * lc_user replaces it with the value returned by ScreeningUtils.switchActiveUser.
     */
    private String subCenterId;

    public SyncService(ProgressDialog progressDialog, Context context) {
        this.progressDialog = progressDialog;
        // The background worker runs without MainActivity: ScreeningUtils then hands the helper it
        // opens on the Application.
        DatabaseHelper helper = ScreeningUtils.helper();
        database = helper.getWritableDb();
        syncStatusDao = helper.getSyncStatusDao();
        txnMgmtDao = helper.getTabletTxnMgmtDao();
        updatedIndividualDao = helper.getUpdatedIndividualSyncDao();
        certMismatchCount = 0;
        unauthorizedCount = 0;
        // ANDROID_ID can be null, in which case an empty string is kept. The value goes into every
        // sync URL as devUniqueId.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        deviceId = androidId == null ? "" : androidId;
        this.context = context;
        // Both messages start out as the generic failure text, so a failure that never sets a
        // specific message still reports something.
        errorMessage = context.getResources().getString(R.string.sync_failure);
        lastMessage = context.getResources().getString(R.string.sync_failure);
        serverUrl = App.serverUrl("https://health-sync.example");
        serviceUrl = App.serverUrl("https://health-sync.example");
        loginSyncDone = SessionPrefs.getBooleanPreference("syncStatusLogin");
        // The key store receives the context here; registerDevice later asks it for the public-key
        // payload of the user.
        KeyStoreManager.getInstance().init(context);
    }

    /**
     * Parses an error body with Gson and returns its "error" member as text. A body that is not a
     * JSON object makes fromJson throw. A body without "error" makes get return null, and
     * getAsString then throws. Every caller runs this inside a try whose catch turns the exception
     * into a "server_error" result.
     */
    private String parseError(String value) {
        Gson gson = new Gson();

        JsonObject exceptionResponseObj = gson.fromJson(value, JsonObject.class);

        return exceptionResponseObj.get("error").getAsString();
    }

    /**
     * Posts the per-individual and global transaction numbers built by buildIndividualTxnMap, then
     * stores the records the server sends back. A 200 answer yields checkPullResponse's marker.
     * The marker "START_STEP1" restarts the whole incremental pull through pullAllData and returns
     * its result. Other status codes become a "server_error" string with a readable lastMessage. A
     * 510 renews the sync token and repeats the call.
     */
    private String pullIncrementalData(String individualTxn, String subCenterId, String userId, boolean firstTimeSync) {

        // Example: three 510 answers in a row, each followed by a good token, raise the count to
        // 3. The fourth attempt then ends here with "server_errorUnauthorized Exception. Call
        // Administrator" and sends no request.
        if (unauthorizedCount >= 3) {
            lastMessage = "Unauthorized Exception. Call Administrator";
            return "server_error" + lastMessage;
        }

        try {

            // buildAuthHeader yields one string shaped as authorization@date. The part before '@'
            // becomes the Authorization header and the part after it the Date header. A 401 body
            // that mentions "valid date" is reported below as a wrong device clock.
            String[] authorization = ScreeningUtils.buildAuthHeader(userId).split("@");

            String auth = authorization[0];
            String date = authorization[1];
            OkHttpClient httpclient = buildHttpClient();
            Request.Builder request;
            String url = serverUrl
                    + "/tab-cphc/invokePostServiceWithHeaderAndParams/com_lc_pub_cphmdatasyncservice_v1_pullIncrementalData?subCenterId="
                    + subCenterId + "&user=" + userId + "&vNo=69"
                    + "&syncIdentifier="
                    + URLEncoder.encode(syncIdentifier, "UTF-8")
                    + "&devUniqueId=" + deviceId
                    + "&firstTimeSync=" + firstTimeSync;
            request = new Request.Builder();
            // Because gzip is requested explicitly, OkHttp leaves the compressed bytes untouched.
            // Every body of this call therefore has to pass through decompressGzip before it is
            // read as text.
            request.addHeader("Accept-Encoding", "gzip");
            RequestBody formBody = RequestBody
                    .create(jsonMediaType, individualTxn);
            request.url(url).post(formBody)
                    .addHeader("txnUser", userId)
                    .addHeader("Content-Type", "application/json").addHeader("Date", date)
                    .addHeader("Authorization", auth)
                    .addHeader("syncToken", SessionPrefs.getCachedKey())
                    .addHeader("Host", "sync-service");
            Response response = httpclient.newCall(request.build()).execute();
            // Only a 200 answer goes through checkPullResponse, which reads and stores the body.
            // On a non-200 answer, jsonData is the raw server body.
            String jsonData = response.code() == 200 ? checkPullResponse(response)
                    : decompressGzip(response).body().string();
            if (response.code() == 200) {
                if (jsonData.contains("server_error")
                        || jsonData.contains("client_error")) {
                    return jsonData;
                }
                if (jsonData.contains("START_STEP1")) {
                    return pullAllData(subCenterId, userId, firstTimeSync);
                } else {
                    // After a successful store jsonData is "pull_success", which is kept in
                    // lastMessage and returned at the end.
                    lastMessage = jsonData;
                }
            } else {
                // 417 is reported with the message that another sync is incomplete or in progress,
                // and the call ends without a retry.
                if (response.code() == 417) {
                    lastMessage = "Sync is blocked. There is an incomplete or in progress sync by another anm";
                    return "server_error Sync is blocked. There is an incomplete or in progress sync by another anm";
                } else if (response.code() == 406) {
                    // A 406 carries a JSON error. The enforced-first-time-sync text gets a message
                    // that names the user, and any other text gets the txt_sync_blocked and
                    // txt_please_update message.
                    String errormsg = parseError(jsonData);
                    if (errormsg
                            .contains("Enforced first time sync on the user, Clear the tablet and register again")) {
                        lastMessage = context.getString(R.string.txt_multiple_mode_change_leading_message) + " "
                                + userId + " "
                                + context.getString(R.string.txt_multiple_mode_change_trailing_message);
                    } else {
                        lastMessage = context.getString(R.string.txt_sync_blocked) + " 3.4 "
                                + context.getString(R.string.txt_please_update);
                    }

                    return "server_error" + lastMessage;
                } else if (response.code() == 423) {
                    lastMessage = "User is in sync block list";
                    return "server_error User is in sync block list";
                } else if (response.code() == 401) {
                    if (jsonData.contains("valid date")) {
                        lastMessage = context.getString(R.string.please_reset_device_time_to_current_time);
                    } else {
                        lastMessage = jsonData;
                    }
                    return "server_error";
                } else if (response.code() == 510) {

                    // A 510 asks for a fresh sync token. Only a result without the word "error"
                    // counts as success, which generateSyncToken gives by returning "Success".
                    // "cert_error", "server_error…" and "client_error…" all end the pull, with the
                    // raw body left in lastMessage.
                    String key = generateSyncToken(userId);
                    if (!key.contains("error")) {
                        unauthorizedCount++;
                        return pullIncrementalData(individualTxn, subCenterId, userId, firstTimeSync);
                    } else {
                        lastMessage = jsonData;
                        return "server_error";
                    }

                } else {
                    lastMessage = context
                            .getString(R.string.default_server_error)
                            + "\n(Error Code " + response.code() + ")";
                    return "server_error";
                }
            }
            return jsonData;
        } catch (Exception e) {
            // An exception message containing "failed to connect" gets the network_fluctuation
            // text. Any other message, which may be null, is shown as it is.
            if (e.getMessage() != null
                    && e.getMessage().contains("failed to connect")) {
                lastMessage = context
                        .getString(R.string.network_fluctuation);
            } else
                lastMessage = e.getMessage();
            return "server_error";
        }
    }

    /**
     * Shows progress only when a dialog was given and the context is a MainActivity; from any
     * other context, such as the background worker, the text is dropped. The update is posted with
     * runOnUiThread because a ProgressDialog may only be changed on the UI thread, and the
     * blocking network calls here cannot run on that thread.
     */
    private void postProgress(String text) {
        if (progressDialog != null && context instanceof MainActivity) {
            ((MainActivity) context).runOnUiThread(
                    () -> setDialogMessage(text));
        }

    }

    /**
     * Orders an individual's table blocks by the order of the active rows in SYNC_TABLE_LIST, not
     * by name. getActiveSyncTables already holds every active table as a null placeholder, and
     * LinkedHashMap.put on an existing key keeps its position. Known tables therefore fall into
     * list order and unknown ones are appended in arrival order. Example: active tables individual
     * and family, with input family, visit, individual, give individual, family, visit.
     */
    private JSONArray orderTablesByName(JSONArray jsonArray) throws JSONException {

        JSONArray sortedJsonArray = new JSONArray();

        LinkedHashMap<String, JSONObject> jsonTbls = getActiveSyncTables();
        for (int i = 0; i < jsonArray.length(); i++) {
            // Keys are lowercased to match the lowercased names from getActiveSyncTables, while
            // the block keeps its original TABLE_NAME. When two blocks share a name, only the
            // later one survives.
            jsonTbls.put(jsonArray.getJSONObject(i).getString("TABLE_NAME")
                    .toLowerCase(), jsonArray.getJSONObject(i));
        }

        for (String key : jsonTbls.keySet()) {
            JSONObject json = jsonTbls.get(key);
            // Active tables that the individual did not send are still null placeholders and are
            // skipped.
            if (json != null) {
                sortedJsonArray.put(json);
            }
        }

        return sortedJsonArray;
    }

    /**
     * Ends a sync run. It clears the "someProcessRunning" flag that startUploadSync sets, writes
     * an error message into the fail reason of the ALL_INDS status row and notifies the listener
     * if one is set. Both message fields are nulled before the callback, which still receives the
     * text because it was passed in as an argument.
     */
    private void finishSync(boolean error, String message) {
        SessionPrefs.setBooleanPreference("someProcessRunning", false);
        if (error && message != null) {
            logSyncError(message);
        }
        lastMessage = null;
        errorMessage = null;

        if (listener != null) {
            listener.onSyncFinished(error, message);
        }
    }

    // Replaces a gzip encoded body with a decompressing one
    private Response decompressGzip(Response response) {
        // Only the body is replaced: a gzip body is wrapped in an okio GzipSource and buffered, so
        // the caller must read from the returned Response. A body that is missing, or whose
        // Content-Encoding is absent or not exactly "gzip", comes back unchanged.
        if (response.body() == null) {
            return response;
        }

        String contentEncoding = response.headers().get("Content-Encoding");
        if (contentEncoding == null || !contentEncoding.equals("gzip")) {
            return response;
        }

        // The length kept is the compressed length reported for the original body. The callers
        // here only call string(), which reads until the stream ends.
        Long contentLength = response.body().contentLength();
        GzipSource responseBody = new GzipSource(response.body().source());

        Headers strippedHeaders = response.headers().newBuilder().build();
        return response.newBuilder().headers(strippedHeaders)
                .body(new RealResponseBody(response.body().contentType().toString(),
                        contentLength, Okio.buffer(responseBody)))
                .build();
    }

    /**
     * Keeps a single sync_status row, found by TBL_NAME "ALL_INDS" and created on first use. The
     * flag picks the column: 1 push failed, 2 push success, 3 pull failed, 4 pull success,
     * anything else the fail reason. Callers store counts here too. pushIndividualTxns writes the
     * planned upload total with flag 1 and the uploaded count with flag 2. pullAllData writes the
     * download total with 3 and the done count with 4.
     */
    private void saveSyncStatus(String message, int flag) {
        List<sync_status> statuses = null;
        try {

            statuses = syncStatusDao.queryBuilder()
                    .where().eq("TBL_NAME", "ALL_INDS")
                    .query();
        } catch (java.sql.SQLException e) {
            // A query failure is rethrown unchecked, so it leaves the calling sync step as an
            // exception rather than as a result string.
            throw new RuntimeException(e);
        }

        sync_status stat = null;
        if (statuses != null && statuses.size() > 0) {
            stat = statuses.get(0);
        } else {
            stat = new sync_status();
            stat.setTblName("ALL_INDS");
        }

        switch (flag) {
            case 1:
                stat.setPushFailed(message);
                break;

            case 2:
                stat.setPushSuccess(message);
                break;

            case 3:
                stat.setPullFailed(message);
                break;

            case 4:
                stat.setPullSuccess(message);
                break;

            default:
                stat.setFailReason(message);
                break;
        }

        // createOrUpdate updates the first matching row when one was found and otherwise inserts
        // the new one.
        syncStatusDao.createOrUpdate(stat);
    }

    /**
     * Writes one record from the server with INSERT OR REPLACE, so a row with the same primary key
     * is overwritten. Column keys arrive as name|type, and only names that exist in the local
     * table are kept. Values travel with their key by index, which holds because callers build
     * them with toJSONArray(names). Example: keys id|1, name|3 and extra|3, for a table without
     * extra, give "insert or replace into t(id,name) values (?,?)".
     */
    private String insertOrReplaceRecord(String tableName,
                                         JSONArray jsonColNames, JSONArray jsonColvalues) {
        // A table that does not exist locally is reported as success, so its records are skipped
        // without an error.
        if (!tableExists(database, tableName))
            return "InsertOrReplaceRecord_Success";
        SQLiteDatabase db = database;
        String value = null;

        StringBuilder sbSql = new StringBuilder("insert or replace into "
                + tableName + "(");
        StringBuilder sbColNames = new StringBuilder();
        StringBuilder sbColParamPlaceHolders = new StringBuilder();
        JSONArray jsonColNamesTemp = new JSONArray();
        JSONArray jsonColvaluesTemp = new JSONArray();
        try {

            // A LIMIT 0 query returns no rows but still carries the column names that
            // getColumnIndex checks; a name that is not in the table gives -1.
            Cursor cursorTbl = database
                    .rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
            String colName = null;

            // only columns that exist in the local table are written
            for (int i = 0; i < jsonColNames.length(); i++) {
                value = jsonColNames.get(i).toString();
                // Every key must contain '|'. Without it indexOf returns -1, and substring throws
                // StringIndexOutOfBoundsException, which the JSONException handler below does not
                // catch.
                colName = value.substring(0, value.indexOf("|"));
                if (cursorTbl.getColumnIndex(colName) != -1) {
                    if (sbColNames.length() > 0) {
                        sbColNames.append(",");
                        sbColNames.append(colName);
                        sbColParamPlaceHolders.append(",?");
                    } else {
                        sbColNames.append(colName);
                        sbColParamPlaceHolders.append("?");
                    }
                    jsonColNamesTemp.put(jsonColNames.get(i));
                    jsonColvaluesTemp.put(jsonColvalues.get(i));
                }
            }

            cursorTbl.close();
            sbSql.append(sbColNames);
            sbSql.append(") values (");
            sbSql.append(sbColParamPlaceHolders);
            sbSql.append(")");

            // Inside the per-individual transaction of insertPulledData, this begins a nested
            // transaction. When an inner transaction ends without setTransactionSuccessful, the
            // Android transaction model rolls back the whole outer transaction when it ends. A
            // record whose statement throws therefore undoes the individual's other rows as well.
            db.beginTransaction();
            SQLiteStatement insertStmt = db.compileStatement(sbSql.toString());
            bindValues(jsonColNamesTemp, jsonColvaluesTemp, insertStmt);

            insertStmt.execute();
            insertStmt.close();
            db.setTransactionSuccessful();

        } catch (JSONException e) {
            lastMessage = e.getMessage();
            return "InsertOrReplaceRecord_Error:";

        } finally {
            sbSql.setLength(0);
            sbColParamPlaceHolders.setLength(0);
            db.endTransaction();
        }

        return "InsertOrReplaceRecord_Success";

    }

    /**
     * Binds the surviving values, in order, to the ? placeholders. The index starts at 1 and rises
     * with every value, whatever its type. org.json yields String, Integer, Long, Double, Boolean
     * or JSONObject.NULL, and NULL or any other type is bound as SQL null. Example: "A", 5, true
     * and NULL bind as string "A", long 5, long 1 and null at indexes 1 to 4.
     */
    private void bindValues(JSONArray jsonColNames, JSONArray jsonColvalues, SQLiteStatement insertStmt) {

        try {
            int colValCnt = jsonColvalues.length();
            int sqlIdx = 0;
            for (int i = 0; i < colValCnt; i++) {
                Object value = jsonColvalues.get(i);

                if (value instanceof String) {
                    String colNameStr = jsonColNames.get(i).toString();

                    // column names carry their type after "|", -4 marks a Base64 blob
                    if (colNameStr.substring(colNameStr.indexOf("|") + 1).equals("-4")) {
                        value = Base64.decode((String) value, Base64.DEFAULT);
                        sqlIdx++;
                        insertStmt.bindBlob(sqlIdx, (byte[]) value);
                    } else {
                        sqlIdx++;
                        insertStmt.bindString(sqlIdx, (String) value);
                    }
                } else if (value instanceof Integer) {
                    sqlIdx++;
                    insertStmt.bindLong(sqlIdx, (Integer) value);
                } else if (value instanceof Long) {
                    sqlIdx++;
                    insertStmt.bindLong(sqlIdx, (Long) value);
                } else if (value instanceof Double) {
                    sqlIdx++;
                    insertStmt.bindDouble(sqlIdx, (Double) value);
                } else if (value instanceof Boolean) {
                    // Booleans are stored as 1 or 0, as ORMLite writes and queries them.
                    sqlIdx++;
                    insertStmt.bindLong(sqlIdx, (Boolean) value ? 1 : 0);
                } else {
                    sqlIdx++;
                    insertStmt.bindNull(sqlIdx);
                }
            }
        } catch (Throwable th) {
            // A failure is sent to CrashReporter and not rethrown, so insertOrReplaceRecord still
            // executes the statement with whatever was bound before the failure.
            new CrashReporter.CrashReport("Exception ",
                    new Exception(th.getMessage(), th.getCause()));
        }

    }

    /**
     * Turns the map of user to (individual to local maximum txn) into the body of
     * pullIncrementalData. Example: {"u1":{"I1":5,"I2":0}} gives IND_TXN_INFO
     * {"u1":[{"INDIVIDUAL_ID":"I1","TXN_NUM":5},{"INDIVIDUAL_ID":"I2","TXN_NUM":0}]}. Entries keep
     * map order because both levels are LinkedHashMaps.
     */
    private String buildTxnInfoJson(LinkedHashMap<String, LinkedHashMap<String, Integer>> individualTxnInfo) throws JSONException {

        JSONObject jsonMainRoot = new JSONObject();
        JSONObject jsonRoot = new JSONObject();
        String userId = null;
        Iterator<String> keys = null;
        JSONArray ja = null;
        for (String key : individualTxnInfo.keySet()) {
            userId = key;
            keys = individualTxnInfo.get(userId).keySet().iterator();
            ja = new JSONArray();
            while (keys.hasNext()) {
                String individualId = keys.next();
                JSONObject jsonChild = new JSONObject();
                jsonChild.put("INDIVIDUAL_ID", individualId);
                jsonChild.put("TXN_NUM",
                        individualTxnInfo.get(userId).get(individualId));
                ja.put(jsonChild);

            }
            jsonRoot.put(userId, ja);
        }

        jsonMainRoot.put("IND_TXN_INFO", jsonRoot);
        // GLOBAL_TXN_INFO receives the text returned by getMaxGlobalTxnJson. It is therefore sent
        // as a JSON string holding an array, not as a nested array, and it is the literal
        // "client_error" if that query failed.
        jsonMainRoot.put("GLOBAL_TXN_INFO",
                getMaxGlobalTxnJson("individual_txn_mgmt", subCenterId));

        return jsonMainRoot.toString();
    }

    /**
     * Returns the names of the active tables that sync in any direction, lowercased and mapped to
     * null, in the order SQLite returns the rows; the query has no ORDER BY. orderTablesByName
     * relies on these placeholders to fix the position of each table.
     */
    LinkedHashMap<String, JSONObject> getActiveSyncTables() {

        LinkedHashMap<String, JSONObject> tables = new LinkedHashMap<>();

        String tablesQry = "select table_name, SYNC_REFRESH_TYPE, PRIMARY_KEY"
                + " from SYNC_TABLE_LIST where SYNC_DIRECTION in ('push+pull', 'push', 'pull')"
                + " and SYNC_STATUS = 'active'";
        Cursor cursor = database
                .rawQuery(tablesQry, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    tables.put(cursor.getString(cursor
                            .getColumnIndexOrThrow("table_name")).toLowerCase(), null);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return tables;
    }

    /**
     * Returns this user's tablet_txn_mgmt rows in the typed name|type form of cursorToJson;
     * pushIndividualTxns sends them only with the first upload round. A null user id is bound as
     * the text "null". On an exception the detail goes to errorMessage and "client_error" is
     * returned.
     */
    public String fetchTabletTxnJson(String userId) {

        Cursor cursorTabletTxnMgmt = null;
        String tabletTxnMgmtJson = null;
        try {
            cursorTabletTxnMgmt = database.rawQuery(
                    "select * from tablet_txn_mgmt where txn_user_id = ?",
                    new String[]{String.valueOf(userId)});
            tabletTxnMgmtJson = cursorToJson(cursorTabletTxnMgmt).toString();
        } catch (Exception e) {
            errorMessage = e.getMessage();
            cursorTabletTxnMgmt.close();
            return "client_error";
        }
        if (cursorTabletTxnMgmt != null) {
            cursorTabletTxnMgmt.close();
        }
        return tabletTxnMgmtJson;
    }


    /**
     * Asks the server for a new sync token and caches it through SessionPrefs.setCachedKey. Every
     * sync call sends that cached value in its syncToken header, and a 510 answer elsewhere leads
     * back here. "Success" is the only result without the word "error", which is the test the
     * callers apply.
     */
    public String generateSyncToken(String usrId) {

        // Clears the "syncStatus" preference; only a successful runDownloadSync sets it back to
        // true.
        SessionPrefs.setBooleanPreference("syncStatus", false);

        // Once three certificate mismatches have been counted, no request is made and the mismatch
        // message is logged and returned.
        if (certMismatchCount >= 3) {
            logSyncError("Certificate Mismatch. Call Administrator");
            return "server_error Certificate Mismatch. Call Administrator";
        }

        try {
            String[] authorization = ScreeningUtils.buildAuthHeader(usrId)
                    .split("@");

            String auth = authorization[0];
            String date = authorization[1];
            OkHttpClient httpclient = buildHttpClient();
            Request.Builder request;
            String url = serviceUrl
                    + "/tab-cphc/invokePostServiceWithHeaderAndParams/com_emc_lc_pub_cphmpasswordmgmt_v2_generateSyncToken";
            request = new Request.Builder();
            RequestBody formBody = RequestBody
                    .create(null, new byte[0]);
            request.url(url).post(formBody)
                    .addHeader("Content-Type", "application/json").addHeader("Date", date)
                    .addHeader("Authorization", auth)
                    .addHeader("Host", "sync-service").addHeader("txnUser", usrId);

            Response response = httpclient.newCall(request.build()).execute();
            String syncToken = response.body().string();

            if (response.code() == 401) {
                if (syncToken.contains("valid date")) {
                    logSyncError(context
                            .getString(R.string.device_time_is_incorrect));
                    return "server_error Invalid Device time";
                } else if (syncToken.contains("HMAC signature cannot be verified")
                        || syncToken.contains("HMAC signature does not match")) {
                    // An HMAC rejection removes the stored "userPin" preference and returns
                    // "cert_error" instead of a server_error string.
                    SessionPrefs.removePreference("userPin");
                    return "cert_error";
                }
                logSyncError(syncToken);
                return "server_error " + parseError(syncToken);
            } else if (response.code() == 200) {
                try {
                    JSONObject core = new JSONObject(syncToken);
                    // The token is read from the "token" member of the JSON body. A body that is
                    // not valid JSON, or that lacks the member, gives "client_error" followed by
                    // the parser message.
                    SessionPrefs.setCachedKey(core.get("token").toString());
                } catch (JSONException e) {
                    return "client_error " + e.getMessage();
                }
                return "Success";
            } else {
                logSyncError(syncToken);
                return "server_error" + context.getString(R.string.default_server_error)
                        + "\n(Error Code " + response.code() + ")";
            }
        } catch (Exception e) {

            // The exception text decides the branch. Only text about a missing peer certificate,
            // SSLPeerUnverifiedException or SSLHandshakeException leads to the retry below.
            // Anything else is logged to the sync status row and returned as "server_error" plus
            // the message.
            if (!e.toString().contains("No peer certificate")
                    && !e.toString().contains("SSLPeerUnverifiedException")
                    && !e.toString().contains("SSLHandshakeException")) {

                logSyncError(e.getMessage());
                if (e.getMessage() != null
                        && e.getMessage().contains("failed to connect")) {
                    return "server_error" + context
                            .getString(R.string.network_fluctuation);
                } else
                    return "server_error" + e.getMessage();
            }

            // buildHttpClient reads camp mode when it builds the next client. The retry is
            // recursive, and the guard at the top stops it after the third mismatch, so at most
            // three requests are made.
            MainActivity.getInstance2().setCampMode(true);
            ++certMismatchCount;

            return generateSyncToken(usrId);
        }
    }

    /**
     * Returns, for each user, the highest global_txn_num in the given table for one subcenter. The
     * rows come from cursorToJsonNoLimit, so keys carry no type and numbers come back as text.
     * Example: rows for u1 numbered 12 and 340 give
     * [{"txn_user_id":"u1","subcenter_id":"7","global_txn_num":"340"}]. The table name is
     * concatenated into the SQL; both callers pass individual_txn_mgmt.
     */
    public String getMaxGlobalTxnJson(String tbl_name, String subCenter) {

        String globalSql = "select txn_user_id, subcenter_id, max(global_txn_num) global_txn_num from "
                + tbl_name
                + " where subcenter_id = ? group by txn_user_id";

        String globalTxnJson = null;
        Cursor cursorGlobalTxnMax = null;
        try {
            cursorGlobalTxnMax = database.rawQuery(globalSql, new String[]{String.valueOf(subCenter)});
            // A failure sets lastMessage and returns "client_error", which pullAllData checks for
            // before using the text as a request body.
            globalTxnJson = cursorToJsonNoLimit(cursorGlobalTxnMax).toString();
        } catch (Exception e) {
            lastMessage = e.getMessage();
            cursorGlobalTxnMax.close();
            return "client_error";
        }
        if (cursorGlobalTxnMax != null) {
            cursorGlobalTxnMax.close();
        }

        return globalTxnJson;
    }

    /**
     * Posts a recovery payload to the device-recovery service and returns its body or a
     * "server_error" string. It sends no syncToken, treats 510 like any other unknown code and
     * writes neither message field, so all the detail reaches the caller through the returned
     * text. The subcenter argument is sent as the stateCode header.
     */
    public String makeEligible(String payload, String subcenter, String userId) {

        if (certMismatchCount >= 3) {
            return "server_errorCertificate Mismatch. Call Administrator";
        }

        try {
            String[] recoveryEligibility = ScreeningUtils.buildAuthHeader(userId).split("@");

            String recoveryEligibilityAuth = recoveryEligibility[0];
            String recoveryEligibilityDate = recoveryEligibility[1];
            OkHttpClient httpclient = buildHttpClient();

            String url = serverUrl
                    + "/tab-cphc/devicerecovery/v1/user/makeEligible";
            Request.Builder request;
            request = new Request.Builder();
            RequestBody formBody = RequestBody
                    .create(jsonMediaType, payload);

            request.url(url).post(formBody).addHeader("txnUser", userId)
                    .addHeader("stateCode", subcenter).addHeader("Content-Type", "application/json")
                    .addHeader("Accept-Encoding", "gzip")
                    .addHeader("Date", recoveryEligibilityDate)
                    .addHeader("Authorization", recoveryEligibilityAuth);

            Response response = httpclient.newCall(request.build()).execute();
            response = decompressGzip(response);
            String jsonData = response.body().string();
            if (response.code() == 200) {

                if (jsonData.contains("FAILED")) {
                    return "server_error" + jsonData;
                } else
                    return jsonData;
            } else if (response.code() == 417) {
                return "server_error Sync is blocked. There is an incomplete or in progress sync by another anm";
            } else if (response.code() == 406) {
                String errormsg = parseError(jsonData);
                if (errormsg
                        .contains("Enforced first time sync on the user, Clear the tablet and register again"))
                    return "server_error"
                            + context
                            .getString(R.string.txt_multiple_mode_change_leading_message)
                            + " "
                            + userId
                            + " "
                            + context
                            .getString(R.string.txt_multiple_mode_change_trailing_message);
                else
                    return "server_error"
                            + context.getString(R.string.txt_sync_blocked)
                            + " 3.4 "
                            + context
                            .getString(R.string.txt_please_update);
            } else if (response.code() == 423) {
                return "server_error User is in sync block list";
            } else if (response.code() == 401) {

                return "server_error" + jsonData;
            } else
                return "server_error"
                        + context
                        .getString(R.string.default_server_error)
                        + "\n(Error Code " + response.code() + ")";
        } catch (Exception e) {
            if (!e.toString().contains("No peer certificate")
                    && !e.toString().contains("SSLPeerUnverifiedException")
                    && !e.toString().contains("SSLHandshakeException"))
                return "server_error" + e.getMessage();
            else {
                MainActivity.getInstance2().setCampMode(true);
                ++certMismatchCount;

                return makeEligible(payload, subcenter, userId);
            }
        }
    }



    /**
     * Reads the 200 answer of pullIncrementalData. The body is consumed here, so the caller gets
     * back only this method's marker: "server_error" when the body contains FAILED, with the
     * detail in lastMessage; "START_STEP1"; "client_error" when storing fails; or "pull_success".
     */
    public String checkPullResponse(Response response) throws java.io.IOException {
        response = decompressGzip(response);
        String jsonData = response.body().string();
        if (jsonData.contains("FAILED")) {
            lastMessage = jsonData;
            return "server_error";
        } else if (jsonData.contains("START_STEP1")) {
            return "START_STEP1";
        } else {
            // the payload after "||" is wrapped into a JSON array
            jsonData = "[{"
                    + jsonData.substring(jsonData.indexOf("||") + 2) + "]";

            // The wrapped text must be an array of objects with a "data" member; for example, a
            // tail of "data":"{…}"} becomes [{"data":"{…}"}]. Without "||", indexOf returns -1,
            // and the whole body minus its first character is used.
            try {
                jsonData = insertPulledData(jsonData);
            } catch (Exception e) {
                lastMessage = e.getMessage();
                return "client_error";
            }
            // insertPulledData reports a failed record as "InsertOrReplaceRecord_Error:", which
            // this "Error" test catches.
            if (jsonData.contains("Error")) {
                return "client_error";
            } else {
                return "pull_success";
            }
        }

    }

    /**
     * Reads the 200 answer of pullCompleteData. For "sync_last" the body is read but not used. The
     * step instead clears the id_no of id_mgmt rows with id_type '51', reloads the code tables,
     * the rules and the VIA training status, and clears the fail reason. Other bodies are either
     * FAILED, a no-new-data marker or a tables payload stored by insertPulledTables.
     */
    public String handlePullResponse(Response response, String tblName) throws java.io.IOException {

        response = decompressGzip(response);
        String jsonData = response.body().string();

        if (tblName.equalsIgnoreCase("sync_last")) {

            database.rawExecSQL("UPDATE id_mgmt set id_no='' WHERE id_type='51'");
            ScreeningUtils.loadCodeTables();
            boolean isSuccess = ScreeningUtils.loadRules();
            if (!isSuccess) {
                lastMessage = "client_error:Data Parse Error in RULES";
                return lastMessage;
            }
            if (!ScreeningUtils.syncViaTrainingStatus()) {
                lastMessage = "client_error:Data Parse Error in VIA Status";
                return lastMessage;
            }
            saveSyncStatus("", 5);
        } else if (jsonData.contains("FAILED")) {
            lastMessage = jsonData;
            return "server_error" + lastMessage;
        } else if (jsonData.contains("webservice_no_new_data_to_download:")) {
            lastMessage = "pull_success:";
            return lastMessage;
        } else {
            try {
                jsonData = insertPulledTables(jsonData);
            } catch (Exception e) {
                lastMessage = e.getMessage();
                return "client_error " + lastMessage;
            }
            if (jsonData.contains("Error")) {
                return "client_error " + jsonData;
            }
        }
        return "pull_success";
    }

    /**
     * Repeats the incremental download until the server lists nobody. Each round sends the local
     * per-user global maxima to pullIndividualList and gets back a map of user to individual ids.
     * It then looks up the local per-individual maxima, fetches newer records through
     * pullIncrementalData and calls itself again. Any result that contains an error marker is
     * returned at once.
     */
    public String pullAllData(String subcenter, String userId, boolean firstTimeSync) {
        // InactivityTimer.timer is cancelled at the start of every round, and also by the other
        // pull and push calls; nothing in this class restarts it.
        InactivityTimer.timer.cancel();
        String globalTxnJson = getMaxGlobalTxnJson("individual_txn_mgmt", subcenter);
        if (globalTxnJson.contains("client_error"))
            return globalTxnJson;

        String maxIndTxns = pullIndividualList(globalTxnJson, subcenter, userId, firstTimeSync);
        if (maxIndTxns.contains("server_error")) {
            return maxIndTxns;
        }

        int len = 0;
        try {
            JSONObject jsonObject = new JSONObject(maxIndTxns);
            len = jsonObject.length();
        } catch (JSONException e) {
            lastMessage = e.getMessage();
            return "server_error" + lastMessage;
        }
        // A JSON object with no keys is the only normal end of the recursion and returns
        // "pull_success".
        if (len == 0) {
            return "pull_success";
        }

        globalTxnJson = buildIndividualTxnMap(maxIndTxns);

        if (globalTxnJson.contains("client_error")) {
            return globalTxnJson;
        }

        // downloadTotal is the number of ids seen in all rounds so far, and downloadedCount is how
        // many of them are Done. Example: 40 ids in round one show 0 of 40 before the pull, and 40
        // are counted after it. 25 new ids in round two show 40 of 65, then 65. An id listed again
        // keeps one entry but goes back to Pending.
        if (individualStatus != null && individualStatus.size() > 0) {
            downloadTotal = individualStatus.size();
            downloadedCount = Collections.frequency(new ArrayList<>(individualStatus.values()), "Done");
            saveSyncStatus(String.valueOf(downloadTotal), 3);
        }
        postProgress(context.getString(R.string.download_in_progress, String.valueOf(downloadedCount),
                String.valueOf(downloadTotal)));

        String res = pullIncrementalData(globalTxnJson, subcenter, userId, firstTimeSync);
        if (!res.contains("server_error") && !res.contains("client_error")) {
            downloadedCount = Collections.frequency(new ArrayList<>(individualStatus.values()), "Done");
            saveSyncStatus(String.valueOf(downloadedCount), 4);
            res = pullAllData(subcenter, userId, firstTimeSync);
            if (!res.contains("server_error") && !res.contains("client_error")) {
                return "pull_success";
            }
        }

        return res;
    }

    /**
     * Downloads whole tables. An empty tblName selects the v2 endpoint, whose answer
     * insertPulledTables applies to the local full-refresh tables. A name such as "sync_last" is
     * sent as tblName to the v1 endpoint. On 200 the marker from handlePullResponse becomes both
     * lastMessage and the result. Other codes map as in pullIncrementalData.
     */
    public String pullCompleteData(String tblName, String subcenter, String userId, boolean firstTimeSync) {

        if (unauthorizedCount >= 3) {
            lastMessage = "Unauthorized Exception. Call Administrator";
            return "server_error" + lastMessage;
        }
        InactivityTimer.timer.cancel();
        try {
            String complete = null;
            String url;
            String[] authorization = ScreeningUtils.buildAuthHeader(userId).split("@");

            String auth = authorization[0];
            String date = authorization[1];

            OkHttpClient httpclient = buildHttpClient();

            if (tblName.isEmpty()) {
                url = serverUrl
                        + "/tab-cphc/invokeGetServiceWithParamAndHeader/com_lc_pub_cphmdatasyncservice_v2_pullCompleteData?user="
                        + userId + "&vNo=69"
                        + "&syncIdentifier="
                        + URLEncoder.encode(syncIdentifier, "UTF-8")
                        + "&devUniqueId=" + deviceId + "&subCenterId="
                        + subcenter + "&firstTimeSync=" + firstTimeSync;

            } else {
                url = serverUrl
                        + "/tab-cphc/invokeGetServiceWithParamAndHeader/com_lc_pub_cphmdatasyncservice_v1_pullCompleteData?user="
                        + userId + "&vNo=69"
                        + "&syncIdentifier="
                        + URLEncoder.encode(syncIdentifier, "UTF-8")
                        + "&devUniqueId=" + deviceId + "&subCenterId="
                        + subcenter + "&firstTimeSync=" + firstTimeSync
                        + "&tblName=" + tblName;
            }
            Request request = new Request.Builder()
                    .get().url(url)
                    .addHeader("Authorization", auth)
                    .addHeader("Date", date)
                    .addHeader("Host", "sync-service")
                    .addHeader("syncToken", SessionPrefs.getCachedKey())
                    .addHeader("Content-type", "application/json").build();
            Response response = httpclient.newCall(request).execute();
            // Only a 200 body goes through handlePullResponse; for any other code the decompressed
            // raw body is kept for the checks below.
            complete = response.code() == 200 ? handlePullResponse(response, tblName)
                    : decompressGzip(response).body().string();
            if (response.code() == 200) {
                lastMessage = complete;
                return complete;
            } else if (response.code() == 417) {
                lastMessage = "Sync is blocked. There is an incomplete or in progress sync by another anm";
                return "server_error Sync is blocked. There is an incomplete or in progress sync by another anm";
            } else if (response.code() == 406) {
                String errormsg = parseError(complete);

                if (errormsg
                        .contains("Enforced first time sync on the user, Clear the tablet and register again"))
                    lastMessage = context
                            .getString(R.string.txt_multiple_mode_change_leading_message)
                            + " "
                            + userId
                            + " "
                            + context
                            .getString(R.string.txt_multiple_mode_change_trailing_message);
                else
                    lastMessage = context
                            .getString(R.string.txt_sync_blocked)
                            + " 3.4 "
                            + context
                            .getString(R.string.txt_please_update);

                return "server_error" + lastMessage;
            } else if (response.code() == 423) {
                lastMessage = "User is in sync block list";
                return "server_error User is in sync block list";
            } else if (response.code() == 401) {
                if (complete.contains("valid date"))
                    lastMessage = context
                            .getString(R.string.please_reset_device_time_to_current_time);
                else
                    lastMessage = complete;
                return "server_error";
            } else if (response.code() == 510) {
                String key = generateSyncToken(userId);
                if (!key.contains("error")) {
                    unauthorizedCount++;
                    return pullCompleteData(tblName, subcenter, userId, firstTimeSync);
                } else {
                    lastMessage = complete;
                    return "server_error";
                }
            } else {
                lastMessage = context
                        .getString(R.string.default_server_error)
                        + "\n(Error Code " + response.code() + ")";
                return "server_error";
            }
        } catch (Exception e) {
            if (e.getMessage() != null
                    && e.getMessage().contains("failed to connect")) {
                lastMessage = context
                        .getString(R.string.network_fluctuation);
            } else
                lastMessage = e.getMessage();
            return "server_error";
        }

    }

    /**
     * Asks the server for its highest global transaction number of a table for this user and
     * subcenter; pushIndividualTxns keeps the body as serverMaxTxn. Failures go to errorMessage,
     * and a 200 body is stored there too even when the call succeeds. In this call the
     * blocked-sync message is tied to code 407.
     */
    public String fetchMaxGlobalTxn(String tblName, String subcenter, String userId) {

        // Without a network connection, the no-internet text is set and no request is made.
        if (!ScreeningUtils.isNetworkAvailable(context)) {
            errorMessage = context.getResources().getString(R.string.internet_connection_not_found);
            return "server_error";

        } else {
            if (unauthorizedCount >= 3) {
                errorMessage = "Unauthorized Exception. Call Administrator";
                return "server_error";
            }

            try {
                String url = serverUrl
                        + "/tab-cphc/invokeGetServiceWithParamAndHeader/com_lc_pub_cphmdatasyncservice_v1_getMaxGlobalTxn?tblName="
                        + tblName
                        + "&subCenterId="
                        + URLEncoder.encode(subcenter, "UTF-8")
                        + "&user="
                        + userId
                        + "&versionNo=69"
                        + "&syncIdentifier="
                        + URLEncoder.encode(syncIdentifier, "UTF-8")
                        + "&devUniqueId=" + deviceId;

                String[] authorization = ScreeningUtils.buildAuthHeader(userId)
                        .split("@");

                String auth = authorization[0];
                String date = authorization[1];
                OkHttpClient httpclient = buildHttpClient();
                Request request = new Request.Builder().url(url)
                        .get()
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Date", date).addHeader("Authorization", auth)
                        .addHeader("syncToken", SessionPrefs.getCachedKey())
                        .addHeader("Host", "sync-service").build();

                Response response = httpclient.newCall(request)
                        .execute();
                String jsonData = response.body().string();
                if (response.code() == 200) {
                    errorMessage = jsonData;
                    if (jsonData.contains("FAILED")) {
                        return "server_error";
                    } else {
                        return jsonData;
                    }
                } else if (response.code() == 407) {
                    errorMessage = "Sync is blocked. There is an incomplete or in progress sync by another anm";
                    return "server_error Sync is blocked. There is an incomplete or in progress sync by another anm";
                } else if (response.code() == 406) {
                    String errormsg = parseError(jsonData);
                    if (errormsg
                            .contains("Enforced first time sync on the user, Clear the tablet and register again"))
                        errorMessage = context
                                .getString(R.string.txt_multiple_mode_change_leading_message)
                                + " "
                                + userId
                                + " "
                                + context
                                .getString(R.string.txt_multiple_mode_change_trailing_message);
                    else
                        errorMessage = context
                                .getString(R.string.txt_sync_blocked)
                                + " 3.4 "
                                + context
                                .getString(R.string.txt_please_update);

                    return "server_error" + errorMessage;

                } else if (response.code() == 423) {
                    errorMessage = "User is in sync block list";
                    return "server_error User is in sync block list";
                } else if (response.code() == 401) {
                    if (jsonData.contains("valid date")) {
                        errorMessage = context
                                .getString(R.string.please_reset_device_time_to_current_time);

                    } else {
                        errorMessage = jsonData;
                    }
                    return "server_error";

                } else if (response.code() == 510) {
                    String key = generateSyncToken(userId);

                    if (!key.contains("error")) {
                        unauthorizedCount++;
                        return fetchMaxGlobalTxn(tblName, subcenter, userId);
                    } else
                        return "server_error";
                } else {
                    errorMessage = context
                            .getString(R.string.default_server_error)
                            + "\n(Error Code " + response.code() + ")";
                    return "server_error";
                }
            } catch (Exception e) {
                if (e.getMessage() != null
                        && e.getMessage().contains("failed to connect")) {
                    errorMessage = context
                            .getString(R.string.network_fluctuation);
                } else
                    errorMessage = e.getMessage();
                return "server_error";
            }

        }
    }

    /**
     * Posts one upload payload. A 200 body without FAILED is returned as it is, and
     * pushIndividualTxns only checks it for "server_error". Other codes set errorMessage and
     * return a "server_error" string. After a 510 whose token renewal fails, the raw body is
     * returned.
     */
    public String pushIndividualData(String data, String subcenter, String userId) {

        if (unauthorizedCount >= 3) {
            errorMessage = "Unauthorized Exception. Call Administrator";
            return "server_error";
        }
        InactivityTimer.timer.cancel();
        try {
            String maxTxn = null;
            String[] authorization = ScreeningUtils.buildAuthHeader(userId).split("@");

            String auth = authorization[0];
            String date = authorization[1];
            OkHttpClient httpclient = buildHttpClient();
            String url = serverUrl
                    + "/tab-cphc/invokePostServiceWithHeaderAndParams/com_lc_pub_cphmdatasyncservice_v1_pushDataIndividualWise?subCenterId="
                    + URLEncoder.encode(subcenter, "UTF-8")
                    + "&user=" + userId
                    + "&versionNo=69"
                    + "&syncIdentifier=" + URLEncoder.encode(syncIdentifier, "UTF-8")
                    + "&devUniqueId=" + deviceId;
            Request.Builder request = new Request.Builder();

            RequestBody formBody = RequestBody
                    .create(jsonMediaType, data);

            request.url(url).post(formBody).addHeader("txnUser", userId)
                    .addHeader("Content-Type", "application/json").addHeader("Date", date)
                    .addHeader("Authorization", auth)
                    .addHeader("syncToken", SessionPrefs.getCachedKey())
                    .addHeader("Host", "sync-service");


            RequestBody.create(jsonMediaType, String.valueOf(request));
            Response response = httpclient.newCall(request.build()).execute();
            maxTxn = decompressGzip(response).body().string();
            if (response.code() == 200) {
                if (maxTxn.contains("FAILED")) {
                    errorMessage = maxTxn;
                    return "server_error";
                }
            } else if (response.code() == 417) {
                errorMessage = "Sync is blocked. There is an incomplete or in progress sync by another anm";
                return "server_error Sync is blocked. There is an incomplete or in progress sync by another anm";
            } else if (response.code() == 406) {
                String errormsg = parseError(maxTxn);
                if (errormsg
                        .contains("Enforced first time sync on the user, Clear the tablet and register again"))
                    errorMessage = context
                            .getString(R.string.txt_multiple_mode_change_leading_message)
                            + " "
                            + userId
                            + " "
                            + context
                            .getString(R.string.txt_multiple_mode_change_trailing_message);

                else
                    errorMessage = context
                            .getString(R.string.txt_sync_blocked)
                            + " 3.4 "
                            + context
                            .getString(R.string.txt_please_update);

                return "server_error" + errorMessage;
            } else if (response.code() == 423) {
                errorMessage = "User is in sync block list";
                return "server_error User is in sync block list";
            } else if (response.code() == 401) {
                if (maxTxn.contains("valid date")) {
                    errorMessage = context
                            .getString(R.string.please_reset_device_time_to_current_time);
                } else {
                    errorMessage = maxTxn;
                }
                return "server_error";
            } else if (response.code() == 510) {
                String key = generateSyncToken(userId);

                if (!key.contains("error")) {
                    unauthorizedCount++;
                    return pushIndividualData(data, subcenter, userId);
                } else
                    return maxTxn;
            } else {
                errorMessage = context
                        .getString(R.string.default_server_error)
                        + "\n(Error Code " + response.code() + ")";
                return "server_error";
            }
            return maxTxn;

        } catch (Exception e) {
            if (e.getMessage() != null
                    && e.getMessage().contains("failed to connect")) {
                errorMessage = context
                        .getString(R.string.network_fluctuation);
            } else
                errorMessage = e.getMessage();

            return "server_error";
        }

    }


    /**
     * Runs one upload round. It fetches the server's global maximum, picks the individuals changed
     * locally since then, asks the server for its last txn number per individual, builds the
     * payload from newer local rows and pushes it. "server_success:" marks a finished upload,
     * including when there was nothing to send. After a cut round the method calls itself, which
     * fetches the maximum and the id list again.
     */
    public String pushIndividualTxns(String subCenter, String userId) {
        serverMaxTxn = fetchMaxGlobalTxn("individual_txn_mgmt", subCenter, userId);
        // Every failure of fetchMaxGlobalTxn, whether the sync is blocked or not, is returned
        // unchanged to startUploadSync.
        if (serverMaxTxn.contains("server_error")) {
            if (serverMaxTxn.contains("block")) {
                return serverMaxTxn;
            }
            return serverMaxTxn;
        } else {
            String data = null;
            JSONObject jsonIndRoot = new JSONObject();
            // Ids come back ordered by their largest global_txn_num, so the individuals with the
            // lowest numbers go first when a round is cut at the record limit.
            individualIds = queryUpdatedIndividualIds(userId, subCenter,
                    "individual_txn_mgmt", serverMaxTxn);

            // Totals are reset only in a round that does not follow a cut, so later rounds keep
            // showing progress against the first round's count.
            if (moreData != 1) {
                uploadTotal = individualIds.length();
                saveSyncStatus(String.valueOf(uploadTotal), 1);
            }

            // With no changed individuals the upload is complete, and "server_success:" is both
            // stored and returned.
            if (individualIds.length() == 0) {
                errorMessage = "server_success:";
                return errorMessage;
            }

            postProgress(context.getString(R.string.upload_in_progress, String.valueOf(uploadedCount),
                    String.valueOf(uploadTotal)));

            try {
                jsonIndRoot.put(userId, individualIds);
            } catch (JSONException e1) {
                errorMessage = e1.getMessage();
                return "client_error";
            }

            // The request body is {userId: [ids]}. The answer has to carry IND_TXN_INFO with one
            // entry per id under the same user key, which buildIndividualPayload verifies.
            String maxTxn = getMaxIndividualTxn(jsonIndRoot, userId, subCenter);
            if (maxTxn.contains("client_error")
                    || maxTxn.contains("server_error")) {
                return maxTxn;
            }
            try {
                jsonIndRoot = new JSONObject();
                if (moreData != 1) {
                    // fetchTabletTxnJson reports failure as "client_error", which is caught here
                    // before it would reach the JSONArray parser.
                    String tabletTxnJson = fetchTabletTxnJson(userId);
                    if (tabletTxnJson.equalsIgnoreCase("client_error"))
                        return "client_error";
                    jsonIndRoot.put(
                            "tablet_txn_mgmt",
                            new JSONArray(tabletTxnJson));
                }

                // The final body is {"tablet_txn_mgmt": [...], "INDIVIDUALS": [{"DATA":
                // [{"TABLE_RECORDS": [...], "TABLE_NAME": ...}], "INDIVIDUAL_ID": ...}]}, and the
                // first key is present in the first round only. A mismatch between the server's
                // list and individualIds yields "client_error".
                data = buildIndividualPayload(new JSONObject(maxTxn)
                                .getJSONObject("IND_TXN_INFO").getJSONArray(
                                        userId), userId,
                        subCenter);
                if (data.equalsIgnoreCase("client_error"))
                    return data;
                jsonIndRoot.put("INDIVIDUALS", new JSONArray(data));


            } catch (Exception e) {
                errorMessage = e.getMessage();
                return "client_error";
            }

            String pushResult = pushIndividualData(jsonIndRoot.toString(), subCenter, userId);
            if (pushResult.contains("server_error")) {
                return pushResult;
            }
            // uploadedCount already includes this round's individuals, which were counted while
            // the payload was built.
            saveSyncStatus(String.valueOf(uploadedCount), 2);
            errorMessage = "server_success:";
            // the payload was cut at the record limit, push the remaining individuals
            if (moreData == 1) {
                return pushIndividualTxns(subCenter, userId);
            }
            return "server_success:";
        }
    }

    /**
     * Registers the stored "fcm_token" with the messaging service for this user and returns the
     * body, which runDownloadSync reads as a JSON array of channel names. The state id of
     * ScreeningUtils.getDistrict is sent as the stateCode header. A 401 or 417 body that mentions
     * "valid date" returns "Invalid Device time" with no error prefix. 510 and certificate
     * failures retry recursively under the same counters.
     */
    public String pushFcmToken(String userId) {
        this.userId = userId;
        if (certMismatchCount >= 3) {
            logSyncError("Certificate Mismatch. Call Administrator");
            return "server_error";
        }

        if (unauthorizedCount >= 3) {
            logSyncError("Unauthorized Exception. Call Administrator");
            return "server_error";
        }

        try {
            String token = SessionPrefs.getStringPreference("fcm_token");

            JSONObject json = new JSONObject();
            json.put("token", token);

            String[] resetAuthorization = ScreeningUtils.buildAuthHeader(this.userId)
                    .split("@");
            String resetAuth = resetAuthorization[0];
            String resetDate = resetAuthorization[1];

            OkHttpClient httpclient = buildHttpClient();

            Request.Builder request;
            String url = serviceUrl
                    + "/tab-cphc/invokePostServiceWithParamAndHeader/com_lc_pub_cphcmessagingservice_v1_pushtoken";

            request = new Request.Builder();
            RequestBody formBody = RequestBody
                    .create(jsonMediaType, String.valueOf(json));
            request.url(url).post(formBody)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("txnUser", this.userId).addHeader("Date", resetDate)
                    .addHeader("Authorization", resetAuth)
                    .addHeader("syncToken", SessionPrefs.getCachedKey())
                    .addHeader("Host", "sync-service")
                    .addHeader("stateCode", String.valueOf(ScreeningUtils.getDistrict()
                            .getStateId().getId()));

            Response response = httpclient.newCall(request.build()).execute();
            String jsonData = response.body().string();

            if (response.code() == 401 || response.code() == 417) {
                if (jsonData.contains("valid date")) {
                    logSyncError(jsonData);
                    return "Invalid Device time";
                } else {
                    logSyncError(jsonData);
                    return "server_error" + jsonData;
                }
            } else if (response.code() == 510) {
                String key = generateSyncToken(this.userId);

                if (!key.contains("error")) {
                    unauthorizedCount++;
                    return pushFcmToken(this.userId);
                } else {
                    return jsonData;
                }
            } else if (response.code() == 200) {
                if (jsonData.contains("FAILED")) {
                    logSyncError(jsonData);
                    return "server_error" + jsonData;
                } else {
                    return jsonData;

                }

            } else {
                logSyncError(jsonData);
                return "server_error"
                        + context
                        .getString(R.string.default_server_error)
                        + "\n(Error Code " + response.code() + ")";
            }
        } catch (Exception e) {
            if (!e.toString().contains("No peer certificate")
                    && !e.toString().contains("SSLPeerUnverifiedException")
                    && !e.toString().contains("SSLHandshakeException")) {
                logSyncError(e.getMessage());
                if (e.getMessage() != null
                        && e.getMessage().contains("failed to connect")) {
                    return "server_error" + context
                            .getString(R.string.network_fluctuation);
                } else {
                    return "server_error" + e.getMessage();
                }
            }

            MainActivity.getInstance2().setCampMode(true);
            ++certMismatchCount;

            return pushFcmToken(this.userId);
        }

    }

    /**
     * Verifies the device-registration OTP. The user is taken from the JSON member "userName" and
     * kept in userId, which the retries reuse. It returns the body on success, bare "server_error"
     * for a FAILED body, and "Invalid Device time" for a rejected clock.
     */
    public String verifyOtpDeviceReg(JSONObject json) {
        userId = json.optString("userName");

        if (certMismatchCount >= 3) {
            logSyncError("Certificate Mismatch. Call Administrator");
            return "server_error";
        }
        if (unauthorizedCount >= 3) {
            logSyncError("Unauthorized Exception. Call Administrator");
            return "server_error";
        }
        try {

            String[] resetAuthorization = ScreeningUtils.buildAuthHeader(userId)
                    .split("@");
            String resetAuth = resetAuthorization[0];
            String resetDate = resetAuthorization[1];

            OkHttpClient httpclient = buildHttpClient();
            Request.Builder request;
            String url = serviceUrl
                    + "/tab-cphc/invokePostServiceWithHeaderAndParams/com_emc_lc_pub_cphmpasswordmgmt_v1_verifyOTP_DeviceReg";

            request = new Request.Builder();
            RequestBody formBody = RequestBody
                    .create(jsonMediaType, String.valueOf(json));
            request.url(url).post(formBody)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Date", resetDate).addHeader("Authorization", resetAuth)
                    .addHeader("syncToken", SessionPrefs.getCachedKey())
                    .addHeader("Host", "sync-service");

            Response response = httpclient.newCall(request.build()).execute();
            String jsonData = response.body().string();


            if (response.code() == 401 || response.code() == 417) {
                if (jsonData.contains("valid date")) {
                    logSyncError(jsonData);
                    return "Invalid Device time";
                } else {
                    logSyncError(jsonData);
                    return "server_error" + jsonData;
                }
            } else if (response.code() == 510) {
                String key = generateSyncToken(userId);
                if (!key.contains("error")) {
                    unauthorizedCount++;
                    return verifyOtpDeviceReg(json);
                } else {
                    return jsonData;
                }

            } else if (response.code() == 200) {
                if (jsonData.contains("FAILED")) {
                    logSyncError(jsonData);
                    return "server_error";
                } else {
                    return jsonData;

                }

            } else {
                logSyncError(jsonData);
                return "server_error"
                        + context
                        .getString(R.string.default_server_error)
                        + "\n(Error Code " + response.code() + ")";
            }
        } catch (Exception e) {
            if (!e.toString().contains("No peer certificate")
                    && !e.toString().contains("SSLPeerUnverifiedException")
                    && !e.toString().contains("SSLHandshakeException")) {
                logSyncError(e.getMessage());
                if (e.getMessage() != null
                        && e.getMessage().contains("failed to connect")) {
                    return "server_error" + context
                            .getString(R.string.network_fluctuation);
                } else {
                    return "server_error" + e.getMessage();
                }
            }

            MainActivity.getInstance2().setCampMode(true);
            ++certMismatchCount;
            return verifyOtpDeviceReg(json);
        }
    }

    /**
     * Ends a sync by comparing the user's first local tablet_txn_mgmt row with serverMaxTxn. A
     * local number below the server's fails the sync and sets "defaultTxnError". Nothing in this
     * class clears that preference, so every later call fails with the same recovery message.
     * Success records lastSyncSuccessTime and runs PostSyncTasks.
     */
    public void verifyTxnNumbers(String usrName) {
        String message = null;
        boolean isSyncFailed = true;
        // These flags and the sync time are written before the check, so they change even when the
        // check fails.
        SessionPrefs.setBooleanPreference("ftsSyncStatus", true);
        SessionPrefs.setBooleanPreference("isFirstTimeRegn", false);
        SessionPrefs.setStringPreference("lastSyncTime", String.valueOf(System.currentTimeMillis()));
        List<tablet_txn_mgmt> txnList = null;
        try {
            txnList = txnMgmtDao.query(txnMgmtDao.queryBuilder().where()
                    .eq("txn_user_id", usrName)
                    .prepare());
        } catch (java.sql.SQLException e) {
            message = e.getMessage();
        }

        if (SessionPrefs.getBooleanPreference("defaultTxnError")) {
            finishSync(true, "Possible transaction number mismatch or data loss." +
                    "To fix this, click on Data Recovery below. " +
                    "\nPlease contact TSU team for additional support.\n" +
                    "\nClient: " + txnList.get(0).getGlobalTxnNum() + "\nServer: " + serverMaxTxn);
        } else {
            // Failure needs all three: at least one row, a non-empty serverMaxTxn, and a local
            // number below it. Example: local 120 against "130" fails, local 130 against "130"
            // passes, and no rows or no server value pass as well. The message below can call
            // get(0) because failure implies a row exists. A serverMaxTxn that is not an integer
            // makes parseInt throw.
            if (!(txnList != null && txnList.size() > 0 &&
                    (serverMaxTxn != null && !serverMaxTxn.isEmpty()) &&
                    txnList.get(0).getGlobalTxnNum() < Integer.parseInt(serverMaxTxn))) {
                isSyncFailed = false;
            }
            if (isSyncFailed) {
                message = "Possible transaction number mismatch or data loss." +
                        "To fix this, click on Data Recovery below. " +
                        "\nPlease contact TSU team for additional support.\n" +
                        "\nClient: " + txnList.get(0).getGlobalTxnNum() + "\nServer: " + serverMaxTxn;
                SessionPrefs.setBooleanPreference("defaultTxnError", true);
                finishSync(true, message);
            } else {
                finishSync(false, "");
                SessionPrefs.setStringPreference("lastSyncSuccessTime", String.valueOf(System.currentTimeMillis()));
                PostSyncTasks.run();
            }
        }
    }

    /**
     * Posts a recovery log entry to the device-recovery service. The request and the mapping of
     * answers match makeEligible, at a different path.
     */
    public String logRecovery(String Jdata, String subcenter, String userId) {

        if (certMismatchCount >= 3) {
            return "server_errorCertificate Mismatch. Call Administrator";
        }

        try {
            String[] recoveryEligibility = ScreeningUtils.buildAuthHeader(userId)
                    .split("@");
            String recoveryEligibilityAuth = recoveryEligibility[0];
            String recoveryEligibilityDate = recoveryEligibility[1];
            OkHttpClient httpclient = buildHttpClient();

            String url = serverUrl
                    + "/tab-cphc/devicerecovery/v1/log/recovery";
            Request.Builder request;
            request = new Request.Builder();
            RequestBody formBody = RequestBody
                    .create(jsonMediaType, Jdata);
            request.url(url).post(formBody).addHeader("txnUser", userId)
                    .addHeader("stateCode", subcenter).addHeader("Content-Type", "application/json")
                    .addHeader("Accept-Encoding", "gzip")
                    .addHeader("Date", recoveryEligibilityDate)
                    .addHeader("Authorization", recoveryEligibilityAuth);

            Response response = httpclient.newCall(request.build()).execute();
            response = decompressGzip(response);

            String jsonData = response.body().string();
            if (response.code() == 200) {

                if (jsonData.contains("FAILED")) {
                    return "server_error" + jsonData;
                } else
                    return jsonData;
            } else if (response.code() == 417) {
                return "server_error Sync is blocked. There is an incomplete or in progress sync by another anm";
            } else if (response.code() == 406) {
                String errormsg = parseError(jsonData);
                if (errormsg
                        .contains("Enforced first time sync on the user, Clear the tablet and register again"))
                    return "server_error"
                            + context
                            .getString(R.string.txt_multiple_mode_change_leading_message)
                            + " "
                            + userId
                            + " "
                            + context
                            .getString(R.string.txt_multiple_mode_change_trailing_message);
                else
                    return "server_error"
                            + context.getString(R.string.txt_sync_blocked)
                            + " 3.4 "
                            + context
                            .getString(R.string.txt_please_update);
            } else if (response.code() == 423) {
                return "server_error User is in sync block list";
            } else if (response.code() == 401) {

                return "server_error" + jsonData;
            } else
                return "server_error"
                        + context
                        .getString(R.string.default_server_error)
                        + "\n(Error Code " + response.code() + ")";
        } catch (Exception e) {
            if (!e.toString().contains("No peer certificate")
                    && !e.toString().contains("SSLPeerUnverifiedException")
                    && !e.toString().contains("SSLHandshakeException"))
                return "server_error" + e.getMessage();
            else {
                MainActivity.getInstance2().setCampMode(true);
                ++certMismatchCount;

                return logRecovery(Jdata, subcenter, userId);
            }
        }
    }

    /**
     * Verifies an OTP for the given user and returns the body on success. A 401 is handled in
     * three ways: a wrong device time, an HMAC rejection that removes "userPin" and returns
     * "cert_error", or any other text as "server_error" plus the body. The progress text is shown
     * before the request is sent.
     */
    public String verifyOtp(JSONObject json, String userId) {
        if (certMismatchCount >= 3) {
            logSyncError("Certificate Mismatch. Call Administrator");
            return "server_error";
        }

        postProgress(context
                .getString(R.string.login_verify_otp));
        try {

            String[] resetAuthorization = ScreeningUtils.buildAuthHeader(userId)
                    .split("@");
            String resetAuth = resetAuthorization[0];
            String resetDate = resetAuthorization[1];

            OkHttpClient httpclient = buildHttpClient();

            Request.Builder request;
            String url = serviceUrl
                    + "/tab-cphc/invokePostServiceWithHeaderAndParams/com_emc_lc_pub_cphmpasswordmgmt_v1_verifyOTP";

            request = new Request.Builder();
            RequestBody formBody = RequestBody
                    .create(jsonMediaType, String.valueOf(json));
            request.url(url).post(formBody)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Date", resetDate).addHeader("Authorization", resetAuth)
                    .addHeader("syncToken", SessionPrefs.getCachedKey())
                    .addHeader("Host", "sync-service");

            Response response = httpclient.newCall(request.build()).execute();
            String jsonData = response.body().string();

            if (response.code() == 401) {
                if (jsonData.contains("valid date")) {
                    logSyncError(jsonData);
                    return "Invalid Device time";
                } else if (jsonData.contains("HMAC signature cannot be verified")
                        || jsonData.contains("HMAC signature does not match")) {
                    SessionPrefs.removePreference("userPin");
                    return "cert_error";
                } else {
                    logSyncError(jsonData);
                    return "server_error" + jsonData;
                }
            } else if (response.code() == 510) {
                String key = generateSyncToken(this.userId);

                if (!key.contains("error")) {
                    unauthorizedCount++;
                    return verifyOtp(json, userId);
                } else {
                    return jsonData;
                }
            } else if (response.code() == 200) {
                if (jsonData.contains("FAILED")) {
                    logSyncError(jsonData);
                    return "server_error" + jsonData;
                } else {
                    return jsonData;

                }
            } else {
                logSyncError(jsonData);
                return "server_error"
                        + context
                        .getString(R.string.default_server_error)
                        + "\n(Error Code " + response.code() + ")";
            }
        } catch (Exception e) {
            if (!e.toString().contains("No peer certificate")
                    && !e.toString().contains("SSLPeerUnverifiedException")
                    && !e.toString().contains("SSLHandshakeException")) {
                logSyncError(e.getMessage());
                if (e.getMessage() != null
                        && e.getMessage().contains("failed to connect")) {
                    return "server_error" + context
                            .getString(R.string.network_fluctuation);
                } else {
                    return "server_error" + e.getMessage();
                }
            }

            MainActivity.getInstance2().setCampMode(true);
            ++certMismatchCount;

            return verifyOtp(json, userId);
        }

    }


    // column keys carry the SQLite column type after "|"
    public JSONArray cursorToJson(Cursor cursor) throws JSONException {
        // Each row becomes an object keyed name|type, using the Cursor field type codes. Code 4
        // (blob) is written as Base64 with suffix -4, 1 (integer) is read through getInt, and 0
        // (null) becomes JSON null with suffix 3. Any other code (float 2, string 3) is written as
        // text with its own code. Example: id 7, name "A" and a null note give
        // {"id|1":7,"name|3":"A","note|3":null}. A null cursor gives an empty array.
        JSONArray resultSet = new JSONArray();
        int totalColumn;
        if (cursor != null) {
            totalColumn = cursor.getColumnNames().length;
            if (cursor.moveToFirst()) {
                while (true) {
                    JSONObject rowObject = new JSONObject();
                    for (int i = 0; i < totalColumn; i++) {
                        if (cursor.getType(i) == 4)
                            rowObject.put(cursor.getColumnName(i) + "|"
                                    + (-4), Base64.encodeToString(cursor.getBlob(i), Base64.DEFAULT));
                        else if (cursor.getType(i) == 1)
                            rowObject.put(cursor.getColumnName(i) + "|"
                                            + cursor.getType(i),
                                    cursor.getInt(i));
                        else if (cursor.getType(i) == 0)
                            rowObject.put(cursor.getColumnName(i) + "|"
                                    + 3, JSONObject.NULL);
                        else
                            rowObject.put(cursor.getColumnName(i) + "|"
                                            + cursor.getType(i),
                                    cursor.getString(i));
                    }
                    resultSet.put(rowObject);
                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
            }
            cursor.close();
        }

        return resultSet;
    }


    /**
     * Uses the same row format as cursorToJson, with two differences. Every row read adds 1 to the
     * recordCount field, which buildIndividualPayload compares with its 1000 limit. An empty
     * string is put as Java null, which org.json's put treats as removing the key, so empty text
     * columns are left out of the record.
     */
    public JSONArray cursorToJsonLimited(Cursor cursor, int limit) throws JSONException {

        JSONArray resultSet = new JSONArray();
        int totalColumn;
        if (cursor != null) {
            totalColumn = cursor.getColumnNames().length;

            if (cursor.moveToFirst()) {
                while (true) {
                    recordCount++;
                    // The limit is compared with the running recordCount, not with the rows of
                    // this cursor; the only caller passes -1, which never stops the loop.
                    if (limit != -1 && recordCount > limit)
                        break;

                    JSONObject rowObject = new JSONObject();
                    for (int i = 0; i < totalColumn; i++) {
                        if (cursor.getType(i) == 4)
                            rowObject.put(cursor.getColumnName(i) + "|"
                                            + (-4),
                                    Base64.encodeToString(cursor.getBlob(i), Base64.DEFAULT));
                        else if (cursor.getType(i) == 1)
                            rowObject.put(cursor.getColumnName(i) + "|"
                                            + cursor.getType(i),
                                    cursor.getInt(i));
                        else if (cursor.getType(i) == 0)
                            rowObject.put(cursor.getColumnName(i) + "|"
                                    + 3, JSONObject.NULL);
                        else
                            rowObject.put(cursor.getColumnName(i)
                                            + "|"
                                            + cursor.getType(i),
                                    cursor.getString(i).isEmpty() ? null : cursor.getString(i));
                    }
                    resultSet.put(rowObject);
                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
            }
            cursor.close();

        }

        return resultSet;
    }

    /**
     * Writes plain column names without a type suffix, blob columns as Base64, and every other
     * non-null value through getString, so numbers arrive as text. A column that cannot be put is
     * logged through ErrorLogger and left out, and the rest of the row is kept.
     */
    public JSONArray cursorToJsonNoLimit(Cursor cursor) {
        JSONArray resultSet = new JSONArray();
        int totalColumn;
        if (cursor != null) {
            totalColumn = cursor.getColumnNames().length;
            if (cursor.moveToFirst()) {
                while (true) {
                    JSONObject rowObject = new JSONObject();
                    for (int i = 0; i < totalColumn; i++) {
                        try {
                            if (cursor.getType(i) == 4)
                                rowObject.put(cursor.getColumnName(i), Base64.encodeToString(cursor.getBlob(i), Base64.DEFAULT));
                            else if (cursor.getType(i) == 0)
                                rowObject.put(cursor.getColumnName(i), JSONObject.NULL);
                            else
                                rowObject.put(cursor.getColumnName(i), cursor.getString(i));
                        } catch (JSONException e) {
                            new ErrorLogger("JSONException cursor save", e);
                        }
                    }
                    resultSet.put(rowObject);
                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
            }
            cursor.close();
        }

        return resultSet;
    }

    /**
     * Stores the records of one pullIncrementalData answer. Each element of the array holds a
     * "data" string with an optional tablet_txn_mgmt array and a required INDIVIDUALS array. Each
     * individual lists table blocks made of TABLE_NAME and TABLE_RECORDS. Parse errors propagate
     * as JSONException to checkPullResponse, which turns them into "client_error"; a failed record
     * returns its error marker at once.
     */
    public String insertPulledData(String jcleanData) throws JSONException {

        JSONArray indArray = new JSONArray(jcleanData);
        int indIndex = 0;
        String insertedRecord = "InsertOrReplaceRecord_Success";
        for (indIndex = 0; indIndex < indArray.length(); indIndex++) {

            String tablesET = indArray.getJSONObject(indIndex).getString("data");


            JSONObject jsonTablets = new JSONObject(tablesET);

            // An empty data object returns success immediately, so any later elements of the array
            // are not read.
            if (jsonTablets.length() == 0) {
                insertedRecord = "InsertOrReplaceRecord_Success";
                return insertedRecord;
            } else {

                // tablet_txn_mgmt rows are written before the individuals and outside their
                // transactions, so they stay in place even if a later individual fails.
                if (jsonTablets.has("tablet_txn_mgmt")) {
                    tablesET = jsonTablets.getString("tablet_txn_mgmt");
                    JSONArray tabArray = new JSONArray(tablesET);
                    int tabIndex = 0;

                    for (tabIndex = 0; tabIndex < tabArray.length(); tabIndex++) {
                        JSONObject jsonRecord = tabArray.getJSONObject(tabIndex);

                        JSONArray jsonColNames = jsonRecord.names();
                        JSONArray jsonColvalues = jsonRecord.toJSONArray(jsonColNames);
                        insertedRecord = insertOrReplaceRecord(
                                "tablet_txn_mgmt", jsonColNames, jsonColvalues);
                        if (insertedRecord.contains("InsertOrReplaceRecord_Error")) {
                            return insertedRecord;
                        }
                    }
                }

                tablesET = jsonTablets.getString("INDIVIDUALS");
                JSONArray individualArray = new JSONArray(tablesET);
                int indiviIndex = 0;

                // each individual is written in its own transaction
                for (indiviIndex = 0; indiviIndex < individualArray.length(); indiviIndex++) {


                    JSONObject jsonIndRecord = individualArray.getJSONObject(indiviIndex);
                    // Each individual is written in its own transaction. The rows of all of that
                    // individual's tables commit together or not at all, and insertOrReplaceRecord
                    // nests its own transaction inside this one. Every way out ends it.

                    String individualId = jsonIndRecord.getString("INDIVIDUAL_ID");
                    String individualData = jsonIndRecord.getString("DATA");
                    boolean userRelatedTbl = false;
                    database.beginTransaction();
                    try {

                    JSONArray tblsArray = new JSONArray(individualData);
                    // orderTablesByName sets the write order of this individual's tables to the
                    // order of SYNC_TABLE_LIST.
                    tblsArray = orderTablesByName(tblsArray);
                    int tblsIndex = 0;
                    String tabName;
                    for (tblsIndex = 0; tblsIndex < tblsArray.length(); tblsIndex++) {
                        tablesET = tblsArray.getString(tblsIndex);

                        JSONObject jsonTabRecords = new JSONObject(tablesET);
                        tabName = jsonTabRecords.getString("TABLE_NAME");
                        tablesET = jsonTabRecords.getString("TABLE_RECORDS");
                        JSONArray tableRecordsArray = new JSONArray(tablesET);

                        int recIndex = 0;
                        for (recIndex = 0; recIndex < tableRecordsArray.length(); recIndex++) {
                            JSONObject jsonRecord = tableRecordsArray.getJSONObject(recIndex);
                            JSONArray jsonColNames = jsonRecord.names();
                            JSONArray jsonColvalues = jsonRecord.toJSONArray(jsonColNames);
                            insertedRecord = insertOrReplaceRecord(tabName, jsonColNames,
                                    jsonColvalues);
                            if (insertedRecord
                                    .contains("InsertOrReplaceRecord_Error")) {
                                // The finally below rolls this individual back.
                                return insertedRecord;
                            }
                        }

                        // Only rows written to the family, individual or id_mgmt tables mark the
                        // individual for a search-index refresh. The names come from the ORMLite
                        // table configuration of those classes.
                        if (tabName.equals(DatabaseTableConfig.extractTableName(family.class))
                                || tabName.equals(DatabaseTableConfig.extractTableName(individual.class))
                                || tabName.equals(DatabaseTableConfig.extractTableName(id_mgmt.class))) {
                            userRelatedTbl = true;
                        }
                    }

                    // The Done mark is set only after every table block of the individual has been
                    // written, and it is what pullAllData counts as downloaded.
                    individualStatus.put(individualId, "Done");
                    database.setTransactionSuccessful();
                    } finally {
                        database.endTransaction();
                    }
                    // The index refresh runs after this individual's transaction has ended and on
                    // the UI thread. It happens only once the login sync has been done and only
                    // while a MainActivity instance exists.
                    if (this.loginSyncDone && userRelatedTbl && MainActivity.getInstance2() != null)
                        MainActivity.getInstance2().runOnUiThread(() -> showMainMessage(individualId));
                }
            }
        }
        return insertedRecord;
    }

    /**
     * Applies a full-refresh answer of the form {"tables": {name: [records]}} to the local tables
     * that SYNC_TABLE_LIST marks as active, pull-only and full refresh. Tables are taken in that
     * list's order, each in its own transaction, and names that are absent from the list are
     * ignored. Rows are upserted, so local rows missing from the answer remain, except in lc_user,
     * which is emptied first.
     */
    public String insertPulledTables(String jcleanData) throws JSONException {
        JSONObject jRoot = new JSONObject(jcleanData);
        JSONObject tblObject = new JSONObject(jRoot.getString("tables"));
        // An empty tables object counts as success only after the login sync; on a first sync it
        // is an error.
        if (tblObject.length() == 0) {
            return loginSyncDone ? "InsertOrReplaceRecord_Success"
                    : "InsertOrReplaceRecord_Error";
        }

        String tabName = null;
        JSONArray tblJsonArray = null;
        String insertedRecord = "InsertOrReplaceRecord_Success";
        boolean tableFailed = false;

        Cursor cursorMasterTables = database
                .rawQuery(
                        "select table_name from sync_table_list"
                                + " where sync_direction ='pull' "
                                + "and sync_status = 'active'"
                                + " and sync_refresh_type='full'", null);

        if (cursorMasterTables != null) {

            if (cursorMasterTables.moveToFirst()) {
                int recIndex = 0;
                JSONObject jsonObject = null;
                JSONArray jsonColNames = null;
                JSONArray jsonColvalues = null;
                SQLiteDatabase db = database;
                do {
                    try {
                        long tm1 = System.currentTimeMillis();

                        tabName = cursorMasterTables
                                .getString(cursorMasterTables
                                        .getColumnIndexOrThrow("table_name"));
                        // A transaction begins for every listed table, even one absent from the
                        // answer. The finally ends it either way, and only a table that reached
                        // setTransactionSuccessful is committed.
                        db.beginTransaction();
                        if (tblObject.has(tabName)) {
                            tblJsonArray = new JSONArray(tblObject.getString(tabName));

                            if (tblJsonArray.length() > 0) {

                                // lc_user is deleted inside the same transaction as its new rows,
                                // so a failed insert rolls the delete back as well.
                                if (tabName.equalsIgnoreCase(DatabaseTableConfig.extractTableName(lc_user.class))) {
                                    db.execSQL("DELETE FROM lc_user");
                                }

                                for (recIndex = 0; recIndex < tblJsonArray
                                        .length(); recIndex++) {
                                    jsonObject = tblJsonArray.getJSONObject(recIndex);
                                    jsonColNames = jsonObject.names();
                                    jsonColvalues = jsonObject.toJSONArray(jsonColNames);
                                    insertedRecord = insertOrReplaceRecord(tabName,
                                            jsonColNames, jsonColvalues);
                                    if (insertedRecord.contains("InsertOrReplaceRecord_Error")) {
                                        break;
                                    }
                                }
                                // The break leaves the loop through the finally without marking
                                // success. This table is rolled back, the tables before it stay
                                // committed, and the tables after it are not processed.
                                if (insertedRecord.contains("InsertOrReplaceRecord_Error")) {
                                    break;
                                } else {

                                    // Once the new lc_user rows are in, the active user is
                                    // switched, and the subcenter returned by switchActiveUser
                                    // replaces subCenterId.
                                    if (tabName.equalsIgnoreCase(DatabaseTableConfig.extractTableName(lc_user.class))) {
                                        subCenterId = ScreeningUtils.switchActiveUser(userId);
                                    }
                                    db.setTransactionSuccessful();
                                }
                            } else {
                                // An empty array is committed as a no-op, except for the state
                                // table before the login sync, which must not be empty and stops
                                // the loop with an error.
                                if (!tabName.equals(DatabaseTableConfig.extractTableName(state.class)) || loginSyncDone)
                                    db.setTransactionSuccessful();
                                else {
                                    insertedRecord = "InsertOrReplaceRecord_Error";
                                    break;
                                }
                            }
                        }
                        long tm2 = System.currentTimeMillis();
                        new StringBuilder().append("Tbl ").append(tabName);
                        String.valueOf(tm2 - tm1);
                    } catch (Exception e) {
                        // a failed table marks the result as an error, the remaining tables are still processed
                        lastMessage = e.getMessage();
                        insertedRecord = "InsertOrReplaceRecord_Error";
                        tableFailed = true;
                    } finally {

                        db.endTransaction();
                    }
                } while (cursorMasterTables.moveToNext());
            }

            cursorMasterTables.close();
        }
        // tableFailed makes sure an exception on an earlier table is not hidden by a later table's
        // success result.
        return tableFailed ? "InsertOrReplaceRecord_Error" : insertedRecord;

    }


    /**
     * Registers this device for a user. The first parameter is kept as userId and, together with
     * the subcenter, passed to KeyStoreManager.buildPublicKeyPayload to form the body. The OS SDK
     * level and the URL-encoded application id are sent as headers. Answers map to plain texts the
     * caller compares, such as "User Not Found", "Invalid Device Id" or "Invalid Device time", or
     * the body on success.
     */
    public String registerDevice(String deviceRegnError, String subcenter) {
        userId = deviceRegnError;
        String jData;
        String[] regnAuthorization = null;
        if (certMismatchCount >= 3) {
            logSyncError("Certificate Mismatch. Call Administrator");
            return "server_error Certificate Mismatch. Call Administrator";
        }

        if (unauthorizedCount >= 3) {
            logSyncError("Unauthorized Exception. Call Administrator");
            return "server_error Unauthorized Exception. Call Administrator";
        }

        postProgress(context
                .getString(R.string.login_uservarification_valid));
        try {
            regnAuthorization = ScreeningUtils.buildAuthHeader(userId)
                    .split("@");
            String regnAuth = regnAuthorization[0];
            String regnDate = regnAuthorization[1];

            jData = KeyStoreManager.getInstance()
                    .buildPublicKeyPayload(deviceRegnError, subcenter);
            JSONObject json = new JSONObject(jData);
            OkHttpClient httpclient = buildHttpClient();
            Request.Builder request;
            String url = serviceUrl
                    + "/tab-cphc/invokePostServiceWithHeaderAndParams/com_emc_lc_pub_cphmpasswordmgmt_v1_registerDevice";

            request = new Request.Builder();
            RequestBody formBody = RequestBody
                    .create(jsonMediaType, String.valueOf(json));
            request.url(url).post(formBody)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Date", regnDate).addHeader("Authorization", regnAuth)
                    .addHeader("syncToken", SessionPrefs.getCachedKey())
                    .addHeader("Host", "sync-service")
                    .addHeader("OSVersion",
                            String.valueOf(Build.VERSION.SDK_INT))
                    .addHeader("AppName",
                            URLEncoder.encode("org.daldanex.ncd.anm", "UTF-8"));
            Response response = httpclient.newCall(request.build()).execute();
            String jsonData = response.body().string();

            // "Invalid user info" is checked in the body before any status code, so it wins over
            // every code below.
            if (jsonData.contains("Invalid user info")) {
                logSyncError(jsonData);
                return "Invalid user info";
            } else if (response.code() == 401 || response.code() == 417) {

                if (jsonData.contains("valid date")) {
                    logSyncError(jsonData);
                    return "Invalid Device time";
                } else {
                    logSyncError(jsonData);
                    return "server_error" + jsonData;
                }
            } else if (response.code() == 409) {
                logSyncError(jsonData);

                // A 409 that says the user id is mapped to online mode passes the server text on;
                // any other 409 becomes "Invalid Device Id".
                if (jsonData.contains("User Id mapped to online mode")) {
                    return "server_error" + jsonData;
                } else {
                    return "Invalid Device Id";
                }

            } else if (response.code() == 510) {
                String key = generateSyncToken(deviceRegnError);

                if (!key.contains("error")) {
                    unauthorizedCount++;
                    return registerDevice(deviceRegnError, subcenter);
                } else {
                    return jsonData;
                }

            } else if (response.code() == 404) {

                logSyncError(jsonData);
                return "User Not Found";
            } else if (response.code() == 406) {

                logSyncError(jsonData);
                return "server_error Sync is blocked for the version below";
            } else if (response.code() == 200) {
                if (jsonData.contains("FAILED")) {
                    logSyncError(jsonData);
                    return "server_error" + jsonData;
                } else {
                    return jsonData;

                }

            } else {
                logSyncError(jsonData);
                return "server_error"
                        + context
                        .getString(R.string.default_server_error)
                        + "\n(Error Code " + response.code() + ")";
            }
        } catch (Exception e) {
            if (!e.toString().contains("No peer certificate")
                    && !e.toString().contains("SSLPeerUnverifiedException")
                    && !e.toString().contains("SSLHandshakeException")) {
                new StringBuilder().append(logTag).append("-Error");
                e.getMessage();
                logSyncError(e.getMessage());

                if (e.getMessage() != null
                        && e.getMessage().contains("failed to connect")) {
                    return "server_error" + context
                            .getString(R.string.network_fluctuation);
                } else {
                    return "server_error" + e.getMessage();
                }
            }

            MainActivity.getInstance2().setCampMode(true);
            ++certMismatchCount;
            return registerDevice(deviceRegnError, subcenter);
        }
    }

    /**
     * Runs the download half of a sync as a chain in which each pull runs only if the one before
     * it returned exactly "pull_success". The chain is the full-refresh pull, the incremental
     * pullAllData loop and the "sync_last" pull, with a one-time FCM registration after the first.
     * Any error marker ends the run through finishSync with lastMessage. Otherwise the sync flags
     * are set and a transaction-number check decides the outcome.
     */
    public void runDownloadSync(String user, String subcenterId, String checkSum, boolean isTraining) {

        moreData = 0;
        SessionPrefs.setBooleanPreference("syncStatus", false);
        SessionPrefs.setStringPreference("lastSyncTime", String.valueOf(System.currentTimeMillis()));
        boolean isSyncFailed = true;
        String message = null;

        boolean firsttime;
        // firsttime is false only when the login sync was already done, as read at construction,
        // and this is not a training run. It is sent as firstTimeSync on every pull of this run.
        if (loginSyncDone && !isTraining) {
            firsttime = false;
        } else {
            firsttime = true;
        }
        syncIdentifier = checkSum;
        String insertedData;
        userId = user;
        this.subCenterId = subcenterId;
        downloadTotal = 0;
        downloadedCount = 0;

        postProgress(context.getString(R.string.downloading_data));

        insertedData = pullCompleteData("", this.subCenterId, userId, firsttime);

        // The status map is emptied after the full pull, so the progress counts cover only the
        // individuals of the incremental rounds.
        individualStatus.clear();

        // Only an exact "pull_success" continues the chain. The no-new-data marker "pull_success:"
        // ends the pulls here, and because it carries no error marker the run still counts as
        // successful.
        if (insertedData.equalsIgnoreCase("pull_success")) {

            // FCM registration happens once, guarded by the "fcm_registration" preference. After a
            // token push without "server_error" the preference is set, and the returned array of
            // channel names is subscribed through MainActivity when it exists. A body that is not
            // a JSON array is ignored.
            if (!SessionPrefs.getBooleanPreference("fcm_registration")) {
                String data = pushFcmToken(userId);
                if (!data.contains("server_error")) {

                    SessionPrefs.setBooleanPreference("fcm_registration", true);

                    try {
                        JSONArray chNameArr = new JSONArray(data);
                        if (MainActivity.getInstance2() != null)
                            MainActivity.getInstance2().subscribeFcmChannels(chNameArr);
                    } catch (JSONException e) {
                        e.getMessage();
                    }
                }
            }
        }

        if (insertedData.equalsIgnoreCase("pull_success")) {
            insertedData = pullAllData(this.subCenterId, userId, firsttime);
        }

        if (insertedData.equalsIgnoreCase("pull_success")) {
            insertedData = pullCompleteData("sync_last", this.subCenterId, userId, firsttime);
        }
        if (insertedData.contains("server_error") || insertedData.contains("client_error")) {
            finishSync(true, lastMessage);
        } else {
            lastMessage = null;
            // syncStatusLogin is set here, but this instance's loginSyncDone keeps the value it
            // had at construction.
            SessionPrefs.setBooleanPreference("syncStatus", true);

            SessionPrefs.setBooleanPreference("syncStatusLogin", true);
            SessionPrefs.setBooleanPreference("isFirstTimeRegn", false);
            SessionPrefs.setStringPreference("lastSyncTime", String.valueOf(System.currentTimeMillis()));

            List<tablet_txn_mgmt> txnList = null;
            try {
                txnList = txnMgmtDao.query(txnMgmtDao.queryBuilder().where()
                        .eq("txn_user_id", userId)
                        .prepare());
            } catch (java.sql.SQLException e) {
                message = e.getMessage();
            }

            // The outcome follows the same rule as verifyTxnNumbers. A standing defaultTxnError,
            // or a local tablet_txn_mgmt number below serverMaxTxn, ends in failure, and only the
            // pass case stamps lastSyncSuccessTime and runs PostSyncTasks.
            if (SessionPrefs.getBooleanPreference("defaultTxnError")) {
                finishSync(true, "Possible transaction number mismatch or data loss." +
                        "To fix this, click on Data Recovery below. " +
                        "\nPlease contact TSU team for additional support.\n" +
                        "\nClient: " + txnList.get(0).getGlobalTxnNum() + "\nServer: " + serverMaxTxn);
            } else {
                if (!(txnList != null && txnList.size() > 0 &&
                        (serverMaxTxn != null && !serverMaxTxn.isEmpty()) &&
                        txnList.get(0).getGlobalTxnNum() < Integer.parseInt(serverMaxTxn))) {
                    isSyncFailed = false;
                }
                if (isSyncFailed) {
                    message = "Possible transaction number mismatch or data loss." +
                            "To fix this, click on Data Recovery below. " +
                            "\nPlease contact TSU team for additional support.\n" +
                            "\nClient: " + txnList.get(0).getGlobalTxnNum() + "\nServer: " + serverMaxTxn;
                    SessionPrefs.setBooleanPreference("defaultTxnError", true);
                    finishSync(true, message);
                } else {
                    finishSync(false, "");
                    SessionPrefs.setStringPreference("lastSyncSuccessTime", String.valueOf(System.currentTimeMillis()));
                    PostSyncTasks.run();
                }
            }
        }
    }

    /**
     * Entry point of a full sync. It uploads local changes and, only if that ends without an error
     * marker, starts runDownloadSync with the same sync identifier. Because it is synchronized on
     * the instance, two threads cannot run it on one SyncService at the same time. The
     * "someProcessRunning" flag it sets is cleared by finishSync, which every ending of either
     * path calls.
     */
    public synchronized void startUploadSync(String category) {
        SessionPrefs.setBooleanPreference("someProcessRunning", true);
        SessionPrefs.setBooleanPreference("syncStatus", false);
        SessionPrefs.setStringPreference("lastSyncTime", String.valueOf(System.currentTimeMillis()));

        // The identifier is the category, a dash and a random UUID, and it is reused as the
        // checkSum of the download.
        syncIdentifier = category + "-"
                + UUID.randomUUID().toString();
        userId = ScreeningUtils.getCurrentUser().getId();
        subCenterId = ScreeningUtils.getCurrentUser().getSubcenterId().getId();

        uploadTotal = 0;
        uploadedCount = 0;
        postProgress(context.getString(R.string.uploading_data));
        moreData = 0;

        String snapshot = pushIndividualTxns(subCenterId, userId);
        if (!snapshot.contains("server_error") && !snapshot.contains("client_error")) {
            errorMessage = null;
            try {
                // A deleteBuilder without a where clause deletes every updated_individual_sync
                // row. The rows of uploaded individuals were already removed while their payloads
                // were built, so this removes whatever rows remain once the upload has succeeded.
                updatedIndividualDao.deleteBuilder().delete();
            } catch (java.sql.SQLException e) {
                e.getMessage();
            }

            SessionPrefs.setStringPreference("syncStartTime", String.valueOf(System.currentTimeMillis()));
            // The download that follows an upload always runs as a non-training sync.
            runDownloadSync(userId, subCenterId, syncIdentifier, false);

        } else {
            // When the upload fails, the download is skipped and the errorMessage set by the
            // failing upload step is reported.
            finishSync(true, errorMessage);
        }
    }

    /**
     * Returns true when sqlite_master has any entry whose tbl_name matches. Indexes and triggers
     * carry the name of their table in that column, hence the DISTINCT. The = comparison is
     * case-sensitive, so "Family" does not match a table created as "family".
     */
    public boolean tableExists(SQLiteDatabase db, String tblName) {

        Cursor cursor = db.rawQuery(
                "select DISTINCT tbl_name from sqlite_master where tbl_name = ?",
                new String[]{String.valueOf(tblName)});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    /**
     * Turns the server's list, a map of user to individual ids, into the body of
     * pullIncrementalData. Every id starts at txn 0 and is marked Pending. queryTxnInfo replaces
     * the 0 with the local maximum where rows exist, and buildTxnInfoJson adds the global maxima.
     * Example: {"u1":["I1","I2"]}, with local rows only for I1 up to 5, gives TXN_NUM 5 for I1 and
     * 0 for I2.
     */
    public String buildIndividualTxnMap(String jData) {
        JSONObject jIndRoot;
        String jKey = null;
        Iterator<String> keys = null;
        LinkedHashMap<String, Integer> individualTxnMap;
        JSONArray individualsList;
        LinkedHashMap<String, LinkedHashMap<String, Integer>> ulmfIndividualTxns;
        try {
            jIndRoot = new JSONObject(jData);
            ulmfIndividualTxns = new LinkedHashMap<String, LinkedHashMap<String, Integer>>();

            keys = jIndRoot.keys();

            while (keys.hasNext()) {
                individualTxnMap = new LinkedHashMap<>();
                jKey = String.valueOf(keys.next());
                individualsList = jIndRoot.getJSONArray(jKey);
                for (int i = 0; i < individualsList.length(); i++) {
                    individualTxnMap.put(individualsList.getString(i), 0);
                    individualStatus.put(individualsList.getString(i), "Pending");
                }

                ulmfIndividualTxns.put(jKey, individualTxnMap);
            }
            // queryTxnInfo reads the subCenterId field, not an argument, so the subcenter set by
            // runDownloadSync, or by an lc_user pull, applies here.
            return queryTxnInfo(subCenterId, ulmfIndividualTxns);

        } catch (JSONException e) {
            lastMessage = e.getMessage();
            return "client_error";
        }
    }

    /**
     * Builds the INDIVIDUALS array of an upload round from the server's last known txn number per
     * individual. The server's count must equal that of individualIds, and every id it returns
     * must be one of them; otherwise the result is "client_error".
     */
    public String buildIndividualPayload(JSONArray indTxnNums, String userId, String subcenterId) throws JSONException {
        LinkedHashMap<String, Integer> individualTxnMap = new LinkedHashMap<>();
        if (individualIds.length() != indTxnNums.length())
            return "client_error";

        for (int i = 0; i < individualIds.length(); i++) {
            individualTxnMap.put(individualIds.getString(i), 0);
        }

        for (int i = 0; i < indTxnNums.length(); i++) {
            JSONObject json = indTxnNums.getJSONObject(i);
            if (!individualTxnMap.containsKey(json.get("INDIVIDUAL_ID")))
                return "client_error";

            // Each TXN_NUM is stored under the id at the same index of individualIds, not under
            // the returned INDIVIDUAL_ID, so the server's array has to follow that order.
            individualTxnMap.put(individualIds.getString(i),
                    json.getInt("TXN_NUM"));
        }

        Iterator<String> individualIterator = individualTxnMap.keySet()
                .iterator();

        JSONObject jRoot = null;
        JSONArray json = null;
        JSONArray jTab = null;
        JSONObject jTabRec = null;
        JSONArray jTabRecData = new JSONArray();
        String indId = null;
        recordCount = 0;
        int uploadCount = 0;
        // once more than 1000 records are collected the rest is left for another round (moreData = 1)
        while (individualIterator.hasNext()) {
            jRoot = new JSONObject();
            jTab = new JSONArray();
            indId = individualIterator.next();
            int indTxnNum = individualTxnMap.get(indId);

            StringBuilder sbTabWiseTxnSql = new StringBuilder();
            // Example of the cut: a first individual that alone yields 1500 rows is still sent,
            // because uploadCount is 0. The second one passes this check with uploadCount 1 and is
            // built, but is dropped below because recordCount exceeds 1000 and uploadCount is
            // above 0, which sets moreData to 1. With two individuals already included, this check
            // stops the round before any query.
            if (recordCount > 1000 && uploadCount > 1) {
                moreData = 1;
                break;
            } else
                moreData = 0;

            sbTabWiseTxnSql
                    .append(" select table_id from individual_txn_mgmt where individual_id = ? and txn_user_id = ? and subcenter_id IN (");

            // The subcenter text is inserted into IN (...) as it stands, so it may be a
            // comma-separated list. The three ? are the individual, the user and the server's txn
            // number.
            sbTabWiseTxnSql.append(subcenterId);
            sbTabWiseTxnSql.append(") and indv_txn_num > ? ");
            sbTabWiseTxnSql
                    .append(" order by txn_user_id, subcenter_id, indv_txn_num");

            String[] params = new String[3];
            params[0] = indId;
            params[1] = userId;
            params[2] = String.valueOf(indTxnNum);

            Cursor cursor = database.rawQuery(sbTabWiseTxnSql.toString(), params);
            if (cursor != null) {

                try {
                    if (cursor.moveToFirst()) {
                        while (true) {
                            // Each individual_txn_mgmt row names one table by a short code, which
                            // SyncTable.fromCode turns into the name of the table queried next.
                            String tabId = SyncTable.fromCode(cursor.getShort(0));
                            String txn = String.valueOf(indTxnNum);
                            // queryIndividualTxn returns "" after a JSON failure. new
                            // JSONArray("") then throws JSONException, which pushIndividualTxns
                            // reports as "client_error".
                            json = new JSONArray(queryIndividualTxn(userId, subcenterId, tabId, txn, indId, false));
                            jTabRec = new JSONObject();
                            jTabRec.put("TABLE_RECORDS", json);
                            jTabRec.put("TABLE_NAME", tabId);
                            jTab.put(jTabRec);
                            if (recordCount > 1000 && uploadCount > 1) {
                                moreData = 1;
                                break;
                            }

                            if (!cursor.moveToNext())
                                break;
                        }

                    }
                } finally {
                    cursor.close();
                }
            }

            if (cursor != null)
                cursor.close();

            String txn = String.valueOf(indTxnNum);
            // The individual's own individual_txn_mgmt rows always close its block, after the
            // tables they point to.
            json = new JSONArray(queryIndividualTxn(userId, subcenterId, "individual_txn_mgmt", txn, indId, true));
            jTabRec = new JSONObject();
            jTabRec.put("TABLE_RECORDS", json);
            jTabRec.put("TABLE_NAME", "individual_txn_mgmt");
            jTab.put(jTabRec);

            // An individual is kept unless the limit was passed while at least one individual is
            // already included. A kept individual is counted in uploadedCount, and its
            // updated_individual_sync row is deleted now, before pushIndividualData has sent
            // anything.
            if ((!(recordCount > 1000) || uploadCount <= 0)) {
                jRoot.put("DATA", jTab);
                jRoot.put("INDIVIDUAL_ID", indId);
                uploadedCount++;
                try {
                    DeleteBuilder<updated_individual_sync, Integer> deleteBuilder = updatedIndividualDao.deleteBuilder();
                    deleteBuilder.where().eq("id", indId);
                    deleteBuilder.delete();
                } catch (java.sql.SQLException e) {
                    e.getMessage();
                }
            } else {
                moreData = 1;
                break;
            }

            jTabRecData.put(jRoot);

            jTabRec = null;

            uploadCount++;
        }
        return jTabRecData.toString();
    }

    /**
     * Asks the device-recovery service whether this device is eligible, sending the counts from
     * body as query parameters; optInt turns a missing or non-numeric member into 0. Answers map
     * as in makeEligible.
     */
    public String checkEligible(JSONObject body, String subcenterId, String userId) {
        try {

            if (certMismatchCount >= 3) {
                return "server_errorCertificate Mismatch. Call Administrator";
            }

            String[] recoveryEligibility = ScreeningUtils.buildAuthHeader(userId).split("@");
            String recoveryEligibilityAuth = recoveryEligibility[0];
            String recoveryEligibilityDate = recoveryEligibility[1];
            OkHttpClient httpclient = buildHttpClient();
            Request.Builder request;
            String url = serverUrl
                    + "/tab-cphc/devicerecovery/v1/user/checkEligible?"
                    + "ttmGtn=" + body.optInt("ttmGtn")
                    + "&indCount=" + body.optInt("indCount")
                    + "&recordCount=" + body.optInt("recordCount")
                    + "&subcenterId=" + body.optInt("subcenterId")
                    + "&itmGtn=" + body.optInt("itmGtn");

            request = new Request.Builder().url(url).get()
                    .addHeader("txnUser", userId)
                    .addHeader("stateCode", subcenterId).addHeader("Accept-Encoding", "gzip")
                    .addHeader("Date", recoveryEligibilityDate)
                    .addHeader("Authorization", recoveryEligibilityAuth);

            Response response = httpclient.newCall(request.build()).execute();

            response = decompressGzip(response);
            String jsonData = response.body().string();
            if (response.code() == 200) {
                if (jsonData.contains("FAILED")) {
                    return "server_error" + jsonData;
                } else
                    return jsonData;
            } else if (response.code() == 417) {
                return "server_error Sync is blocked. There is an incomplete or in progress sync by another anm";
            } else if (response.code() == 406) {
                String errormsg = parseError(jsonData);
                if (errormsg
                        .contains("Enforced first time sync on the user, Clear the tablet and register again"))
                    return "server_error"
                            + context
                            .getString(R.string.txt_multiple_mode_change_leading_message)
                            + " "
                            + userId
                            + " "
                            + context
                            .getString(R.string.txt_multiple_mode_change_trailing_message);
                else
                    return "server_error"
                            + context.getString(R.string.txt_sync_blocked)
                            + " 3.4 "
                            + context
                            .getString(R.string.txt_please_update);
            } else if (response.code() == 423) {
                return "server_error User is in sync block list";
            } else if (response.code() == 401) {

                return "server_error" + jsonData;
            } else
                return "server_error"
                        + context
                        .getString(R.string.default_server_error)
                        + "\n(Error Code " + response.code() + ")";
        } catch (Exception e) {
            if (!e.toString().contains("No peer certificate")
                    && !e.toString().contains("SSLPeerUnverifiedException")
                    && !e.toString().contains("SSLHandshakeException"))
                return "server_error" + e.getMessage();
            else {
                MainActivity.getInstance2().setCampMode(true);
                ++certMismatchCount;

                return checkEligible(body, subcenterId, userId);
            }
        }
    }

    /**
     * Posts the local global maxima from getMaxGlobalTxnJson and returns the 200 answer, which
     * pullAllData parses as a map of user to individual ids. That body is also left in
     * lastMessage. Other codes map as in pullIncrementalData. After a 510 whose token renewal
     * fails, the raw body is returned.
     */
    public String pullIndividualList(String payload, String subcenter,
                                     String userId, boolean firstTimeSync) {

        if (unauthorizedCount >= 3) {
            lastMessage = "Unauthorized Exception. Call Administrator";
            return "server_error" + lastMessage;
        }
        InactivityTimer.timer.cancel();
        try {
            String[] authorization = ScreeningUtils.buildAuthHeader(userId)
                    .split("@");

            String auth = authorization[0];
            String date = authorization[1];
            OkHttpClient httpclient = buildHttpClient();
            Request.Builder request;
            String url = serverUrl
                    + "/tab-cphc/invokePostServiceWithHeaderAndParams/com_lc_pub_cphmdatasyncservice_v1_pullIndividualList?subCenterId="
                    + subcenter + "&user=" + userId + "&versionNo=69"
                    + "&syncIdentifier="
                    + URLEncoder.encode(syncIdentifier, "UTF-8")
                    + "&devUniqueId=" + deviceId + "&firstTimeSync="
                    + firstTimeSync;
            request = new Request.Builder();
            request.addHeader("Accept-Encoding", "gzip");
            RequestBody formBody = RequestBody
                    .create(jsonMediaType, payload);
            request.url(url).post(formBody)
                    .addHeader("txnUser", userId)
                    .addHeader("Content-Type", "application/json").addHeader("Date", date)
                    .addHeader("Authorization", auth)
                    .addHeader("syncToken", SessionPrefs.getCachedKey())
                    .addHeader("Host", "sync-service");
            Response response = httpclient.newCall(request.build()).execute();

            response = decompressGzip(response);

            String jsonData = response.body().string();

            if (response.code() == 200) {
                lastMessage = jsonData;
                if (jsonData.contains("FAILED")) {
                    return "server_error" + lastMessage;
                }
            } else if (response.code() == 417) {
                lastMessage = "Sync is blocked. There is an incomplete or in progress sync by another anm";
                return "server_error Sync is blocked. There is an incomplete or in progress sync by another anm";
            } else if (response.code() == 406) {
                String errormsg = parseError(jsonData);
                if (errormsg
                        .contains("Enforced first time sync on the user, Clear the tablet and register again")) {
                    lastMessage = context
                            .getString(R.string.txt_multiple_mode_change_leading_message)
                            + " "
                            + userId
                            + " "
                            + context
                            .getString(R.string.txt_multiple_mode_change_trailing_message);
                } else {
                    lastMessage = context
                            .getString(R.string.txt_sync_blocked)
                            + " 3.4 "
                            + context
                            .getString(R.string.txt_please_update);
                }
                return "server_error" + lastMessage;
            } else if (response.code() == 423) {
                lastMessage = "User is in sync block list";
                return "server_error User is in sync block list";
            } else if (response.code() == 401) {
                if (jsonData.contains("valid date"))
                    lastMessage = context
                            .getString(R.string.please_reset_device_time_to_current_time);
                else
                    lastMessage = jsonData;
                return "server_error";
            } else if (response.code() == 510) {
                String key = generateSyncToken(userId);

                if (!key.contains("error")) {
                    unauthorizedCount++;
                    return pullIndividualList(payload, subcenter, userId, firstTimeSync);
                } else
                    return jsonData;

            } else {

                lastMessage = context
                        .getString(R.string.default_server_error)
                        + "\n(Error Code " + response.code() + ")";
                return "server_error";
            }
            return jsonData;
        } catch (Exception e) {
            if (e.getMessage() != null
                    && e.getMessage().contains("failed to connect"))
                lastMessage = context
                        .getString(R.string.network_fluctuation);
            else
                lastMessage = e.getMessage();

            return "server_error";
        }
    }

    /**
     * Posts {userId: [ids]} and returns the server's per-individual transaction numbers, which
     * pushIndividualTxns reads under IND_TXN_INFO. A 200 body is also left in errorMessage, and
     * one containing FAILED gives "server_error".
     */
    public String getMaxIndividualTxn(JSONObject indIds, String userId, String subcenterId) {

        if (unauthorizedCount >= 3) {
            errorMessage = "Unauthorized Exception. Call Administrator";
            return "server_error";
        }
        InactivityTimer.timer.cancel();
        try {

            String[] authorization = ScreeningUtils.buildAuthHeader(userId).split("@");

            String auth = authorization[0];
            String date = authorization[1];
            OkHttpClient httpclient = buildHttpClient();
            Request.Builder request;
            String url = serverUrl
                    + "/tab-cphc/invokePostServiceWithHeaderAndParams/com_lc_pub_cphmdatasyncservice_v1_getMaxIndividualTxn?subCenterId="
                    + URLEncoder.encode(subcenterId, "UTF-8") + "&user="
                    + userId + "&versionNo=69"
                    + "&syncIdentifier="
                    + URLEncoder.encode(syncIdentifier, "UTF-8")
                    + "&devUniqueId=" + deviceId;
            request = new Request.Builder();

            RequestBody formBody = RequestBody
                    .create(jsonMediaType, String.valueOf(indIds));
            request.url(url).post(formBody)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Date", date).addHeader("Authorization", auth)
                    .addHeader("syncToken", SessionPrefs.getCachedKey())
                    .addHeader("Host", "sync-service");

            Response response = httpclient.newCall(request.build()).execute();
            String maxTxn = response.body().string();
            if (response.code() == 200) {
                errorMessage = maxTxn;

                if (maxTxn.contains("FAILED")) {
                    return "server_error";
                } else {
                    return maxTxn;
                }
            } else if (response.code() == 417) {
                errorMessage = "Sync is blocked. There is an incomplete or in progress sync by another anm";
                return "server_error Sync is blocked. There is an incomplete or in progress sync by another anm";
            } else if (response.code() == 406) {
                String errormsg = parseError(maxTxn);

                if (errormsg
                        .contains("Enforced first time sync on the user, Clear the tablet and register again"))
                    errorMessage = context
                            .getString(R.string.txt_multiple_mode_change_leading_message)
                            + " "
                            + userId
                            + " "
                            + context
                            .getString(R.string.txt_multiple_mode_change_trailing_message);

                else
                    errorMessage = context
                            .getString(R.string.txt_sync_blocked)
                            + " 3.4 "
                            + context
                            .getString(R.string.txt_please_update);

                return "server_error" + errorMessage;
            } else if (response.code() == 423) {
                errorMessage = "User is in sync block list";
                return "server_error User is in sync block list";
            } else if (response.code() == 401) {

                if (maxTxn.contains("valid date")) {
                    errorMessage = context
                            .getString(R.string.please_reset_device_time_to_current_time);
                } else {
                    errorMessage = maxTxn;
                }
                return "server_error";
            } else if (response.code() == 510) {
                String key = generateSyncToken(userId);

                if (!key.contains("error")) {
                    unauthorizedCount++;
                    return getMaxIndividualTxn(indIds, userId, subCenterId);
                } else
                    return "server_error";
            } else {
                errorMessage = context
                        .getString(R.string.default_server_error)
                        + "\n(Error Code " + response.code() + ")";
                return "server_error";
            }
        } catch (Exception e) {
            if (e.getMessage() != null
                    && e.getMessage().contains("failed to connect")) {
                errorMessage = context
                        .getString(R.string.network_fluctuation);
            } else
                errorMessage = e.getMessage();
            return "server_error";
        }
    }

    /**
     * Fetches the server's individual_txn_mgmt snapshot for the device-recovery flow, sending the
     * subcenter and state code as headers. Answers map as in makeEligible.
     */
    public String getIndividualSnapshot(String subcenter, String userId,
                                        String statecode) {
        if (certMismatchCount >= 3) {
            return "server_errorCertificate Mismatch. Call Administrator";
        }

        try {

            String[] indiSnapshot = ScreeningUtils.buildAuthHeader(userId).split("@");
            String indiSnapShotAuth = indiSnapshot[0];
            String indiSnapShotDate = indiSnapshot[1];
            OkHttpClient httpclient = buildHttpClient();
            Request.Builder request;
            String url = serverUrl
                    + "/tab-cphc/devicerecovery/v1/indtxnmgmt/snapshot";

            request = new Request.Builder().url(url).get()
                    .addHeader("txnUser", userId)
                    .addHeader("subcenter", subcenter).addHeader("stateCode", statecode)
                    .addHeader("Accept-Encoding", "gzip")
                    .addHeader("Date", indiSnapShotDate)
                    .addHeader("Authorization", indiSnapShotAuth);

            Response response = httpclient.newCall(request.build()).execute();

            response = decompressGzip(response);
            String jsonData = response.body().string();
            if (response.code() == 200) {

                if (jsonData.contains("FAILED")) {
                    return "server_error" + jsonData;
                } else
                    return jsonData;
            } else if (response.code() == 417) {
                return "server_error Sync is blocked. There is an incomplete or in progress sync by another anm";
            } else if (response.code() == 406) {
                String errormsg = parseError(jsonData);
                if (errormsg
                        .contains("Enforced first time sync on the user, Clear the tablet and register again"))
                    return "server_error"
                            + context
                            .getString(R.string.txt_multiple_mode_change_leading_message)
                            + " "
                            + userId
                            + " "
                            + context
                            .getString(R.string.txt_multiple_mode_change_trailing_message);
                else
                    return "server_error"
                            + context.getString(R.string.txt_sync_blocked)
                            + " 3.4 "
                            + context
                            .getString(R.string.txt_please_update);
            } else if (response.code() == 423) {
                return "server_error User is in sync block list";
            } else if (response.code() == 401) {

                return "server_error" + jsonData;
            } else
                return "server_error"
                        + context
                        .getString(R.string.default_server_error)
                        + "\n(Error Code " + response.code() + ")";

        } catch (Exception e) {
            if (!e.toString().contains("No peer certificate")
                    && !e.toString().contains("SSLPeerUnverifiedException")
                    && !e.toString().contains("SSLHandshakeException"))
                return "server_error" + e.getMessage();
            else {
                MainActivity.getInstance2().setCampMode(true);
                ++certMismatchCount;

                return getIndividualSnapshot(subcenter, userId, statecode);
            }
        }
    }

    /**
     * Selects one table's local rows for an individual and user whose indv_txn_num is above
     * indTxnNum, and returns them as typed JSON text. individual_txn_mgmt and most tables match on
     * individual_id, individual matches on its own id, and family matches through the family_id of
     * the individual row. Every row read also adds to recordCount.
     */
    public String queryIndividualTxn(String in_usr_id, String in_subcenter_id, String tabId,
                                     String indTxnNum, String individualId, boolean isIndvTbl) {
        StringBuilder sbTabWiseSql = new StringBuilder();
        if (isIndvTbl) {
            sbTabWiseSql
                    .append(" select * from  individual_txn_mgmt where txn_user_id = ? and subcenter_id IN (");
            sbTabWiseSql.append(in_subcenter_id);

            sbTabWiseSql
                    .append(")  and indv_txn_num > ? and individual_id = ?  ");
            sbTabWiseSql.append(" order by txn_user_id, subcenter_id");
        } else {
            // Table names are compared case-insensitively here, but they are put into the SQL
            // exactly as given.
            if (tabId.equalsIgnoreCase("family")) {
                sbTabWiseSql.append(" select * from ");
                sbTabWiseSql.append(tabId);
                sbTabWiseSql
                        .append(" where txn_user_id = ? and subcenter_id IN (");
                sbTabWiseSql.append(in_subcenter_id);
                sbTabWiseSql
                        .append(")  and indv_txn_num > ? and id in (select family_id from individual where id = ?)  ");
                sbTabWiseSql
                        .append(" order by txn_user_id, subcenter_id, indv_txn_num");
            } else if (tabId.equalsIgnoreCase("individual")) {
                sbTabWiseSql.append(" select * from ");
                sbTabWiseSql.append(tabId);
                sbTabWiseSql
                        .append(" where txn_user_id = ? and subcenter_id IN (");
                sbTabWiseSql.append(in_subcenter_id);
                sbTabWiseSql
                        .append(")  and indv_txn_num > ? and  id = ?  ");
                sbTabWiseSql
                        .append(" order by txn_user_id, subcenter_id, indv_txn_num");

            } else {
                sbTabWiseSql.append(" select * from ");
                sbTabWiseSql.append(tabId);
                sbTabWiseSql
                        .append(" where txn_user_id = ? and subcenter_id IN (");
                sbTabWiseSql.append(in_subcenter_id);
                sbTabWiseSql
                        .append(")  and indv_txn_num > ? and individual_id = ? ");
                sbTabWiseSql
                        .append(" order by txn_user_id, subcenter_id, indv_txn_num");
            }
        }
        // The three ? appear in the same order in every SQL shape: user, txn number, individual
        // id.
        String[] params = new String[3];
        params[0] = in_usr_id;
        params[1] = indTxnNum;
        params[2] = individualId;

        String indTxnDataJsonNew = null;
        Cursor cursor = database.rawQuery(sbTabWiseSql.toString(), params);

        try {

            indTxnDataJsonNew = cursorToJsonLimited(cursor, -1).toString();
            if (cursor != null) {
                cursor.close();
            }
            return indTxnDataJsonNew;

        } catch (JSONException e) {
            new ErrorLogger("JSON Exception", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // After a JSONException the result is the empty string, not an array.
        return "";
    }

    /**
     * For each user, reads the highest local indv_txn_num of every listed individual and writes it
     * into the map, then builds the request body with buildTxnInfoJson. Ids without local rows
     * keep their 0. The ids are quoted and joined into the IN list, so I1 and I2 give in
     * ('I1','I2'), while the subcenter and user are bound. An exception sets lastMessage and
     * returns "client_error".
     */
    public String queryTxnInfo(String subcenterId,
                               LinkedHashMap<String, LinkedHashMap<String, Integer>> individualMap) {
        Cursor cursor = null;
        String sql;
        try {
            Iterator<String> iter = individualMap.keySet().iterator();
            while (iter.hasNext()) {
                String userId = iter.next();
                sql = "select individual_id INDIVIDUAL_ID, max(indv_txn_num) TXN_NUM from "
                        + " individual_txn_mgmt "
                        + " where subcenter_id = ? and txn_user_id = ? and individual_id in ('"
                        + TextUtils.join("','", individualMap.get(userId).keySet())
                        + "') group by individual_id";
                cursor = database.rawQuery(sql,
                        new String[]{String.valueOf(subcenterId), String.valueOf(userId)});
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            individualMap.get(userId).put(
                                    cursor.getString(0), cursor.getInt(1));

                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
            }
        } catch (Exception e) {
            cursor.close();
            lastMessage = e.getMessage();
            return "client_error";
        }

        String indInfoJson = "client_error";
        try {
            indInfoJson = buildTxnInfoJson(individualMap);
        } catch (JSONException e) {
            lastMessage = e.getMessage();
            return indInfoJson;
        }
        return indInfoJson;
    }

    /**
     * Picks the individuals of this user whose rows in the given table carry a global_txn_num
     * above the server's value, one id each, ordered by their largest number. The result replaces
     * the individualIds field and is also returned, so buildIndividualPayload works on the same
     * array.
     */
    public JSONArray queryUpdatedIndividualIds(String userId, String subCenterId,
                                               String string, String serverMaxTxn) {
        individualIds = null;
        individualIds = new JSONArray();
        String[] params = new String[2];
        params[0] = userId;
        params[1] = serverMaxTxn;
        // The subcenter goes into the IN list unquoted, as it does in buildIndividualPayload. The
        // user and the server maximum are bound.
        Cursor cursorModIdiv = database
                .rawQuery(
                        " select distinct(individual_id) from "
                                + string
                                + " where txn_user_id = ? and subcenter_id in ("
                                + subCenterId
                                + ") and global_txn_num "
                                + "> ? and individual_id IS NOT NULL "
                                + " group by individual_id order by txn_user_id, subcenter_id, max(global_txn_num)",
                        params);
        if (cursorModIdiv != null) {
            if (cursorModIdiv.moveToFirst()) {
                do {
                    individualIds.put(cursorModIdiv.getString(0));
                } while (cursorModIdiv.moveToNext());
            }
            cursorModIdiv.close();
        }
        return individualIds;
    }

    /**
     * Requests an OTP for the JSON member "userName", which is appended to the URL, and stores the
     * subcenter and user in the fields. A 401 is handled as in verifyOtp, a 510 renews the token
     * and repeats the call, and the body is returned on success.
     */
    public String getOtp(JSONObject json, String subCenter, String userId) {
        this.subCenterId = subCenter;
        this.userId = userId;

        if (certMismatchCount >= 3) {
            logSyncError("Certificate Mismatch. Call Administrator");
            return "server_error";
        }
        if (unauthorizedCount >= 3) {
            logSyncError("Unauthorized Exception. Call Administrator");
            return "server_error";
        }

        postProgress(context.getString(R.string.get_otp));
        try {

            String[] resetAuthorization = ScreeningUtils.buildAuthHeader(this.userId)
                    .split("@");
            String resetAuth = resetAuthorization[0];
            String resetDate = resetAuthorization[1];
            OkHttpClient httpclient = buildHttpClient();

            Request.Builder request;
            String url = serviceUrl
                    + "/tab-cphc/invokePostServiceWithHeaderAndParams/com_emc_lc_pub_cphmpasswordmgmt_v1_getOTP?userName="
                    + json.getString("userName");

            request = new Request.Builder();
            RequestBody formBody = RequestBody
                    .create(null, new byte[0]);
            request.url(url).post(formBody)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Date", resetDate).addHeader("Authorization", resetAuth)
                    .addHeader("syncToken", SessionPrefs.getCachedKey())
                    .addHeader("Host", "sync-service");
            Response response = httpclient.newCall(request.build()).execute();
            String jsonData = response.body().string();

            if (response.code() == 401) {
                if (jsonData.contains("valid date")) {
                    logSyncError(jsonData);
                    return "Invalid Device time";
                } else if (jsonData.contains("HMAC signature cannot be verified")
                        || jsonData.contains("HMAC signature does not match")) {
                    SessionPrefs.removePreference("userPin");
                    return "cert_error";
                } else {
                    logSyncError(jsonData);
                    return "server_error" + jsonData;
                }
            } else if (response.code() == 510) {
                String key = generateSyncToken(this.userId);

                if (!key.contains("error")) {
                    unauthorizedCount++;
                    return getOtp(json, subCenter, userId);
                } else {
                    return jsonData;
                }
            } else if (response.code() == 200) {
                if (jsonData.contains("FAILED")) {
                    logSyncError(jsonData);
                    return "server_error" + jsonData;
                } else {
                    return jsonData;

                }
            } else {
                logSyncError(jsonData);
                return "server_error"
                        + context
                        .getString(R.string.default_server_error)
                        + "\n(Error Code " + response.code() + ")";
            }
        } catch (Exception e) {
            if (!e.toString().contains("No peer certificate")
                    && !e.toString().contains("SSLPeerUnverifiedException")
                    && !e.toString().contains("SSLHandshakeException")) {
                logSyncError(e.getMessage());
                if (e.getMessage() != null
                        && e.getMessage().contains("failed to connect")) {
                    return "server_error" + context
                            .getString(R.string.network_fluctuation);
                } else {
                    return "server_error" + e.getMessage();
                }
            }

            MainActivity.getInstance2().setCampMode(true);
            ++certMismatchCount;

            return getOtp(json, subCenter, userId);
        }

    }

    /**
     * Passes an individual id to MainActivity.refreshSearchIndex. Its only caller checks that the
     * instance exists and runs this on the UI thread.
     */
    private static void showMainMessage(String mainMessage) {
        MainActivity.getInstance2().refreshSearchIndex(mainMessage);
    }

    /**
     * Called only through postProgress, on the UI thread and after the dialog was checked for
     * null.
     */
    private void setDialogMessage(String dialogMessage) {
        this.progressDialog.setMessage(dialogMessage);
    }

    /**
     * Errors are stored as the fail reason of the ALL_INDS status row, using flag 5.
     */
    private void logSyncError(String currentMessage) {
        saveSyncStatus(currentMessage, 5);
    }

    /**
     * Builds a new client for each request, with 20 s connect and write timeouts and a 120 s read
     * timeout.
     */
    public OkHttpClient buildHttpClient() {
        OkHttpClient.Builder httpclient = new OkHttpClient.Builder();
        httpclient.connectTimeout(20, TimeUnit.SECONDS);
        httpclient.readTimeout(120, TimeUnit.SECONDS);
        httpclient.writeTimeout(20, TimeUnit.SECONDS);

        OkHttpClient client = httpclient.build();
        // Camp mode, which the certificate-failure paths switch on, sends the client through
        // wrapClient.
        if (MainActivity.getInstance2() != null && MainActivity.getInstance2().isCampMode())
            return wrapClient(client);
        else
            return client;
    }

    /**
     * finishSync calls this listener. Without one, the outcome is visible only through the
     * preferences and the sync_status row.
     */
    public void setListener(SyncListener listener) {
        this.listener = listener;
    }

    private OkHttpClient wrapClient(OkHttpClient client) {

        return client;

    }

}
