/*
 * Drives the app's VPN connect path under Robolectric, from the home screen or MainViewModel to
 * VpnService, whose tunnel is built through ShadowTunBuilder and whose core start is recorded by
 * ShadowCoreConfigs. Tests read the last recorded config JSON and the recorded routes to check the
 * node chosen, the account uuid, the routing mode and the tunnel's coverage. They follow state
 * through the status text or through ACTION_VPN_STATUS broadcasts. Every wait calls
 * Host.deliverVpnStarts on each poll, and endSession runs after each test so no service outlives
 * it.
 */
package com.rentevel.client

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.navigation.NavigationView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.rentevel.client.data.AppRepository
import com.rentevel.client.model.Node
import com.rentevel.client.service.VpnService
import com.rentevel.client.ui.MainActivity
import com.rentevel.client.viewmodel.MainViewModel
import com.rentevel.client.viewmodel.MainViewModel.ConnectionState
import java.io.File
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class, ShadowCoreConfigs::class])
class VpnConnectTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Destroying the service after every test keeps a core started by one test from still running
     * in the next.
     */
    @After
    fun tearDown() = endSession()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Status text is status_format with the state's name filled in, so checks build the same
     * string instead of hard-coding it.
     */
    private fun MainActivity.status(name: Int) = getString(R.string.status_format, getString(name))

    /** Taps the home connect button (VPN consent already given) and waits for the service's "connected". */
    private fun MainActivity.connect(): JsonObject {
        // A null prepare result makes VpnService.prepare report consent already given, so the
        // click goes straight to starting the service with no consent dialog.
        ShadowVpnService.setPrepareResult(null)
        findViewById<View>(R.id.connectButton).performClick()
        Host.waitFor("connected") { Host.deliverVpnStarts(); text(R.id.statusText) == status(R.string.connected) }
        // The last config is the one this connection handed the core.
        return JsonParser.parseString(ShadowCoreConfigs.configs.last()).asJsonObject
    }

    private fun ip(text: String) = InetAddress.getByName(text).address.fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xFF) }

    @Test
    fun connectButtonConnectsThroughBestNodeAndNotificationDisconnects() {
        val main = startHome()
        val config = main.connect()
        assertEquals(main.getString(R.string.disconnect), main.text(R.id.connectText))
        assertEquals(R.drawable.ic_pause, shadowOf(main.findViewById<ImageView>(R.id.connectIcon).drawable).createdFromResId)
        // No node is selected or tested, so the first node is taken, with the account's uuid from the subscription.
        assertEquals("香港 01", main.text(R.id.nodeText))
        // The proxy outbound comes first and its vnext holds one server, whose port must be the
        // one the panel gave the node.
        val server = config["outbounds"].asJsonArray[0].asJsonObject["settings"].asJsonObject["vnext"].asJsonArray[0].asJsonObject
        assertEquals(main.model().nodes.value!!.single { it.name == "香港 01" }.port, server["port"].asInt)
        assertEquals("3f6c1a52-8d0e-4b7a-9c21-5e4d7b2a9f10", server["users"].asJsonArray[0].asJsonObject["id"].asString)

        // The routes are aligned, disjoint blocks that cover every IPv4 address except the server's.
        val blocks = ShadowTunBuilder.routes.map { (address, prefix) -> ip(address) to (1L shl (32 - prefix)) }.sortedBy { it.first }
        // Aligned means each block starts on a multiple of its own size.
        assertTrue(blocks.all { (start, size) -> start % size == 0L })
        // Sorted by start, each block ends at or before the next one begins, so no two overlap.
        assertTrue(blocks.zipWithNext().all { (a, b) -> a.first + a.second <= b.first })
        // Disjoint blocks adding up to 2^32 - 1 leave out exactly one address, and the next check
        // shows it is the server's 127.0.0.1.
        assertEquals((1L shl 32) - 1, blocks.sumOf { it.second })
        assertTrue(blocks.none { (start, size) -> ip("127.0.0.1") in start until start + size })

        // The connected notification's action disconnects the service.
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Notification 1 is the connected one, and it carries a single action.
        val action = notifications.getNotification(1).actions.single()
        assertEquals(main.getString(R.string.disconnect), action.title)
        // Sending the PendingIntent does what tapping the action would.
        action.actionIntent.send()
        Host.waitFor("disconnected") { Host.deliverVpnStarts(); main.text(R.id.statusText) == main.status(R.string.disconnected) }
        assertEquals(main.getString(R.string.tap_to_connect), main.text(R.id.connectText))
        // Once disconnected, the notification is gone.
        assertNull(notifications.getNotification(1))
    }

    @Test
    fun connectButtonPassesOverAFailedNodeForTheFastestMeasuredOne() {
        // Node "1" is saved with latency 0 and node "2" with 80; the expected pick is not the
        // first node, so 0 counts as a failed test and is passed over.
        Host.signIn(startDevice()).saveNodeLatencies(mapOf("1" to 0, "2" to 80))
        // Built by hand instead of with startHome so the saved latencies are already in place when
        // the activity loads the nodes.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.waitFor("the node list") { main.model().nodes.value?.size == 3 }
        main.connect()
        assertEquals("日本 02", main.text(R.id.nodeText))
    }

    @Test
    fun drawerGlobalSwitchSetsTheNextConnectionsRouting() {
        // With the geo files present smart routing keeps its rules, so only the mode decides them.
        File(app.filesDir, "xray").apply { mkdirs(); File(this, "geoip.dat").writeText(""); File(this, "geosite.dat").writeText("") }
        val main = startHome()
        // The switch is the action view of the drawer's menu item, so it is reached through the
        // menu, not by view id.
        val switch = main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_global_mode).actionView as SwitchCompat
        switch.performClick()
        // Waiting for the model to take the switch makes the connect below read the new mode.
        Host.waitFor("the global mode") { main.model().isGlobalMode.value == true }
        val routing = main.connect()["routing"].asJsonObject
        // Global gives AsIs and no rules; with these geo files smart would give IPIfNonMatch and
        // three direct rules.
        assertEquals("AsIs", routing["domainStrategy"].asString)
        assertEquals(0, routing["rules"].asJsonArray.size())
        // The settings screens read the same mode the service used.
        assertEquals("global", AppRepository(app).getConnectionMode())
        assertTrue(switch.isChecked)
    }

    @Test
    fun failedOrCancelledConnectionsEndDisconnected() {
        startDevice()
        val statuses = mutableListOf<String>()
        // Collects every status the service broadcasts, in order, so each case compares the whole
        // sequence.
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                statuses += intent.getStringExtra(VpnService.EXTRA_VPN_STATUS)!!
            }
        }, IntentFilter(VpnService.ACTION_VPN_STATUS), Context.RECEIVER_NOT_EXPORTED)
        // The model and repository are driven directly, without an activity, so each node is
        // passed in by hand.
        val model = MainViewModel(app)
        val repository = AppRepository(app)

        // A vless node with no uuid is stopped in the model: the error is set and the service is
        // never asked to connect.
        model.connect(repository, Node("8", "无UUID", "127.0.0.1", 42101, "vless"))
        Host.waitFor("the uuid error") { model.errorMessage.value == "节点UUID无效" }
        // Drains the queue of started services; nextStartedService gives null once it is empty,
        // which ends the sequence.
        assertTrue(generateSequence { shadowOf(app).nextStartedService }.none { it.action == VpnService.ACTION_CONNECT })
        assertEquals(ConnectionState.DISCONNECTED, model.connectionState.value)

        // The .invalid top-level domain is reserved and never resolves, so the service fails after
        // it has already reported connecting.
        val unresolvable = Node("9", "无法解析", "no-such-node.invalid", 443, "vmess", uuid = "b81e07d4-2c6f-4e93-a5d8-0f7c3e91b264")
        model.connect(repository, unresolvable)
        // A resolver may take a while to refuse the name.
        Host.waitFor("the failed connection", 30_000) { Host.deliverVpnStarts(); statuses == listOf("connecting", "disconnected") }
        assertEquals(ConnectionState.DISCONNECTED, model.connectionState.value)
        // Neither a running service nor any core start is left behind.
        assertTrue(!Host.vpn.get().isRunning && ShadowCoreConfigs.configs.isEmpty())

        // An IPv6 server leaves no IPv4 routes to keep it out of the tunnel; a revoked permission
        // makes establish() throw. Each ends disconnected, and the next connect is still taken.
        val local = unresolvable.copy(host = "127.0.0.1")
        // Both nodes below run with the throwing establish in place, and each must still end with
        // connecting then disconnected.
        ShadowTunBuilder.onEstablish = { throw SecurityException("revoked") }
        for (node in listOf(unresolvable.copy(host = "::1"), local)) {
            // Cleared each round so the check sees only this connection's statuses.
            statuses.clear()
            model.connect(repository, node)
            Host.waitFor("the refused connection") { Host.deliverVpnStarts(); statuses == listOf("connecting", "disconnected") }
        }

        // A disconnect while the tunnel is being set up: the tunnel is closed and no core starts.
        val asked = CountDownLatch(1)
        val release = CountDownLatch(1)
        // The service is stuck inside establish while the test disconnects.
        ShadowTunBuilder.onEstablish = { asked.countDown(); release.await() }
        statuses.clear()
        model.connect(repository, local)
        Host.waitFor("the tunnel request") { Host.deliverVpnStarts(); asked.count == 0L }
        model.disconnect()
        Host.waitFor("the disconnect") { Host.deliverVpnStarts(); statuses.lastOrNull() == "disconnected" }
        // Only now does establish return a descriptor, after the session has ended, so the service
        // must close it.
        release.countDown()
        // tunnels holds the descriptor establish returned; valid() false means it was closed.
        Host.waitFor("the closed tunnel") { ShadowTunBuilder.tunnels.singleOrNull()?.fileDescriptor?.valid() == false }
        // Unlike the failures above, a disconnect that is asked for passes through disconnecting.
        assertEquals(listOf("connecting", "disconnecting", "disconnected"), statuses)
        assertTrue(!Host.vpn.get().isRunning && ShadowCoreConfigs.configs.isEmpty())
    }
}
