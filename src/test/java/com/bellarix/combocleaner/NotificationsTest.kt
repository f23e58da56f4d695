/*
 * Checks that the notifications setting filters types. With the setting off, ON_MOUNT_CLEAN is
 * dropped while FORCE_CLOSE is still posted, with its custom layout showing the title. With the
 * setting on, ON_MOUNT_CLEAN is posted.
 */
package com.bellarix.combocleaner

import android.app.NotificationManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.bellarix.combocleaner.entities.NotificationData
import com.bellarix.combocleaner.enums.NotificationType
import com.bellarix.combocleaner.stations.SettingsStation
import com.bellarix.combocleaner.utils.NotificationsUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    @Test
    fun typesSwitchedOffInTheSettingsAreNotPostedOthersShowTheirLayout() {
        val app = ApplicationProvider.getApplicationContext<DemoApp>()
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Only the title and the cancel title are given, so the other NotificationData fields keep
        // their defaults.
        fun send(type: NotificationType) =
            NotificationsUtil.sendNotification(NotificationData(app, type, "Title of $type", "Close"))
        NotificationsUtil.createChannels()
        SettingsStation.changeNotificationsOnOff(false)
        send(NotificationType.ON_MOUNT_CLEAN)
        send(NotificationType.FORCE_CLOSE)
        // Only FORCE_CLOSE got through. Notifications are looked up by their type's value as id.
        assertEquals(1, manager.size())
        val notification = manager.getNotification(NotificationType.FORCE_CLOSE.value)
        assertEquals(R.layout.notification_please_dont_touch, notification.contentView.layoutId)
        // apply inflates the RemoteViews into a real view under a FrameLayout parent, so the text
        // set on content_text can be read back.
        val view = notification.contentView.apply(app, FrameLayout(app))
        assertEquals("Title of FORCE_CLOSE", view.findViewById<TextView>(R.id.content_text)!!.text.toString())
        SettingsStation.changeNotificationsOnOff(true)
        send(NotificationType.ON_MOUNT_CLEAN)
        assertNotNull(manager.getNotification(NotificationType.ON_MOUNT_CLEAN.value))
    }
}
