package app.incentive2

import app.response.IncentiveResponse
import com.google.gson.reflect.TypeToken

/** Gson type of a subcenter profile update read by the self-reported tab. */
class SelfReportedTypeToken : TypeToken<IncentiveResponse>()
