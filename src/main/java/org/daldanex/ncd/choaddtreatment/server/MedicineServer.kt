package org.daldanex.ncd.choaddtreatment.server

import com.google.gson.annotations.SerializedName

/**
 * Medicine record sent to the server; unset text fields default to empty strings, quantity to 0
 * and medicineSourceType to 2, with each serialized name given by its SerializedName annotation.
 */
data class MedicineServer(
    @SerializedName("conditn")
    var conditn: String? = "",
    @SerializedName("conditnOthr")
    var conditnOthr: String? = "",
    @SerializedName("date")
    var date: String? = "",
    @SerializedName("duratn")
    var duratn: String? = "",
    @SerializedName("freq")
    var freq: String? = "",
    @SerializedName("medicineSourceType")
    var medicineSourceType: Int? = 2,
    @SerializedName("name")
    var name: String? = "",
    @SerializedName("quan")
    var quan: Int? = 0,
    @SerializedName("spInst")
    var spInst: String? = "",

    @SerializedName("lastUpdatedBy")
    var lastUpdatedBy: String? = "",

    @SerializedName("lastUpdatedFacility")
    var lastUpdatedFacility: String? = "",
)
