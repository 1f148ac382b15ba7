/*
 * Wraps the first IOException from a connection attempt as an unchecked exception, and keeps the
 * latest one added so both the first and last failure stay reachable.
 */
package connection

import java.io.IOException

class RouteException(private val firstConnectException: IOException) : RuntimeException(firstConnectException) {
    private var lastConnectException = firstConnectException

    // Later failures are attached to the first exception as suppressed ones.
    fun addConnectException(e: IOException) {
        firstConnectException.addSuppressed(e)
        this.lastConnectException = e
    }

    fun getFirstConnectException(): IOException {
        return firstConnectException
    }

    fun getLastConnectException(): IOException {
        return lastConnectException
    }
}
