/*
 * Base ViewModel that keeps loading, empty, error and toast state in private MutableLiveData. It
 * exposes loading and error as read-only LiveData, and subclasses write them through the protected
 * getters. Rx subscriptions registered with addDisposable are all disposed when the ViewModel is
 * cleared.
 */
package app.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import logging.ErrorLogger

open class BaseViewModel : ViewModel() {

    private var isLoading = MutableLiveData<Boolean>()
    private var isEmpty = MutableLiveData<Boolean>()
    private var errorMessage = MutableLiveData<String?>()
    private var toastMessage = MutableLiveData<String?>()

    protected val mutableErrorMessage get() = errorMessage
    protected val mutableLoading get() = isLoading
    val loading: LiveData<Boolean> get() = isLoading

    val errorMessageLiveData: LiveData<String?> get() = errorMessage


    private val disposables: io.reactivex.disposables.CompositeDisposable = io.reactivex.disposables.CompositeDisposable()

    protected fun addDisposable(disposable: io.reactivex.disposables.Disposable) {
        disposables.add(disposable)
    }

    /**
     * Starts from the ErrorLogger(401) message. For an HttpException it tries to read an ErrorResponse2 from
     * the error body. If parsing throws, the default is kept.
     */
    fun errorMessageOf(throwable: Throwable): String? {
        var message: String? = ErrorLogger(401).message
        if (throwable is retrofit2.HttpException) {
            try {
                val responseCode = throwable.response()?.code()
                val gson = com.google.gson.Gson()
                // If the error body is missing or empty, Gson returns null, so message ends as
                // null rather than the default.
                val json = throwable.response()?.errorBody()?.string()
                val response =
                    gson.fromJson(json, ErrorResponse2::class.java)
                message = response?.message
            }
            catch (e: Exception)
            {
                // the default message is kept
            }
        }
        return message
    }

    private fun clearDisposables() {
        // clear disposes every added subscription but leaves the container usable for new ones.
        disposables.clear()
    }

    override fun onCleared() {
        clearDisposables()
    }
}
