/*
 * Saves the fragment's selected teleconsultation file under the given UUID, returning whatever
 * saveTeleConsultFiles returns.
 */
package treatment

import org.daldanex.ncd.choaddtreatment.model.AddTreatmentOperation

fun saveDocumentUuid(fragment: AddTreatmentFragment, blankUuid: String): String {
    return AddTreatmentOperation.saveTeleConsultFiles(
        fragment.getSelectedFileName()!!,
        blankUuid,
        fragment.selectedFileType,
        fragment.getPatient(),
        fragment.getTeleconDao())
}
