/*
 * Robolectric tests for the account page, the settings screen and the battery checks, each run
 * against a freshly started panel session. Each test builds activities directly and reads views by
 * id. Started intents, dialogs and toasts are inspected through Robolectric shadows, and stored
 * values are read back from the repository. Helpers cover the repeated steps: opening a bottom bar
 * destination, draining the main looper, and reading a shared log file out of a chooser intent.
 */
package com.rentevel.client

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.CompoundButton
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.allViews
import com.rentevel.client.Host.ALICE
import com.rentevel.client.PanelSession.app
import com.rentevel.client.data.AppRepository
import com.rentevel.client.receiver.BootReceiver
import com.rentevel.client.ui.DeviceActivity
import com.rentevel.client.ui.MainActivity
import com.rentevel.client.ui.SettingsActivity
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountSettingsTest {
    /**
     * These are getters, not fields: each access builds a fresh repository or re-reads the
     * receiver state or the latest dialog, so values reflect the moment of use.
     */
    private val repo get() = AppRepository(app)
    private val bootReceiver get() = app.packageManager.getComponentEnabledSetting(ComponentName(app, BootReceiver::class.java))
    private val dialog get() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun <T : View> Activity.view(id: Int) = findViewById<T>(id)
    /**
     * Runs pending main looper tasks, such as work posted by a dialog button click, before the
     * test checks what was started.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun mainAt(destination: Int): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Returns only once the nav controller reports the destination, so callers can read that
        // screen's views.
        main.tapBar(destination)
        Host.waitFor("the destination") { main.navController.currentDestination?.id == destination }
        return main
    }

    /** The chooser the activity started shares one file through the app's FileProvider; returns its text. */
    private fun sharedLog(from: Activity): String {
        var chooser: Intent? = null
        Host.waitFor("the share") {
            // generateSequence ends at the first null, so the started-activity queue is drained
            // and any intents started before the chooser are discarded.
            chooser = generateSequence { shadowOf(from).nextStartedActivity }.find { it.action == Intent.ACTION_CHOOSER }
            chooser != null
        }
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The stream must come from the app's file provider and carry a read grant, or a receiving
        // app could not open it. The test then reads it through the same content resolver.
        assertEquals("com.rentevel.client.fileprovider", uri.authority)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        return app.contentResolver.openInputStream(uri)!!.bufferedReader().readText()
    }

    @Test
    fun accountPageShowsTheSubscription() {
        val panel = PanelSession.start()
        // The expiry is fixed in epoch seconds, and the expected day string is derived in the
        // system zone, so the check does not depend on the machine's time zone.
        val expiry = 1_900_000_000L
        panel.setSubscription(ALICE, expiry)
        val main = mainAt(R.id.account)
        Host.waitFor("the account") { main.view<TextView>(R.id.emailText).text.toString() == ALICE }
        assertEquals("标准套餐", main.view<TextView>(R.id.planText).text.toString())
        val day = Instant.ofEpochSecond(expiry).atZone(ZoneId.systemDefault()).toLocalDate().toString()
        assertEquals(day, main.view<TextView>(R.id.expiryText).text.toString())
        // 10.20 of 100.00 GB is 10.2 percent, which the bar shows as 10, and green is the tint
        // expected at this usage.
        assertEquals("10.20GB / 100.00GB", main.view<TextView>(R.id.trafficText).text.toString())
        val bar = main.view<ProgressBar>(R.id.trafficProgressBar)
        assertEquals(10, bar.progress)
        assertEquals(app.getColor(android.R.color.holo_green_dark), bar.progressTintList!!.defaultColor)

        main.view<View>(R.id.renewButton).performClick()
        assertEquals("https://provider.example/subscribe", PanelSession.started(main) { it.action == Intent.ACTION_VIEW }.dataString)
        main.view<View>(R.id.exportLogButton).performClick()
        assertTrue(sharedLog(main).startsWith("RENTEVEL Client Logs"))
        // Only labels actually shown count, so hidden labels inside the bar do not break the list
        // comparison.
        val shown = main.view<View>(R.id.bottomNavigation).allViews.filterIsInstance<TextView>().filter { it.isShown }
        assertEquals(listOf("首页", "节点", "账户", "设置"), shown.map { it.text.toString() }.toList())
        main.tapBar(R.id.nav_home)
        Host.waitFor("home") { main.navController.currentDestination?.id == R.id.nav_home }
    }

    @Test
    fun settingsScreenKeepsChoicesAndLinks() {
        PanelSession.start()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.tapBar(R.id.settings)
        // The settings tab starts a separate activity rather than a fragment destination, and that
        // activity is built from the very intent captured here.
        val opened = PanelSession.started(main) { it.component?.className == SettingsActivity::class.java.name }
        val first = Robolectric.buildActivity(SettingsActivity::class.java, opened).setup().get()
        first.view<View>(R.id.globalMode).performClick()
        first.view<CompoundButton>(R.id.showNotificationSwitch).isChecked = false
        first.view<CompoundButton>(R.id.allowBypassSwitch).isChecked = true
        // Index 2 of the spinner is expected to be stored as the error level.
        first.view<Spinner>(R.id.logLevelSpinner).setSelection(2)
        first.view<CompoundButton>(R.id.autoStartSwitch).isChecked = true
        // Not exempt and no request screen: a dialog leads to the optimization settings.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick().also { idle() }
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(first).nextStartedActivity.action)
        // Turning auto start on also enables the boot receiver component in the package manager.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootReceiver)
        // The choices are awaited before the global mode flow is read, since the check waits for
        // the stored values to appear.
        Host.waitFor("the saved choices") { repo.getLogLevel() == "error" && repo.getConnectionMode() == "global" }
        assertTrue(runBlocking { repo.isGlobalMode.first() })

        // Showing the stored auto start asks nothing again.
        ShadowDialog.reset()
        // Built without the opening intent, this activity must restore every choice from storage
        // alone.
        val again = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(again.view<CompoundButton>(R.id.globalMode).isChecked)
        assertFalse(again.view<CompoundButton>(R.id.showNotificationSwitch).isChecked)
        assertTrue(again.view<CompoundButton>(R.id.allowBypassSwitch).isChecked)
        assertTrue(again.view<CompoundButton>(R.id.autoStartSwitch).isChecked)
        assertEquals("error", again.view<Spinner>(R.id.logLevelSpinner).selectedItem)
        again.view<CompoundButton>(R.id.autoStartSwitch).isChecked = false
        // Turning the switch off disables the boot receiver and clears the stored flag, both
        // checked right away.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiver)
        assertFalse(repo.getAutoStart())

        again.view<View>(R.id.aboutButton).performClick()
        // The about dialog's message begins with the version name followed by the version code in
        // parentheses.
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.startsWith("版本: 1.2.1 (3)"))
        // Each pass reopens the help dialog and clicks item 0, 1 and then 2, collecting the view
        // intent that each item starts.
        val help = (0..2).map {
            again.view<View>(R.id.helpButton).performClick()
            dialog.listView.performItemClick(null, it, it.toLong())
            PanelSession.started(again) { i -> i.action == Intent.ACTION_VIEW }.dataString
        }
        assertEquals(listOf("faq", "tutorial", "support").map { "https://support.example/$it" }, help)
        again.view<View>(R.id.devicesButton).performClick()
        assertEquals(DeviceActivity::class.java.name, shadowOf(again).nextStartedActivity.component?.className)
    }

    @Test
    fun settingsScreenExportsTheLog() {
        PanelSession.start(signIn = false)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.view<View>(R.id.exportLogButton).performClick()
        // Even when signed out, the exported log must contain the VPN service creation entry.
        assertTrue(sharedLog(settings).contains("VpnService created"))
    }

    @Test
    fun batteryChecksFollowThePowerManager() {
        PanelSession.start(signIn = false)
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        // Not exempt: the start-up dialog leads to the app's own settings page.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The shadow power manager starts without the exemption, so the first main activity shows
        // the start-up dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick().also { idle() }
        val details = PanelSession.started(main) { it.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS }
        // Here the dialog opens this package's app details page, unlike the settings screen, which
        // opened the optimization list.
        assertEquals("package:com.rentevel.client", details.dataString)

        // Exempt but restricted in the background still asks; exempt and unrestricted does not.
        power.setIgnoringBatteryOptimizations(app.packageName, true)
        shadowOf(app.getSystemService(android.app.ActivityManager::class.java)).setBackgroundRestricted(true)
        // Dialogs are reset before each new activity, so getLatestDialog reflects only that
        // activity.
        ShadowDialog.reset()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(dialog.isShowing)
        shadowOf(app.getSystemService(android.app.ActivityManager::class.java)).setBackgroundRestricted(false)
        ShadowDialog.reset()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNull(ShadowDialog.getLatestDialog())

        // Auto start when exempt only confirms; when not, it asks the system's request screen.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.view<CompoundButton>(R.id.autoStartSwitch).isChecked = true
        assertEquals("开机自启已启用", ShadowToast.getTextOfLatestToast())
        // showedToast searches every toast, because the confirmation is not the latest one.
        assertTrue(ShadowToast.showedToast("已在电池优化白名单中"))
        settings.view<CompoundButton>(R.id.autoStartSwitch).isChecked = false
        power.setIgnoringBatteryOptimizations(app.packageName, false)
        val request = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:com.rentevel.client"))
        val screen = ComponentName("android", "RequestIgnoreBatteryOptimizations")
        // Registering an activity for the request action with a package data scheme makes the
        // request intent resolvable, so the switch now starts that intent directly.
        shadowOf(app.packageManager).addActivityIfNotPresent(screen)
        shadowOf(app.packageManager).addIntentFilterForActivity(screen, IntentFilter(request.action).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("package")
        })
        settings.view<CompoundButton>(R.id.autoStartSwitch).isChecked = true
        // Comparing toUri strings checks the action and the data together.
        assertEquals(request.toUri(0), shadowOf(settings).nextStartedActivity.toUri(0))
    }
}
