package org.daldanex.ncd.choaddtreatment.server

import l7.c_2

/**
 * Same fields as MedicineServer except conditnOthr; defaults match, so medicineSourceType is 2 and
 * quan 0 unless set.
 */
data class MedicinesPrescribedToServer(

    @c_2("conditn")
    var conditn: String? = "",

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
    var lastUpdatedFacility: String?= "",

)
