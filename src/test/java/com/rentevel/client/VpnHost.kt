package com.rentevel.client

import android.net.VpnService
import android.os.ParcelFileDescriptor
import androidx.lifecycle.ViewModelProvider
import com.rentevel.client.data.AppRepository
import com.rentevel.client.ui.MainActivity
import com.rentevel.client.viewmodel.MainViewModel
import java.io.File
import java.util.Collections
import kotlinx.coroutines.runBlocking
import libv2ray.CoreController
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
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
    @RealObject
    private lateinit var real: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = real

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = real

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = real.also { routes += address to prefixLength }

    @Implementation
    fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)

    companion object {
        val routes: MutableList<Pair<String, Int>> = Collections.synchronizedList(mutableListOf())
    }
}

/** Records each config the app hands the core, then runs the core stand-in's own loop. */
@Implements(CoreController::class)
class ShadowCoreConfigs {
    @RealObject
    private lateinit var real: CoreController

    @Implementation
    fun startLoop(config: String, tunFd: Int) {
        configs += config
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

/** Signs alice in through the app's own login, after the billing stand-in made her paid. */
fun signInAlice(panel: PanelServer): AppRepository {
    panel.setSubscription("alice@rentevel.test", System.currentTimeMillis() / 1000 + 30 * 86400)
    val repository = AppRepository(RuntimeEnvironment.getApplication())
    runBlocking {
        // The DataStore outlives a test in this JVM, so an earlier sign-in is cleared first.
        repository.logout()
        repository.login("alice@rentevel.test", "alice-pass-1").getOrThrow()
    }
    return repository
}

/**
 * Host.start, plus the native library folder a device gives every app (Robolectric leaves it null).
 * A process has one Application, but each test here has its own: the view-model factory that
 * caches the first one is dropped, so view models get this test's application.
 */
fun startDevice(): PanelServer {
    val app = RuntimeEnvironment.getApplication()
    app.applicationInfo.nativeLibraryDir = File(app.filesDir.parentFile, "lib").path
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    ShadowTunBuilder.routes.clear()
    ShadowCoreConfigs.configs.clear()
    return Host.start()
}

/** Starts the signed-in home screen and waits for the panel's three nodes. */
fun startHome(): MainActivity {
    signInAlice(startDevice())
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    Host.waitFor("the node list") { main.model().nodes.value?.size == 3 }
    return main
}

fun MainActivity.model(): MainViewModel = ViewModelProvider(this)[MainViewModel::class.java]

/** Signs out and lets Android destroy the service, which stops a running core. */
fun endSession() {
    Host.vpn.destroy()
    runBlocking { AppRepository(RuntimeEnvironment.getApplication()).logout() }
}
