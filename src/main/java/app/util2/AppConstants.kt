/*
 * Holds app-wide constants: directory paths built under the external storage root, fixed lists of
 * system paths, day-count settings that can be changed at run time, and enums for history types,
 * screening stages, categories, ASHA labels and date ranges. Members marked @JvmField appear to
 * Java callers as plain static fields, with no getters. All values are set once, when the object
 * is first accessed.
 */
package app.util2

import android.os.Environment

import java.io.File

object AppConstants {

    /**
     * TAG holds this object's simple class name, and its setter is private, so only code inside
     * this object can reassign it.
     */
    var TAG: String = AppConstants::class.java.simpleName
        private set

    /**
     * These paths are built once, from the external storage directory as it is at first access.
     * imagesDir, videosDir and diseaseContentDir are subfolders of appDir.
     */
    @JvmField
    val appDir: String = Environment.getExternalStorageDirectory().toString() + File.separator + "NCDGoI"

    @JvmField
    val imagesDir: String = Environment.getExternalStorageDirectory().toString() + File.separator + "NCDGoI" + File.separator + "images"

    @JvmField
    val videosDir: String = Environment.getExternalStorageDirectory().toString() + File.separator + "NCDGoI" + File.separator + "videos"

    @JvmField
    val diseaseContentDir: String = Environment.getExternalStorageDirectory().toString() + File.separator + "NCDGoI" + File.separator + "diseaseContent"


    @JvmField
    val rootPaths: Array<String> = arrayOf(
        "/system",
        "/system/bin",
        "/system/sbin",
        "/system/xbin",
        "/vendor/bin",
        "/sbin",
        "/etc"
    )

    @JvmField
    val rootBinaryPaths: Array<String> = arrayOf(
        "/data/local/",
        "/data/local/bin/",
        "/data/local/xbin/",
        "/sbin/",
        "/su/bin/",
        "/system/bin/",
        "/system/bin/.ext/",
        "/system/bin/failsafe/",
        "/system/sd/xbin/",
        "/system/usr/we-need-root/",
        "/system/xbin/",
        "/cache/",
        "/data/",
        "/dev/"
    )

    /**
     * warningDays, maxAgeDays, reminderDays and debugEnabled are mutable static fields, so a
     * change made anywhere applies to the whole process.
     */
    @JvmField
    var warningDays: Int = 15

    @JvmField
    var maxAgeDays: Int = 90

    @JvmField
    var reminderDays: Int = 30

    @JvmField
    var debugEnabled: Boolean = false

    private val codes=listOf(3106, 3210, 3211, 3212, 3214, 3215, 3257, 3258, 3259, 3260, 3261, 3293, 3244, 3304, 3404,3504)

    enum class HistoryType(private val value: Int) {
        MENSTRUAL_HISTORY(1),
        PERSONAL_HISTORY(2)
    }

    enum class OralStage(private val value: Int) {
        ORAL_SYMPTOMS(1),
        ORAL_EXAMINATION(2),
        PHOTOGHAPH(3),
        REFFERAL_FOLLOWUP(4)
    }

    enum class BreastStage(private val value: Int) {
        BREAST_SYMPTOMS(1),
        BREAST_EXAMINATION(2),
        ARM_PIT_EXAM(3),
        BREAST_REFFERAL_FOLLOWUP(4)
    }

    enum class CervicalStage(private val value: Int) {
        CERVICAL_SYMPTOMS(1),
        CERVICAL_EXAM(2),
        VISUAL_INSPECTION(3),
        CERVICAL_REFFERAL_FOLLOWUP(4)
    }

    enum class AssessmentStage(private val value: Int) {
        RISK_ASSESSMENT(1),
        EARLY_DETECTION(2),
        PERSONAL_HISTORY(3),
        PERSONAL_EXAMINATION(4)
    }

    enum class ScreeningCategory {
        R, SR, S, RS, E, LA, LM, M, MQ, T, P, CS, CP, G, RES,CBAC
    }

    /**
     * label is the display text, written with a hyphen, e.g. E_ASHA.label is "E-ASHA".
     */
    enum class AshaType(val label: String) {
        E_ASHA("E-ASHA"),
        LA_ASHA("LA-ASHA"),
        LM_ASHA("LM-ASHA"),
        M_ASHA("M-ASHA"),
        CS_ASHA("CS-ASHA")
    }

    enum class DateRange(val value: Int) {
        THISWEEK(0),
        TODAY(1),
        LASTWEEK(2),
        NEXTWEEK(3),
        THISMONTH(4),
        MISSED(5),
        LAST12MONTHS(6);

        companion object {
            /**
             * fromLabel matches on the integer value, not on the name: fromLabel(4) returns
             * THISMONTH, and any number outside 0..6 returns null.
             */
            fun fromLabel(label: Int): DateRange? {
                return values().find { it.value == label }
            }
        }
    }
}
