/*
 * Loads the work-plan tabs for one screen and hands them to the UI through LiveData. Each public
 * query method creates a new MutableLiveData, stores it in tabMapData, starts a coroutine and
 * returns that LiveData at once, before any rows exist. The matching private loader builds a new
 * LinkedHashMap in tabMap, fills each tab with rows from DatabaseQueries for a query string built
 * by ReportQueries, and posts the whole map with one postValue. Tab labels come from string
 * resources through MainActivity.getInstance2(), and the map's insertion order sets the tab order.
 */
package app.workplan.model

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.db.DatabaseQueries
import app.util2.AppConstants.AshaType
import app.util2.AppConstants.ScreeningCategory
import java.lang.reflect.Type
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.ReportQueries
import org.daldanex.ncd.anm.MainActivity
import org.daldanex.ncd.anm.R
import model.WorkplanItem

/**
 * Each public method returns its own LiveData, which receives a single completed map rather than
 * one update per tab.
 */
class WorkPlanViewModel(application: Application) : AndroidViewModel(application) {


    /**
     * Reassigned at the start of every public query method and read by the loaders only at
     * postValue time; being lateinit, reading it before any query method has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var tabMapData: MutableLiveData<LinkedHashMap<String, List<WorkplanItem>>>
    /**
     * Replaced with an empty map at the start of each loader; the map that is posted is this same
     * object, not a copy.
     */
    lateinit var tabMap: LinkedHashMap<String, List<WorkplanItem>>

    /**
     * Built once per view model from the subclass type token so the generic List<WorkplanItem>
     * element type is kept at runtime.
     */
    private val listType: Type = WorkPlanListType().type

    /**
     * The loaders share tabMap and tabMapData, so they run one at a time off the main thread.
     */
    private val loadDispatcher = Dispatchers.IO.limitedParallelism(1)

    /**
     * Filters on ScreeningCategory.M and the M_ASHA label together with the caller's ashaId,
     * targetId and search text; any of these may be null and is passed through to ReportQueries
     * unchanged.
     */
    fun queryPendingControlledData(ashaId: String?, targetId: String?, searchCriterion: String?): MutableLiveData<LinkedHashMap<String, List<WorkplanItem>>> {
        tabMapData = MutableLiveData<LinkedHashMap<String, List<WorkplanItem>>>()
        // Both database queries run off the main thread; postValue below delivers the map on the
        // main thread.
        GlobalScope.launch(Dispatchers.IO) {
            // The outer launch starts on IO and then switches to the single-slot dispatcher, so a
            // second query call waits until the running loader has returned before its own loader
            // starts.
            withContext(loadDispatcher) {
                loadControlledTabs(ashaId, targetId, ScreeningCategory.M.toString(), AshaType.M_ASHA.label, searchCriterion)

            }
        }
        return tabMapData
    }

    /**
     * Both queryPatients calls block until their rows are read, which is why loaders are only
     * reached from the IO coroutines. Tabs are inserted as controlled monthly check-up first, then
     * pending action by SHC.
     */
    private fun loadControlledTabs(ashaId: String?, targetId: String?, category: String, ashaType: String, searchCriterion: String?) {
        tabMap = LinkedHashMap<String, kotlin.collections.List<WorkplanItem>>()

        // The trailing false is passed through to buildOpenFollowUpQuery unchanged; the same flag
        // appears in each loader that calls it.
        tabMap[MainActivity.getInstance2().resources
            .getString(R.string.lbl_controlled_monthly_check_up)] =
            DatabaseQueries.queryPatients(

                ReportQueries.buildOpenFollowUpQuery(ashaId, targetId, category, ashaType, searchCriterion, false))


        // The second tab runs the completed-follow-up query with the same ashaId, targetId,
        // category, ashaType and search filters as the first tab.
        tabMap[MainActivity.getInstance2().resources
            .getString(R.string.lbl_pending_action_by_shc)] =
            DatabaseQueries.queryPatients(
                ReportQueries.buildCompletedFollowUpQuery(ashaId, targetId, category, ashaType, searchCriterion))

        // postValue hands the map to the main thread; if several posts reach the same LiveData
        // before the main thread runs, observers see only the last one.
        tabMapData.postValue(tabMap)

    }


    /**
     * Uses the same category, ASHA type and query builders as queryPendingControlledData; the
     * first tab's label is what sets the two apart.
     */
    fun queryPendingUncontrolledData(ashaId: String?, targetId: String?, searchCriterion: String?): MutableLiveData<LinkedHashMap<String, List<WorkplanItem>>> {
        tabMapData = MutableLiveData<LinkedHashMap<String, List<WorkplanItem>>>()
        GlobalScope.launch(Dispatchers.IO) {
            withContext(loadDispatcher) {
                loadUncontrolledTabs(ashaId, targetId, ScreeningCategory.M.toString(), AshaType.M_ASHA.label, searchCriterion)
            }
        }
        return tabMapData
    }


    /**
     * Produces two tabs in this order: uncontrolled monthly check-up, then pending action by SHC.
     */
    private fun loadUncontrolledTabs(ashaId: String?, targetId: String?, category:String, ashaType: String, searchCriterion: String?) {
        tabMap = LinkedHashMap<String, kotlin.collections.List<WorkplanItem>>()
        // The open-follow-up query receives the trailing false, matching the controlled loader.
        tabMap[MainActivity.getInstance2().resources
            .getString(R.string.lbl_uncontrolled_monthly_check_up)] =
            DatabaseQueries.queryPatients(


                    ReportQueries.buildOpenFollowUpQuery(
                        ashaId,
                        targetId,
                        category,
                        ashaType,
                        searchCriterion, false)
            )


        // The SHC tab reuses the completed-follow-up query with the same five filters as the first
        // tab.
        tabMap[MainActivity.getInstance2().resources
            .getString(R.string.lbl_pending_action_by_shc)] = DatabaseQueries.queryPatients(

            ReportQueries.buildCompletedFollowUpQuery(
                ashaId,
                targetId,
                category,
                ashaType,
                searchCriterion)
        )


        tabMapData.postValue(tabMap)
    }



    /**
     * Takes only the search text; no ASHA, target, category or ASHA-type filter reaches this
     * query.
     */
    fun queryPendingCBACData(searchCriterion: String?): MutableLiveData<LinkedHashMap<String, List<WorkplanItem>>> {
        tabMapData = MutableLiveData<LinkedHashMap<String, List<WorkplanItem>>>()
        GlobalScope.launch(Dispatchers.IO) {
            withContext(loadDispatcher) {
                loadCbacTab(searchCriterion)
            }
        }
        return tabMapData
    }

    /**
     * Builds one tab, so the posted map always has a single entry.
     */
    private fun loadCbacTab(searchCriterion: String?) {
        tabMap = LinkedHashMap<String, kotlin.collections.List<WorkplanItem>>()

        // buildUnscreenedOver30Query receives false first and the search text second.
        tabMap[MainActivity.getInstance2().resources
            .getString(R.string.lbl_pending_cbac)] = DatabaseQueries.queryPatients(
            ReportQueries.buildUnscreenedOver30Query(false, searchCriterion)
        )

        tabMapData.postValue(tabMap)
    }


    /**
     * Takes only the search text and fills a single unactionable tab.
     */
    fun queryUnactionabledData(searchCriterion: String?): MutableLiveData<LinkedHashMap<String, List<WorkplanItem>>> {
        tabMapData = MutableLiveData<LinkedHashMap<String, List<WorkplanItem>>>()
        GlobalScope.launch(Dispatchers.IO) {
            withContext(loadDispatcher) {
                loadUnactionableTab(searchCriterion)
            }
        }
        return tabMapData
    }

    /**
     * The unactionable tab is filled from buildLostToFollowUpQuery.
     */
    private fun loadUnactionableTab(searchCriterion: String?) {
        // The map is built fresh, so earlier tabs from another loader never carry over into this
        // one.
        tabMap = LinkedHashMap<String, kotlin.collections.List<WorkplanItem>>()
        tabMap[MainActivity.getInstance2().resources
            .getString(R.string.lbl_unactionable)] = DatabaseQueries.queryPatients(


                ReportQueries.buildLostToFollowUpQuery(false, searchCriterion)
            )

        tabMapData.postValue(tabMap)
    }

    /**
     * Takes only the search text and fills a single pending-enrollment tab.
     */
    fun queryPendingEnrollmentData(searchCriterion: String?): MutableLiveData<LinkedHashMap<String, List<WorkplanItem>>> {
        tabMapData = MutableLiveData<LinkedHashMap<String, List<WorkplanItem>>>()
        GlobalScope.launch(Dispatchers.IO) {
            withContext(loadDispatcher) {
                loadEnrollmentTab(searchCriterion)

            }
        }
        return tabMapData
    }


        /**
         * buildMissingIdOrPhotoQuery receives false and the search text; the result is the only
         * tab.
         */
        private fun loadEnrollmentTab(searchCriterion: String?) {
            tabMap = LinkedHashMap<String, kotlin.collections.List<WorkplanItem>>()
            tabMap[MainActivity.getInstance2().resources
                .getString(R.string.lbl_pending_enrollment_info)] =
                DatabaseQueries.queryPatients(

                    ReportQueries.buildMissingIdOrPhotoQuery(false, searchCriterion)
                )

            tabMapData.postValue(tabMap)
        }


        /**
         * Uses ScreeningCategory.CS and the CS_ASHA label as the category and ASHA-type filters.
         */
        fun queryPendingScreeningData(ashaId: String?, targetId: String?, searchCriterion: String?): MutableLiveData<LinkedHashMap<String, List<WorkplanItem>>> {
            tabMapData = MutableLiveData<LinkedHashMap<String, List<WorkplanItem>>>()
            GlobalScope.launch(Dispatchers.IO) {
                withContext(loadDispatcher) {
                    loadScreeningTabs(ashaId, targetId, ScreeningCategory.CS.toString(), AshaType.CS_ASHA.label, searchCriterion)
                }
            }
            return tabMapData
        }

        /**
         * The SHC-labelled tab here is filled by buildControlledFollowUpQuery rather than
         * buildCompletedFollowUpQuery.
         */
        private fun loadScreeningTabs(ashaId: String?, targetId: String?, category: String, ashaType: String, searchCriterion: String?) {
            // Produces pending screening first, then pending action by SHC, both filtered by the
            // same five values.
            tabMap = LinkedHashMap<String, kotlin.collections.List<WorkplanItem>>()
            // The pending screening tab comes from the uncontrolled open-follow-up builder, which
            // takes no trailing flag.
            tabMap[MainActivity.getInstance2().resources
                .getString(R.string.lbl_pending_screening)] =
                DatabaseQueries.queryPatients(


                        ReportQueries.buildUncontrolledOpenFollowUpQuery(
                            ashaId,
                            targetId,
                            category,
                            ashaType,
                            searchCriterion
                        )

                )

            // The controlled-follow-up query here receives the same five filters as the pending
            // screening query above.
            tabMap[MainActivity.getInstance2().resources
                .getString(R.string.lbl_pending_action_by_shc)] =
                DatabaseQueries.queryPatients(

                    ReportQueries.buildControlledFollowUpQuery(
                        ashaId,
                        targetId,
                        category,
                        ashaType,
                        searchCriterion
                    )
                )

            // Posts both tabs together once the second query has finished.
            tabMapData.postValue(tabMap)
        }


        /**
         * Uses ScreeningCategory.E and the E_ASHA label as the category and ASHA-type filters.
         */
        fun querySpecialistAdviceData(ashaId: String?, targetId: String?, searchCriterion: String?): MutableLiveData<LinkedHashMap<String, List<WorkplanItem>>> {
            tabMapData = MutableLiveData<LinkedHashMap<String, List<WorkplanItem>>>()
            GlobalScope.launch(Dispatchers.IO) {
                withContext(loadDispatcher) {
                    loadSpecialistAdviceTabs(ashaId, targetId, ScreeningCategory.E.toString(), AshaType.E_ASHA.label, searchCriterion)
                }
            }
            return tabMapData
        }


        /**
         * Produces two tabs: the specialist-advice tab, built from two queries, and then pending
         * action by SHC.
         */
        private fun loadSpecialistAdviceTabs(ashaId: String?, targetId: String?, category: String, ashaType: String, searchCriterion: String?) {
            tabMap = LinkedHashMap<String, kotlin.collections.List<WorkplanItem>>()
            // The specialist-advice tab first gets the open-follow-up rows. The next statement
            // reads that list back from the map, casts it to MutableList, and passes it with the
            // referred-follow-up query to appendPatients. Whatever appendPatients returns replaces
            // the entry, and the key keeps its first position in the LinkedHashMap. The referred
            // query takes no category or ASHA-type filter.
            tabMap[MainActivity.getInstance2().resources
                .getString(R.string.lbl_specialist_advice_visit)] =

                DatabaseQueries.queryPatients(
                    ReportQueries.buildOpenFollowUpQuery(
                        ashaId,
                        targetId,
                        category,
                        ashaType,
                        searchCriterion, false)
                )


            // Specialist-advised patients are added to the same tab
            tabMap[MainActivity.getInstance2().resources
                .getString(R.string.lbl_specialist_advice_visit)] =
                DatabaseQueries.appendPatients(

                    ReportQueries.buildReferredFollowUpQuery(ashaId, targetId, searchCriterion, false)
                    ,tabMap[MainActivity.getInstance2().resources
                        .getString(R.string.lbl_specialist_advice_visit)] as MutableList<WorkplanItem>
                )



            // The SHC tab is added after both specialist-advice queries have run, so it stays
            // second in tab order.
            tabMap[MainActivity.getInstance2().resources
                .getString(R.string.lbl_pending_action_by_shc)] = DatabaseQueries.queryPatients(
                ReportQueries
                    .buildCompletedFollowUpQuery(ashaId, targetId, category, ashaType, searchCriterion)

            )


            // One post covers both tabs, including the rows appended to the first one.
            tabMapData.postValue(tabMap)
        }

        /**
         * Uses ScreeningCategory.LA and the LA_ASHA label as the category and ASHA-type filters.
         */
        fun queryLostToFollowUpdData(ashaId: String?, targetId: String?, searchCriterion: String?): MutableLiveData<LinkedHashMap<String, List<WorkplanItem>>> {
            tabMapData = MutableLiveData<LinkedHashMap<String, List<WorkplanItem>>>()
            GlobalScope.launch(Dispatchers.IO) {
                withContext(loadDispatcher) {
                    loadLostToFollowUpTabs(ashaId, targetId, ScreeningCategory.LA.toString(), AshaType.LA_ASHA.label, searchCriterion)
                }
            }
            return tabMapData
        }

        /**
         * Produces lost to follow-up first, then pending action by SHC.
         */
        private fun loadLostToFollowUpTabs(ashaId: String?, targetId: String?, category: String, ashaType: String, searchCriterion: String?) {
            tabMap = LinkedHashMap<String, kotlin.collections.List<WorkplanItem>>()
            // The lost-to-follow-up tab comes from the uncontrolled open-follow-up builder with
            // the five filters.
            tabMap[MainActivity.getInstance2().resources
                .getString(R.string.lbl_lost_follow_up)] =
                DatabaseQueries.queryPatients(

                        ReportQueries.buildUncontrolledOpenFollowUpQuery(ashaId, targetId, category, ashaType, searchCriterion)
                )


            // The second tab uses the completed-follow-up builder with the same filters as the
            // first.
            tabMap[MainActivity.getInstance2().resources
                .getString(R.string.lbl_pending_action_by_shc)] =
                DatabaseQueries.queryPatients(

                    ReportQueries
                        .buildCompletedFollowUpQuery(ashaId, targetId, category, ashaType, searchCriterion)

                )

            tabMapData.postValue(tabMap)
        }

        /**
         * Passes the string form of ScreeningCategory.S as both the category argument and the
         * ashaType argument.
         */
        fun queryReferredNotReachedData(ashaId: String?, targetId: String?, searchCriterion: String?): MutableLiveData<LinkedHashMap<String, List<WorkplanItem>>> {
            tabMapData = MutableLiveData<LinkedHashMap<String, List<WorkplanItem>>>()
            GlobalScope.launch(Dispatchers.IO) {
                withContext(loadDispatcher) {
                    loadReferredNotReachedTab(ashaId, targetId, ScreeningCategory.S.toString(), ScreeningCategory.S.toString(), searchCriterion)
                }
            }
            return tabMapData
        }

        /**
         * Builds one referred-not-reached tab from the uncontrolled open-follow-up query.
         */
        private fun loadReferredNotReachedTab(ashaId: String?, targetId: String?, category: String, ashaType: String, searchCriterion: String?) {
            tabMap = LinkedHashMap<String, kotlin.collections.List<WorkplanItem>>()
            tabMap[MainActivity.getInstance2().resources
                .getString(R.string.lbl_referred_not_reached)] =
                DatabaseQueries.queryPatients(

                    ReportQueries.buildUncontrolledOpenFollowUpQuery(ashaId, targetId, category, ashaType, searchCriterion)
                )

            // The posted map holds the single entry set above.
            tabMapData.postValue(tabMap)
        }
    }
