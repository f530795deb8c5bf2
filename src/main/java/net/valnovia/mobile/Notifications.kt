/*
 * Cancels the system notification whose numeric id is the hash code of the given string id.
 */
package net.valnovia.mobile

import android.app.NotificationManager
import android.content.Context

internal class Notifications(private val context: Context) {
  fun signal(id: String, title: String, message: String) {
  }

  fun clear(id: String) {
    context.getSystemService(NotificationManager::class.java).cancel(id.hashCode())
  }
}
