/*
 * Robolectric tests for boot, package replacement and network changes. They check whether the
 * periodic node update is scheduled, whether the VPN service starts and with which node, and
 * whether node fetches store the list. WorkManager runs under its test driver, so the tests mark
 * constraints and period delays as met by hand. Results are read from the unique periodic work,
 * from work tagged with the worker's class name, from the next started service and from the stored
 * node list.
 */
package com.rentevel.client

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.gson.Gson
import com.rentevel.client.PanelSession.app
import com.rentevel.client.data.AppRepository
import com.rentevel.client.model.Node
import com.rentevel.client.service.NodeUpdateService
import com.rentevel.client.service.VpnService
import com.rentevel.client.worker.NodeUpdateWorker
import java.util.Base64
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class BootUpdateTest {
    private val repo get() = AppRepository(app)
    private val work get() = WorkManager.getInstance(app)
    /**
     * Info for the unique periodic work; an empty list means nothing was scheduled.
     */
    private val periodic get() = work.getWorkInfosForUniqueWork(NodeUpdateService.WORK_NAME).get()
    /**
     * Peeks without consuming, so a later nextStartedService call still returns the same start.
     */
    private val vpnStart get() = shadowOf(app).peekNextStartedService()

    /** The node names the app keeps as its node list, or none. */
    private fun storedNodes(): List<String> {
        // The list is kept as Base64 of a JSON node array in app_prefs; a missing key means no
        // nodes.
        val stored = app.getSharedPreferences("app_prefs", 0).getString("node_list", null) ?: return emptyList()
        return Gson().fromJson(String(Base64.getDecoder().decode(stored)), Array<Node>::class.java).map { it.name }
    }

    /** Meets the work's constraints as the system would, and waits for its run to end. */
    private fun run(id: UUID, periodic: Boolean = false) {
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        // A periodic run also needs its period delay marked as met before meeting the constraints
        // lets it start.
        if (periodic) driver.setPeriodDelayMet(id)
        driver.setAllConstraintsMet(id)
        Host.waitFor("the node update") { storedNodes().isNotEmpty() }
    }

    private fun boot(action: String = Intent.ACTION_BOOT_COMPLETED) = app.sendBroadcast(Intent(action))

    @Test
    fun bootConnectsToTheFastestNode() {
        PanelSession.start()
        repo.saveAutoStart(true)
        // Node 2 has the lower latency, 45 against 120, so it is the node the boot start must
        // carry.
        repo.saveNodeLatencies(mapOf("1" to 120, "2" to 45))
        // A null prepare result means VPN permission is already granted, so nothing blocks the
        // start.
        ShadowVpnService.setPrepareResult(null)
        boot()
        Host.waitFor("the VPN start") { vpnStart != null }
        val start = shadowOf(app).nextStartedService
        assertEquals(VpnService::class.java.name, start.component?.className)
        assertEquals(VpnService.ACTION_CONNECT, start.action)
        assertEquals("2", Gson().fromJson(start.getStringExtra(VpnService.EXTRA_NODE), Node::class.java).id)
        assertEquals(WorkInfo.State.ENQUEUED, periodic.single().state)
    }

    @Test
    fun bootSkipsWithoutAutoStartSignInPermissionOrPayment() {
        // Auto start off: nothing at all.
        PanelSession.start()
        ShadowVpnService.setPrepareResult(null)
        boot()
        PanelSession.stays("no work and no VPN") { periodic.isEmpty() && vpnStart == null }
        // Signed out: nothing either.
        PanelSession.start(signIn = false)
        repo.saveAutoStart(true)
        boot()
        PanelSession.stays("no work and no VPN") { periodic.isEmpty() && vpnStart == null }
        // Signed in, paid but the VPN not prepared; then prepared but unpaid: updates, no VPN.
        for ((prepared, paid) in listOf(false to true, true to false)) {
            PanelSession.start(paid = paid)
            repo.saveAutoStart(true)
            repo.saveNodeLatencies(mapOf("1" to 120))
            // A non-null prepare intent means the user still has to grant VPN permission.
            ShadowVpnService.setPrepareResult(if (prepared) null else Intent("android.net.vpn.SETUP_VPN"))
            boot()
            Host.waitFor("the periodic update") { periodic.isNotEmpty() }
            PanelSession.stays("no VPN") { vpnStart == null }
        }
    }

    @Test
    fun packageReplacedReschedulesUpdates() {
        PanelSession.start()
        boot(Intent.ACTION_MY_PACKAGE_REPLACED)
        Host.waitFor("the rescheduled update", 15_000) { periodic.isNotEmpty() }
        run(periodic.single().id, periodic = true)
        // The three names are the panel's node list, read back from storage in stored order.
        assertEquals(listOf("香港 01", "日本 02", "美国 03"), storedNodes())
    }

    @Test
    fun networkChangeAndForegroundUpdateFetchNodes() {
        PanelSession.start()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // The active network reports internet capability, so the connectivity broadcast counts as
        // being online.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, online)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        Host.waitFor("the one-time update") { work.getWorkInfosByTag(NodeUpdateWorker::class.java.name).get().isNotEmpty() }
        val once = work.getWorkInfosByTag(NodeUpdateWorker::class.java.name).get().single()
        run(once.id)
        Host.waitFor("the finished work") { work.getWorkInfoById(once.id).get()!!.state == WorkInfo.State.SUCCEEDED }
        // Still connected: no second update.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        assertEquals(1, work.getWorkInfosByTag(NodeUpdateWorker::class.java.name).get().size)

        // Clearing the stored list lets the final size check show that the service itself fetched
        // the nodes.
        app.getSharedPreferences("app_prefs", 0).edit().remove("node_list").commit()
        NodeUpdateService.triggerUpdate(app)
        val start = shadowOf(app).nextStartedService
        assertEquals(NodeUpdateService.ACTION_START_UPDATE, start.action)
        // A network change still waiting to fetch does not hold back the START update.
        val changed = Intent(app, NodeUpdateService::class.java).setAction(NodeUpdateService.ACTION_NETWORK_CHANGED)
        // Both intents go to one service instance: the network change arrives as start 1, then the
        // START update as start 2.
        val controller = Robolectric.buildService(NodeUpdateService::class.java, changed).create().startCommand(0, 1)
        val service = controller.withIntent(start).startCommand(0, 2).get()
        // The service goes into the foreground with notification id 2, then stops itself and
        // leaves the foreground once the fetch ends.
        assertEquals(2, shadowOf(service).lastForegroundNotificationId)
        Host.waitFor("the stopped service") { shadowOf(service).isStoppedBySelf }
        assertTrue(shadowOf(service).isForegroundStopped)
        assertEquals(3, storedNodes().size)
        controller.destroy()
    }
}
