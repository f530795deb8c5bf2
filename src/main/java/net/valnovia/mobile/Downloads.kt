/*
 * Writes a byte array into a VALNOVIA folder under public Downloads and shows a toast naming the
 * file. Below Android Q it writes a File directly. From Q on it inserts a MediaStore Downloads row
 * with a relative path and streams the bytes to the returned uri. Any exception on either path
 * becomes the failure toast.
 */
package net.valnovia.mobile

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import java.io.File

/** Saves a file to the public Download/VALNOVIA folder and reports the result. */
internal object Downloads {
    fun save(
        context: Context,
        name: String,
        mime: String,
        bytes: ByteArray,
    ) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "VALNOVIA")
                // mkdirs does nothing if the folder exists, and writeBytes replaces any file with
                // the same name.
                dir.mkdirs()
                File(dir, name).writeBytes(bytes)
            } else {
                val values =
                    ContentValues().apply {
                        put(MediaStore.Downloads.DISPLAY_NAME, name)
                        put(MediaStore.Downloads.MIME_TYPE, mime)
                        put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/VALNOVIA")
                    }
                val uri =
                    context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                        ?: error("insert failed")
                context.contentResolver.openOutputStream(uri)
                    ?.use { it.write(bytes) } ?: error("open failed")
            }
        } catch (_: Exception) {
            Toast.makeText(context, context.getString(R.string.download_failed, name), Toast.LENGTH_LONG).show()
            // Returning here keeps the success toast from also showing.
            return
        }
        Toast.makeText(context, context.getString(R.string.download_saved, name), Toast.LENGTH_LONG).show()
    }
}
