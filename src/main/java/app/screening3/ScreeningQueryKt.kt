/*
 * Builds the SQL text for a screening list in one subcenter, plus the condition fragments that
 * narrow it and one direct lookup in the screening table. buildScreeningQuery ends with a bare
 * WHERE followed directly by its five filter strings. The caller therefore passes a full date
 * condition first, from overdueFilter, dueTodayFilter or dueWithinLastThreeWeeksFilter, and then
 * the " AND ..." fragments from nameFilter, villageFilter and diseaseFilter, or empty strings for
 * those three. Due dates, age and overdue days are computed inside SQLite, not in Kotlin.
 * hasScreeningWithWorkflow runs its own query with bound arguments on the app database.
 */
@file:JvmName("ScreeningQueryKt")

package app.screening3

import android.annotation.SuppressLint
import android.database.Cursor
import android.text.TextUtils
import app.util2.ScreeningUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import net.sqlcipher.database.SQLiteDatabase
import org.daldanex.ncd.anm.MainActivity

/**
 * dateRange must be a complete condition without a leading AND, because it follows the final WHERE
 * directly. If it is empty and another filter is set, the text becomes "WHERE AND ...". If every
 * filter is empty, it ends in a bare WHERE. subCenterID is spliced in unquoted in six places, so
 * it must be a literal SQL can read as a value. Each individual whose ind_state is 0 or NULL is
 * joined to every 'Disease' code allowed for their gender. That gives three rows (500, 600, 100)
 * for gender 'M' or 'O' and five for 'F' (adding 200, 300).
 */
fun buildScreeningQuery(
    dateRange: String, nameQuery: String, villageQuery: String,
    diseaseQuery: String, externalGenderData: String, subCenterID: String
): String {
    // The innermost layers narrow each individual and type to one screening row. They keep the
    // highest program_id, then the workflow action with the highest priority, then the latest
    // created_time. screening_history then supplies the distinct workflow ids as allWFIds. With no
    // such row, the status is 'First Screening' and the last screened date is the enrollment date.
    // Ids 3102 or 3199 in the history give 'Rescreening'; any listed treatment id gives
    // 'Intreatment', and those rows are dropped. Age subtracts '%Y.%m%d' strings: 2024.0315 minus
    // 1990.0620 is 33.9695, cast to 33. over_due_days is 0 until the due date has passed.
    return (" SELECT\n"
            + "      finalResults.*,\n"
            + " CASE\n"
            + "         WHEN strftime('%s', 'now') - strftime('%s', finalResults.screening_due_date) > 0\n"
            + "        THEN CAST(julianday('now') - julianday(finalResults.screening_due_date) AS INT)\n"
            + "        ELSE 0\n"
            + "    END AS over_due_days\n"
            + "  FROM\n"
            + "       (  \n"
            + "  SELECT\n"
            + "  finalResult.ind_id,\n"
            + "  finalResult.ind_name,\n"
            + "  finalResult.ind_sur_name,\n"
            + "  finalResult.ind_dob,\n"
            + "  finalResult.gender_id,\n"
            + "  CAST(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', finalResult.ind_dob) AS INT) AS age,"
            + "        finalResult.marital_status as marital_status, \n"
            + "  finalResult.ind_enrollment_time,\n"
            + "  finalResult.screening_type_id,\n"
            + "  finalResult.ind_subcenter_id,\n"
            + "  finalResult.ind_subcenter_name,\n"
            + "  finalResult.ind_village_id,\n"
            + "  finalResult.ind_village_name,\n"
            + "  ( case when 'First Screening' = finalResult.screening_status\n"
            + "      then finalResult.last_screened_date\n"
            + "      when 'Rescreening' = finalResult.screening_status\n"
            + "      then (CASE WHEN (CASE WHEN CAST(strftime('%m', finalResult.last_screened_date) AS INTEGER) >= 4 THEN CAST(strftime('%Y', finalResult.last_screened_date) AS INTEGER) ELSE CAST(strftime('%Y', finalResult.last_screened_date) AS INTEGER) - 1 END)\n"
            + "          = (CASE WHEN CAST(strftime('%m', date(finalResult.last_screened_date,'+6 MONTH')) AS INTEGER) >= 4 THEN CAST(strftime('%Y', date(finalResult.last_screened_date,'+6 MONTH')) AS INTEGER) ELSE CAST(strftime('%Y', date(finalResult.last_screened_date,'+6 MONTH')) AS INTEGER) - 1 END)\n"
            + "           THEN date((CASE WHEN CAST(strftime('%m', date(finalResult.last_screened_date,'+6 MONTH')) AS INTEGER) >= 4 THEN CAST(strftime('%Y', date(finalResult.last_screened_date,'+6 MONTH')) AS INTEGER) + 1 ELSE CAST(strftime('%Y', date(finalResult.last_screened_date,'+6 MONTH')) AS INTEGER) END) || '-04-01')\n"
            + "           ELSE date(finalResult.last_screened_date, '+6 MONTH')\n"
            + "        END ) \n"
            + "  end ) as screening_due_date,\n"
            + "  finalResult.screening_status\n"
            + " \n"
            + "   FROM  \n"
            + "  ( \n"
            + "     SELECT     \n"
            + "    ind.id AS ind_id,      \n"
            + "    ind.name AS ind_name,      \n"
            + "    ind.surname AS ind_sur_name,      \n"
            + "    ind.date_of_birth AS ind_dob,      \n"
            + "    ind.gender_id AS gender_id,      \n"
            + "    ind.marital_status AS marital_status,\n"
            + "    DATE(IFNULL(ind.enrollment_date,ind.created_time)) AS ind_enrollment_time,      \n"
            + "    IFNULL(screenData.screening_type_id,cast(dc.id AS SIGNED integer)) AS screening_type_id,     \n"
            + "    sc.id AS ind_subcenter_id,     \n"
            + "    sc.name AS ind_subcenter_name,     \n"
            + "    v.id AS ind_village_id,     \n"
            + "    v.name AS ind_village_name,     \n"
            + "    (case when ((IFNULL(screenData.screening_type_id,cast(dc.id AS SIGNED integer)) IN (500,600,100) AND (ind.gender_id = 'M' OR ind.gender_id = 'O')) OR (IFNULL(screenData.screening_type_id,cast(dc.id AS SIGNED integer)) IN (500,600,100,200,300) AND ind.gender_id = 'F'))      \n"
            + "        AND screenData.allWFIds IS NOT null     \n"
            + "        then (case when (((screenData.allWFIds LIKE '%3102%')) OR ((screenData.allWFIds LIKE '%3199%')))    \n"
            + "              \n"
            + "                     then DATE(screenData.screened_date)\n"
            + "                     ELSE DATE(IFNULL(ind.enrollment_date,ind.created_time))   \n"
            + "                 END) \n"
            + "                   \n"
            + "        ELSE (case when ((IFNULL(screenData.screening_type_id,cast(dc.id AS SIGNED integer)) IN (500,600,100) AND (ind.gender_id = 'M' OR ind.gender_id = 'O')) OR (IFNULL(screenData.screening_type_id,cast(dc.id AS SIGNED integer)) IN (500,600,100,200,300) AND ind.gender_id = 'F'))     \n"
            + "            AND screenData.allWFIds IS NULL then DATE(IFNULL(ind.enrollment_date,ind.created_time)) end)     \n"
            + "    end) as last_screened_date,    \n"
            + "    \n"
            + "    (case when ((IFNULL(screenData.screening_type_id,cast(dc.id AS SIGNED integer)) IN (500,600,100) AND (ind.gender_id = 'M' OR ind.gender_id = 'O')) OR (IFNULL(screenData.screening_type_id,cast(dc.id AS SIGNED integer)) IN (500,600,100,200,300) AND ind.gender_id = 'F'))     \n"
            + "       AND screenData.allWFIds IS NOT null     \n"
            + "       AND ((screenData.allWFIds LIKE '%3106%')\n"
            + "        OR (screenData.allWFIds LIKE '%3210%') \n"
            + "        OR (screenData.allWFIds LIKE '%3211%') \n"
            + "        OR (screenData.allWFIds LIKE '%3212%') \n"
            + "        OR (screenData.allWFIds LIKE '%3214%') \n"
            + "        OR (screenData.allWFIds LIKE '%3215%') \n"
            + "        OR (screenData.allWFIds LIKE '%3257%') \n"
            + "        \n"
            + "        OR (screenData.allWFIds LIKE '%3258%')\n"
            + "        OR (screenData.allWFIds LIKE '%3259%')\n"
            + "        OR (screenData.allWFIds LIKE '%3260%')\n"
            + "        OR (screenData.allWFIds LIKE '%3261%')\n"
            + "        OR (screenData.allWFIds LIKE '%3293%')\n"
            + "        OR (screenData.allWFIds LIKE '%3244%')\n"
            + "        OR (screenData.allWFIds LIKE '%3304%')\n"
            + "        OR (screenData.allWFIds LIKE '%3404%')\n" + "        OR (screenData.allWFIds LIKE '%3504%'))      \n"
            + "      then 'Intreatment'     \n"
            + "      ELSE (case when screenData.allWFIds IS NOT null AND ((IFNULL(screenData.screening_type_id,cast(dc.id AS SIGNED integer)) IN (500,600,100) AND (ind.gender_id = 'M' OR ind.gender_id = 'O')) OR (IFNULL(screenData.screening_type_id,cast(dc.id AS SIGNED integer)) IN (500,600,100,200,300) AND ind.gender_id = 'F'))     \n"
            + "            then (case	when (((screenData.allWFIds LIKE '%3102%')) OR ((screenData.allWFIds LIKE '%3199%')))     \n"
            + "                  then 'Rescreening'     \n"
            + "                  ELSE 'First Screening'     \n"
            + "                END)     \n"
            + "        ELSE 'First Screening'     \n"
            + "          end)     \n"
            + "    END) AS screening_status\n"
            + "    \n"
            + "    FROM     \n"
            + "    individual ind     \n"
            + "    JOIN db_codes dc ON dc.TYPE='Disease' \n"
            + "    AND (((ind.gender_id = 'M' OR ind.gender_id = 'O') \n"
            + "    AND cast(dc.id AS SIGNED integer) IN (500,600,100)) \n"
            + "    OR (ind.gender_id = 'F' AND cast(dc.id AS SIGNED integer) IN (500,600,100,200,300)))     \n"
            + "    LEFT JOIN     \n"
            + "    (\n"
            + "      SELECT s3.individual_id,\n"
            + "      s3.screening_type_id,\n"
            + "      s3.program_id,\n"
            + "      s3.workflow_action_id,\n"
            + "      s3.created_time,\n"
            + "      s3.id AS screening_id, \n"
            + "      (case \n"
            + "           when s3.workflow_action_id IN (3102,3199) \n"
            + "               then \n"
            + "                   (case \n"
            + "                       when s3.form_date IS NOT NULL then s3.form_date\n"
            + "                       ELSE s3.screened_date\n"
            + "                   end)\n"
            + "       ELSE GROUP_CONCAT\n"
            + "            (case \n"
            + "                when sh.workflow_action_id IN (3102,3199) \n"
            + "                    then \n"
            + "                        (case \n"
            + "                                when sh.form_date IS NOT NULL then sh.form_date\n"
            + "                                when sh.screened_date IS NOT NULL then sh.screened_date\n"
            + "                                ELSE s3.screened_date \n"
            + "                        end)\n"
            + "            end)\n"
            + "    end) screened_date, \n"
            + "       GROUP_CONCAT(DISTINCT sh.workflow_action_id) AS allWFIds\n"
            + "      FROM\n"
            + "       (\n"
            + "        SELECT s2.individual_id, s2.screening_type_id,s2.program_id,s2.workflow_action_id, MAX(s2.created_time) AS created_time\n"
            + "        FROM ( \n"
            + "        select workFlowPriority.individual_id, workFlowPriority.screening_type_id, workFlowPriority.program_id, wfa1.workflow_action_id"
            + "           FROM (\n"
            + "                SELECT s1.individual_id, s1.screening_type_id,s1.program_id, max(wfap.priority) AS workflow_action_id\n"
            + "           FROM \n"
            + "          (     \n"
            + "            SELECT sh.individual_id, sh.screening_type_id, MAX(sh.program_id) AS max_prog_id\n"
            + "            FROM screening sh where sh.subcenter_id = " + subCenterID + "             AND sh.screening_type_id IN (500,600,100,200,300)        \n"
            + "             GROUP BY sh.individual_id,sh.screening_type_id\n"
            + "             ORDER BY sh.individual_id\n"
            + "          ) maxProgId \n"
            + "          \n"
            + "          /* below code to get max workflow action id*/   \n"
            + "          INNER JOIN screening s1 ON maxProgId.individual_id = s1.individual_id  AND maxProgId.screening_type_id = s1.screening_type_id\n"
            + "          INNER JOIN workflow_action_id_priority wfap on wfap.workflow_action_id = s1.workflow_action_id           AND maxProgId.max_prog_id = s1.program_id AND s1.subcenter_id = " + subCenterID + "          GROUP BY s1.individual_id, s1.screening_type_id, s1.program_id\n"
            + "         ) workFlowPriority\n"
            + "          INNER JOIN workflow_action_id_priority wfa1 on wfa1.priority = workFlowPriority.workflow_action_id  \n"
            + "        ) maxWFData\n"
            + "        /* below code to get max created date */   \n"
            + "        INNER JOIN screening s2 ON maxWFData.individual_id = s2.individual_id  \n"
            + "        AND maxWFData.screening_type_id = s2.screening_type_id\n"
            + "        AND maxWFData.program_id = s2.program_id \n"
            + "        AND maxWFData.workflow_action_id = s2.workflow_action_id \n"
            + "        AND s2.subcenter_id = " + subCenterID + "        GROUP BY s2.individual_id,s2.screening_type_id,s2.program_id,s2.workflow_action_id\n"
            + "      ) maxDateData\n"
            + "      /* below code to get All filtered data of above cases */   \n"
            + "      INNER JOIN screening s3 ON maxDateData.individual_id = s3.individual_id  \n"
            + "      AND maxDateData.screening_type_id = s3.screening_type_id\n"
            + "      AND maxDateData.program_id = s3.program_id \n"
            + "      AND maxDateData.workflow_action_id = s3.workflow_action_id \n"
            + "      AND maxDateData.created_time = s3.created_time \n"
            + "      AND s3.subcenter_id = " + subCenterID + "      /* below code for to get the all work flow action ids for that screening id from screening history*/   \n"
            + "      INNER JOIN screening_history sh ON sh.screening_id = s3.id  \n"
            + "      AND sh.subcenter_id=  " + subCenterID + "      GROUP BY s3.individual_id,s3.screening_type_id\n"
            + "    ) screenData ON screenData.individual_id = ind.id \n"
            + "    AND screenData.screening_type_id = cast(dc.id AS SIGNED integer)     \n"
            + "    INNER JOIN family fam ON fam.id=ind.family_id     \n"
            + "    INNER JOIN village v on v.id=fam.village_id  \n"
            + "    INNER JOIN subcenter sc on sc.id = v.subcenter_id     \n"
            + "    where ind.subcenter_id= " + subCenterID + " AND (ind.ind_state=0 or ind.ind_state is NULL)      \n"
            + "    ORDER BY ind.name,ind.id,IFNULL(screenData.screening_type_id,cast(dc.id AS SIGNED integer)) desc    \n"
            + " ) finalResult  \n"
            + "  WHERE        finalResult.screening_status != 'Intreatment'  \n"
            + " ) finalResults \n" + "   WHERE\n" + "   \n"
            + dateRange + nameQuery + villageQuery + diseaseQuery + externalGenderData)
}

/**
 * Yields a substring match on the individual's name, or nothing when the name is empty. The
 * fragment begins with " AND", so it can only follow the date condition in buildScreeningQuery.
 */
fun nameFilter(individualName : String): String {
    return if (!TextUtils.isEmpty(individualName)) {
        // single quotes are doubled so the name cannot break out of the SQL literal
        " AND finalResults.ind_name LIKE '%${individualName.replace("'", "''")}%'"
    } else {
        ""
    }
}
/**
 * Turns a disease label into a type-id condition through ScreeningUtils.diseaseCodes, which is
 * keyed by the label exactly as passed.
 */
@SuppressLint("SuspiciousIndentation")
fun diseaseFilter(diseaseTypeString : String): String {
    val typeId: Int? = ScreeningUtils.diseaseCodes[diseaseTypeString]
    // A label missing from the map, or mapped to zero or a negative id, adds no condition. The
    // LIKE with wildcards matches any screening_type_id whose text contains the id's digits.
    return if (typeId != null && typeId > 0) {
        " AND finalResults.screening_type_id LIKE '%$typeId%'"
    } else {
        ""
    }
}
/**
 * No condition is added for an empty value or for exactly "All". The comparison is case-sensitive,
 * so "all" is matched as a village name.
 */
fun villageFilter(selectedVillage : String) : String {
    return if (selectedVillage.length > 0 && !selectedVillage.equals("All", false)) {
        // single quotes are doubled so the village cannot break out of the SQL literal
        " AND finalResults.ind_village_name LIKE '%${selectedVillage.replace("'", "''")}%'"
    } else {
        ""
    }
}

/**
 * Reports whether the individual has any screening of the given type that stands at one of the
 * listed workflow actions. These are the same ids that make buildScreeningQuery mark a row
 * 'Intreatment'.
 */
fun hasScreeningWithWorkflow(individualId: String, screeningTypeId: Int): Boolean? {
    // A writable handle is fetched from MainActivity.getInstance2() on every call. The call is not
    // wrapped in error handling, so any exception it throws reaches the caller.
    val db: SQLiteDatabase = MainActivity.getInstance2().databaseHelper.getWritableDb()
    val query = " SELECT *\n FROM screening s WHERE s.individual_id = ?" +
            " AND s.screening_type_id = ?" +
            " AND s.workflow_action_id IN (3106, 3210, 3211, 3212, 3214, 3215, 3257, 3258, 3259, 3260," + "3261, \n 3293, 3244, 3304, 3404, 3504 )"

    // Both values are bound as string arguments. SQLite's column affinity decides how they compare
    // with the stored ids.
    val cursor: Cursor? = db.rawQuery(query, arrayOf(individualId, screeningTypeId.toString()))

    // moveToFirst is true when at least one row came back, so the answer rests on the first row
    // alone. The result is null only if rawQuery returned no cursor.
    val exists = cursor?.moveToFirst()

    // The cursor is closed before returning. The answer is already held in exists, so nothing else
    // is read from it.
    cursor?.close()

    return exists
}
/**
 * Condition for due dates more than two weeks in the past, using the device's local calendar. For
 * a today of 2024-03-20 the cutoff is '2024-03-06': a due date of 2024-03-05 matches, but
 * 2024-03-06 does not, because the comparison is strict.
 */
fun overdueFilter(): String {
    val currentDateTime = Date()
    val cal = GregorianCalendar()
    cal.setTime(currentDateTime)
    // The yyyy-MM-dd pattern with Locale.ENGLISH gives ASCII digits in the same layout SQLite's
    // DATE() returns. The string comparison in SQL then orders dates correctly.
    val currentDate = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
    cal.add(Calendar.DATE, -14)
    val newOverdueDate = currentDate.format(cal.time)
    return " ( DATE(finalResults.screening_due_date) < '$newOverdueDate' )"
}

/**
 * Condition for a due date equal to today's local date. Like the other date filters, it carries no
 * leading AND and fills the dateRange slot.
 */
fun dueTodayFilter(): String {
    val currentDateTime = Date()
    val cal = GregorianCalendar()
    cal.time = currentDateTime
    val currentDate = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
    val newDueTodayDate = currentDate.format(cal.time)
    return " ( DATE(finalResults.screening_due_date) = '$newDueTodayDate' )"
}

/**
 * Inclusive range from 21 days ago through today. For 2024-03-20 it covers 2024-02-28 to
 * 2024-03-20, and the leap day is counted by the calendar arithmetic.
 */
fun dueWithinLastThreeWeeksFilter(): String {
    val currentDateTime = Date()
    val cal = GregorianCalendar()
    cal.time = currentDateTime
    val currentDate = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
    // Today is formatted before cal is moved back 21 days, because both bounds come from the same
    // calendar object.
    val todayDate = currentDate.format(cal.time)
    cal.add(Calendar.DATE, -21)
    val priorMonthDate = currentDate.format(cal.time)
    return " ( DATE(finalResults.screening_due_date) >= '$priorMonthDate' AND DATE(finalResults.screening_due_date) <= '$todayDate' )"
}
