/*
 * Decodes a CompressedPayload in one of two ways: as a zip archive into a map of entry names to
 * UTF-8 text, or as a gzip stream into one string. Failures are not thrown. Instead both methods
 * set AppSettings.errorCode to 2093 and copy the exception message into AppSettings.errorMessage.
 */
package util

import android.util.Log
import app.payload.CompressedPayload
import app.settings.AppSettings
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.InputStream
import java.nio.charset.StandardCharsets.UTF_8
import java.util.zip.GZIPInputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

object ZipUtils {
    fun unzipEntries(zippedData: CompressedPayload?): Map<String, String> {
        val entries = HashMap<String, String>()
        // A null payload yields an empty map and records no error.
        if (zippedData == null) return entries
        try {
            val zipInputStream = ZipInputStream(
                BufferedInputStream(zippedData.openStream())
            )
            // This placeholder is replaced on each pass by the non-null entry that nextEntry
            // returns.
            var zipEntry: ZipEntry = ZipEntry("")
            val buffer = ByteArray(1024)
            var count: Int

            // The also block assigns zipEntry before the null check, so the body always sees the
            // current entry. A null return ends the loop.
            while ((zipInputStream.nextEntry.also { if (it != null) zipEntry = it }) != null) {
                val output = ByteArrayOutputStream()
                val filename = zipEntry.getName()

                // On a ZipInputStream, read returns -1 at the end of the current entry, not the
                // whole archive.
                while ((zipInputStream.read(buffer).also { count = it }) != -1) {
                    output.write(buffer, 0, count)
                }

                val result = output.toByteArray()

                // Every entry is decoded as UTF-8. Byte sequences that are not valid UTF-8 become
                // replacement characters.
                val out = String(result, charset = UTF_8)
                // If two entries share a name, the later one overwrites the earlier.
                entries[filename] = out

                // Close the current entry
                zipInputStream.closeEntry()
            }

            // Close the ZipInputStream
            zipInputStream.close()
        } catch (e: Exception) {
            // On failure the entries read so far are still returned, and the error message is
            // written into AppSettings.errorMessage.
            e.printStackTrace()
            AppSettings.errorCode = 2093
            AppSettings.errorMessage = "" + e.message
        }



        return entries
    }

    fun unzipToString(zippedData: CompressedPayload?): String {
        val baos = ByteArrayOutputStream()
        try {
            // With a null payload the stream is null. The GZIPInputStream constructor then throws
            // NullPointerException, which the general handler records, and the method returns "".
            val gis: InputStream? = zippedData?.openStream()
            val gzipInputStream = GZIPInputStream(gis)
            val buffer = ByteArray(1024)
            var len: Int
            // The loop ends when read returns -1 at the end of the stream.
            while ((gzipInputStream.read(buffer).also { len = it }) > 0) {
                baos.write(buffer, 0, len)
            }
        } catch (e: EOFException) {
            Log.e("unzipData", "unzipData: EOFException " + e.message)
            return ""
        } catch (e: Exception) {
            e.printStackTrace()
            AppSettings.errorCode = 2093
            AppSettings.errorMessage = "" + e.message
        }

        val result = baos.toByteArray()
        return String(result, charset = UTF_8)
    }
}
