/*
 * Builds a home dashboard of counts read from the local database (total population, pending sync
 * records, enrolled, pending actions, lost patients and follow-ups), and turns card taps into
 * MainActivity.showScreen calls carrying Bundles. onCreateView binds the views, wires one shared
 * click listener and starts two animations on a banner text view. onViewCreated starts SyncManager
 * and calls callForResult, which computes each count on the IO dispatcher and shows it on Main,
 * one after another. Tapping the sync image runs SyncTask, whose syncData talks to a SyncService
 * that reports back through onSyncFinished, closing the progress dialog and opening a status
 * dialog. startDate and endDate are filled once by whichever count method runs first and reused by
 * the others.
 */
package app.asha.home

import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView

import app.sync.SyncListener
import app.sync.SyncService

import app.util2.AppConstants.AshaType
import app.util2.AppConstants.DateRange
import app.util2.AppConstants.ScreeningCategory
import app.util2.DatePickerHelper
import app.util2.ScreeningUtils
import app.util2.SessionPrefs
import app.util2.TxnFixManager

import app.workplan2.ViewCacheFragment
import app.workplan3.WorkPlanFragment2

import app.events.buildTelemetryJson

import analytics.AnalyticsTracker
import logging.ErrorLogger
import me.ReportQueries
import background.SyncManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.daldanex.ncd.anm.MainActivity
import org.daldanex.ncd.anm.R
import org.json.JSONArray
import org.json.JSONException

/**
 * Implements SyncListener so the SyncService built in syncData can report completion to this
 * fragment through onSyncFinished.
 */
class HomeFragment : ViewCacheFragment(), SyncListener {

    /**
     * All lateinit views are assigned in bindViews; touching any of them before onCreateView has
     * run throws UninitializedPropertyAccessException.
     */
    private lateinit var mTxtLastUpdate: TextView
    private lateinit var mTxtTotalEnrolled: TextView
    private lateinit var mCardPendingAction: CardView
    private lateinit var mTxtPendingActionNumber: TextView
    private lateinit var mCardFollowUp: CardView
    private lateinit var mTxtFollowUpNumber: TextView
    private lateinit var mCardLostPatients: CardView
    private lateinit var mTxtLostPatientNumber: TextView
    private lateinit var mCardEnrollment: CardView
    private lateinit var mCardEnrollmentTotalPopulation: CardView
    private lateinit var mCardVillageProfile: CardView
    private lateinit var mTxtSyncPending: TextView
    private lateinit var mImgSyncData: ImageView
    private lateinit var mTotalPopulation: TextView
    private lateinit var mImagePopulationErrorInfo: ImageView
    /**
     * Each progress bar is hidden by the matching show method once its count has been written.
     */
    private lateinit var mProgressEnrolled: ProgressBar
    private lateinit var mProgressFollowUp: ProgressBar
    private lateinit var mProgressPendingAction: ProgressBar
    private lateinit var mProgressLostPatients: ProgressBar
    /**
     * Target of both the colour animation and the slide animation.
     */
    private lateinit var mTextViewBlink: TextView

    /**
     * Created in startSync and cleared to null by whichever of onSyncFinished or
     * SyncTask.onPostExecute runs first; the null checks in both stop a second dismiss.
     */
    private var syncProgressDialog: ProgressDialog? = null
    private var dialogForSync: Dialog? = null
    /**
     * Built lazily on the first syncData run with this fragment as listener, then reused for later
     * syncs.
     */
    private var sync: SyncService? = null
    /**
     * Reset at the start of each background run, set when the token response is exactly
     * "cert_error", and read in onPostExecute on the main thread.
     */
    private var certError: Boolean = false
    /**
     * Null until the first count method loads the LAST12MONTHS range; the pair then stays fixed
     * for the fragment's lifetime, so all counts use the same range.
     */
    private var startDate: String? = null
    private var endDate: String? = null

    /**
     * One listener shared by all eight clickable views; onCardClick chooses the action by view id.
     */
    private val clickListener = View.OnClickListener { view -> onCardClick(view) }

    /**
     * bindViews must run first because setClickListeners and both animations read the lateinit
     * fields. The layout is inflated with attachToRoot false so the fragment manager attaches it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_home, container, false)
        bindViews(rootView)
        setClickListeners()
        startBlinkAnimation()
        startSlideAnimation()

        return rootView
    }

    /**
     * Counts are loaded only here, after the view exists, so the show methods called from
     * callForResult find bound views.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        SyncManager.getInstance().start()
        callForResult()
    }

    /**
     * Can be called from the AsyncTask's background thread (syncData calls it directly on a token
     * error), so the status dialog is posted to the UI thread through runOnUiThread.
     */
    override fun onSyncFinished(isErrorObtained: Boolean, message: String) {
        if (syncProgressDialog != null) {
            syncProgressDialog!!.dismiss()
            syncProgressDialog = null
        }
        MainActivity.getInstance2().runOnUiThread {
            showSyncStatusDialog(isErrorObtained, message)
        }
    }

    /**
     * Every lateinit field is assigned here; a field left out would throw on first use elsewhere.
     */
    private fun bindViews(rootView: View) {
        mTxtLastUpdate = rootView.findViewById(R.id.text_last_updated)
        mTxtTotalEnrolled = rootView.findViewById(R.id.text_total_enrolled_number)
        mCardPendingAction = rootView.findViewById(R.id.card_pending_action)
        mTxtPendingActionNumber = rootView.findViewById(R.id.text_pending_action_number)
        mCardFollowUp = rootView.findViewById(R.id.card_follow_up)
        mTxtFollowUpNumber = rootView.findViewById(R.id.text_follow_up_number)
        mCardLostPatients = rootView.findViewById(R.id.card_lost_patients)
        mTxtLostPatientNumber = rootView.findViewById(R.id.text_lost_patients_number)
        mCardEnrollment = rootView.findViewById(R.id.card_enrollment)
        mCardEnrollmentTotalPopulation = rootView.findViewById(R.id.card_total_enrolled_population)
        mCardVillageProfile = rootView.findViewById(R.id.card_village_profile)
        mTxtSyncPending = rootView.findViewById(R.id.text_sync_pending)
        mImgSyncData = rootView.findViewById(R.id.image_sync_data)
        mTotalPopulation = rootView.findViewById(R.id.text_total_population_value)
        mImagePopulationErrorInfo = rootView.findViewById(R.id.image_view_total_population_info)
        mTextViewBlink = rootView.findViewById(R.id.textBlink)
        mProgressEnrolled = rootView.findViewById(R.id.progressEnrolled)
        mProgressPendingAction = rootView.findViewById(R.id.progressPendingAction)
        mProgressFollowUp = rootView.findViewById(R.id.progressFollowUp)
        mProgressLostPatients = rootView.findViewById(R.id.progressLostPatients)
        if ("production".equals("Staging", ignoreCase = true)) {
            mTextViewBlink.setVisibility(View.VISIBLE)
        }
    }

    /**
     * Besides wiring clicks, sets the last-updated line to the label string, a space, then the
     * time from ScreeningUtils.getLastSyncTime.
     */
    @SuppressLint("SetTextI18n")
    private fun setClickListeners() {
        mTxtLastUpdate.setText(resources.getString(R.string.sync_updated_date) + " " + ScreeningUtils.getLastSyncTime())
        mCardPendingAction.setOnClickListener(clickListener)
        mCardFollowUp.setOnClickListener(clickListener)
        mCardLostPatients.setOnClickListener(clickListener)
        mCardEnrollment.setOnClickListener(clickListener)
        mCardEnrollmentTotalPopulation.setOnClickListener(clickListener)
        mCardVillageProfile.setOnClickListener(clickListener)
        mImagePopulationErrorInfo.setOnClickListener(clickListener)
        mImgSyncData.setOnClickListener(clickListener)
    }

    /**
     * ObjectAnimator calls setBackgroundColor with int values; ArgbEvaluator blends each colour
     * channel, where plain int interpolation would pass through unrelated colours. One pass runs
     * white to red to white over 1500 ms and repeats without end, reversing direction each time.
     */
    private fun startBlinkAnimation() {
        val colorAnim = ObjectAnimator.ofInt(mTextViewBlink, "backgroundColor", Color.WHITE, Color.RED, Color.WHITE)
        colorAnim.duration = 1500
        colorAnim.setEvaluator(ArgbEvaluator())
        colorAnim.repeatMode = ValueAnimator.REVERSE
        colorAnim.repeatCount = ValueAnimator.INFINITE
        colorAnim.start()
    }

    /**
     * Slides the banner from one display width left of its place to one width right over 8000 ms,
     * then back, without end. On a 1080 px wide display it moves from -1080 to 1080. fillAfter
     * keeps the last translation applied between passes.
     */
    private fun startSlideAnimation() {
        val windowManager = context?.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        val width = display.width.toFloat()
        val anim = TranslateAnimation(-width, width, 0F, 0F)
        anim.duration = 8000
        anim.repeatCount = Animation.INFINITE
        anim.repeatMode = Animation.REVERSE
        anim.fillAfter = true
        mTextViewBlink.startAnimation(anim)
    }

    /**
     * Dispatches on the clicked view's id; an id not listed here does nothing.
     */
    private fun onCardClick(view: View) {

        // Both bundles are fresh on each click, and only the branch that matches fills one of
        // them.
        val sendBundle = Bundle()
        val sendBundleTotalPopulation = Bundle()

        when (view.id) {

            // The int passed to showScreen is a screen id read by MainActivity; each card maps to
            // a fixed id.
            R.id.card_village_profile -> MainActivity.getInstance2().showScreen(58, null)
            R.id.image_view_total_population_info -> Toast.makeText(context, resources.getString(R.string.lbl_village_population_error_message), Toast.LENGTH_SHORT).show()
            // Logs an analytics event, then opens the screen with tab_type 0.
            R.id.card_total_enrolled_population -> {
                AnalyticsTracker.tracker.track(buildTelemetryJson("Dashboard",
                        "Total Enrolled", "Button Pressed ", "ASHA"))
                sendBundleTotalPopulation.putInt("tab_type", 0)
                MainActivity.getInstance2().showScreen(60, sendBundleTotalPopulation)
            }

            R.id.card_enrollment -> MainActivity.getInstance2().showScreen(53, null)
            // The three work-plan cards send the same keys to screen 62, differing only in
            // workplanFragment and tabPosition (0, 1, 2). The counts go as the text the views hold
            // at that moment, so a tap before loading ends passes the text view's earlier content.
            // Only this card logs an analytics event.
            R.id.card_pending_action -> {
                AnalyticsTracker.tracker.track(buildTelemetryJson("WorkPlan",
                        "Pending Action", "Button Pressed ", "ASHA"))
                sendBundle.putInt("workplanFragment", 0)
                sendBundle.putString("pendingActionItemCount", mTxtPendingActionNumber.text.toString())
                sendBundle.putString("followUpActionItemCount", mTxtFollowUpNumber.text.toString())
                sendBundle.putString("lostTrackPatientActionItemCount", mTxtLostPatientNumber.text.toString())
                sendBundle.putInt("tabPosition", 0)
                MainActivity.getInstance2().showScreen(62, sendBundle)
            }

            R.id.card_follow_up -> {
                sendBundle.putInt("workplanFragment", 1)
                sendBundle.putString("pendingActionItemCount", mTxtPendingActionNumber.text.toString())
                sendBundle.putString("followUpActionItemCount", mTxtFollowUpNumber.text.toString())
                sendBundle.putString("lostTrackPatientActionItemCount", mTxtLostPatientNumber.text.toString())
                sendBundle.putInt("tabPosition", 1)
                MainActivity.getInstance2().showScreen(62, sendBundle)
            }

            R.id.card_lost_patients -> {
                sendBundle.putInt("workplanFragment", 2)
                sendBundle.putString("pendingActionItemCount", mTxtPendingActionNumber.text.toString())
                sendBundle.putString("followUpActionItemCount", mTxtFollowUpNumber.text.toString())
                sendBundle.putString("lostTrackPatientActionItemCount", mTxtLostPatientNumber.text.toString())
                sendBundle.putInt("tabPosition", 2)
                MainActivity.getInstance2().showScreen(62, sendBundle)
            }
            // Starts a manual sync through startSync.
            R.id.image_sync_data -> {
                startSync()
            }
        }
    }

    /**
     * Checks the network first; without it only the no-network dialog appears and no task starts.
     * The progress dialog is shown before execute so it is visible during the whole background
     * run.
     */
    private fun startSync() {
        if (ScreeningUtils.isNetworkAvailable(MainActivity.getInstance2())) {
            syncProgressDialog = ProgressDialog(MainActivity.getInstance2())
            showSyncDialog(syncProgressDialog)
            SyncTask().execute()
        } else {
            ScreeningUtils.showNoNetworkDialog(MainActivity.getInstance2())
        }
    }

    /**
     * Indeterminate spinner that cannot be cancelled, so the user cannot close it mid-sync; it is
     * dismissed by onSyncFinished or onPostExecute.
     */
    private fun showSyncDialog(syncProgressDialog: ProgressDialog?) {
        syncProgressDialog?.setTitle(MainActivity.getInstance2().resources.getString(R.string.syncdata))
        syncProgressDialog?.setMessage(MainActivity.getInstance2().resources.getString(R.string.sync_in_progress_new))
        syncProgressDialog?.setIndeterminate(true)
        syncProgressDialog?.getProgress()
        syncProgressDialog?.setCancelable(false)
        syncProgressDialog?.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        syncProgressDialog?.show()
    }

    /**
     * Builds a new Dialog on each call and also updates the sync icon to failed or success. On
     * error, a message containing "Invalid Device time" is replaced by two localized strings
     * joined by a tab; any other error text is shown with its markers stripped.
     */
    private fun showSyncStatusDialog(isErrorObtained: Boolean, message: String) {
        dialogForSync = Dialog(MainActivity.getInstance2())
        if (!dialogForSync!!.isShowing) {
            dialogForSync!!.setContentView(R.layout.popup_message_sync_status)
            val tv_title = dialogForSync!!.findViewById<View>(org.daldanex.ncd.anm.R.id.cphm_gen_title) as TextView
            val tv_message = dialogForSync!!.findViewById<View>(org.daldanex.ncd.anm.R.id.cphm_gen_message_value) as TextView
            val btn_ok = dialogForSync!!.findViewById<View>(org.daldanex.ncd.anm.R.id.button_cphm_gen_message) as Button
            val btn_fix = dialogForSync!!.findViewById<View>(org.daldanex.ncd.anm.R.id.button_cphm_txn_fix) as Button
            tv_title.text = MainActivity.getInstance2().getString(R.string.sync_status)
            if (isErrorObtained) {
                mImgSyncData.setImageResource(org.daldanex.ncd.anm.R.drawable.sync_status_failed)
                if (message.contains("Invalid Device time")) {
                    tv_message.text = MainActivity.getInstance2().getString(R.string.device_time_is_incorrect) + "\t" + MainActivity.getInstance2().getString(R.string.please_reset_device_time_to_current_time)
                } else {
                    // Strips both markers, so "server_error Timeout" is shown as " Timeout".
                    val errorMessage = message.replace("server_error", "")
                    tv_message.text = errorMessage.replace("client_error", "")
                }
            } else {
                tv_message.text = MainActivity.getInstance2().getString(R.string.sync_success)
                mImgSyncData.setImageResource(org.daldanex.ncd.anm.R.drawable.sync_success)
            }
            btn_ok.setOnClickListener { view -> dismissSyncDialog(view) }
            btn_fix.setOnClickListener { view -> openTxnFix(view) }
            // The fix button is made visible only when defaultTxnError is true and
            // hide_txn_fix_menu is false; otherwise it keeps its layout visibility.
            if (SessionPrefs.getBooleanPreference("defaultTxnError") && !SessionPrefs.getBooleanPreference("hide_txn_fix_menu")) {
                btn_fix.setVisibility(View.VISIBLE)
            }
            dialogForSync!!.show()
        }
    }

    /**
     * Closes the status dialog from its OK button.
     */
    private fun dismissSyncDialog(view: View) {
        dialogForSync!!.dismiss()
    }

    /**
     * Closes the status dialog before handing over to TxnFixManager.
     */
    private fun openTxnFix(view: View) {
        dialogForSync!!.dismiss()
        TxnFixManager().startTxnFix()
    }

    /**
     * The lint suppression covers the inner AsyncTask holding a reference to the fragment while it
     * runs.
     */
    @SuppressLint("StaticFieldLeak")
    inner class SyncTask : AsyncTask<Void?, Void?, Void?>() {
        /**
         * Clears certError before syncData so a certificate failure from an earlier run cannot
         * trigger re-registration now.
         */
        override fun doInBackground(vararg params: Void?): Void? {
            certError = false
            syncData()
            return null
        }

        /**
         * Runs on the main thread after syncData returns. Refreshes the pending text, so 3 pending
         * records show the label, a space and 3, and 0 clears the text. On a certificate error it
         * sets isUpgraded and opens screen 0 with RE-REGN true.
         */
        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            if (syncProgressDialog != null) {
                syncProgressDialog!!.dismiss()
                syncProgressDialog = null
            }
            val pendingSyncCount = ScreeningUtils.getPendingSyncCount()
            if (pendingSyncCount > 0) {
                mTxtSyncPending.setText(getString(R.string.sync_pending_message) + " " + pendingSyncCount)
            } else {
                mTxtSyncPending.setText("")
            }
            if (certError) {
                SessionPrefs.setBooleanPreference("isUpgraded", true)
                val rereg = Bundle()
                rereg.putBoolean("RE-REGN", true)
                MainActivity.getInstance2().showScreen(0, rereg)
            }
        }

    }

    /**
     * Runs on the SyncTask background thread and decides by the token response: exactly
     * "cert_error" sets certError; any other text containing "error" ends the sync through
     * onSyncFinished; anything else proceeds to upload.
     */
    private fun syncData() {
        if (sync == null) {
            sync = SyncService(syncProgressDialog, MainActivity.getInstance2())
            sync!!.setListener(this)
        }
        try {
            // Pauses 100 ms before the token request; an interrupt is logged and the sync goes on.
            Thread.sleep(100)
        } catch (e: Exception) {
            ErrorLogger("Thread Exception Main dbPushService", e)
        }
        val tokenResponse = sync!!.generateSyncToken(MainActivity.getInstance2().anmId)
        if (tokenResponse == "cert_error") {
            certError = true
        } else {
            // When FCM registration is not yet recorded, the FCM token is pushed first. A response
            // without "server_error" marks it registered before parsing, so a response that is not
            // a JSON array is only logged and is not retried on later syncs. startUploadSync("M")
            // runs in both branches.
            if (!tokenResponse.contains("error")) {
                if (!SessionPrefs.getBooleanPreference("fcm_registration")) {
                    val fcmResponse = sync!!.pushFcmToken(MainActivity.getInstance2().anmId)
                    if (!fcmResponse.contains("server_error")) {
                        SessionPrefs.setBooleanPreference("fcm_registration", true)
                        try {
                            val channelArray = JSONArray(fcmResponse)
                            MainActivity.getInstance2().subscribeFcmChannels(channelArray)
                        } catch (e: JSONException) {
                            ErrorLogger("JSON Exception fcmResponse", e)
                        }
                    }
                    sync!!.startUploadSync("M")
                } else {
                    sync!!.startUploadSync("M")
                }
            } else {
                onSyncFinished(true, tokenResponse)
            }
        }
    }

    /**
     * Writes the count and hides its spinner; must run on the main thread.
     */
    private fun showEnrolledCount(enrolledCount: Int) {
        mTxtTotalEnrolled.setText(enrolledCount.toString())
        mProgressEnrolled.setVisibility(View.GONE)
    }

    /**
     * Reads the first column of the first row of the age-range query. An empty result or any
     * exception leaves the result at 0, and exceptions are not logged.
     */
    private fun countEnrolled(): Int {
        var totalEnrolled = 0
        val enrolledQuery = ReportQueries.buildAgeRangeQuery(true, null, 0, 0)
        try {
            val c = MainActivity.getInstance2().databaseHelper.writableDb.rawQuery(enrolledQuery, null)
            if (c.moveToFirst()) {
                totalEnrolled = c.getInt(0)
            }
            c.close()
        } catch (e: Exception) {
        }

        return totalEnrolled
    }

    private fun showPendingActionCount(pendingAction: Int) {
        mTxtPendingActionNumber.setText(pendingAction.toString())
        mProgressPendingAction.setVisibility(View.GONE)
    }

    /**
     * Adds three numbers in one SELECT: the two scalar subqueries for missing ID or photo and for
     * unscreened over 30, plus the row count of the uncontrolled open follow-up query. For example
     * 2 + 5 + 3 gives 10. Errors from rawQuery are not caught here, unlike countEnrolled.
     */
    private fun countPendingActions(): Int {
        var pendingAction = 0
        // With the order in callForResult this method runs first, so it is the one that fills the
        // shared date range.
        if (startDate == null) {
            val dateRange = DatePickerHelper.getDateRangeParams(DateRange.LAST12MONTHS.value) as HashMap<String, String>
            startDate = dateRange["start_date"]
            endDate = dateRange["end_date"]
        }
        // Each builder output is wrapped in parentheses so its single value can be added in SQL.
        var pendingActionQuery = ("SELECT (" + ReportQueries.buildMissingIdOrPhotoQuery(true, null)
                + ") + (" + ReportQueries.buildUnscreenedOver30Query(true, null) + ")")
        pendingActionQuery += (" + (Select Count(*) from (" + ReportQueries.buildUncontrolledOpenFollowUpQuery(
                startDate, endDate,
                ScreeningCategory.CS.toString(),
                AshaType.CS_ASHA.label,
                WorkPlanFragment2.VILLAGE_FILTER)
                + ") as c) AS PENDING_ACTIONS")

        val c = MainActivity.getInstance2().databaseHelper.writableDb.rawQuery(pendingActionQuery, null)
        if (c.moveToFirst()) pendingAction = c.getInt(0)
        c.close()

        return pendingAction
    }

    /**
     * Sums four row counts, each wrapped in Select Count(*) over a subquery: M category with the
     * controlled filter, M with the uncontrolled filter, E category, and referred follow-ups.
     * Filters are built by joining WorkPlanFragment2 filter strings.
     */
    private fun countFollowUps(): Int {
        var followUps = 0
        if (startDate == null) {
            val dateRange = DatePickerHelper.getDateRangeParams(DateRange.LAST12MONTHS.value) as HashMap<String, String>
            startDate = dateRange["start_date"]
            endDate = dateRange["end_date"]
        }
        val followupQuery = ("SELECT (Select Count(*) from (" + ReportQueries.buildOpenFollowUpQuery(
                startDate, endDate,
                ScreeningCategory.M.toString(),
                AshaType.M_ASHA.label,
                WorkPlanFragment2.VILLAGE_FILTER + WorkPlanFragment2.CONTROLLED_FILTER, true)
                + ") as c2) +  (Select Count(*) from (" + ReportQueries.buildOpenFollowUpQuery(
                startDate, endDate,
                ScreeningCategory.M.toString(),
                AshaType.M_ASHA.label,
                WorkPlanFragment2.VILLAGE_FILTER + WorkPlanFragment2.UNCONTROLLED_FILTER, true)
                + ") as c3)"
                + " + (Select Count(*) from (" + ReportQueries.buildOpenFollowUpQuery(
                startDate, endDate,
                ScreeningCategory.E.toString(),
                AshaType.E_ASHA.label,
                WorkPlanFragment2.VILLAGE_FILTER, true)
                + ") as c4) + (Select Count(*) from (" +
                ReportQueries.buildReferredFollowUpQuery(
                        startDate, endDate,
                        WorkPlanFragment2.VILLAGE_FILTER, true)
                + ") as c5) AS FOLLOW_UP")

        val c = MainActivity.getInstance2().databaseHelper.writableDb.rawQuery(followupQuery, null)
        if (c.moveToFirst()) followUps = c.getInt(0)
        c.close()

        return followUps
    }

    private fun showFollowUpCount(followUpCount: Int) {
        mTxtFollowUpNumber.setText(followUpCount.toString())
        mProgressFollowUp.setVisibility(View.GONE)
    }

    /**
     * Sums the open follow-up row counts for the S category, which passes S as both category and
     * type label, and for LA with the LA_ASHA label.
     */
    private fun countLostPatients(): Int {
        var lostPatients = 0
        if (startDate == null) {
            val dateRange = DatePickerHelper.getDateRangeParams(DateRange.LAST12MONTHS.value) as HashMap<String, String>
            startDate = dateRange["start_date"]
            endDate = dateRange["end_date"]
        }
        val lostQuery = ("SELECT (Select Count(*) from (" + ReportQueries.buildOpenFollowUpQuery(
                startDate, endDate,
                ScreeningCategory.S.toString(),
                ScreeningCategory.S.toString(),
                WorkPlanFragment2.VILLAGE_FILTER, true)
                + ") as c1) + (Select Count(*) from (" +
                ReportQueries.buildOpenFollowUpQuery(
                        startDate, endDate,
                        ScreeningCategory.LA.toString(),
                        AshaType.LA_ASHA.label,
                        WorkPlanFragment2.VILLAGE_FILTER, true)
                + ") as c2) AS LOST_PATIENTS")
        val c = MainActivity.getInstance2().databaseHelper.writableDb.rawQuery(lostQuery, null)
        if (c.moveToFirst()) {
            lostPatients = c.getInt(0)
        }
        c.close()

        return lostPatients
    }

    /**
     * When any lost patients exist, hands MainActivity a pending bundle with workplanFragment 1
     * and the three count texts. callForResult loads follow-ups after this, so the follow-up text
     * in the bundle is the view's content before that count is written.
     */
    private fun showLostPatientCount(lostPatientCount: Int) {
        mTxtLostPatientNumber.setText(lostPatientCount.toString())
        mProgressLostPatients.setVisibility(View.GONE)

        if (lostPatientCount > 0) {
            var sendBundle = Bundle()
            sendBundle.putInt("workplanFragment", 1)
            sendBundle.putString("pendingActionItemCount", mTxtPendingActionNumber.text.toString())
            sendBundle.putString("followUpActionItemCount", mTxtFollowUpNumber.text.toString())
            sendBundle.putString("lostTrackPatientActionItemCount", mTxtLostPatientNumber.text.toString())
            MainActivity.getInstance2().setPendingBundle(sendBundle)
        }
    }

    /**
     * With pending records, shows the count text and the due icon; with 0, shows the success icon
     * and leaves the text unchanged.
     */
    private fun showSyncPending(pendingSyncCount: Int) {
        if (pendingSyncCount > 0) {
            mTxtSyncPending.setText(getString(R.string.sync_pending_message) + " " + pendingSyncCount)
            mImgSyncData.setImageResource(org.daldanex.ncd.anm.R.drawable.sync_staus_due)
        } else {
            mImgSyncData.setImageResource(org.daldanex.ncd.anm.R.drawable.sync_status_success)
        }
    }

    /**
     * A population of 0 is shown as "-" together with the info icon, whose tap shows the
     * population error toast.
     */
    private fun showTotalPopulation(totalPopulation: Int) {
        if (totalPopulation != 0) {
            mTotalPopulation.setText(totalPopulation.toString())
            mImagePopulationErrorInfo.setVisibility(View.GONE)
        } else {
            mTotalPopulation.setText("-")
            mImagePopulationErrorInfo.setVisibility(View.VISIBLE)
        }
    }

    /**
     * Runs one coroutine on the IO dispatcher; each value is computed off the main thread and
     * shown on Main before the next starts, so the cards fill in this order: population, sync,
     * enrolled, pending actions, lost patients, follow-ups.
     */
    @SuppressLint("SetTextI18n")
    private fun callForResult() {
        CoroutineScope(Dispatchers.IO).launch {
            // The values of [Total Population] to be displayed.
            val finalTotalPopulationResult = ReportQueries.getTotalPopulation()
            // Assigned only in the else branch below, where it is also read.
            val finalPendingSyncCount: Int

            withContext(Dispatchers.Main) {
                showTotalPopulation(finalTotalPopulationResult)
            }

            // The values of [Sync Pending] to be displayed.
            if (!SessionPrefs.getBooleanPreference("syncStatus")) {
                // When syncStatus is false the failed icon is shown and the pending count is not
                // read.
                withContext(Dispatchers.Main) {
                    mImgSyncData.setImageResource(org.daldanex.ncd.anm.R.drawable.sync_status_failed)
                }
            } else {
                finalPendingSyncCount = ScreeningUtils.getPendingSyncCount()
                withContext(Dispatchers.Main) {
                    showSyncPending(finalPendingSyncCount)
                }
            }

            // The values of [Total Enrolled] to be displayed.
            val finalTotalEnrolledResult = countEnrolled()
            withContext(Dispatchers.Main) {
                showEnrolledCount(finalTotalEnrolledResult)
            }

            // The values of [Pending Actions] to be displayed.
            val finalPendingActionsResult = countPendingActions()
            withContext(Dispatchers.Main) {
                showPendingActionCount(finalPendingActionsResult)
            }

            // The values of [Lost Patients] to be displayed.
            val finalLostPatientsResult = countLostPatients()
            withContext(Dispatchers.Main) {
                showLostPatientCount(finalLostPatientsResult)
            }

            // The values of [Follow Up] to be displayed.
            val finalFollowUpResult = countFollowUps()
            withContext(Dispatchers.Main) {
                showFollowUpCount(finalFollowUpResult)
            }


        }
    }
}
