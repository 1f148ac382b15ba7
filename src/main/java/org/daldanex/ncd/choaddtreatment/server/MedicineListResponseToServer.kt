/*
 * Pairs an assessment date with a list of Medicine entries, which Gson serializes under the
 * annotated keys.
 */
package org.daldanex.ncd.choaddtreatment.server

import com.google.gson.annotations.SerializedName
import org.daldanex.ncd.choaddtreatment.response.Medicine

/**
 * medicines starts as an empty list and assesDate as null, until the caller sets them.
 */
data class MedicineListResponseToServer(
    @SerializedName("assesDate")
    var assesDate: String? = null,
    @SerializedName("medicines")
    var medicines: List<Medicine>? = ArrayList()
)
