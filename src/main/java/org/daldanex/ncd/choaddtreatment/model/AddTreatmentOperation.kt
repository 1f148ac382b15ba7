/*
 * Writes a patient's treatment-visit data into local ORMLite tables: screening and
 * screening-history rows, portal health records with matching history rows, follow-ups, and
 * tele-consultation proof files. All shared state lives in this singleton. initializeAllObjects
 * stores the individual, the DAOs, the visit date and the SyncManager, and most other methods read
 * those values, so it must run first. Each new row gets a fresh UUID and a transaction number from
 * SyncManager.getSyncInfo for its table, fetched just before that row is saved. Health-record
 * saves write a record, then a history row copying the saved record's fields, then delete older
 * records of the same kinds.
 */
package org.daldanex.ncd.choaddtreatment.model

import app.util2.AppConstants
import app.util2.ScreeningUtils
import com.j256.ormlite.dao.RuntimeExceptionDao
import com.j256.ormlite.table.DatabaseTableConfig
import app.records.FacilityLevel
import sync.SyncManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.UUID
import org.daldanex.ncd.anm.MainActivity
import org.daldanex.ncd.common.ormlite.follow_up
import org.daldanex.ncd.common.ormlite.individual
import org.daldanex.ncd.common.ormlite.portal_health_record
import org.daldanex.ncd.common.ormlite.portal_health_record_history
import org.daldanex.ncd.common.ormlite.screening
import org.daldanex.ncd.common.ormlite.screening_history
import org.daldanex.ncd.common.ormlite.tele_consult_proofs

/**
 * Every call reads whatever initializeAllObjects stored last, so the work for one individual's
 * visit must finish before the context for another visit is stored.
 */
object AddTreatmentOperation {
    /**
     * Methods that need the individual's id dereference it with !!, so they throw
     * NullPointerException if initializeAllObjects has not run. The query and delete filters use
     * ?.id instead, so a null here would make them filter on a null id.
     */
    private var individualRegister: individual? = null
    /**
     * The DAOs are nullable and mostly used with ?., so a null DAO makes the matching query or
     * write silently do nothing. Only screeningHistoryRegisterDao is dereferenced with !!, in
     * saveScreeningHistoryRegister.
     */
    private var screeningRegisterDao: RuntimeExceptionDao<screening, Int>? = null
    private var screeningHistoryRegisterDao: RuntimeExceptionDao<screening_history, Int>? = null
    private var followupDao: RuntimeExceptionDao<follow_up, Int>? = null
    /**
     * Supplies per-table transaction numbers. Each saving method calls getSyncInfo once per row,
     * right before writing that row, so no two rows share a number taken in the same call.
     */
    private var txnMgmtConstructor: SyncManager? = null
    /**
     * Becomes the assessment date of portal records and the form date of screening rows, and is
     * the start point for the monthly follow-up due date.
     */
    private var visitDate: Date? = null

    private var portalHealthRecordDao: RuntimeExceptionDao<portal_health_record, Int>? = null
    private var portalHealthRecordHistoryDao: RuntimeExceptionDao<portal_health_record_history, Int>? = null

    /**
     * Builds an unsaved portal record holding only the fields every record shares. Callers still
     * set the id, data, encounter, record type, transaction number and transaction time. When
     * diseaseCode is null, the screening type is left unset.
     */
    private fun getCommonPortalHealthRecord(screeningRegister: screening?, diseaseCode: Int?): portal_health_record {
        val portHealthRegister = portal_health_record()

        if (diseaseCode != null) {
            portHealthRegister.setScreeningTypeId(diseaseCode)
        }
        portHealthRegister.setScreeningId(screeningRegister)
        portHealthRegister.setIndividualId(individualRegister)
        portHealthRegister.setSubcenterId(ScreeningUtils.subcenter)
        portHealthRegister.setAssessmentDate(visitDate)
        portHealthRegister.setCreatedUser(ScreeningUtils.currentUser.id)
        portHealthRegister.setCreatedTime(Date())
        // The location is read from the activity singleton when the record is built, not when it
        // is saved.
        portHealthRegister.setLatLong(MainActivity.getInstance2().locationString)
        portHealthRegister.setSubcenterId(ScreeningUtils.subcenter)

        portHealthRegister.txnSubCenter = ScreeningUtils.subcenter.id
        portHealthRegister.setTxnUserId(ScreeningUtils.currentUser.id)

        return portHealthRegister
    }

    /**
     * Carries the same shared fields as the record, and also copies the current user into the
     * PortalHealthRecord* user fields. Callers copy the remaining PortalHealthRecord* fields from
     * the saved record.
     */
    private fun getCommonPortalHealthRecordHistory(screeningRegister: screening?, diseaseCode: Int?): portal_health_record_history {
        val portHealthHistoryRegister = portal_health_record_history()

        if (diseaseCode != null) {
            portHealthHistoryRegister.setScreeningTypeId(diseaseCode)
        }
        portHealthHistoryRegister.setScreeningId(screeningRegister)
        portHealthHistoryRegister.setIndividualId(individualRegister)
        portHealthHistoryRegister.setSubcenterId(ScreeningUtils.subcenter)
        portHealthHistoryRegister.setAssessmentDate(visitDate)
        portHealthHistoryRegister.setCreatedUser(ScreeningUtils.currentUser.id)
        portHealthHistoryRegister.setCreatedTime(Date())
        portHealthHistoryRegister.setLatLong(MainActivity.getInstance2().locationString)
        portHealthHistoryRegister.setSubcenterId(ScreeningUtils.subcenter)
        portHealthHistoryRegister.setTxnSubCenter(ScreeningUtils.subcenter.id)
        portHealthHistoryRegister.setTxnUserId(ScreeningUtils.currentUser.id)
        portHealthHistoryRegister.setPortalHealthRecordTxnUserId(ScreeningUtils.currentUser.id)
        portHealthHistoryRegister.setPortalHealthRecordCreatedUser(ScreeningUtils.currentUser.id)
        return portHealthHistoryRegister
    }

    /**
     * Closes every open follow-up (active and not completed) of the given type and disease for the
     * current individual. An action of 1 marks it completed with today's completion date. Any
     * other value only deactivates it, leaving completed false. Each row keeps its id, so
     * createOrUpdate rewrites the existing row.
     */
    fun closeFollowUp(diseaseType: String, followUpType: String, action: Int, followUpTableName: String) {
        // The diseaseCodes lookup uses !!, so an unknown diseaseType throws before any query runs.
        val followupIterator = followupDao?.queryBuilder()?.where()
            ?.eq("individual_id", individualRegister?.id)?.and()
            ?.eq("type", followUpType)?.and()
            ?.eq("active", true)?.and()
            ?.eq("completed", false)?.and()
            ?.eq(
                "disease_type_id",
                ScreeningUtils.diseaseCodes[diseaseType]!!
            )?.query()
        // A null result (which happens when the DAO is null) and an empty list both skip the loop.
        if (followupIterator != null && followupIterator.size > 0) {
            for (i in followupIterator.indices) {
                // This is fetched inside the loop, so each closed follow-up takes its own
                // transaction number.
                val txnno = txnMgmtConstructor!!.getSyncInfo(followUpTableName, 0, individualRegister!!.id)
                val followRegister = followupIterator[i]
                followRegister.setTxnTime(Date())
                followRegister.setTxnUserId(ScreeningUtils.currentUser.id)

                if (action == 1) {
                    followRegister.setCompleted(true)
                    followRegister.setCompletedDate(Date())
                } else
                    followRegister.setActive(false)

                followRegister.setGlobalTxnNum(txnno.globalTxnNum!!)
                followRegister.setIndvTxnNum(txnno.indvTxnNum!!)
                followupDao?.createOrUpdate(followRegister)
            }
        }

    }

    /**
     * Works like closeFollowUp with action 1, but only for monthly-type follow-ups whose due date
     * falls inside a date window. Rows due outside the window stay open.
     */
    fun closeMonthlyFollowUp(diseaseType: String, followUpTableName: String) {
        // Monthly follow-ups due between 21 days ago and 7 days from now
        val nowDate = Date()
        val c = GregorianCalendar()
        c.time = nowDate
        // The raw clauses compare these strings as text to DATE(due_date). A zero-padded
        // year-month-day layout and a fixed locale keep text order the same as date order.
        val simpledateformat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        c.add(Calendar.DATE, 7)
        val toDate = simpledateformat.format(c.time)
        // At this point the calendar already sits at now plus 7 days, so subtracting 28 lands on
        // now minus 21. With today as day 0, toDate is day 7 and fromDate is day -21, and the
        // query includes both ends.
        c.add(Calendar.DATE, -28)
        val fromDate = simpledateformat.format(c.time)

        val followupIterator = followupDao?.queryBuilder()?.where()
            ?.eq("individual_id", individualRegister?.id)?.and()
            ?.eq("type", AppConstants.ScreeningCategory.M)?.and()
            ?.eq("active", true)?.and()
            ?.eq("completed", false)?.and()
            ?.raw("DATE(due_date) >= '$fromDate'")?.and()
            ?.raw("DATE(due_date) <= '$toDate'")?.and()
            ?.eq(
                "disease_type_id",
                ScreeningUtils.diseaseCodes[diseaseType]!!
            )?.query()
        if (followupIterator != null && followupIterator.size > 0) {
            for (i in followupIterator.indices) {
                val txnno =
                    txnMgmtConstructor!!.getSyncInfo(followUpTableName, 0, individualRegister!!.id)
                val followRegister = followupIterator[i]
                followRegister.setTxnTime(Date())
                followRegister.setTxnUserId(ScreeningUtils.currentUser.id)
                followRegister.setCompleted(true)
                followRegister.setCompletedDate(Date())

                followRegister.setGlobalTxnNum(txnno.globalTxnNum!!)
                followRegister.setIndvTxnNum(txnno.indvTxnNum!!)
                followupDao?.createOrUpdate(followRegister)

            }
        }

    }

    /**
     * Creates follow-ups due 30 days after the visit date. For example, a visit on day 0 gives a
     * due date of day 30. The same object is passed to saveFollowUp twice, first with the monthly
     * type and then with the ASHA label. Each call assigns a new UUID, so two separate rows are
     * inserted that share the due date and common fields.
     */
    fun createMonthlyFollowUp(diseaseCode: Int, screeningRegister: screening, followUpTableName: String) {
        val followRegister = getCommonFollowUpRegister(screeningRegister)
        val c = GregorianCalendar()
        // If no visit date has been stored, setting the calendar time throws.
        c.time = visitDate
        val simpledateformat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        c.add(Calendar.DATE, 30)
        followRegister.setDueDate(simpledateformat.format(c.time))

        saveFollowUp(
            AppConstants.ScreeningCategory.M.toString(),
            diseaseCode.toString(),
            FacilityLevel.SUBCENTER.code,
            followRegister,
            followUpTableName
        )
        saveFollowUp(
            AppConstants.AshaType.M_ASHA.label,
            diseaseCode.toString(),
            FacilityLevel.SUBCENTER.code,
            followRegister,
            followUpTableName
        )

    }

    /**
     * Builds an unsaved, open follow-up: active, not completed, with an empty reason, coming from
     * the subcenter and the current user. saveFollowUp fills in the id, transaction numbers, type,
     * disease and destination. The caller sets the due date.
     */
    fun getCommonFollowUpRegister(screeningRegister: screening): follow_up {
        val followRegister = follow_up()
        followRegister.setIndividualId(individualRegister)
        followRegister.screeningId = screeningRegister
        followRegister.setCreatedUser(ScreeningUtils.currentUser.id)
        followRegister.setCreatedTime(Date())
        followRegister.setTxnTime(Date())

        followRegister.setSubcenterId(ScreeningUtils.subcenter)
        followRegister.setTxnSubCenter(ScreeningUtils.subcenter.id)
        followRegister.setTxnUserId(ScreeningUtils.currentUser.id)
        followRegister.setCompleted(false)
        followRegister.setActive(true)
        followRegister.reason = ""
        followRegister.setFromFacility(FacilityLevel.SUBCENTER.code)
        followRegister.setFromUser(ScreeningUtils.currentUser.id)
        return followRegister
    }

    /**
     * Builds an unsaved screening-history row whose screened date and form date are copied from
     * the given screening, so that screening should already hold them. An unknown diseaseType
     * throws at the lookup. saveScreeningHistoryRegister later adds the id, transaction numbers,
     * workflow action and transaction time.
     */
    fun getCommonScreeningHistoryRegister(diseaseType: String, screeningRegister: screening): screening_history {
        val screeningHistoryRegister = screening_history()
        screeningHistoryRegister.setScreeningTypeId(ScreeningUtils.diseaseCodes[diseaseType]!!)
        screeningHistoryRegister.setIndividualId(individualRegister)
        screeningHistoryRegister.setCreatedUser(ScreeningUtils.currentUser.id)
        screeningHistoryRegister.setCreatedTime(Date())
        screeningHistoryRegister.setScreeningId(screeningRegister)
        screeningHistoryRegister.setScreenedDate(screeningRegister.screenedDate)
        screeningHistoryRegister.setFormDate(screeningRegister.formDate)
        screeningHistoryRegister.setLatLong(MainActivity.getInstance2().locationString)
        screeningHistoryRegister.setSubcenterId(ScreeningUtils.subcenter)
        screeningHistoryRegister.setTxnSubCenter(ScreeningUtils.subcenter.id)
        screeningHistoryRegister.setTxnUserId(ScreeningUtils.currentUser.id)

        return screeningHistoryRegister
    }

    /**
     * Stores the per-visit context that the other methods read. It must be called before any of
     * them except saveTeleConsultFiles and updateEncounterIdForTeleConsultFiles, which take what
     * they need as arguments. Calling it again replaces every stored value.
     */
    fun initializeAllObjects(
        individualRegister: individual,
        screeningRegisterDao: RuntimeExceptionDao<screening, Int>?,
        screeningHistoryRegisterDao: RuntimeExceptionDao<screening_history, Int>?,
        portalHealthRecordDao: RuntimeExceptionDao<portal_health_record, Int>?,
        portalHealthRecordHistoryDao: RuntimeExceptionDao<portal_health_record_history, Int>?,
        followupDao: RuntimeExceptionDao<follow_up, Int>?,
        visitDate: Date,
        txnMgmtConstructor: SyncManager
    ) {
        AddTreatmentOperation.individualRegister = individualRegister
        AddTreatmentOperation.screeningRegisterDao = screeningRegisterDao
        AddTreatmentOperation.screeningHistoryRegisterDao = screeningHistoryRegisterDao
        AddTreatmentOperation.portalHealthRecordDao = portalHealthRecordDao
        AddTreatmentOperation.portalHealthRecordHistoryDao = portalHealthRecordHistoryDao
        AddTreatmentOperation.followupDao = followupDao
        AddTreatmentOperation.txnMgmtConstructor = txnMgmtConstructor
        AddTreatmentOperation.visitDate = visitDate

    }

    /**
     * Saves three portal records for one encounter, each followed by its history row, then removes
     * older records of the same three types. The same record and history objects are reused for
     * all three, and healthRecordType is passed to the builders as the screening type and reused
     * in the delete filter.
     */
    fun saveEDTAndHistory(encounterID:String, screeningRegister: screening,  healthRecordType: Int, examinationObject: String,diagnosisObject:String, treatmentObject:String, phrTableName: String, phrhTableName: String){
        val recordIds: MutableList<String> =
            ArrayList()
        val healthRecordTypeIds: MutableList<Int> =
            ArrayList()
        // These shared fields are set once here. Each of the three blocks only changes the id,
        // data, record type, transaction number and time.
        val portalHealthRecord = getCommonPortalHealthRecord(screeningRegister, healthRecordType)
        val portalHealthRecordHistory = getCommonPortalHealthRecordHistory(screeningRegister, healthRecordType)
        /*Examination History Insertion*/
        var syncInfo = txnMgmtConstructor!!.getSyncInfo(phrTableName, 0, individualRegister!!.id)
        // The new UUID is what makes createOrUpdate insert a new row instead of overwriting the
        // row saved by the previous block.
        portalHealthRecord.id = UUID.randomUUID().toString()
        portalHealthRecord.data=examinationObject
        portalHealthRecord.encounterId= encounterID
        portalHealthRecord.setHealthRecordTypeId(946)
        portalHealthRecord.indvTxnNum = syncInfo.indvTxnNum!!
        portalHealthRecord.setTxnTime(Date())
        portalHealthRecordDao?.createOrUpdate(portalHealthRecord)
        recordIds.add(portalHealthRecord.id)
        healthRecordTypeIds.add(946)

        // The history row takes its number from the history table, separately from the record's
        // number.
        syncInfo = txnMgmtConstructor!!.getSyncInfo(phrhTableName, 0, individualRegister!!.id)

        portalHealthRecordHistory.setId(UUID.randomUUID().toString())
        portalHealthRecordHistory.setHealthRecordTypeId(946)
        portalHealthRecordHistory.setData(portalHealthRecord.data)
        portalHealthRecordHistory.setEncounterId(portalHealthRecord.encounterId)
        portalHealthRecordHistory.setPortalHealthRecordId(portalHealthRecord.id)
        // These copies read the record after it was saved, so the record block must stay first.
        // Moving them earlier would copy the previous block's values, or unset values in the first
        // block.
        portalHealthRecordHistory.setPortalHealthRecordTxnTime(portalHealthRecord.txnTime)
        portalHealthRecordHistory.setPortalHealthRecordIndvTxnNum(portalHealthRecord.indvTxnNum)
        portalHealthRecordHistory.setPortalHealthRecordTxnSubCenter(portalHealthRecord.txnSubCenter)
        portalHealthRecordHistory.setPortalHealthRecordCreatedTime(portalHealthRecord.createdTime)
        portalHealthRecordHistory.setIndvTxnNum(syncInfo.indvTxnNum!!)
        portalHealthRecordHistory.setTxnTime(Date())
        portalHealthRecordHistoryDao?.createOrUpdate(portalHealthRecordHistory)

        /*DIAGNOSIS History Insertion*/
        syncInfo = txnMgmtConstructor!!.getSyncInfo(phrTableName, 0, individualRegister!!.id)
        // Reassigning the id gives the diagnosis block its own row, while encounter and screening
        // type stay shared with the other two.
        portalHealthRecord.id = UUID.randomUUID().toString()
        portalHealthRecord.data=diagnosisObject
        portalHealthRecord.encounterId= encounterID
        portalHealthRecord.setHealthRecordTypeId(947)
        portalHealthRecord.indvTxnNum = syncInfo.indvTxnNum!!
        portalHealthRecord.setTxnTime(Date())
        portalHealthRecordDao?.createOrUpdate(portalHealthRecord)
        recordIds.add(portalHealthRecord.id)
        healthRecordTypeIds.add(947)

        syncInfo = txnMgmtConstructor!!.getSyncInfo(phrhTableName, 0, individualRegister!!.id)

        portalHealthRecordHistory.setId(UUID.randomUUID().toString())
        portalHealthRecordHistory.setHealthRecordTypeId(947)
        portalHealthRecordHistory.setData(portalHealthRecord.data)
        portalHealthRecordHistory.setEncounterId(portalHealthRecord.encounterId)
        portalHealthRecordHistory.setPortalHealthRecordId(portalHealthRecord.id)
        portalHealthRecordHistory.setPortalHealthRecordTxnTime(portalHealthRecord.txnTime)
        portalHealthRecordHistory.setPortalHealthRecordIndvTxnNum(portalHealthRecord.indvTxnNum)
        portalHealthRecordHistory.setPortalHealthRecordTxnSubCenter(portalHealthRecord.txnSubCenter)
        portalHealthRecordHistory.setPortalHealthRecordCreatedTime(portalHealthRecord.createdTime)
        portalHealthRecordHistory.setIndvTxnNum(syncInfo.indvTxnNum!!)
        portalHealthRecordHistory.setTxnTime(Date())
        portalHealthRecordHistoryDao?.createOrUpdate(portalHealthRecordHistory)

        /*TREATMENT History Insertion*/
        syncInfo = txnMgmtConstructor!!.getSyncInfo(phrTableName, 0, individualRegister!!.id)
        // This is the third and last reuse of the same objects. recordIds and healthRecordTypeIds
        // now each hold three entries, which the delete below relies on.
        portalHealthRecord.id = UUID.randomUUID().toString()
        portalHealthRecord.data=treatmentObject
        portalHealthRecord.encounterId= encounterID
        portalHealthRecord.setHealthRecordTypeId(948)
        portalHealthRecord.indvTxnNum = syncInfo.indvTxnNum!!
        portalHealthRecord.setTxnTime(Date())
        portalHealthRecordDao?.createOrUpdate(portalHealthRecord)
        recordIds.add(portalHealthRecord.id)
        healthRecordTypeIds.add(948)

        syncInfo = txnMgmtConstructor!!.getSyncInfo(phrhTableName, 0, individualRegister!!.id)

        portalHealthRecordHistory.setId(UUID.randomUUID().toString())
        portalHealthRecordHistory.setHealthRecordTypeId(948)
        portalHealthRecordHistory.setData(portalHealthRecord.data)
        portalHealthRecordHistory.setEncounterId(portalHealthRecord.encounterId)
        portalHealthRecordHistory.setPortalHealthRecordId(portalHealthRecord.id)
        portalHealthRecordHistory.setPortalHealthRecordTxnTime(portalHealthRecord.txnTime)
        portalHealthRecordHistory.setPortalHealthRecordIndvTxnNum(portalHealthRecord.indvTxnNum)
        portalHealthRecordHistory.setPortalHealthRecordTxnSubCenter(portalHealthRecord.txnSubCenter)
        portalHealthRecordHistory.setPortalHealthRecordCreatedTime(portalHealthRecord.createdTime)
        portalHealthRecordHistory.setIndvTxnNum(syncInfo.indvTxnNum!!)
        portalHealthRecordHistory.setTxnTime(Date())
        portalHealthRecordHistoryDao?.createOrUpdate(portalHealthRecordHistory)

        // Remove older records of these types for this individual and screening type
        val deleteBuilder = portalHealthRecordDao?.deleteBuilder()
        // Deletes this individual's records for the same screening type whose record type is one
        // of the three just written but whose id is not one of the new ids. For example, three
        // rows left by an earlier visit are removed, while rows of other record types stay.
        // History rows are not touched.
        deleteBuilder?.where()
            ?.eq("individual_id", individualRegister?.id)?.and()
            ?.eq("screening_type_id", healthRecordType)?.and()
            ?.`in`("health_record_type_id", healthRecordTypeIds)?.and()
            ?.notIn("id", recordIds)

        // The delete runs last, so if any earlier save throws (RuntimeExceptionDao raises
        // unchecked exceptions), the old rows are not removed.
        deleteBuilder?.delete()

    }
    
    /**
     * Finalises and inserts one follow-up. The UUID is new on every call, so passing the same
     * object twice yields two rows. action is stored as the destination facility, and diseaseType
     * is stored as the disease type id string.
     */
    fun saveFollowUp(followUpType: String, diseaseType: String, action: Int, followRegister: follow_up, followUpTableName: String) {
        val syncInfo = txnMgmtConstructor!!.getSyncInfo(followUpTableName, 0, individualRegister!!.id)
        followRegister.setId(UUID.randomUUID().toString())
        followRegister.setGlobalTxnNum(syncInfo.globalTxnNum!!)
        followRegister.setIndvTxnNum(syncInfo.indvTxnNum!!)
        followRegister.diseaseTypeId = diseaseType
        followRegister.type = followUpType
        followRegister.toFacility = action
        followupDao?.createOrUpdate(followRegister)
    }

    /**
     * Completes and saves one screening-history row. A workflow name that is absent from
     * workflowActions passes null as the action id. This method dereferences its DAO with !!, so a
     * null DAO throws here instead of skipping.
     */
    fun saveScreeningHistoryRegister(screeningHistoryRegister: screening_history, workFlowIDName: String, screeningHistoryTableName: String) {
        val syncInfo = txnMgmtConstructor!!.getSyncInfo(screeningHistoryTableName, 0, individualRegister!!.id)
        screeningHistoryRegister.setId(UUID.randomUUID().toString())
        screeningHistoryRegister.setGlobalTxnNum(syncInfo.globalTxnNum!!)
        screeningHistoryRegister.setIndvTxnNum(syncInfo.indvTxnNum!!)
        screeningHistoryRegister.setWorkflowActionId(ScreeningUtils.workflowActions[workFlowIDName])
        screeningHistoryRegister.setTxnTime(Date())
        screeningHistoryRegisterDao!!.createOrUpdate(screeningHistoryRegister)

    }

    /**
     * Stamps the given screening with the visit date, location, subcenter, transaction data and a
     * fixed workflow action looked up by name, then saves it. No new id is assigned, so the row's
     * existing id decides whether createOrUpdate updates or inserts.
     */
    fun saveScreeningRegister(screeningRegister: screening, screeningTableName: String) {
        val syncInfo = txnMgmtConstructor!!.getSyncInfo(screeningTableName, 0, individualRegister!!.id)
        screeningRegister.formDate = visitDate
        screeningRegister.setLatLong(MainActivity.getInstance2().locationString)
        screeningRegister.setSubcenterId(ScreeningUtils.subcenter)

        screeningRegister.setTxnSubCenter(ScreeningUtils.subcenter.id)
        screeningRegister.setTxnUserId(ScreeningUtils.currentUser.id)

        screeningRegister.setTxnTime(Date())
        screeningRegister.setGlobalTxnNum(syncInfo.globalTxnNum!!)
        screeningRegister.setIndvTxnNum(syncInfo.indvTxnNum!!)
        screeningRegister.setWorkflowActionId(ScreeningUtils.workflowActions["SHC Under Treatment"])
        screeningRegisterDao?.createOrUpdate(screeningRegister)
    }

    /**
     * Stores one proof file for the individual passed in and returns its generated id. That value
     * goes in the id column, which updateEncounterIdForTeleConsultFiles later matches to attach an
     * encounter. The individual is dereferenced with !!, so null throws even though the parameter
     * type allows it. If the DAO is null, nothing is saved but an id is still returned.
     */
    fun saveTeleConsultFiles(fileName: String?, fileContents: String, fileType: String, individualRegister: individual?, teleConsultationProofDao: RuntimeExceptionDao<tele_consult_proofs, Int>?): String {
        val teleConProof = tele_consult_proofs()
        val id = UUID.randomUUID().toString()
        teleConProof.setId(id)
        teleConProof.setIndividualId(individualRegister)
        teleConProof.setFileName(fileName)
        teleConProof.setFileType(fileType)
        teleConProof.setFileContent(fileContents)
        teleConProof.setUploadTime(Date())
        teleConProof.setTxnUserId(ScreeningUtils.currentUser.id)
        // The transaction number is computed through ScreeningUtils.nextIndividualTxnNum with the database
        // helper's counters, not through the SyncManager stored by initializeAllObjects. This lets
        // the method work without that setup, and it uses the individualRegister argument.
        teleConProof.setIndvTxnNum(ScreeningUtils.nextIndividualTxnNum(DatabaseTableConfig.extractTableName(tele_consult_proofs::class.java), individualRegister!!.id,ScreeningUtils.currentUser.id,
            ScreeningUtils.subcenter,
            MainActivity.getInstance2().databaseHelper.tabletTxnMgmtDao,
            MainActivity.getInstance2().databaseHelper.individualTxnMgmtDao
        ))
        teleConProof.setSubcenterId(ScreeningUtils.subcenter)
        teleConProof.setCreatedTime(Date())
        teleConProof.setCreatedUser(ScreeningUtils.currentUser.id)
        teleConsultationProofDao?.createOrUpdate(teleConProof)

        return id
    }

    /**
     * Saves one vitals record under a fresh random encounter id, plus its history row, then
     * deletes this individual's other records of the same record type. The screening type is added
     * to that filter only when diseaseCode is given. With null, matching records are removed
     * across all screening types.
     */
    fun saveVitalsAndHistory(vitalsData: String, healthRecordType: Int, diseaseCode: Int?, phrTableName: String, phrhTableName: String) {
        var syncInfo = txnMgmtConstructor!!.getSyncInfo(phrTableName, 0, individualRegister!!.id)

        val portHealthRegister = getCommonPortalHealthRecord(null, diseaseCode)
        portHealthRegister.id = UUID.randomUUID().toString()
        portHealthRegister.data = vitalsData
        // A new encounter id is made on each call, unrelated to the encounter passed to
        // saveEDTAndHistory.
        portHealthRegister.encounterId = UUID.randomUUID().toString()
        portHealthRegister.setHealthRecordTypeId(healthRecordType)
        portHealthRegister.setTxnTime(Date())
        // Only the individual transaction number is set on the record, and the history copies it
        // via setPortalHealthRecordIndvTxnNum below.
        portHealthRegister.indvTxnNum = syncInfo.indvTxnNum!!
        portalHealthRecordDao?.createOrUpdate(portHealthRegister)

        syncInfo = txnMgmtConstructor!!.getSyncInfo(phrhTableName, 0, individualRegister!!.id)
        val portHealthHistoryRegister = getCommonPortalHealthRecordHistory(null, diseaseCode)
        portHealthHistoryRegister.setId(UUID.randomUUID().toString())
        portHealthHistoryRegister.setHealthRecordTypeId(healthRecordType)
        portHealthHistoryRegister.setData(portHealthRegister.data)
        portHealthHistoryRegister.setEncounterId(portHealthRegister.encounterId)
        portHealthHistoryRegister.setPortalHealthRecordId(portHealthRegister.id)
        portHealthHistoryRegister.setPortalHealthRecordTxnTime(portHealthRegister.txnTime)
        portHealthHistoryRegister.setPortalHealthRecordIndvTxnNum(portHealthRegister.indvTxnNum)
        portHealthHistoryRegister.setPortalHealthRecordTxnSubCenter(portHealthRegister.txnSubCenter)
        portHealthHistoryRegister.setPortalHealthRecordCreatedTime(portHealthRegister.createdTime)
        portHealthHistoryRegister.setIndvTxnNum(syncInfo.indvTxnNum!!)
        portHealthHistoryRegister.setTxnTime(Date())
        portalHealthRecordHistoryDao?.createOrUpdate(portHealthHistoryRegister)

        val deleteBuilder = portalHealthRecordDao?.deleteBuilder()
        // The Where object stays attached to deleteBuilder, so the conditions appended through it,
        // including the optional screening-type clause, all shape the single delete below.
        val where = deleteBuilder?.where()?.eq("individual_id", individualRegister?.id)
        where?.and()
            ?.eq("health_record_type_id", healthRecordType)?.and()
            ?.ne("id", portHealthRegister.id)
        if (diseaseCode != null) {
            where?.and()?.eq(
                "screening_type_id",
                diseaseCode
            )
        }
        deleteBuilder?.delete()

    }

    //Updating encounter IDs into tele_consult_proofs table for all treatments
    fun updateEncounterIdForTeleConsultFiles(dao: RuntimeExceptionDao<tele_consult_proofs, Int>?, files: List<TreatmentFiles.TeleconFile>?, encounterID: String) {
        // A null or empty list does nothing. uploadId is dereferenced with !!, so a file without
        // one throws before any query. One IN query loads all matching proofs, and each is then
        // updated separately. Ids with no matching row are skipped.
        if (files != null && files.size > 0) {
            val fileId = ArrayList<String>()
            for (file in files) {
                fileId.add(file.uploadId!!)
            }
            val proofObj = dao?.queryBuilder()?.where()?.`in`("id", fileId)?.query()
            for (obj in proofObj ?: ArrayList()) {
                obj.setEncounterIds(encounterID)
                dao?.update(obj)
            }
        }
    }
}
