/*
 * Test setup shared by the VPN tests. Two Robolectric shadows take the place of the device's TUN
 * builder and of the core's start, and record the routes, tunnels and configs the app produces
 * into synchronized lists held in their companion objects. The top-level helpers clear that
 * recorded state, start the panel and home screen, reach the activity's view model and end the
 * service. The lists are static, so startDevice has to run before a test's work, or it would see
 * an earlier test's routes and configs.
 */
package com.rentevel.client

import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.rentevel.client.ui.MainActivity
import com.rentevel.client.viewmodel.MainViewModel
import java.io.File
import java.util.Collections
import libv2ray.CoreController
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import panel.PanelServer

/** The host's TUN device: Robolectric's Builder has none, so this one records routes and opens a file. */
@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    /**
     * The builder being shadowed: each method returns it so the app's chained calls keep working.
     */
    @RealObject
    private lateinit var real: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = real

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = real

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = real.also { routes += address to prefixLength }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        // The test hook runs first: a throw here reaches the app as a failed establish, and a wait
        // keeps the caller inside establish.
        onEstablish()
        // A temp file opened read-write gives a real, valid descriptor that the app can pass on
        // and later close.
        return ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE).also { tunnels += it }
    }

    companion object {
        /**
         * The service's work writes these while the test thread reads them, hence synchronized
         * lists and a volatile hook.
         */
        val routes: MutableList<Pair<String, Int>> = Collections.synchronizedList(mutableListOf())
        val tunnels: MutableList<ParcelFileDescriptor> = Collections.synchronizedList(mutableListOf())

        /** Runs as the app asks for the tunnel: a test makes the device refuse it or wait. */
        @Volatile
        var onEstablish: () -> Unit = {}
    }
}

/** Records each config the app hands the core, then runs the core stand-in's own loop. */
@Implements(CoreController::class)
class ShadowCoreConfigs {
    @RealObject
    private lateinit var real: CoreController

    @Implementation
    fun startLoop(config: String, tunFd: Int) {
        // Recorded before the call goes through, so a config the core then rejects is still
        // listed.
        configs += config
        // @Direct calls CoreController's own startLoop, not this shadow again, which would recurse
        // without end.
        reflector(Loop::class.java, real).startLoop(config, tunFd)
    }

    @ForType(CoreController::class)
    interface Loop {
        @Direct
        fun startLoop(config: String, tunFd: Int)
    }

    companion object {
        val configs: MutableList<String> = Collections.synchronizedList(mutableListOf())
    }
}

/** Host.start, with the recorded routes and configs of an earlier test dropped. */
fun startDevice(): PanelServer {
    // The static lists outlive a test, so they are emptied and the establish hook is reset before
    // the panel starts.
    ShadowTunBuilder.routes.clear()
    ShadowTunBuilder.tunnels.clear()
    ShadowTunBuilder.onEstablish = {}
    ShadowCoreConfigs.configs.clear()
    return Host.start()
}

/** Starts the signed-in home screen and waits for the panel's three nodes. */
fun startHome(): MainActivity {
    Host.signIn(startDevice())
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    Host.waitFor("the node list") { main.model().nodes.value?.size == 3 }
    return main
}

/** Taps the item [id] of the home screen's bottom bar, as a user would. */
fun MainActivity.tapBar(id: Int) = findViewById<View>(R.id.bottomNavigation).findViewById<View>(id).performClick()

/**
 * Takes the MainViewModel from the activity's own ViewModelProvider, so it is the instance the
 * screen uses.
 */
fun MainActivity.model(): MainViewModel = ViewModelProvider(this)[MainViewModel::class.java]

/** Lets Android destroy the service, which stops a running core. */
fun endSession() {
    Host.vpn.destroy()
}
