/*
 * Holds process-wide sync state: the callbacks object that supplies session config, a lazily built
 * and cached SyncApi, status flags, and the SharedPreferences used to store WorkInformation as
 * JSON. syncListener must be assigned before apiService or lockUsersExcept is used, since both
 * read its sessionConfig. preferences may stay null; saving is then skipped and loading returns a
 * default WorkInformation. Failures are reported by writing a code and message into AppSettings
 * rather than by throwing.
 */
package app.sync4

import android.content.SharedPreferences
import app.settings.AppSettings
import app.sync2.HttpClientFactory
import app.sync2.SyncApi
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import okhttp3.ResponseBody
import org.daldanex.ncd.sync_agent.models.ErrorResponse
import org.daldanex.ncd.sync_agent.models.WorkInformation
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import syncapi.SyncCallbacks

object SyncManager {
    lateinit var syncListener: SyncCallbacks
    private var apiServiceCache: SyncApi? = null
    val lastSyncTime = 1L
    val apiService: SyncApi
        get() = apiServiceCache
            ?: createRetrofit().create(SyncApi::class.java).also { apiServiceCache = it }

    var isSyncing: Boolean = false
    var isSyncDone: Boolean = false
        private set
    var preferences: SharedPreferences? = null

    private fun createRetrofit(): Retrofit {
        // A Retrofit supplied by the session config takes precedence; otherwise one is built from
        // its build flavor and base URL.
        return syncListener.sessionConfig.retrofit ?: Retrofit.Builder()
            .client(HttpClientFactory.createHttpClient(syncListener.sessionConfig.buildFlavor))
            .addConverterFactory(ScalarsConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setLenient().create()))
            .baseUrl(syncListener.sessionConfig.baseUrl)
            .build()
    }

    fun parseErrorMessage(errorBody: ResponseBody?): String {
        // string() consumes the body, so the error body can be read only once. A null or empty
        // body makes fromJson return null, and both fallbacks below then apply.
        val error = Gson().fromJson(errorBody?.string(),
            ErrorResponse::class.java)
        // Without a parsable status the error code falls back to 2000.
        AppSettings.errorCode = error?.status?.toInt() ?: 2000
        return error?.message ?: "Server didn't respond"
    }

    fun getStoredWorkInformation(): WorkInformation {
        // Null preferences or a stored value that Gson cannot turn into an object both yield a
        // fresh default WorkInformation.
        val workInformation = Gson().fromJson(
            preferences?.let { with(WorkInfoPrefs) { it.getWorkInfo() } },
            WorkInformation::class.java
        ) ?: WorkInformation()
        return workInformation
    }

    fun lockUsersExcept(id: String) {
        try {
            // Unlocks the given id first, then locks every other row; both statements bind id as a
            // parameter.
            syncListener.sessionConfig.database.execSQL("update lc_user set locked = 'false' where id=?", arrayOf(id))
            syncListener.sessionConfig.database.execSQL("update lc_user set locked = 'true' where id<>?", arrayOf(id))

        } catch (e: Exception) {
            e.printStackTrace()
            // The exception is swallowed, so callers see the failure only through error code 2092
            // and the stored message.
            AppSettings.errorCode = 2092
            AppSettings.errorMessage = e.message.toString()
        }
    }

    fun resetError() {
        AppSettings.errorMessage = ""
        // 2000 is the same code parseErrorMessage falls back to when the response has no status.
        AppSettings.errorCode = 2000
    }

    fun saveWorkInformation(workInformation: WorkInformation) {
        preferences?.let {
            with(WorkInfoPrefs) { it.setWorkInfo(Gson().toJson(workInformation)) }
        }

    }


}
