/*
 * Runs LoginRepository's search-cache work on an IO scope the view model owns, cancelled in
 * onCleared. Only the full load reports back: it sets the loading flag before launching and posts
 * both flags from finally, so they arrive even if the repository throws. Single-individual
 * refreshes and added entries report nothing.
 */
package viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.daldanex.ncd.common.ormlite.lc_user
import repository.LoginRepository

/**
 * Fills the search cache off the main thread. searchCacheLoading is true while a full load runs
 * (the login screen shows its last progress step) and false when it ends; cacheReady turns true
 * when a full load has ended (MainActivity refreshes the screen's suggestions).
 */
class LoginViewModel(private val repository: LoginRepository) : ViewModel() {
    /**
     * SupervisorJob keeps one failed job from cancelling the scope's other jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val loading = MutableLiveData<Boolean>()
    private val ready = MutableLiveData<Boolean>()

    val searchCacheLoading: LiveData<Boolean> get() = loading
    val cacheReady: LiveData<Boolean> get() = ready

    fun loadSearchCache(user: lc_user) {
        // Set directly rather than posted, so this must be called on the main thread, and
        // observers see true before the job can post false.
        loading.value = true
        scope.launch {
            try {
                repository.updateSearchCache(null, user)
            } finally {
                loading.postValue(false)
                ready.postValue(true)
            }
        }
    }

    /** Refreshes the entries of one individual after it was saved. */
    fun updateSearchCache(individualId: String, user: lc_user) {
        scope.launch { repository.updateSearchCache(individualId, user) }
    }

    fun cacheSearch(individualId: String, value: String) {
        scope.launch { repository.addSearchEntry(individualId, value) }
    }

    override fun onCleared() = scope.cancel()
}
