package com.rentevel.client

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import com.rentevel.client.data.AppRepository
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import panel.PanelServer

/** Host helpers for the device, account, settings, boot and background tests. */
object PanelSession {
    const val ALICE = "alice@rentevel.test"
    val app get() = RuntimeEnvironment.getApplication()

    /** Starts from a signed-out app; signs alice in through the app and, when asked, makes her paid. */
    fun start(signIn: Boolean = true, paid: Boolean = true): PanelServer {
        val panel = Host.start()
        if (signIn) runBlocking { AppRepository(app).login(ALICE, "alice-pass-1").getOrThrow() }
        if (paid) panel.setSubscription(ALICE, System.currentTimeMillis() / 1000 + 30 * 86400)
        return panel
    }

    /** Checks that the condition keeps holding while the app's background work has time to run. */
    fun stays(what: String, ms: Long = 1500, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(what, condition())
            Thread.sleep(50)
        }
    }

    /** Takes the activities the given one started until one matches. */
    fun started(from: Activity, match: (Intent) -> Boolean): Intent {
        while (true) {
            val next = shadowOf(from).nextStartedActivity ?: throw AssertionError("no matching activity started")
            if (match(next)) return next
        }
    }
}

/**
 * The host's TUN device. VpnService.Builder has no shadow: its String overloads need the hidden
 * InetAddress.parseNumericAddress and establish() gives null; here establish() hands out a plain file.
 */
@Implements(VpnService.Builder::class)
class TunBuilderShadow {
    @RealObject
    lateinit var real: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = real

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = real

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = real

    @Implementation
    fun establish(): ParcelFileDescriptor =
        object : ParcelFileDescriptor(open(File.createTempFile("tun", null).apply { deleteOnExit() }, MODE_READ_WRITE)) {
            // The shadow reads and releases the number by reflection, which Java 17 refuses.
            override fun getFd() = 42
            override fun close() {}
        }
}
