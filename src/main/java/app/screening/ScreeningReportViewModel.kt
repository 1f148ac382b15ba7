/*
 * Builds a screening report for the current subcenter by running one aggregate SQLite query over
 * individuals and their screening history, and looks up one individual's health records and latest
 * screening through ORMLite DAOs. Each public method writes its result into a MutableLiveData
 * field, creating that holder on first use, and returns the same holder every time. A caller that
 * keeps observing a returned holder therefore sees the results of later calls. All queries go
 * through the database helper from MainActivity.getInstance2() and run synchronously on the
 * calling thread. Results are published with setValue, so calls must come from the main thread.
 */
package app.screening

import android.app.Application
import android.database.Cursor

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.j256.ormlite.dao.RuntimeExceptionDao

import app.util2.ScreeningUtils

import java.text.SimpleDateFormat
import java.util.Date

import org.daldanex.ncd.anm.MainActivity
import org.daldanex.ncd.common.ormlite.health_record
import org.daldanex.ncd.common.ormlite.individual
import org.daldanex.ncd.common.ormlite.screening

/**
 * As an AndroidViewModel it outlives configuration changes, so its holders keep their last values
 * for a recreated screen; the Application is only passed on to the superclass.
 */
class ScreeningReportViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Created on the first queryReport call; each later call replaces its value with a new summary
     * cursor.
     */
    private var reportCursor: MutableLiveData<Cursor>? = null
    /**
     * Filled by getHealthRecords, and only with records whose health_record_type_id is 903.
     */
    private var individualRecords: MutableLiveData<List<health_record>>? = null
    /**
     * Filled by getScreeningRecords; kept apart from individualRecords although both hold
     * health_record lists from the same DAO, so the two queries never overwrite each other.
     */
    private var screeningRecords: MutableLiveData<List<health_record>>? = null
    /**
     * Filled by getLatestScreening with a list holding at most one screening.
     */
    private var latestScreenings: MutableLiveData<List<screening>>? = null

    /**
     * Produces 'yyyy-MM-dd' text in the default time zone, the same shape SQLite DATE() returns,
     * so the BETWEEN in queryReport compares equal-length strings whose text order matches date
     * order. A new formatter is made per call, so no SimpleDateFormat instance is shared between
     * threads.
     */
    private fun formatDate(date: Date): String {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd")
        return dateFormat.format(date)
    }

    /**
     * Assembles the report SQL from the filters, runs it and publishes the cursor. Gender and user
     * positions 0 or any unlisted value add no filter, and selectedUserTypeFilter is read only for
     * user positions 1 and 2. The date range applies only when both dates are set,
     * isFirstTimeLoading is false and isSearchButtonPressed is true, so a first load always covers
     * all dates. The outer SELECT has no GROUP BY, so the cursor always has one row; with no
     * matching individuals Enrollment is 0 and the SUM columns are NULL.
     */
    fun queryReport(
        selectedGenderPosition: Int,
        selectedUserPosition: Int,
        selectedUserTypeFilter: String,
        startDate: Date?,
        endDate: Date?,
        isFirstTimeLoading: Boolean,
        isSearchButtonPressed: Boolean
    ): MutableLiveData<Cursor>? {
        // Created once and reused so observers of an earlier return value get this call's cursor.
        if (reportCursor == null) {
            reportCursor =
                MutableLiveData()
        }

        // The outer SELECT sums t4, which has one row per individual, so Enrollment counts
        // individuals left after the filters. The age test subtracts 'Y.MMDD' strings as numbers
        // and truncates: 50.0315 minus 20.0316 is 29.9999, cast to 29, so it is not counted, while
        // 50.0315 minus 20.0315 gives 30. Partial and All add the individual's 0/1 flags: M and O
        // use three flags, F uses five. An F with three flags set is Partial and one with all five
        // is All; gender values other than M, F and O count in neither.
        val sqlQuery = "SELECT Count(*) AS \n" +
                "       Enrollment, \n" +
                "       Sum(cast(strftime('%Y.%m%d', 'now')  - strftime('%Y.%m%d', date_of_birth) AS INT) >= 30) AS \n" +
                "       'Enrollment over 30', \n" +
                "       Sum(CASE \n" +
                "             WHEN ( ( gender_id = 'M' \n" +
                "                      AND ( anm_screened_ht + anm_screened_dm \n" +
                "                            + anm_screened_oral ) BETWEEN 1 AND 2 ) \n" +
                "                     OR ( gender_id = 'F' \n" +
                "                          AND ( anm_screened_ht + anm_screened_dm \n" +
                "                                + anm_screened_oral + anm_screened_breast + \n" +
                "                                ( anm_screened_cervical) \n" +
                "                              ) BETWEEN 1 AND 4 ) \n" +
                "                     OR ( gender_id = 'O' \n" +
                "                          AND ( anm_screened_ht + anm_screened_dm \n" +
                "                                + anm_screened_oral ) BETWEEN 1 AND 2 ) ) THEN 1 \n" +
                "             ELSE 0 \n" +
                "           END)                                                               AS \n" +
                "       'Screened by ANM - Partial', \n" +
                "       Sum(CASE \n" +
                "             WHEN ( ( gender_id = 'M' \n" +
                "                      AND ( anm_screened_ht + anm_screened_dm \n" +
                "                            + anm_screened_oral ) = 3 ) \n" +
                "                     OR ( gender_id = 'F' \n" +
                "                          AND ( anm_screened_ht + anm_screened_dm \n" +
                "                                + anm_screened_oral + anm_screened_breast + \n" +
                "                                 anm_screened_cervical  \n" +
                "                              ) = 5 ) \n" +
                "                     OR ( gender_id = 'O' \n" +
                "                          AND ( anm_screened_ht + anm_screened_dm \n" +
                "                                + anm_screened_oral ) >= 3 ) ) THEN 1 \n" +
                "             ELSE 0 \n" +
                "           END)                                                               AS \n" +
                "       'Screened by ANM - All Diseases', \n" +
                "       Sum(CASE \n" +
                "             WHEN phc_referred_by_asha_ht \n" +
                "                   OR phc_referred_by_asha_dm \n" +
                "                   OR phc_referred_by_asha_oral \n" +
                "                   OR phc_referred_by_asha_breast \n" +
                "                   OR phc_referred_by_asha_cervical THEN 1 \n" +
                "             ELSE 0 \n" +
                "           END)                                                               AS \n" +
                "       'Referred to PHC - Early Detection', \n" +
                "       Sum(CASE \n" +
                "             WHEN referred_by_anm_ht_phc \n" +
                "                   OR referred_by_anm_dm_phc \n" +
                "                   OR referred_by_anm_oral_phc \n" +
                "                   OR referred_by_anm_breast_phc \n" +
                "                   OR referred_by_anm_cervical_phc THEN 1 \n" +
                "             ELSE 0 \n" +
                "           END)                                                               AS \n" +
                "       'Referred for Screening to PHC', \n" +
                "                Sum(CASE \n" +
                "             WHEN referred_by_anm_ht_higherfacility \n" +
                "                   OR referred_by_anm_dm_higherfacility\n" +
                "                   OR referred_by_anm_oral_higherfacility \n" +
                "                   OR referred_by_anm_breast_higherfacility\n" +
                "                   OR referred_by_anm_cervical_higherfacility THEN 1 \n" +
                "             ELSE 0 \n" +
                "           END)                                                               AS \n" +
                "       'Referred for Screening to Higher Facility',\n" +
                "       SUM(t4.anm_screened_ht)                                                AS \n" +
                "       'Screened HT', \n" +
                "       SUM(t4.anm_screened_dm)                                                AS \n" +
                "       'Screened DM', \n" +
                "       SUM(t4.anm_screened_oral)                                              AS \n" +
                "       'Screened Oral', \n" +
                "       SUM(t4.anm_screened_breast)                                            AS \n" +
                "       'Screened Breast', \n" +
                "       SUM(t4.anm_screened_herself)                                          AS \n" +
                "       'Screened Cervical', \n" +
                "       SUM(t4.referred_by_anm_ht_phc or referred_by_anm_ht_higherfacility)                                         AS \n" +
                "       'Referred By Screening HT', \n" +
                "       SUM(t4.referred_by_anm_dm_phc or referred_by_anm_dm_higherfacility)                                         AS \n" +
                "       'Referred By Screening DM', \n" +
                "       SUM(t4.referred_by_anm_oral_phc or referred_by_anm_oral_higherfacility)                                       AS \n" +
                "       'Referred By Screening Oral', \n" +
                "       SUM(t4.referred_by_anm_breast_phc or referred_by_anm_breast_higherfacility)                                     AS \n" +
                "       'Referred By Screening Breast', \n" +
                "       SUM(t4.referred_by_anm_cervical_phc or referred_by_anm_cervical_higherfacility or referred_by_anm_cervical_inluding_screening)                                   AS \n" +
                "       'Referred By Screening Cervical_notViaTrained', \n" +
                 "          SUM(t4.referred_by_anm_cervical_phc or referred_by_anm_cervical_higherfacility)                                   AS \n" +
                "       'Referred By Screening Cervical_viaTrained', \n" +
                
                "       SUM(t4.phc_referred_by_asha_ht)                                        AS \n" +
                "       'Referral Early Detection HT', \n" +
                "       SUM(t4.phc_referred_by_asha_dm)                                        AS \n" +
                "       'Referral Early Detection DM', \n" +
                "       SUM(t4.phc_referred_by_asha_oral)                                      AS \n" +
                "       'Referral Early Detection Oral', \n" +
                "       SUM(t4.phc_referred_by_asha_breast)                                    AS \n" +
                "       'Referral Early Detection Breast', \n" +
                "       SUM(t4.phc_referred_by_asha_cervical)                                  AS \n" +
                "       'Referral Early Detection Cervical', \n" +
                "       SUM(t4.under_treatment)                                                AS \n" +
                "       'Under Treatment', \n" +
                "       SUM(t4.ht_under_treatment)                                             AS \n" +
                "       'HT Under Treatment', \n" +
                "       SUM(t4.dm_under_treatment)                                             AS \n" +
                "       'DM Under Treatment', \n" +
                "       SUM(t4.oral_under_treatment)                                           AS \n" +
                "       'Oral Under Treatment', \n" +
                "       SUM(t4.breast_under_treatment)                                         AS \n" +
                "       'Breast Under Treatment', \n" +
                "       SUM(t4.cervical_under_treatment)                                       AS \n" +
                "       'Cervical Under Treatment' FROM (\n" +
                "      SELECT t3.*,\n" +
                "               CASE \n" +
                "                 WHEN ( allworkflows LIKE '%3102:500%' ) THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS anm_screened_ht, \n" +
                "               CASE \n" +
                "                 WHEN ( allworkflows LIKE '%3102:600%' ) THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS anm_screened_dm, \n" +
                "               CASE \n" +
                "                 WHEN ( allworkflows LIKE '%3102:100%' ) THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS anm_screened_oral, \n" +
                "               CASE \n" +
                "                 WHEN ( allworkflows LIKE '%3102:200%' ) THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS anm_screened_breast, \n" +
                "               CASE \n" +
                "                 WHEN ( allworkflows LIKE '%3102:300%'\n" +
                "                              OR allworkflows LIKE '%3199:300%'                                \n" +
                "                                    OR allworkflows LIKE '%3201:300%'                        \n" +
                "                                    OR allworkflows LIKE '%3301:300%') THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS anm_screened_cervical,\n" +
                "                                                   CASE \n" +
                "                 WHEN ( allworkflows LIKE '%3102:300%') THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS anm_screened_herself,  \n" +
                "               CASE \n" +
                "                 WHEN ( allworkflows LIKE '%3200:500%' ) THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS phc_referred_by_asha_ht, \n" +
                "               CASE \n" +
                "                 WHEN ( allworkflows LIKE '%3200:600%' ) THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS phc_referred_by_asha_dm, \n" +
                "               CASE \n" +
                "                 WHEN ( allworkflows LIKE '%3200:100%' ) THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS phc_referred_by_asha_oral, \n" +
                "               CASE \n" +
                "                 WHEN ( allworkflows LIKE '%3200:200%' ) THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS phc_referred_by_asha_breast, \n" +
                "               CASE \n" +
                "                 WHEN ( allworkflows LIKE '%3200:300%' ) THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS phc_referred_by_asha_cervical, \n" +
                "                     CASE \n" +
                "                 WHEN ( allworkflows LIKE '%3201:500%') THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS referred_by_anm_ht_phc, \n" +
                "               CASE \n" +
                "                 WHEN ( allworkflows LIKE '%3201:600%') THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS referred_by_anm_dm_phc, \n" +
                "               CASE \n" +
                "                 WHEN ( allworkflows LIKE '%3201:100%') THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS referred_by_anm_oral_phc, \n" +
                "               CASE \n" +
                "                 WHEN ( allworkflows LIKE '%3201:200%') THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS referred_by_anm_breast_phc, \n" +
                "               CASE \n" +
                "                 WHEN ( allworkflows LIKE '%3201:300%' \n" +
                "                        OR allworkflows LIKE '%3199:300%') THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS referred_by_anm_cervical_phc,\n" +
                "                     CASE \n" +
                "                 WHEN ( allworkflows LIKE '%3201:300%' \n" +
                "                                    OR allworkflows LIKE '%3199:300%'                                                 OR allworkflows LIKE '%3301:300%' ) THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS referred_by_anm_cervical_inluding_screening,\n" +
                "               CASE \n" +
                "                 WHEN ( allworkflows LIKE '%3301:500%'\n" +
                "                                       OR allworkflows LIKE '%3401:500%'\n" +
                "                                         OR allworkflows LIKE '%3501:500%' ) THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS referred_by_anm_ht_higherfacility, \n" +
                "               CASE \n" +
                "                 WHEN ( allworkflows LIKE '%3301:600%' \n" +
                "                                        OR allworkflows LIKE '%3401:600%'\n" +
                "                                         OR allworkflows LIKE '%3501:600%') THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS referred_by_anm_dm_higherfacility, \n" +
                "               CASE \n" +
                "                 WHEN ( allworkflows LIKE '%3301:100%' \n" +
                "                                        OR allworkflows LIKE '%3401:100%'\n" +
                "                                         OR allworkflows LIKE '%3501:100%') THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS referred_by_anm_oral_higherfacility, \n" +
                "               CASE \n" +
                "                 WHEN ( allworkflows LIKE '%3301:200%' \n" +
                "                                        OR allworkflows LIKE '%3401:200%'\n" +
                "                                         OR allworkflows LIKE '%3501:200%') THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS referred_by_anm_breast_higherfacility, \n" +
                "               CASE \n" +
                "                 WHEN ( allworkflows LIKE '%3301:300%' \n" +
                "                                        OR allworkflows LIKE '%3401:300%'\n" +
                "                                         OR allworkflows LIKE '%3501:300%') THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS referred_by_anm_cervical_higherfacility, \n" +
                "               CASE \n" +
                "                 WHEN (allworkflows LIKE '%3106:%'\n" +
                "                         OR allworkflows LIKE '%3210:%' \n" +
                "                         OR allworkflows LIKE '%3211:%' \n" +
                "                         OR allworkflows LIKE '%3212:%' \n" +
                "                         OR allworkflows LIKE '%3214:%' \n" +
                "                         OR allworkflows LIKE '%3215:%' \n" +
                "                         OR allworkflows LIKE '%3257:%' \n" +
                "                         OR allworkflows LIKE '%3258:%' \n" +
                "                         OR allworkflows LIKE '%3259:%' \n" +
                "                         OR allworkflows LIKE '%3260:%' \n" +
                "                         OR allworkflows LIKE '%3261:%' \n" +
                "                         OR allworkflows LIKE '%3244:%' \n" +
                "                         OR allworkflows LIKE '%3304:%' \n" +
                "                         OR allworkflows LIKE '%3404:%' \n" +
                "                         OR allworkflows LIKE '%3504:%' \n" +
                "                         OR allworkflows LIKE '%3293:%' \n" +
                "                          ) THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS under_treatment, \n" +
                "               CASE \n" +
                "                 WHEN ( allworkflows LIKE '%3106:500%'\n" +
                "                         OR allworkflows LIKE '%3210:500%' \n" +
                "                         OR allworkflows LIKE '%3211:500%' \n" +
                "                         OR allworkflows LIKE '%3212:500%' \n" +
                "                         OR allworkflows LIKE '%3214:500%' \n" +
                "                         OR allworkflows LIKE '%3215:500%' \n" +
                "                         OR allworkflows LIKE '%3293:500%' \n" +
                "                         OR allworkflows LIKE '%3304:500%' \n" +
                "                         OR allworkflows LIKE '%3404:500%' \n" +
                "                         OR allworkflows LIKE '%3504:500%' \n" +
                "                           ) THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS ht_under_treatment, \n" +
                "               CASE \n" +
                "                 WHEN ( allworkflows LIKE '%3106:600%'\n" +
                "                         OR allworkflows LIKE '%3257:600%' \n" +
                "                         OR allworkflows LIKE '%3258:600%' \n" +
                "                         OR allworkflows LIKE '%3259:600%' \n" +
                "                         OR allworkflows LIKE '%3260:600%' \n" +
                "                         OR allworkflows LIKE '%3261:600%' \n" +
                "                         OR allworkflows LIKE '%3293:600%' \n" +
                "                         OR allworkflows LIKE '%3304:600%' \n" +
                "                         OR allworkflows LIKE '%3404:600%' \n" +
                "                         OR allworkflows LIKE '%3504:600%' \n" +
                "                           ) THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS dm_under_treatment, \n" +
                "               CASE \n" +
                "                 WHEN ( allworkflows LIKE '%3404:100%' \n" +
                "                         OR allworkflows LIKE '%3504:100%' \n" +
                "                         OR allworkflows LIKE '%3293:100%' \n" +
                "                         OR allworkflows LIKE '%3304:100%' ) THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS oral_under_treatment, \n" +
                "               CASE \n" +
                "                 WHEN ( allworkflows LIKE '%3404:200%' \n" +
                "                         OR allworkflows LIKE '%3504:200%' \n" +
                "                         OR allworkflows LIKE '%3293:200%' \n" +
                "                         OR allworkflows LIKE '%3304:200%' ) THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS breast_under_treatment, \n" +
                "               CASE \n" +
                "                 WHEN ( allworkflows LIKE '%3244:%' \n" +
                "                         OR allworkflows LIKE '%3404:300%' \n" +
                "                         OR allworkflows LIKE '%3504:300%' \n" +
                "                         OR allworkflows LIKE '%3293:300%' \n" +
                "                         OR allworkflows LIKE '%3304:300%' ) THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS cervical_under_treatment from\n" +
                "(SELECT t2.*, Group_concat(Ifnull(t2.workflow_action_id\n" +
                "                       || ':' \n" +
                "                       || t2.disease_id, '')) AS \n" +
                "                       allWorkflows\n" +
                "                              FROM (SELECT t1.id, \n" +
                "               t1.subcenter_id, \n" +
                "               t1.gender_id, \n" +
                "               t1.date_of_birth,\n"+
                "                              scr_form_date,\n"+
                "                              t1.workflow_action_id,\n" +
                "                              t1.disease_id,\n" +
                "               t1.created_time as created_time\n" +
                "               FROM   (SELECT ind.id, \n" +
                "                       ind.subcenter_id, \n" +
                "                       ind.gender_id, \n" +
                "                       ind.date_of_birth, \n" +
                "                       ind.txn_user_id,\n" +
                "                       sh.created_time AS scr_created_time,\n" +
                "                       sh.form_date AS scr_form_date,\n"+
                "                       sh.workflow_action_id, \n" +
                "                       (case when sh.form_date IS NOT NULL then sh.form_date\n"+
                "                              when s.form_date IS NOT NULL then  s.form_date\n" +
                "                              when s.screened_date IS NOT NULL then  s.screened_date\n" +
                "                              ELSE sh.created_time\n" +
                "                                                END) AS created_time,\n"+
                "                       sh.screening_type_id as disease_id \n" +
                "                FROM   individual ind \n" +
                "                       INNER JOIN family fam \n" +
                "                               ON fam.id = ind.family_id \n" +
                "                       INNER JOIN village vil \n" +
                "                               ON vil.id = fam.village_id \n" +
                "                       LEFT JOIN screening_history sh \n" +
                "                              ON sh.individual_id = ind.id \n" +
                "                       left JOIN screening s \n" +
                "                              ON sh.individual_id = s.individual_id \n"+
                "                              AND sh.workflow_action_id = s.workflow_action_id\n"+
                "                              AND sh.screening_type_id = s.screening_type_id\n"+
                "                WHERE  (ind.ind_state = 0 or ind.ind_state is NULL)\n" +
                "                       AND ind.subcenter_id = ${ScreeningUtils.subcenter.id} \n"

        // The base string stops inside the innermost WHERE, so the appends below must keep this
        // order: row filters on ind and sh, close t1, the optional date WHERE on t1, close t2,
        // then GROUP BY, which closes t3 and t4. t1 joins each individual of the subcenter with
        // ind_state 0 or NULL to its family and village (inner joins) and to its screening_history
        // and matching screening rows (left joins). The subcenter id is read from ScreeningUtils
        // each time this method is called.
        val queryStringBuilder = StringBuilder(sqlQuery)
        // Holds values for the '?' placeholders in the order they appear in the SQL; at most one
        // is ever added.
        val selectionArgs = ArrayList<String>()

        // Apply gender filter
        when (selectedGenderPosition) {
            // Positions 1, 2 and 3 map to 'M', 'F' and 'O', the same codes the outer CASE tests,
            // so this filter also decides which Partial/All rule applies to every counted row.
            1 -> {
                queryStringBuilder.append(" AND ind.gender_id = 'M'")
            }
            2 -> {
                queryStringBuilder.append(" AND ind.gender_id = 'F'")
            }
            3 -> {
                queryStringBuilder.append(" AND ind.gender_id = 'O'")
            }
        }

        // Apply user type filter; the user value is bound as a query argument
        when (selectedUserPosition) {
            // Position 1 keeps only history rows created by the given user, and position 2 keeps
            // only rows created by anyone else; the value is bound through '?'. The test is on sh
            // inside WHERE, so a NULL created_user fails both comparisons. Individuals with no
            // history row therefore drop out of Enrollment whenever this filter is active.
            1 -> {
                queryStringBuilder.append(" AND sh.created_user=?")
                selectionArgs.add(selectedUserTypeFilter)
            }
            2 -> {
                queryStringBuilder.append(" AND sh.created_user <>?")
                selectionArgs.add(selectedUserTypeFilter)
            }
        }

        // Closes t1. Its created_time is the first non-null of sh.form_date, s.form_date and
        // s.screened_date, falling back to sh.created_time, and the screening row is matched on
        // individual, workflow action and screening type.
        queryStringBuilder.append(" ) t1 ")

        // Apply date filter if both dates are selected
        if (startDate != null && endDate != null) {
            // The WHERE sits on t1 after it is closed, so it filters each history row by its
            // chosen created_time. Individuals with no row in the range drop out of every column,
            // Enrollment included. BETWEEN includes both ends, so equal start and end dates keep
            // only that day's rows.
            if (!isFirstTimeLoading && isSearchButtonPressed) {
                queryStringBuilder.append(
                    " WHERE DATE(t1.created_time) between '" + formatDate(
                        startDate
                    ) + "' AND '" + formatDate(endDate) + "'"
                )
            }
        }

        // Closes t2, which only projects t1's columns. In t4 a flag is 1 when its pair text
        // appears anywhere in the list, so repeated pairs add nothing. anm_screened_cervical
        // matches four pairs and anm_screened_herself matches one; the 'Screened Cervical' column
        // sums the latter, while Partial and All use the former.
        queryStringBuilder.append(" ) t2")

        // GROUP BY t2.id gives t3 one row per individual, with group_concat joining each row's
        // 'action:disease' text by commas; a NULL pair becomes an empty string, so an individual
        // with no history gets all flags 0 but still counts in Enrollment. Grouped referral
        // columns count an individual once even when several flags are set. For example, flags for
        // two diseases add 1 to 'Referred for Screening to PHC' and 1 to each of the two
        // per-disease columns.
        queryStringBuilder.append("  GROUP  BY t2.id) t3 )t4")

        // The helper's database returns an SQLCipher cursor, which is also an
        // android.database.Cursor, the type the LiveData holds.
        var mCursor: net.sqlcipher.Cursor?

        val helper =
            MainActivity.getInstance2().databaseHelper
        // When no placeholder was added, rawQuery receives null rather than an empty array.
        mCursor = helper.writableDb.rawQuery(
            queryStringBuilder.toString(),
            if (selectionArgs.isEmpty()) null else selectionArgs.toTypedArray()
        )

        // LiveData requires setValue to run on the main thread; it hands the cursor to active
        // observers at once.
        reportCursor!!.value = mCursor
        return reportCursor
    }

    /**
     * Loads one individual's health_record rows for one screening and one disease code, newest
     * created_time first, skipping rows with ind_state 2. Each call replaces the list in
     * screeningRecords, and an empty list means no match.
     */
    fun getScreeningRecords(
        individualData: individual?,
        screeningRegister: screening,
        diseaseCode: Int
    ): MutableLiveData<List<health_record>>? {
        // RuntimeExceptionDao rethrows SQL errors as unchecked exceptions, so a failed query
        // leaves this method before the holder's value is replaced.
        val screeningRecordDaoRTE: RuntimeExceptionDao<health_record, Int> =
            MainActivity.getInstance2().databaseHelper.healthRecordDao
        if (screeningRecords == null) {
            screeningRecords =
                MutableLiveData()
        }
        // The ind_state clause keeps its own parentheses so its OR stays inside the AND chain. It
        // tests IS NULL explicitly because 'ind_state != 2' alone is not true for NULL in SQL,
        // which would drop those rows. When individualData is null the individual_id condition is
        // built with null instead of an id.
        screeningRecords!!.value = screeningRecordDaoRTE.queryBuilder()
            .orderBy("created_time", false)
            .where()
            .eq("individual_id", if (individualData != null) individualData.id else null).and()
            .raw("( ind_state IS NULL OR ind_state != 2)")
            .and()
            .eq("screening_id", screeningRegister.id).and().eq("screening_type_id", diseaseCode)
            .query()
        return screeningRecords
    }

    /**
     * Loads an individual's health records of type 903, newest created_time first, using the same
     * ind_state rule as getScreeningRecords, into individualRecords.
     */
    fun getHealthRecords(individualData: individual?): MutableLiveData<List<health_record>>? {
        val healthRecordDaoRTE: RuntimeExceptionDao<health_record, Int> =
            MainActivity.getInstance2().databaseHelper.healthRecordDao
        if (individualRecords == null) {
            individualRecords =
                MutableLiveData()
        }
        individualRecords!!.value = healthRecordDaoRTE.queryBuilder()
            .orderBy("created_time", false)
            .where()
            .eq("individual_id", if (individualData != null) individualData.id else null).and()
            .raw("( ind_state IS NULL OR ind_state != 2)")
            .and()
            .eq("health_record_type_id", 903)
            .query()
        return individualRecords
    }

    /**
     * Looks up the most recent screening of one disease code for an individual, skipping rows with
     * ind_state 2.
     */
    fun getLatestScreening(
        individualData: individual?,
        diseaseCode: Int
    ): MutableLiveData<List<screening>>? {
        val screeningDaoRTE: RuntimeExceptionDao<screening, Int> =
            MainActivity.getInstance2().databaseHelper.screeningDao
        if (latestScreenings == null) {
            latestScreenings =
                MutableLiveData()
        }
        // Ordering by screened_date descending with limit(1) yields a list holding only the newest
        // matching screening, or an empty list. Rows that tie on screened_date leave the chosen
        // one unspecified.
        latestScreenings!!.value = screeningDaoRTE.queryBuilder().orderBy("screened_date", false)
            .limit(1)
            .where()
            .eq("individual_id", if (individualData != null) individualData.id else null).and()
            .eq("screening_type_id", diseaseCode)
            .and().raw("(ind_state IS NULL OR ind_state != 2)").query()
        return latestScreenings
    }
}
