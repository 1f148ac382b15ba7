/*
 * The caller must close the returned stream; closing it also releases the OkHttp body.
 */
package app.payload

import java.io.InputStream
import okhttp3.ResponseBody

/** A downloaded zip or gzip body, read once through openStream. */
class CompressedPayload(private val body: ResponseBody) {
    fun openStream(): InputStream = body.byteStream()
}
