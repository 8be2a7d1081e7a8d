/*
 * Holds HostSteps, the shared setup for tests that start from home, and SignInTest, which drives
 * the login screen and the signed-in home. openHomeSignedIn resets the host, signs in through the
 * repository and builds MainActivity. waitForStart and waitForToast poll through Host.waitFor. The
 * tests cover a full sign-in with its stored session, device and latencies; each sign-in error
 * message; the expired-account screen; the drawer links; and sign-out clearing stored data.
 */
package com.rentevel.client

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import com.google.gson.JsonParser
import com.rentevel.client.Host.ALICE
import com.rentevel.client.Host.PAID_UNTIL
import com.rentevel.client.HostSteps.app
import com.rentevel.client.HostSteps.openHomeSignedIn
import com.rentevel.client.HostSteps.waitForStart
import com.rentevel.client.HostSteps.waitForToast
import com.rentevel.client.data.AppRepository
import com.rentevel.client.model.LoginRequest
import com.rentevel.client.network.RetrofitClient
import com.rentevel.client.ui.LoginActivity
import com.rentevel.client.ui.MainActivity
import com.rentevel.client.ui.SubscriptionExpiredActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** Steps shared by the sign-in, notices and invite tests. */
object HostSteps {
    fun app() = RuntimeEnvironment.getApplication()

    /** Signs alice in through the repository (the sign-in screen has its own test) and opens home. */
    fun openHomeSignedIn(paid: Boolean = true): ActivityController<MainActivity> {
        Host.signIn(Host.start(), paid)
        // setup runs create, start and resume, so home's startup work has begun by the time the
        // controller is returned.
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Waits until the activity has started one of the given class, skipping others it started. */
    fun waitForStart(from: android.app.Activity, target: Class<*>): Intent {
        // Kept outside the polled block, so a match taken in one poll survives until waitFor sees
        // it.
        var found: Intent? = null
        Host.waitFor("start of ${target.simpleName}") {
            // Each poll drains the queue until it finds the target or runs dry; intents of other
            // classes are taken off and discarded.
            while (found == null) {
                val next = shadowOf(from).nextStartedActivity ?: break
                if (next.component?.className == target.name) found = next
            }
            found != null
        }
        // waitFor returns only after found was set, so the non-null assertion holds.
        return found!!
    }

    /**
     * Only the latest toast is compared, so a matching toast that another toast followed does not
     * count.
     */
    fun waitForToast(text: String) = Host.waitFor("toast '$text'") { ShadowToast.getTextOfLatestToast() == text }
}

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private fun tryLogin(login: LoginActivity, email: String, password: String) {
        // Clears recorded toasts, so a check after this attempt cannot see one from an earlier
        // attempt.
        ShadowToast.reset()
        login.findViewById<EditText>(R.id.emailEditText).setText(email)
        login.findViewById<EditText>(R.id.passwordEditText).setText(password)
        login.findViewById<View>(R.id.loginButton).performClick()
    }

    @Test
    fun signInOpensHomeWithAccountNodesAndLatencies() {
        Host.start().setSubscription(ALICE, PAID_UNTIL)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The spaces around the address check that sign-in trims the email; the saved email
        // checked below has no spaces.
        tryLogin(login, " $ALICE ", "alice-pass-1")
        val next = waitForStart(login, MainActivity::class.java)
        // A successful sign-in finishes the login screen as it starts home.
        assertTrue(login.isFinishing)
        assertEquals(app().getString(R.string.login_success), ShadowToast.getTextOfLatestToast())

        val repository = AppRepository(app())
        runBlocking {
            // Auth data and token are both expected to be 32 characters long.
            assertEquals(32, repository.getAuthData()?.length)
            assertEquals(32, repository.getToken()?.length)
            // The device the panel registered at sign-in is the one stored for later pings.
            val device = repository.getDeviceList().getOrThrow().single()
            assertEquals(device.device_id, repository.getDeviceId())
            assertEquals(device.device_name, repository.getDeviceName())
        }
        assertEquals(ALICE, repository.getSavedEmail())

        // Home runs with the intent that login started, carrying any extras it set.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val prefs = app().getSharedPreferences("app_prefs", 0)
        // The bootstrap loads the nodes and runs one latency test: the open ports answer, the closed one not.
        Host.waitFor("nodes and their latencies") {
            // The latency map gets key 3 even when node 3 is unreachable, so its presence marks
            // the end of the latency test.
            main.viewModel.nodes.value?.size == 3 && prefs.getString("node_latency_map", "")!!.contains("\"3\"")
        }
        val latencies = JsonParser.parseString(prefs.getString("node_latency_map", null)).asJsonObject
        assertTrue(latencies["1"].asInt >= 0 && latencies["2"].asInt >= 0)
        assertEquals(-1, latencies["3"].asInt)
        // The extra that requested the post-login bootstrap is gone from the intent once the
        // bootstrap has run.
        assertFalse(main.intent.hasExtra(MainActivity.EXTRA_RUN_NODE_BOOTSTRAP_AFTER_LOGIN))

        val header = main.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        // The expiry text comes from PAID_UNTIL, formatted as a calendar day.
        Host.waitFor("the account in the drawer") {
            header.findViewById<TextView>(R.id.expiryValueText).text == "2100-01-01"
        }
        assertEquals(ALICE, header.findViewById<TextView>(R.id.accountValueText).text)
        // 100 GiB less 1.2 GiB up and 9 GiB down.
        assertEquals("89.80GB", header.findViewById<TextView>(R.id.trafficRemainingValueText).text)
    }

    @Test
    fun signInErrorsShowTheirMessages() {
        Host.start()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Blank fields are rejected before any request, so these toasts are read without waiting.
        tryLogin(login, "  ", "alice-pass-1")
        assertEquals(login.getString(R.string.email_required), ShadowToast.getTextOfLatestToast())
        tryLogin(login, ALICE, "   ")
        assertEquals(login.getString(R.string.password_required), ShadowToast.getTextOfLatestToast())
        // A wrong password needs the panel's answer, so this check polls.
        tryLogin(login, ALICE, "wrong-pass")
        waitForToast(login.getString(R.string.login_invalid_credentials))
        // Bob's only device slot is taken by another device.
        runBlocking {
            // A direct API sign-in for the second account from another device fills that account's
            // single device slot before the app tries.
            RetrofitClient.apiService.login(LoginRequest("bob@rentevel.test", "bob-pass-2", "other-device", "Other"))
        }
        tryLogin(login, "bob@rentevel.test", "bob-pass-2")
        waitForToast(login.getString(R.string.login_device_limit_alert))
        // After the device-limit refusal, the login screen stays open and no auth data is stored.
        assertFalse(login.isFinishing)
        assertNull(runBlocking { AppRepository(app()).getAuthData() })
    }

    @Test
    fun expiredAccountOpensExpiredScreen() {
        // For an unpaid account, home is expected to start SubscriptionExpiredActivity.
        val main = openHomeSignedIn(paid = false).get()
        val expired = Robolectric.buildActivity(
            SubscriptionExpiredActivity::class.java, waitForStart(main, SubscriptionExpiredActivity::class.java)
        ).setup().get()
        expired.findViewById<View>(R.id.renewButton).performClick()
        // Renew starts a view intent for the configured renewal address.
        assertEquals("https://renewal.example", shadowOf(expired).nextStartedActivity.dataString)
        expired.findViewById<View>(R.id.backButton).performClick()
        assertTrue(expired.isFinishing)
    }

    @Test
    fun drawerLinksOpenTheirAddresses() {
        val main = openHomeSignedIn().get()
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
        // Each drawer item should start an ACTION_VIEW intent for its own address.
        val links = mapOf(
            R.id.nav_website to "https://portal.example",
            R.id.nav_buy_package to "https://portal.example/packages",
            R.id.nav_ticket to "https://portal.example/ticket"
        )
        for ((item, url) in links) {
            // Each item's action is followed by taking the next started intent, so every round of
            // the loop checks its own link.
            menu.performIdentifierAction(item, 0)
            val intent = shadowOf(main).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }
    }

    @Test
    fun signOutClearsBothStoresAndOpensLogin() {
        val main = openHomeSignedIn().get()
        val prefs = app().getSharedPreferences("app_prefs", 0)
        // Waits until a node list is cached, so sign-out has cached data to clear.
        Host.waitFor("the node list cached") { prefs.contains("node_list") }
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_logout, 0)
        waitForStart(main, LoginActivity::class.java)
        assertTrue(main.isFinishing)
        val repository = AppRepository(app())
        runBlocking {
            assertNull(repository.getAuthData())
            assertNull(repository.getToken())
            assertNull(repository.getDeviceId())
        }
        assertNull(repository.getSavedEmail())
        // Sign-out also removes the cached node list from app_prefs, not only the stored session.
        assertFalse(prefs.contains("node_list"))
    }
}
