package org.daldanex.ncd.choaddtreatment.model

/**
 * One row of the vitals history dialog: the date it was recorded, the user who recorded it, two
 * blood pressure readings, the pulse and the random blood sugar. A 0 reading means none was taken.
 */
data class ShowHistoryModel(
    var date: String,
    var userID: String,
    var sys1: Int,
    var diast1: Int,
    var sys2: Int,
    var diast2: Int,
    var bpm: Int,
    var rbs: Int
)
