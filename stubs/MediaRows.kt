/*
 * Stand-in for the system's MediaStore provider, which Robolectric lacks: a content provider that
 * Downloads reaches through MediaStore.Downloads. Each inserted row keeps its values and a file
 * for its bytes; with refuse set, an insert fails as the system's would.
 */
package net.valnovia.mobile

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

class MediaRows : ContentProvider() {
  val rows = ArrayList<Pair<ContentValues, File>>()
  var refuse = false
  override fun onCreate() = true
  override fun insert(uri: Uri, values: ContentValues?): Uri? {
    if (refuse) return null
    rows.add(ContentValues(values) to File.createTempFile("row", null))
    return ContentUris.withAppendedId(uri, rows.size - 1L)
  }
  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
    ParcelFileDescriptor.open(rows[ContentUris.parseId(uri).toInt()].second, ParcelFileDescriptor.parseMode(mode))
  override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
  override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
  override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
  override fun getType(uri: Uri) = null
}
