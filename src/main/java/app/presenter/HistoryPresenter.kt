/*
 * Runs the repository request on the RxJava io scheduler, observes the result on the Android main
 * thread, and writes the outcome into LiveData that the screen observes. fetchHistory sets
 * mutableLoading to true before the request and to false on either outcome, while loadingState
 * returns the inherited loading. Each subscription is passed to the inherited addDisposable.
 */
package app.presenter

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.repository.HistoryRepository
import app.ui.BaseViewModel
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Loads the vitals history of one individual and publishes the loading state, whether the answer
 * was empty, the answer itself, and an error message when the request fails.
 */
class HistoryPresenter(private val repository: HistoryRepository) : BaseViewModel() {
    private val empty = MutableLiveData<Boolean>()
    private val message = MutableLiveData<String>()
    private val history = MutableLiveData<JsonObject>()

    fun loadingState(): LiveData<Boolean> = loading

    fun emptyState(): LiveData<Boolean> = empty

    fun messages(): LiveData<String> = message

    fun historyData(): LiveData<JsonObject> = history

    /**
     * A new call does not cancel an earlier request that is still running; both report into the
     * same LiveData.
     */
    fun fetchHistory(patientId: String) {
        mutableLoading.value = true
        addDisposable(
            repository.fetchHistory(patientId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    mutableLoading.value = false
                    // empty is set before history, so an observer sees the empty flag for an
                    // answer before that answer's data. A JsonObject with no members counts as
                    // empty.
                    empty.value = response.size() == 0
                    history.value = response
                }, { error ->
                    mutableLoading.value = false
                    // Shows the text that errorMessageOf returns, or the exception's toString when
                    // that is null.
                    message.value = errorMessageOf(error) ?: error.toString()
                })
        )
    }
}
