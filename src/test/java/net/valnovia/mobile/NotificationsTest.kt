package net.valnovia.mobile

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
  @Test
  fun signalPostsAndClearRemovesOnlyThatOne() {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    val notifications = Notifications(app)
    notifications.signal("sale", "Sold", "Player sold")
    notifications.signal("bid", "Outbid", "Bid lost")
    val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
    assertEquals(2, manager.allNotifications.size)
    val sale = manager.getNotification("sale".hashCode())
    assertEquals("Sold", shadowOf(sale).contentTitle)
    assertEquals("Player sold", shadowOf(sale).contentText)
    assertEquals(app.getString(R.string.channel_signals), app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(sale.channelId).name)
    notifications.clear("sale")
    assertEquals(listOf("bid".hashCode()), manager.activeNotifications.map { it.id })
  }
}
