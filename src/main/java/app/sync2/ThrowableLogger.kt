/*
 * Rx error handler that only prints the throwable's stack trace.
 */
package app.sync2

internal object ThrowableLogger : (Throwable) -> Unit {
  override fun invoke(throwable: Throwable) {
    throwable.printStackTrace()
  }
}
