/*
 * Holds one prescribed medicine in the shape Gson serializes, each property under its
 * SerializedName key; it has the same fields as MedicineServer except conditnOthr.
 */
package org.daldanex.ncd.choaddtreatment.server

import com.google.gson.annotations.SerializedName

/**
 * Unset text fields default to empty strings, quan to 0 and medicineSourceType to 2; every
 * property stays nullable, so callers can still assign null.
 */
data class MedicinesPrescribedToServer(

    @SerializedName("conditn")
    var conditn: String? = "",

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
    var lastUpdatedFacility: String?= "",

)
