/*
 * The on-methods carry events from the run to the client, while getHeaders and sessionConfig are
 * pulled by the run; sessionConfig is read-only here, so the implementer decides which object it
 * returns.
 */
package syncapi

/**
 * The sync agent's client, told of the run's progress and end and asked for what the run needs.
 * LoginFragment implements it and hands it to util.SyncStarter; SyncManager keeps it for the
 * workers.
 */
interface SyncCallbacks {
    fun onSyncStarted()

    fun onProgress(progress: Int, message: String)

    /** The run ended well; latestData is true when the server had nothing newer than the device. */
    fun onSyncComplete(latestData: Boolean, syncIdentifier: String)

    fun onSyncFailed(errorMessage: String, errorCode: Int)

    /** Whether the data-ready notice came over the websocket (true) or from the status API. */
    fun onConnectionModeChanged(isWebSocketActive: Boolean)

    /** Headers sent with each call to the sync agent's server (Authorization and Date). */
    fun getHeaders(): Map<String, String>

    val sessionConfig: SessionConfig
}
