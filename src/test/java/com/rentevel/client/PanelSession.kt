/*
 * Small helpers for tests built on Host. start resets the host and can sign the test account in,
 * paid or not. stays fails unless a condition holds for a whole period. started drains an
 * activity's started intents until one matches.
 */
package com.rentevel.client

import android.app.Activity
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import panel.PanelServer

/** Host helpers for the device, account, settings, boot and background tests. */
object PanelSession {
    val app get() = RuntimeEnvironment.getApplication()

    /** Starts from a signed-out app; signs alice in through the app and, when asked, makes her paid. */
    fun start(signIn: Boolean = true, paid: Boolean = true): PanelServer {
        val panel = Host.start()
        if (signIn) Host.signIn(panel, paid)
        return panel
    }

    /** Checks that the condition keeps holding while the app's background work has time to run. */
    fun stays(what: String, ms: Long = 1500, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        // Unlike Host.waitFor, this fails at the first false result and passes only when the
        // period runs out. With 1500 ms and 50 ms sleeps, that is about 30 checks.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(what, condition())
            Thread.sleep(50)
        }
    }

    /** Takes the activities the given one started until one matches. */
    fun started(from: Activity, match: (Intent) -> Boolean): Intent {
        while (true) {
            // Each call removes one intent, so intents skipped here are gone for later checks. An
            // empty queue fails at once rather than waiting.
            val next = shadowOf(from).nextStartedActivity ?: throw AssertionError("no matching activity started")
            if (match(next)) return next
        }
    }
}
