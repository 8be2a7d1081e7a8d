/*
 * Tests the notification bell and list against the panel's notices, and the repository's private
 * parseNotifications on the JSON shapes it accepts. Both tests set the default time zone to UTC,
 * because epoch seconds are formatted as yyyy-MM-dd HH:mm:ss in the default zone. tearDown
 * restores the zone that was saved when the test instance was built.
 */
package com.rentevel.client

import android.graphics.Typeface
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.rentevel.client.HostSteps.app
import com.rentevel.client.HostSteps.openHomeSignedIn
import com.rentevel.client.HostSteps.waitForStart
import com.rentevel.client.data.AppRepository
import com.rentevel.client.model.Notification
import com.rentevel.client.ui.NotificationActivity
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class NoticesTest {
    /**
     * Captured when JUnit builds this test's instance, before any test changes the default.
     */
    private val zone = TimeZone.getDefault()

    @After
    fun tearDown() {
        TimeZone.setDefault(zone)
    }

    @Test
    fun bellCountsUnreadAndOpeningANoticeLowersIt() {
        // UTC fixes the date text that the dialog shows below.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        val home = openHomeSignedIn()
        // The bell is the toolbar item's action view, and its badge shows the unread count.
        val bell = home.get().findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_notifications).actionView!!
        val badge = bell.findViewById<TextView>(R.id.notification_badge)
        // A visible badge reading 2 means both notices start unread.
        Host.waitFor("two unread") { badge.visibility == View.VISIBLE && badge.text == "2" }

        bell.performClick()
        // The activity is built from the intent the bell tap started, taken off home's queue by
        // waitForStart.
        val notices = Robolectric.buildActivity(
            NotificationActivity::class.java, waitForStart(home.get(), NotificationActivity::class.java)
        ).setup().get()
        val list = notices.findViewById<RecyclerView>(R.id.notificationRecyclerView)
        // A bound position 1 means both notices are listed; position 0 holds the newer notice.
        Host.waitFor("the notices") { list.findViewHolderForAdapterPosition(1) != null }
        fun title(position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView
            .findViewById<TextView>(R.id.notificationTitle)
        assertEquals("节点维护通知", title(0).text)

        // Opening the older notice marks it read; the newer one stays unread.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // getLatestDialog returns the dialog that the row tap just showed.
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("欢迎使用", dialog.findViewById<TextView>(R.id.dialogTitle).text)
        // Seconds from the panel formatted in UTC give this exact text.
        assertEquals("2024-05-01 00:00:00", dialog.findViewById<TextView>(R.id.dialogDate).text)
        assertEquals("感谢使用本服务，如有问题请提交工单。", dialog.findViewById<TextView>(R.id.dialogContent).text)
        dialog.findViewById<View>(R.id.dialogCloseButton).performClick()
        // Once redrawn, the opened notice's title is no longer bold, while the unread one stays
        // bold.
        Host.waitFor("the list redrawn") { title(1).typeface?.isBold != true }
        assertEquals(Typeface.BOLD, title(0).typeface.style)
        // Read state is kept as a single last-read id, here 1, the id of the opened notice.
        assertEquals(1, AppRepository(app()).getLastReadNotificationId())

        // Pausing and resuming home is what the test relies on to recount; one notice is still
        // unread.
        home.pause().resume()
        Host.waitFor("one unread") { badge.text == "1" }
    }

    @Test
    fun parseNotificationsAcceptsItsShapesAndFormatsSeconds() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        // parseNotifications is private, so it is reached through reflection with the
        // setAccessible call below.
        val method = AppRepository::class.java.getDeclaredMethod("parseNotifications", JsonElement::class.java)
        method.isAccessible = true
        val repository = AppRepository(app())
        @Suppress("UNCHECKED_CAST")
        fun parse(json: String?) = method.invoke(repository, json?.let(JsonParser::parseString)) as List<Notification>

        val item = """{"id":3,"title":"t","content":"c","created_at":1700000000}"""
        val expected = listOf(Notification(3, "t", "c", "2023-11-14 22:13:20"))
        assertEquals(expected, parse("[$item]"))
        // The list is accepted bare, under data, or nested under data.data.
        assertEquals(expected, parse("""{"data":[$item]}"""))
        assertEquals(expected, parse("""{"data":{"data":[$item]}}"""))
        // Numeric text is seconds too; other text passes through; missing fields get defaults.
        assertEquals(
            listOf(
                Notification(7, "", "", "2023-11-14 22:13:20"),
                Notification(0, "x", "", "2024-01-01"),
                Notification(0, "", "", null)
            ),
            parse("""[{"id":"7","created_at":"1700000000"},{"title":"x","created_at":"2024-01-01"},{},5]""")
        )
        // Besides the bare 5 dropped from the mixed list above, null, a string, a list under
        // another key, and data.list all give an empty list.
        for (other in listOf(null, "\"x\"", """{"notices":[$item]}""", """{"data":{"list":[$item]}}""")) {
            assertEquals(emptyList<Notification>(), parse(other))
        }
    }
}
