/*
 * Prepares each Robolectric test to run as on a freshly set-up device, then drives the host side
 * while the test runs. start must be called first. It resets the shared PanelServer and clears
 * process-wide caches by reflection. It then installs a synchronous WorkManager and creates the
 * VpnService controller that deliverVpnStarts later feeds intents to. signIn stores a session
 * through AppRepository. waitFor is the polling loop that lets main-looper tasks and background
 * threads finish before a test checks its result.
 */
package com.rentevel.client

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.rentevel.client.data.AppRepository
import com.rentevel.client.service.VpnService
import com.rentevel.client.utils.LogManager
import java.io.File
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import panel.PanelServer

/**
 * The host's part in a run: what Android does for the app (WorkManager's initializer, running the
 * VPN service it binds and starts), the panel stand-in, and waiting for the app's background work.
 */
object Host {
    /**
     * Set by start and read by deliverVpnStarts; as a lateinit property it throws if read before
     * start has run.
     */
    lateinit var vpn: ServiceController<VpnService>

    /** Points the app's API at a fresh panel stand-in, initialises WorkManager, creates the service. */
    fun start(): PanelServer {
        // PanelServer.shared() hands back one object for the whole run, so reset clears what
        // earlier tests left in it before this test uses it.
        val panel = PanelServer.shared().also { it.reset() }
        val app = RuntimeEnvironment.getApplication()
        // A device names every app's native library folder; Robolectric leaves it null.
        app.applicationInfo.nativeLibraryDir = File(app.filesDir.parentFile, "lib").path
        // A process has one Application, but each test has its own: the view-model factory that
        // caches the first one is dropped, so view models get this test's application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // The app's DataStore, log singleton and FileProvider's roots outlive a test, while each
        // test has a fresh application and data folder; a run starts as on a new device.
        runBlocking { AppRepository(app).logout() }
        LogManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // With SynchronousExecutor, WorkManager runs enqueued work on the calling thread, so work
        // the app schedules completes inside the call that enqueues it.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        // create() only runs onCreate; intents reach onStartCommand later, when deliverVpnStarts
        // passes them on.
        vpn = Robolectric.buildService(VpnService::class.java).create()
        // Registering the binder returned by onBind means bindService calls for VpnService connect
        // to this same service instance instead of going unanswered.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(app, VpnService::class.java), ComponentName(app, VpnService::class.java), vpn.get().onBind(null)
        )
        return panel
    }

    /**
     * Account every signed-in test uses; signIn pairs it with its password.
     */
    const val ALICE = "alice@rentevel.test"

    /** 2100-01-01 12:00 UTC: the same calendar day in every time zone within 11 hours of UTC. */
    const val PAID_UNTIL = 4102488000L

    /** Signs alice in through the app's repository, after the billing stand-in made her paid if asked. */
    fun signIn(panel: PanelServer, paid: Boolean = true): AppRepository {
        // When paid is false nothing is set here, so the account keeps whatever subscription state
        // the reset left.
        if (paid) panel.setSubscription(ALICE, PAID_UNTIL)
        val repository = AppRepository(RuntimeEnvironment.getApplication())
        // getOrThrow makes a refused sign-in fail the test at once, carrying the repository's
        // error.
        runBlocking { repository.login(ALICE, "alice-pass-1").getOrThrow() }
        return repository
    }

    /** Hands the intents the app started VpnService with to the service, as Android would. */
    fun deliverVpnStarts() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            // Each nextStartedService call removes one queued intent, and the loop returns when
            // the queue is empty, so every pending start is handled exactly once.
            val intent = app.nextStartedService ?: return
            // Starts for other services are taken off the queue and dropped. Every delivered
            // intent gets flags 0 and start id 1.
            if (intent.component?.className == VpnService::class.java.name) vpn.withIntent(intent).startCommand(0, 1)
        }
    }

    /** Runs the main looper until the condition holds, letting IO threads and the panel answer. */
    fun waitFor(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // idle runs every task already posted to the main looper, so callbacks posted from IO
            // threads are handled before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // The condition is tested before the deadline check, so one that becomes true in the
            // last poll still passes. With the default 10_000 ms and 20 ms sleeps, that is about
            // 500 polls.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }
}
