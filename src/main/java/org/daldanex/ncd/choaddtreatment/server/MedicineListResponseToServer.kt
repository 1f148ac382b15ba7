package org.daldanex.ncd.choaddtreatment.server

import l7.c_2
import org.daldanex.ncd.choaddtreatment.response.Medicine

/**
 * Payload pairing an assessment date with its medicines; medicines defaults to an empty list
 * rather than null when not set.
 */
data class MedicineListResponseToServer(
    @c_2("assesDate")
    var assesDate: String? = null,
    @c_2("medicines")
    var medicines: List<Medicine>? = ArrayList()
)
