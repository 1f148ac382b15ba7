/*
 * Gson fills this holder from a JSON object: the assesDate string plus the medicines and
 * medicinesPrescribed lists, any of which may be null.
 */
package org.daldanex.ncd.choaddtreatment.response

import com.google.gson.annotations.SerializedName

data class MedicineListResponse(
    @SerializedName("assesDate")
    var assesDate: String? = null,
    @SerializedName("medicines")
    var medicines: MutableList<Medicine>? = mutableListOf(),
    @SerializedName("medicinesPrescribed")
    var medicinesPrescribed: MutableList<MedicinesPrescribed>? = mutableListOf()
)
