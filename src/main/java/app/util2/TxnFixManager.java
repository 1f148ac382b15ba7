/*
 * Repairs a user's local transaction numbering against the server and then starts an upload sync.
 * startTxnFix checks the network, shows a blocking progress dialog and runs TxnFixTask, whose
 * background step takes the someProcessRunning preference flag and calls checkTxnEligibility. That
 * method either asks the server whether a fix is allowed or, when the defaultTxnError preference
 * is set, marks the user eligible directly. Both paths lead to recoverTxnData, which renumbers the
 * local transactions the server has not seen, logs the outcome and triggers the upload. Failures
 * end in onSyncFinished, which is also the SyncListener callback; the progress dialog and the
 * SyncService are shared across these steps.
 */
package app.util2;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.events.TelemetrySerializer;
import app.login.InactivityTimer;
import app.sync.SyncListener;
import app.sync.SyncService;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

import org.daldanex.ncd.anm.BaseActivity;
import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.ormlite.individual_txn_mgmt;
import org.daldanex.ncd.common.ormlite.tablet_txn_mgmt;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TxnFixManager implements SyncListener {

    /**
     * Shown by startTxnFix and handed to SyncService. Whichever of onPostExecute or onSyncFinished
     * runs first dismisses it and sets it to null, so the other skips it.
     */
    ProgressDialog progressDialog = null;
    /**
     * Created on the first eligibility check, registered with this object as its SyncListener, and
     * reused on later runs.
     */
    SyncService syncApi = null;

    public void startTxnFix() {
        // Without a network connection nothing starts; only the no-network dialog is shown.
        if (!ScreeningUtils.isNetworkAvailable(MainActivity.getInstance2().getApplicationContext())) {
            ScreeningUtils.showNoNetworkDialog(MainActivity.getInstance2());
            return;
        }
        progressDialog = ProgressDialog.show(MainActivity.getInstance2(), "Txn Data Fix", "Fixing the transaction data, Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        new TxnFixTask().execute();
    }

    public class TxnFixTask extends AsyncTask<Void, Void, Void> {
        /**
         * Set only when this task took the running flag, so onPostExecute clears a flag it set
         * itself and not one held by another process.
         */
        private boolean ownsRunningFlag = false;

        @Override
        protected Void doInBackground(Void... voids) {
            // This preference flag stops a second fix from running while another process is
            // active. If the flag is already set, the task does nothing and leaves the flag as
            // it is.
            if (!SessionPrefs.getBooleanPreference("someProcessRunning")){
                SessionPrefs.setBooleanPreference("someProcessRunning", true);
                ownsRunningFlag = true;
                checkTxnEligibility();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (ownsRunningFlag) {
                SessionPrefs.setBooleanPreference("someProcessRunning", false);
            }
            // The inactivity timer is cancelled in onPreExecute and restarted here, so it does not
            // run during the fix.
            InactivityTimer.timer.start();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            InactivityTimer.timer.cancel();
        }
    }

    private void checkTxnEligibility() {

        String user   = MainActivity.getInstance2().getAnmId();
        // Despite its name, this is the id of the state attached to the district record; it is
        // sent with every server call in this flow.
        String districtId = String.valueOf(ScreeningUtils.getDistrict().getStateId().getId());

        if (syncApi == null) {
            syncApi = new SyncService(progressDialog, MainActivity.getInstance2());
            syncApi.setListener(this);
        }

        // When defaultTxnError is set, the server check is skipped: a one-element array holding
        // the user and isEligible true goes to makeEligible, and recovery starts straight away.
        if (SessionPrefs.getBooleanPreference("defaultTxnError")) {
            JSONObject details = new JSONObject();
            JSONArray ele = new JSONArray();
            try {
                details.put("user", user);
                details.put("isEligible", true);
                ele.put(details);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            syncApi.makeEligible(String.valueOf(ele), districtId, user);
            try {
                recoverTxnData(districtId, user);
            } catch (JSONException | SQLException e) {
                onSyncFinished(true, e.getMessage());
            }
        } else {
            // normal flow

            RuntimeExceptionDao<tablet_txn_mgmt, Integer> tabletDao = MainActivity.getInstance2().getDatabaseHelper().getTabletTxnMgmtDao();
            RuntimeExceptionDao<individual, Integer> individualDao = MainActivity.getInstance2().getDatabaseHelper().getIndividualDao();
            RuntimeExceptionDao<individual_txn_mgmt, Integer> txnDao = MainActivity.getInstance2().getDatabaseHelper().getIndividualTxnMgmtDao();

            List<tablet_txn_mgmt> txnDataList = null;
            try{
                // The user's tablet_txn_mgmt row supplies ttmGtn; when there is no row, 0 is sent.
                txnDataList = tabletDao.query(tabletDao.queryBuilder().where().eq("txn_user_id", user).prepare());
            }catch (SQLException e) {
                e.printStackTrace();
            }

            // Both counts stay 0 if either query throws.
            long indCount = 0, trxCount = 0;
            try {
                indCount = individualDao.queryBuilder().where().eq("created_user", user).countOf();
                trxCount = txnDao.queryBuilder().where().eq("txn_user_id", user).countOf();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // The request carries the tablet's stored global number, the maximum from
            // ScreeningUtils.getMaxGlobalTxnNum, the number of individuals the user created, the
            // user's transaction row count and the subcenter id.
            JSONObject eligibleRequest = new JSONObject();
            try{
                if (txnDataList !=null && txnDataList.size() > 0 ) {
                    eligibleRequest.put("ttmGtn", txnDataList.get(0).getGlobalTxnNum());
                } else {
                    eligibleRequest.put("ttmGtn", 0);
                }
                eligibleRequest.put("itmGtn", ScreeningUtils.getMaxGlobalTxnNum(user));
                eligibleRequest.put("indCount", indCount);
                eligibleRequest.put("recordCount", trxCount);
                eligibleRequest.put("subcenterId", ScreeningUtils.getSubcenter().getId());
            } catch (JSONException js) {
                js.printStackTrace();
            }

            String responseStr = syncApi.checkEligible(eligibleRequest, districtId, user);
            // A reply containing server_error is treated as a failure message and not parsed.
            // Otherwise a missing is_eligible key counts as false and shows the transaction error
            // dialog on the UI thread.
            if (!responseStr.contains("server_error")) {
                try {
                    JSONObject response = new JSONObject(responseStr);
                    if (response.optBoolean("is_eligible")){
                        recoverTxnData(districtId, user);
                    } else {
                        MainActivity.getInstance2().runOnUiThread(() -> showTxnErrorDialogOnUi());
                    }
                } catch (JSONException | SQLException js) {
                    new StringBuilder().append("txnFixEligibility exp: 1").append(js.getMessage());
                    onSyncFinished(true, js.getMessage());
                }
            } else {
                new StringBuilder().append("txnFixEligibility SERVER_ERROR: 1" ).append(responseStr);
                onSyncFinished(true, responseStr);
            }
        }
    }

    private void showTxnErrorDialogOnUi() {
        showTxnErrorDialog();
    }

    /**
     * Fetches the server's snapshot for the subcenter; the keys of its ind_txn_mgmt object are the
     * transaction ids the server already holds.
     */
    private void recoverTxnData(String districtId, String user) throws JSONException, SQLException {
        String responseStr = syncApi.getIndividualSnapshot(ScreeningUtils.getSubcenter().getId(), user, districtId);
        if (responseStr.contains("server_error")) {
            new StringBuilder().append("transactionErrorFix: 1 ").append(responseStr);
            onSyncFinished(true, responseStr);
        } else {

            List<String> indIdList = new ArrayList<>();
            RuntimeExceptionDao<individual_txn_mgmt, Integer> txnDao = MainActivity.getInstance2().getDatabaseHelper().getIndividualTxnMgmtDao();
            JSONObject logJson = new JSONObject();
            JSONObject otherDetails = new JSONObject();

            logJson.put("user_id", user);
            logJson.put("subcenter_id", ScreeningUtils.getSubcenter().getId());
            logJson.put("recovery_start_time", TelemetrySerializer.currentTimestamp());

            JSONObject serverDataTxn = new JSONObject(responseStr);
            JSONObject  txnArray = serverDataTxn.getJSONObject("ind_txn_mgmt");
            Iterator i = txnArray.keys();

            while (i.hasNext()) {
                Object key = i.next();
                indIdList.add(String.valueOf(key));
            }
            // Every local transaction of this user whose id is not in that set is to be
            // renumbered.
            List<individual_txn_mgmt> totalRecordsToBeRecovered = findTxnToRecover(txnDao, indIdList, user);

            new StringBuilder().append("transactionErrorFix: totalRecordsToBeRecovered ").append(totalRecordsToBeRecovered);

            // With records to fix, they get new global numbers and the log notes the number of
            // records and of distinct individuals. With none, the tablet row is still set to the
            // current maximum and the log records a failure.
            if (totalRecordsToBeRecovered != null && totalRecordsToBeRecovered.size() > 0) {
                new StringBuilder().append("transactionErrorFix: totalRecordsToBeRecovered size ").append(totalRecordsToBeRecovered.size());
                otherDetails.put("no_of_records", totalRecordsToBeRecovered.size());
                otherDetails.put("no_of_new_indv", updateGlobalTxnNumbers(totalRecordsToBeRecovered, user));
                logJson.put("recovery_status", "success");
            } else {
                int globalTxnNo = ScreeningUtils.getMaxGlobalTxnNum(user);
                updateMaxGlobalInTablet(user, globalTxnNo);
                logJson.put("recovery_status", "failed");
                otherDetails.put("fail_reason", "no records to fix");
            }

            // add json
            logJson.put("recovery_end_time", TelemetrySerializer.currentTimestamp());
            logJson.put("other_detail", otherDetails.toString());

            // The recovery log is sent whether or not records were found, and the steps after it
            // also run in both cases.
            syncApi.logRecovery(String.valueOf(logJson), districtId, user);

            // once fixed, hide the menu item.
            SessionPrefs.setBooleanPreference("hide_txn_fix_menu", true);
            // Clearing defaultTxnError sends any later run through the server eligibility check.
            SessionPrefs.setBooleanPreference("defaultTxnError", false);
            // This code runs on the task's background thread, so the menu change is posted to the
            // UI thread.
            MainActivity.getInstance2().runOnUiThread(() -> BaseActivity.getInstance().hideTxnFixItem());


            // we have fixed the data, now we can upload the data
            String response = syncApi.generateSyncToken(MainActivity.getInstance2().getAnmId());
            // Any response containing "error" counts as a failed token request; on success the
            // upload sync starts with the argument "M".
            boolean success = !response.contains("error");
            if (success) {
                syncApi.startUploadSync("M");
            } else {
                new StringBuilder().append("transactionErrorFix error: 1 ").append(response);
                onSyncFinished(true, response);
            }
        }
    }

    // local transactions of the user whose ids the server did not report
    private List<individual_txn_mgmt> findTxnToRecover(RuntimeExceptionDao<individual_txn_mgmt, Integer> txnDao, List<String> indIdList, String user) throws SQLException {
        // Results are ordered by individual id and then table id, and updateGlobalTxnNumbers
        // assigns new numbers in that order.
        Where<individual_txn_mgmt, Integer> selectQuery = txnDao.queryBuilder().orderBy("individual_id", true).orderBy("table_id", true).where().notIn("id", indIdList).and().eq("txn_user_id" , user);
        List<individual_txn_mgmt> mgmtList = selectQuery.query();
        return mgmtList;
    }

    /**
     * Gives each record the next number above the current maximum, e.g. a maximum of 120 and three
     * records give 121, 122 and 123, and 123 is stored on the tablet row. Returns the count of
     * distinct individual ids, e.g. 2 for ids A, A, B.
     */
    private int updateGlobalTxnNumbers(List<individual_txn_mgmt> recordList, String user) {
        int newGlobalTxnNo = ScreeningUtils.getMaxGlobalTxnNum(user);
        Set<String> indIds = new HashSet<>();
        SQLiteDatabase db = MainActivity.getInstance2().getDatabaseHelper().getWritableDb();
        // All updates are committed together. If execSQL throws, the transaction is ended
        // without being marked successful.
        db.beginTransaction();
        try {
            for(individual_txn_mgmt txn: recordList) {
                newGlobalTxnNo++;
                String query = "UPDATE individual_txn_mgmt SET global_txn_num = ? WHERE id = ?";
                db.execSQL(query, new Object[]{newGlobalTxnNo, txn.getId()});
                indIds.add(txn.getIndividualId());
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Reached only when every update ran, since an exception from execSQL propagates before
        // this line.
        updateMaxGlobalInTablet(user, newGlobalTxnNo);
        return indIds.size();
    }

    // method to increment the global value in tablet
    private void updateMaxGlobalInTablet(String user, int gblTxn){

        // Uses the user's first tablet_txn_mgmt row if there is one, changing only its global
        // number. Otherwise a new row is filled with the user, the subcenter and a CPHM id count
        // of 0; createOrUpdate saves either.
        RuntimeExceptionDao<tablet_txn_mgmt, Integer> tabletDao = MainActivity.getInstance2().getDatabaseHelper().getTabletTxnMgmtDao();
        tablet_txn_mgmt txnObj = new tablet_txn_mgmt();
        List<tablet_txn_mgmt> txnDataList = null;

        try{
            txnDataList = tabletDao.query(tabletDao.queryBuilder().where().eq("txn_user_id", user).prepare());
        }catch (SQLException e) {
            new StringBuilder().append("updateMaxGlobalInTabletTxn: exp ").append(e.getMessage().toString()).append(" ").append(user);
            e.printStackTrace();
        }

        if (txnDataList !=null && txnDataList.size() > 0 ) {
            //update global not update cphm id
            new StringBuilder().append("updateMaxGlobalInTabletTxn: txnDataList ").append(txnDataList.get(0).getGlobalTxnNum()).append(" ").append(user);
            txnObj = txnDataList.get(0);
        }else {
            new StringBuilder().append("updateMaxGlobalInTabletTxn: txnDataList 0 ").append(user);
            txnObj.setTxnUserId(user);
            txnObj.setSubcenterId(ScreeningUtils.getSubcenter());
            txnObj.setCphmIdCount(0L);
        }
        txnObj.setGlobalTxnNum(gblTxn);
        tabletDao.createOrUpdate(txnObj);

        new StringBuilder().append("updateMaxGlobalInTabletTxn: updated ").append(user);
    }

    @Override
    public void onSyncFinished(final boolean hasError, final String message) {
        // Can run on the task's background thread through the error paths; the dialog itself is
        // posted to the UI thread.
        if ( progressDialog != null ) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // The running flag is cleared here in every case, ending the fix that TxnFixTask started.
        SessionPrefs.setBooleanPreference("someProcessRunning", false);

        MainActivity.getInstance2().runOnUiThread(() -> showSyncStatusDialog(hasError, message));
    }

    private static void showSyncStatusDialog(boolean hasError, String message) {
        final Dialog dialog = new Dialog(MainActivity.getInstance2());
        dialog.setContentView(R.layout.popup_message_sync_status);
        TextView textTitle = (TextView) dialog.findViewById(R.id.cphm_gen_title);
        final TextView cphmMsg = (TextView) dialog.findViewById(R.id.cphm_gen_message_value);
        Button btn = (Button) dialog.findViewById(R.id.button_cphm_gen_message);

        textTitle.setText(MainActivity.getInstance2().getString(R.string.sync_status));
        if (hasError) {
            // A device-time rejection is replaced by localized text; other errors are shown with
            // the server_error and client_error markers stripped.
            if (message.contains("Invalid Device time")) {
                cphmMsg.setText(MainActivity.getInstance2().getString(R.string.device_time_is_incorrect) + "\t" + MainActivity.getInstance2().getString(R.string.please_reset_device_time_to_current_time));
            } else {
                cphmMsg.setText(message.replaceAll("server_error","").replaceAll("client_error",""));
            }
        } else {
            // On success the end time is stored in milliseconds, the incentive item is updated and
            // old sync records are deleted.
            SessionPrefs.setStringPreference("syncEndTime", String.valueOf(System.currentTimeMillis()));
            cphmMsg.setText(MainActivity.getInstance2().getString(R.string.sync_success));
            MainActivity.getInstance2().updateIncentiveItem();
            ScreeningUtils.deleteOldSyncRecords();
        }

        btn.setOnClickListener(view -> closeDialogOnTap(dialog, view));

        dialog.show();
        // Sync status is refreshed whether or not there was an error.
        MainActivity.getInstance2().refreshSyncStatus();
    }

    private static void closeDialogOnTap(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Shown when the server reports the user as not eligible; it reuses the sync status layout
     * with its own title, message and message colour.
     */
    private void showTxnErrorDialog() {
        final Dialog dialog = new Dialog(MainActivity.getInstance2());
        dialog.setContentView(R.layout.popup_message_sync_status);
        TextView textTitle = dialog.findViewById(R.id.cphm_gen_title);
        TextView cphmMsg = dialog.findViewById(R.id.cphm_gen_message_value);
        cphmMsg.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.tab_bar_color));
        Button btn = dialog.findViewById(R.id.button_cphm_gen_message);

        textTitle.setText(MainActivity.getInstance2().getString(R.string.txn_error_title));
        cphmMsg.setText(MainActivity.getInstance2().getString(R.string.txn_error_message));
        btn.setOnClickListener(view -> closeDialogOnClick(dialog, view));

        dialog.show();
    }

    private static void closeDialogOnClick(Dialog dialog, View view) {
        dialog.dismiss();
    }
}
