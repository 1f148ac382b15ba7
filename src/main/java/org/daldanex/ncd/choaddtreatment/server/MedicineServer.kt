package org.daldanex.ncd.choaddtreatment.server

import l7.c_2

/**
 * Medicine record sent to the server; unset text fields default to empty strings, quantity to 0
 * and medicineSourceType to 2, with each serialized name given by its c_2 annotation.
 */
data class MedicineServer(
    @c_2("conditn")
    var conditn: String? = "",
    @c_2("conditnOthr")
    var conditnOthr: String? = "",
    @c_2("date")
    var date: String? = "",
    @c_2("duratn")
    var duratn: String? = "",
    @c_2("freq")
    var freq: String? = "",
    @c_2("medicineSourceType")
    var medicineSourceType: Int? = 2,
    @c_2("name")
    var name: String? = "",
    @c_2("quan")
    var quan: Int? = 0,
    @c_2("spInst")
    var spInst: String? = "",

    @c_2("lastUpdatedBy")
    var lastUpdatedBy: String? = "",

    @c_2("lastUpdatedFacility")
    var lastUpdatedFacility: String? = "",
)
