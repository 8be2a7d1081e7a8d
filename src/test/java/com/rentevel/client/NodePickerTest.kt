/*
 * Exercises node choosing in two places: the home card's bottom sheet and the nodes destination.
 * It also covers the repository's merging of node data and its fallback to a cached list. The
 * private helpers find bound rows by their displayed name, read a row's latency text and
 * status-dot colour, and list the adapter's headers and node names in order. Tests begin with
 * startHome or startDevice. tearDown removes node 2's favourite and calls endSession, so the next
 * test starts without them.
 */
package com.rentevel.client

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.rentevel.client.adapter.NodeAdapter
import com.rentevel.client.adapter.NodeItem
import com.rentevel.client.data.FavoriteNodesRepository
import com.rentevel.client.data.VpnStateStore
import com.rentevel.client.ui.MainActivity
import com.rentevel.client.ui.NodeListBottomSheetFragment
import com.rentevel.client.ui.NodeListFragment
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class, ShadowCoreConfigs::class])
class NodePickerTest {
    /**
     * A getter rather than a stored value, so each access reads the application of the test now
     * running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        // Undoes the favourite that the nodes-destination test adds, so it cannot reorder another
        // test's list.
        runBlocking { FavoriteNodesRepository(app).removeFavoriteNode("2") }
        endSession()
    }

    /**
     * Searches only rows that are bound. single throws if the name shows zero times or more than
     * once, so a row scrolled off screen makes the helper fail.
     */
    private fun RecyclerView.row(name: String): View = (0 until adapter!!.itemCount)
        .mapNotNull { findViewHolderForAdapterPosition(it)?.itemView }
        .single { it.findViewById<TextView?>(R.id.nodeText)?.text == name }

    private fun RecyclerView.latency(name: String) = row(name).findViewById<TextView>(R.id.latencyText).text.toString()

    /**
     * The dot's background is a GradientDrawable; the default colour of its colour state list is
     * compared with resource colours.
     */
    private fun RecyclerView.dotColor(name: String) =
        (row(name).findViewById<View>(R.id.statusDot).background as GradientDrawable).color!!.defaultColor

    /**
     * Reads the adapter's submitted list rather than the views, so rows off screen count and
     * headers appear in their order.
     */
    private fun RecyclerView.titles() = (adapter as NodeAdapter).currentList.map {
        when (it) {
            is NodeItem.Header -> it.title
            is NodeItem.NodeData -> it.node.name
        }
    }

    /** Fragments the navigation host holds: the current page and the sheets it shows. */
    private fun MainActivity.pages() =
        (supportFragmentManager.findFragmentById(R.id.fragmentContainer) as NavHostFragment).childFragmentManager

    /** Measured rows show "<n>ms"; the closed node 美国 03 shows the unreachable text. */
    private fun RecyclerView.tested(main: MainActivity) =
        latency("香港 01").matches(Regex("\\d+ms")) && latency("日本 02").matches(Regex("\\d+ms")) &&
            latency("美国 03") == main.getString(R.string.node_unreachable_short)

    @Test
    @Config(qualifiers = "h1000dp") // a sheet tall enough to show every row
    fun homeNodeCardTestsLatenciesAndSelectsAnAvailableNode() {
        val main = startHome()
        // Tapping the node card shows the sheet tagged NodeListBottomSheet in the navigation
        // host's child fragment manager.
        main.findViewById<View>(R.id.nodeCard).performClick()
        lateinit var sheet: NodeListBottomSheetFragment
        // The sheet is captured once its view exists, since the list is looked up inside that
        // view.
        Host.waitFor("the node sheet") {
            (main.pages().findFragmentByTag("NodeListBottomSheet") as? NodeListBottomSheetFragment)
                ?.also { sheet = it }?.view != null
        }
        val list = sheet.requireView().findViewById<RecyclerView>(R.id.nodeRecyclerView)
        // childCount counts laid-out rows, so three means every node has a view.
        Host.waitFor("three rows") { list.childCount == 3 }
        sheet.requireView().findViewById<View>(R.id.testAllButton).performClick()
        Host.waitFor("the latencies") { list.tested(main) }
        // A measured fast node gets the low-latency colour; the unreachable one gets gray.
        assertEquals(main.getColor(R.color.latency_low), list.dotColor("香港 01"))
        assertEquals(main.getColor(R.color.gray), list.dotColor("美国 03"))

        // The unreachable node cannot be chosen; an available one is, and the sheet closes.
        list.row("美国 03").performClick()
        // Tapping the unreachable row selects nothing, so selectedNode stays null.
        assertNull(main.model().selectedNode.value)
        list.row("日本 02").performClick()
        Host.waitFor("the chosen node on the home card") { main.findViewById<TextView>(R.id.nodeText).text == "日本 02" }
        // isAdded turns false once the sheet has been dismissed and removed.
        Host.waitFor("the sheet to close") { !sheet.isAdded }
    }

    @Test
    fun nodesDestinationListsFavouritesFirstSortsByLatencyAndReconnects() {
        // Node 2 is made a favourite before home opens, so the list starts with a favourites
        // section.
        runBlocking { FavoriteNodesRepository(app).addFavoriteNode("2") }
        val main = startHome()
        main.tapBar(R.id.nodes)
        lateinit var page: View
        Host.waitFor("the nodes page") {
            (main.pages().primaryNavigationFragment as? NodeListFragment)?.view?.also { page = it } != null
        }
        val list = page.findViewById<RecyclerView>(R.id.nodeRecyclerView)
        // Untested nodes sort by name; after the refresh's latency test the measured node leads.
        Host.waitFor("the grouped list") { list.titles() == listOf("★ 收藏", "日本 02", "全部节点", "美国 03", "香港 01") }
        page.findViewById<View>(R.id.refreshNodeButton).performClick()
        // After the test, the measured node moves ahead of the unreachable one in the full list,
        // while the favourites section keeps node 2 on top.
        Host.waitFor("the tested list") {
            list.titles() == listOf("★ 收藏", "日本 02", "全部节点", "香港 01", "美国 03") && list.tested(main)
        }
        // The refresh spinner must be off once the latency test has ended.
        assertFalse(page.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing)

        // Connected through 香港 01, choosing 日本 02 reconnects through it.
        val model = main.model()
        // Connects through the view model using the activity's own repository, without going
        // through the UI.
        model.connect(main.repository, model.nodes.value!!.single { it.name == "香港 01" })
        // deliverVpnStarts must run inside the wait, because each connect queues a start intent
        // that only reaches the service when delivered.
        Host.waitFor("the first connection") { Host.deliverVpnStarts(); model.isConnected.value == true }
        list.row("日本 02").performClick()
        Host.waitFor("the reconnection") {
            Host.deliverVpnStarts()
            // A second recorded config and a connected status in VpnStateStore together show that
            // the reconnection finished.
            ShadowCoreConfigs.configs.size == 2 && VpnStateStore.getStatus(app) == "connected"
        }
        assertEquals("日本 02", VpnStateStore.getNodeName(app))
        // The second config's first outbound, at outbounds[0].settings.vnext[0].port, must carry
        // the chosen node's port, showing that the reconnection used that node.
        val server = JsonParser.parseString(ShadowCoreConfigs.configs[1]).asJsonObject["outbounds"].asJsonArray[0]
        assertEquals(model.nodes.value!!.single { it.name == "日本 02" }.port, server.asJsonObject["settings"].asJsonObject["vnext"].asJsonArray[0].asJsonObject["port"].asInt)
        assertTrue(model.isConnected.value == true)
    }

    @Test
    fun nodeListMergesSubscriptionParamsOnlineFlagsAndStoredLatencies() {
        val repository = Host.signIn(startDevice())
        // Stores a measured 120 ms for node 2 before the failed result below.
        repository.saveNodeLatencies(mapOf("2" to 120))
        // A failed test never overwrites an earlier measured latency.
        repository.saveNodeLatencies(mapOf("2" to -1))
        // Keyed by node id, so the checks below can pick nodes 1, 2 and 3 directly.
        val nodes = runBlocking { repository.getNodeList() }.getOrThrow().associateBy { it.id }

        // Nodes without a uuid take the account's; settings missing from the panel come from the subscription.
        assertEquals(setOf("3f6c1a52-8d0e-4b7a-9c21-5e4d7b2a9f10"), nodes.values.map { it.uuid }.toSet())
        val settings = nodes.getValue("1").protocolSettings!!
        // The value under pbk must also appear under publicKey.
        assertEquals(settings["pbk"], settings["publicKey"])
        assertEquals("6ba85179e30d4fc2", settings["shortId"].asString)
        // is_online 1 is available and 0 is not, unless a stored latency decides.
        assertEquals(
            listOf(true to -1, true to 120, false to -1),
            listOf("1", "2", "3").map { nodes.getValue(it).isAvailable to nodes.getValue(it).latency }
        )
    }

    @Test
    fun failedPanelAnswerFallsBackToTheCachedList() {
        val panel = startDevice()
        val repository = Host.signIn(panel)
        // reset() drops the panel's sessions, so it now refuses the stored sign-in.
        panel.reset()
        // With nothing cached yet, the refused request surfaces as a failure whose message carries
        // code 401.
        val nothingCached = runBlocking { repository.getNodeList() }
        assertEquals(app.getString(R.string.node_list_fetch_failed_with_code, 401), nothingCached.exceptionOrNull()?.message)

        // Signing in again gives the panel a session, so the next fetch succeeds and caches the
        // list.
        Host.signIn(panel)
        runBlocking { repository.getNodeList() }.getOrThrow()
        // A latency saved after caching shows that the fallback merges stored latencies into the
        // cached nodes.
        repository.saveNodeLatency("1", 95)
        panel.reset()
        val cached = runBlocking { repository.getNodeList() }.getOrThrow()
        // The cached nodes keep their order; node 1 carries its 95, and nodes with no stored
        // latency show -1.
        assertEquals(listOf("1" to 95, "2" to -1, "3" to -1), cached.map { it.id to it.latency })
    }
}
