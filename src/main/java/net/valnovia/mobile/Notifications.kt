/*
 * Posts the extension's notifications on the channel_signals channel and cancels the one whose
 * numeric id is the hash code of the given string id.
 */
package net.valnovia.mobile

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

internal class Notifications(private val context: Context) {
  fun signal(id: String, title: String, message: String) {
    val manager = context.getSystemService(NotificationManager::class.java)!!
    manager.createNotificationChannel(
      NotificationChannel(CHANNEL, context.getString(R.string.channel_signals), NotificationManager.IMPORTANCE_DEFAULT),
    )
    // Tapping it opens the app's start Activity.
    val open = PendingIntent.getActivity(
      context, 0,
      Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
      PendingIntent.FLAG_IMMUTABLE,
    )
    manager.notify(
      id.hashCode(),
      Notification.Builder(context, CHANNEL)
        .setSmallIcon(R.drawable.ic_stat_valnovia)
        .setContentTitle(title)
        .setContentText(message)
        .setContentIntent(open)
        .setAutoCancel(true)
        .build(),
    )
  }

  fun clear(id: String) {
    context.getSystemService(NotificationManager::class.java)!!.cancel(id.hashCode())
  }

  private companion object {
    const val CHANNEL = "signals"
  }
}
