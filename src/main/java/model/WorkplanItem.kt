/*
 * Mutable row holder whose fields are all nullable and start as null, so fields a query did not
 * select stay null; photo holds the image as a byte array.
 */
package model

/**
 * One patient row of the workplan lists: app.db.DatabaseQueries fills it from the workplan
 * queries (id, name, age, gender_id, mobile_number, photo, and score, followupId and reason when
 * selected) and adapters.WorkplanAdapter shows it.
 */
class WorkplanItem {
    var id: String? = null
    var name: String? = null
    var age: Int? = null
    var genderId: String? = null
    var mobileNumber: String? = null
    var photo: ByteArray? = null
    var score: String? = null
    var followupId: String? = null
    var reason: String? = null
}
