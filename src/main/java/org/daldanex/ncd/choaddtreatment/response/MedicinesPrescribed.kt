/*
 * Gson maps one entry of the medicinesPrescribed list onto this holder; every field is nullable
 * and starts as an empty string or zero.
 */
package org.daldanex.ncd.choaddtreatment.response

import com.google.gson.annotations.SerializedName

/**
 * Because every parameter has a default, Kotlin emits a no-arg constructor, so a key missing from
 * the JSON keeps its default while an explicit JSON null still sets null.
 */
data class MedicinesPrescribed(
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
    @SerializedName("id")
    var id: Int? = 0,
    @SerializedName("lastUpdatedBy")
    var lastUpdatedBy: String? = "",
    @SerializedName("lastUpdatedFacility")
    var lastUpdatedFacility: String? = "",
    @SerializedName("medCl")
    var medCl: String? = "",
    @SerializedName("medicineSourceType")
    var medicineSourceType: Int? = 0,
    @SerializedName("name")
    var name: String? = "",
    @SerializedName("quan")
    var quan: Int? = 0,
    @SerializedName("spInst")
    var spInst: String? = ""
)
