/*
 * Robolectric tests for the device list. They cover the devices screen showing and revoking this
 * device, the mapping of revoke failures to messages, and the main activity reporting the device
 * to the panel on connect and every half hour. Presence is checked by asking the repository for
 * the panel's device list. Revoking the device and then waiting for it to reappear shows that a
 * ping happened.
 */
package com.rentevel.client

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.rentevel.client.PanelSession.app
import com.rentevel.client.data.AppRepository
import com.rentevel.client.service.VpnService
import com.rentevel.client.ui.DeviceActivity
import com.rentevel.client.ui.MainActivity
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    private val repo get() = AppRepository(app)

    /**
     * Returns null when the panel's list holds no device with that id; a failed fetch throws
     * through getOrThrow.
     */
    private fun listed(id: String) = runBlocking { repo.getDeviceList().getOrThrow() }.find { it.device_id == id }

    @Test
    fun devicesScreenListsAndRevokesThisDevice() {
        PanelSession.start()
        val activity = Robolectric.buildActivity(DeviceActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.deviceRecyclerView)
        Host.waitFor("the device row") { list.childCount == 1 }
        val row = list.getChildAt(0)
        val deviceId = runBlocking { repo.getDeviceId() }
        assertEquals(deviceId, row.findViewById<TextView>(R.id.deviceUuidText).text.toString())
        // The last active time must be formatted as a date and a time to the second.
        assertTrue(row.findViewById<TextView>(R.id.deviceLastActiveText).text.matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))

        row.findViewById<View>(R.id.revokeButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.waitFor("the emptied list") { activity.findViewById<View>(R.id.emptyText).isShown && list.childCount == 0 }
        assertEquals("设备已注销", ShadowToast.getTextOfLatestToast())
        // The revoked device must also be gone from the panel's list, not only from the screen.
        assertEquals(null, listed(deviceId!!))
    }

    @Test
    fun revokeDeviceMapsErrors() {
        val panel = PanelSession.start()
        val route = "POST passport/device/revoke"
        // Returns the failure message of a revoke result, or null when the revoke succeeded.
        fun revoke() = runBlocking { repo.revokeDevice("gone") }.exceptionOrNull()?.message
        // The panel's own JSON message wins over any mapping.
        assertEquals("设备不存在", revoke())
        // A long HTML body is not shown as it is; each status maps to its own string, with the
        // status code filled in for 502.
        val page = "<html><body>" + "Not Found ".repeat(20) + "</body></html>"
        panel.replyOnce(route, 404, page)
        assertEquals(app.getString(R.string.device_not_found_or_removed), revoke())
        panel.replyOnce(route, 401, "")
        assertEquals(app.getString(R.string.login_unauthorized), revoke())
        panel.replyOnce(route, 502, page)
        assertEquals(app.getString(R.string.device_revoke_failed_with_code, 502), revoke())
        // A short raw body is shown as it is.
        panel.replyOnce(route, 503, "Service Unavailable")
        assertEquals("Service Unavailable", revoke())
        runBlocking { repo.logout() }
        // After logout the same call yields the not-logged-in message.
        assertEquals(app.getString(R.string.auth_not_logged_in), revoke())
    }

    @Test
    @Config(shadows = [ShadowTunBuilder::class])
    fun mainActivityPingsOnConnectAndEveryHalfHour() {
        PanelSession.start()
        val id = runBlocking { repo.getDeviceId() }!!
        val node = runBlocking { repo.getNodeList().getOrThrow() }.first()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The panel forgets this device, so only a ping can list it again.
        runBlocking { repo.revokeDevice(id).getOrThrow() }
        // Connecting starts the VPN service, and the device is expected in the list again only
        // after that start is delivered.
        main.viewModel.connect(main.repository, node)
        Host.waitFor("the service start") { shadowOf(app).peekNextStartedService() != null }
        Host.deliverVpnStarts()
        Host.waitFor("the ping after connecting") { listed(id) != null }
        val lastActive = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(listed(id)!!.last_active!!)!!
        // The recorded time must be within a minute of now, so the ping carries the current time.
        assertTrue(Math.abs(System.currentTimeMillis() - lastActive.time) < 60_000)

        runBlocking { repo.revokeDevice(id).getOrThrow() }
        // Revoked again, the device must stay unlisted for a while, then reappear once the main
        // looper advances by 30 minutes.
        PanelSession.stays("no ping before the half hour", 500) { listed(id) == null }
        ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.MINUTES)
        Host.waitFor("the half-hourly ping") { listed(id) != null }

        // The drawer's devices item opens the devices screen.
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_device, 0)
        PanelSession.started(main) { it.component?.className == DeviceActivity::class.java.name }

        // Disconnects, so the core singleton is free for later tests in this class loader.
        Host.vpn.withIntent(Intent(app, VpnService::class.java).setAction(VpnService.ACTION_DISCONNECT)).startCommand(0, 2)
        Host.waitFor("the disconnect") { !Host.vpn.get().isRunning }
    }
}
