/*
 * Listens on a STOMP WebSocket for preparation notifications and records the matching result in
 * the stored work information. connectWebSocket connects with username and session id headers,
 * then subscribes to the user message queue. A READY message whose sync identifier matches the
 * stored one updates the folder signature and latest data, saves them, passes the status to the
 * callback, and disconnects the socket.
 */
package app.sync2

import app.rx.SchedulerTransformers
import app.sync4.PreparationStatus
import app.sync4.SyncManager
import com.google.gson.Gson
import io.reactivex.disposables.Disposable
import org.daldanex.ncd.sync_agent.models.PreparationCheckResponse
import ua.naiksoftware.stomp.Stomp
import ua.naiksoftware.stomp.dto.StompHeader

class NotificationSocket {

  /**
   * The client is created during construction, so the session configuration is read once, when the
   * NotificationSocket is instantiated.
   */
  private val stompClient = Stomp.over(
    Stomp.ConnectionProvider.OKHTTP, buildWebSocketUrl(),
    null,
    HttpClientFactory.configureClient(
      HttpClientFactory.createHttpClient(
        SyncManager.syncListener.sessionConfig.getBuildFlavor()
      ), SyncManager.syncListener.sessionConfig.getBuildFlavor()
    )
  )

  private var subscription: Disposable? = null
  /**
   * Nothing here resets this flag to false, so once it is true every later message also triggers a
   * disconnect in the finally block.
   */
  private var syncIdentifierValid = false

  private fun buildConnectHeaders(): List<StompHeader> {
    return listOf(
      StompHeader("username", SyncManager.syncListener.sessionConfig.getUsername()),
      StompHeader("websocketSessionId", SyncManager.getStoredWorkInformation().websocketSessionId)
    )
  }

  /**
   * replace swaps every occurrence of "https", so a base URL that starts with https ends up
   * starting with wss, followed by the fixed notification path.
   */
  private fun buildWebSocketUrl(): String {
    return SyncManager.syncListener.sessionConfig
      .getBaseUrl().replace("https", "wss") + "/notification-service/notification-websocket/websocket"
  }

  private fun applyConnectHeaders() {
    stompClient.connect(buildConnectHeaders())
  }

  fun connectWebSocket(callback: (String) -> Unit) {
    try {
      // The connect request comes before the topic subscription. The headers are rebuilt on every
      // call from the currently stored work information.
      applyConnectHeaders()
      "connectWebSocket: is stomp connected ${stompClient.isConnected}"
      subscription = stompClient
        .topic("/users/queue/messages")
        .compose(SchedulerTransformers.ioToMain())
        .subscribe({
          try {
            "connectWebSocket: response ${it.payload}"
            "connectWebSocket: is stompclient connected ${stompClient.isConnected}"
            val responseString = it.payload
            val preparationCheckResponse =
              Gson().fromJson(responseString, PreparationCheckResponse::class.java)
            if (PreparationStatus.READY.code == preparationCheckResponse.status) {
              val workInfo = SyncManager.getStoredWorkInformation()
              "connectWebSocket: existing syncIdentifier ${workInfo.syncIdentifier}"
              "connectWebSocket: preparationCheckResponse syncIdentifier ${preparationCheckResponse.syncIdentifier}"
              // A READY message with a different sync identifier is ignored, and the socket stays
              // connected.
              if (workInfo.syncIdentifier == preparationCheckResponse.syncIdentifier) {
                syncIdentifierValid = true
                // A missing folder signature is stored as an empty string, and missing latest data
                // falls back to SyncManager.isSyncDone.
                workInfo.folderSignature = preparationCheckResponse.folderSignature ?: ""
                workInfo.latestData = preparationCheckResponse.latestData
                  ?: SyncManager.isSyncDone
                SyncManager.saveWorkInformation(workInfo)
                callback(preparationCheckResponse.status)
              }
            }
          } catch (exp: Exception) {
            exp.printStackTrace()
          } finally {
            "connectWebSocket: isSyncIdentifierValid $syncIdentifierValid"
            if (syncIdentifierValid) {
              stompClient.disconnect()
            }
          }

        }, ThrowableLogger)
    } catch (exp: Exception) {
      exp.printStackTrace()
    }
  }
}
