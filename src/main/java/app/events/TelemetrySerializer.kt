/*
 * Turns a telemetry event into JSON: the caller's values join the current timestamp and a user key
 * built from the stored role and the main activity's worker id, then Gson serializes the record.
 */
@file:JvmName("TelemetrySerializer")

package app.events

import android.os.Environment
import app.util2.SessionPrefs
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.daldanex.ncd.anm.MainActivity
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private val logDirectoryPath = (Environment.getExternalStorageDirectory().absolutePath) + File.separator + "NCDGoI" + File.separator + "logs"
private var cachedValue: String = ""
private val logDirectory: File = File(logDirectoryPath)

fun currentTimestamp(): String {
    // English locale keeps digits ASCII; each call makes its own formatter instead of sharing one.
    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
    return dateFormat.format(Date())

}

fun buildTelemetryJson(feature: String, action: String, actionItem: String, remarks: String): String {
    val healthWorkerType: Int = SessionPrefs.getIntPreference("healthWorkerRole")
    val healthWorkerUniqueId = MainActivity.getInstance2().anmId
    // userId joins role and id with a hyphen, so role 2 and id 17 give "2-17".
    val telemetryInfo =
        TelemetryInfo(
            currentTimestamp(),
            feature,
            action,
            actionItem,
            remarks,
            "$healthWorkerType-$healthWorkerUniqueId")

    val gson = Gson()
    val json = gson.toJson(telemetryInfo, object : TypeToken<TelemetryInfo>() {}.type)
    return json
}
