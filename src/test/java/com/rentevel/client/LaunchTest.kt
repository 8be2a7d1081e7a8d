/*
 * Checks that MainActivity, started with no stored sign-in, finishes and hands over to
 * LoginActivity, whose sign-in button is then shown.
 */
package com.rentevel.client

import com.rentevel.client.ui.LoginActivity
import com.rentevel.client.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launcherWithoutSignInOpensLogin() {
        Host.start()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The redirect can follow background work, so the test polls for finishing rather than
        // checking once.
        Host.waitFor("the login screen") { main.isFinishing }
        val next = shadowOf(main).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        // Building LoginActivity from the captured intent runs it with exactly what MainActivity
        // sent.
        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        assertTrue(login.findViewById<android.view.View>(R.id.loginButton).isShown)
    }
}
