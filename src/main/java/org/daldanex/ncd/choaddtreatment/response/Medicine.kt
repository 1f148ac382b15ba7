package org.daldanex.ncd.choaddtreatment.response

import com.google.gson.annotations.SerializedName

/**
 * One medicine row of the current medication, as sent and received; the same fields as
 * MedicinesPrescribed without its id and class.
 */
data class Medicine(
    @SerializedName("conditn")
    var conditn: String? = "",
    @SerializedName("date")
    var date: String? = "",
    @SerializedName("duratn")
    var duratn: String? = "",
    @SerializedName("duratnMonths")
    var duratnMonths: String? = "",
    @SerializedName("duratnYears")
    var duratnYears: String? = "",
    @SerializedName("freq")
    var freq: String? = "",
    @SerializedName("name")
    var name: String? = "",
    @SerializedName("spInst")
    var spInst: String? = "",
    @SerializedName("quan")
    var quan: Int? = 0,
    @SerializedName("medicineSourceType")
    var medicineSourceType: Int? = 0,
    @SerializedName("lastUpdatedBy")
    var lastUpdatedBy: String? = "",
    @SerializedName("lastUpdatedFacility")
    var lastUpdatedFacility: String? = ""
)
