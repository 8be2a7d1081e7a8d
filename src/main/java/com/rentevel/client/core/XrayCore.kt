/*
 * Wraps the libv2ray native core in a per-process singleton that stages geo data files, sets up
 * the core environment and runs the core loop on its own thread. Construction copies geoip.dat and
 * geosite.dat into a folder under filesDir, calls initCoreEnv with that folder, then builds a
 * CoreController bound to the callback handler. start launches startLoop in the background and
 * stop calls stopLoop. The isRunning flag is shared: start, stop, the loop thread's catch block
 * and the startup and shutdown callbacks all write it, so it holds whichever value was written
 * last.
 */
package com.rentevel.client.core

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray

class XrayCore(private val context: Context) {

    companion object {
        private const val TAG = "XrayCore"

        @Volatile
        private var instance: XrayCore? = null

        /**
         * Guarded by the XrayCore class lock in init, so initCoreEnv runs at most once per process
         * once it succeeds; after a failure the next construction tries again.
         */
        private var isEnvInitialized = false

        /**
         * Double-checked locking on the companion object. The application context is stored, so
         * the singleton does not keep the caller's Context alive.
         */
        fun getInstance(context: Context): XrayCore {
            return instance ?: synchronized(this) {
                instance ?: XrayCore(context.applicationContext).also { instance = it }
            }
        }
    }

    private var isRunning = false

    private val coreDir: File by lazy {
        File(context.filesDir, "xray").apply {
            mkdirs()
        }
    }

    private val nativeLibDir: File by lazy {
        File(context.applicationInfo.nativeLibraryDir)
    }

    private val extraAssetFiles = listOf("geoip.dat", "geosite.dat")

    /**
     * Each callback returns 0; startup and shutdown also set isRunning.
     */
    private val callbackHandler = object : CoreCallbackHandler {
        override fun onEmitStatus(severity: Long, message: String): Long {
            Log.d(TAG, "Xray: $message")
            return 0
        }

        override fun shutdown(): Long {
            Log.d(TAG, "Xray Core Shutdown Callback")
            isRunning = false
            return 0
        }

        override fun startup(): Long {
            Log.d(TAG, "Xray Core Startup Callback")
            isRunning = true
            return 0
        }
    }

    private var coreController: CoreController? = null

    private fun prepareRuntimeAssets() {
        if (!coreDir.exists()) coreDir.mkdirs()
        // For each file the sources are tried in order: native lib dir, then an existing copy in
        // coreDir, then the assets root, then assets/lib. For example, if geoip.dat is missing
        // from the native lib dir but already exists in coreDir, the existing copy is kept and
        // assets are not read.
        extraAssetFiles.forEach { assetFileName ->
            val outFile = File(coreDir, assetFileName)

            // 1) Prefer native lib dir
            val nativeLibFile = File(nativeLibDir, assetFileName)
            if (nativeLibFile.exists()) {
                try {
                    // Always overwrites, so a copy in the native lib dir replaces any earlier file
                    // on every construction.
                    nativeLibFile.copyTo(outFile, overwrite = true)
                    Log.d(TAG, "Copied $assetFileName from native lib dir")
                    return@forEach
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to copy $assetFileName from native lib dir", e)
                    // A failed copy here also skips the asset fallbacks for this file.
                    return@forEach
                }
            }

            // Skip if already exists
            if (outFile.exists()) return@forEach

            // 2) Try AssetManager root
            var copied = false
            try {
                context.assets.open(assetFileName).use { input ->
                    FileOutputStream(outFile).use { output ->
                        input.copyTo(output)
                    }
                }
                copied = true
                Log.d(TAG, "Copied $assetFileName from assets")
            } catch (_: Exception) { }

            if (copied) return@forEach

            // 3) Fallback to assets/lib/<file>
            try {
                context.assets.open("lib/$assetFileName").use { input ->
                    FileOutputStream(outFile).use { output ->
                        input.copyTo(output)
                    }
                }
                copied = true
                Log.d(TAG, "Copied $assetFileName from assets/lib")
            } catch (_: Exception) { }

            if (!copied) Log.w(TAG, "Asset $assetFileName not found")
        }
    }

    init {
        Log.d(TAG, "Initializing XrayCore instance")
        prepareRuntimeAssets()
        
        synchronized(XrayCore::class.java) {
            if (!isEnvInitialized) {
                try {
                    Log.d(TAG, "Initializing Libv2ray Core Env")
                    // Passes coreDir so the core can read the staged geo files from it.
                    Libv2ray.initCoreEnv(coreDir.absolutePath, "")
                    isEnvInitialized = true
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to initialize Libv2ray Core Env", e)
                }
            }
        }
        
        if (coreController == null) {
            try {
                Log.d(TAG, "Creating new CoreController")
                coreController = Libv2ray.newCoreController(callbackHandler)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to create CoreController", e)
            }
        }
    }

    /**
     * Start the core with the given configuration and optional TUN file descriptor
     */
    fun start(config: String, tunFd: Int? = null): Boolean {
        // A second start while running returns false; it does not restart the core.
        if (isRunning) {
            Log.w(TAG, "Xray core is already running")
            return false
        }

        return try {
            if (coreController == null) {
                Log.e(TAG, "CoreController is null, attempting to recreate")
                coreController = Libv2ray.newCoreController(callbackHandler)
            }

            // A null tunFd is passed to the core as 0.
            val fd = tunFd ?: 0
            Log.d(TAG, "Starting Xray Core Loop with FD: $fd")

            // The core loop runs on a background thread
            Thread {
                try {
                    Log.d(TAG, "Calling coreController.startLoop")
                    coreController?.startLoop(config, fd)
                } catch (e: Exception) {
                    Log.e(TAG, "Xray Core Loop crashed or stopped", e)
                    isRunning = false
                }
            }.start()
            
            isRunning = true
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start Xray core", e)
            isRunning = false
            false
        }
    }

    /**
     * Stop the core
     */
    fun stop() {
        // Returns early only when the core is not running and no controller exists, so stopLoop is
        // still called on an existing controller even if isRunning is false.
        if (!isRunning && coreController == null) return

        try {
            coreController?.stopLoop()
            isRunning = false
            Log.d(TAG, "Xray core stop command sent")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to stop Xray core", e)
        }
    }

    /**
     * Check if core is currently running
     */
    fun isRunning(): Boolean = isRunning
}
