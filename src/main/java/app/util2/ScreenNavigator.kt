/*
 * Builds a Bundle of patient and follow-up details and asks MainActivity to show screen 5 with it.
 * First screenings and rescreenings clear the follow-up disease and key. screenId 9 and 10 pick a
 * target screen, and any other id marks the visit as a follow-up of that type. The file JvmName
 * exposes these functions to Java as ScreenNavigator statics.
 */
@file:JvmName("ScreenNavigator")

package app.util2

import android.os.Bundle

import org.daldanex.ncd.anm.MainActivity

fun openDiseaseScreen(cphm_id: String, diseaseType: String, uniqueKey: String, actionPoint: String, actionToDo: String, screenId: Int, referralId: Int) {
    val bundle = Bundle()
    bundle.putString("cphm_id", cphm_id)

    // Either test is enough, and both ignore case, so an actionToDo of "RESCREENING" also empties
    // followDisease and followKey.
    if (actionPoint.equals("First Screening", ignoreCase = true) || actionToDo.equals(
            "Rescreening",
            ignoreCase = true
        )
    ) {
        bundle.putString("followDisease", "")
        bundle.putString("followKey", "")
    } else {
        bundle.putString("followDisease", diseaseType)
        bundle.putString("followKey", uniqueKey)
    }

    when (screenId) {
        9 -> {
            bundle.putString("to_screen", "enrolment")
            // A referralId of -1 skips the referral comparison altogether.
            if (referralId != -1) {
                // The !! throws if workflowActions has no "PHC Referred" entry. Only referral ids
                // above that entry's id set CP_from_server.
                val phcReferral =
                    ScreeningUtils.workflowActions["PHC Referred"]
                val phcreferralActionId =
                    phcReferral!!.id.toInt()
                if (referralId > phcreferralActionId) {
                    bundle.putBoolean("CP_from_server", true)
                }
            }
        }

        10 -> {
            bundle.putString("to_screen", "disease")
        }

        else -> {
            // Any other screenId, for example 3, is passed on as "type", with followup set to
            // true.
            bundle.putBoolean("followup", true)
            bundle.putInt("type", screenId)
        }
    }

    bundle.putString("followAction", actionToDo)
    MainActivity.getInstance2().showScreen(5, bundle)
}
