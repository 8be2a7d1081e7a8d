/*
 * Reports whether the app is exempt from battery optimization and opens the matching system
 * screens. The checks build on each other: isBackgroundUnrestricted uses
 * isIgnoringBatteryOptimizations, which uses getBatteryOptimizationStatus. The launch functions
 * share one request intent and one start helper. Callers can use
 * canRequestBatteryOptimizationExemption before asking for the direct exemption screen, and fall
 * back to the settings list otherwise.
 */
package com.rentevel.client.utils

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

/**
 * 电池优化状态查询与系统设置页跳转
 */
object BatteryUtils {

    enum class BatteryOptimizationStatus {
        IGNORED,
        NOT_IGNORED,
        UNKNOWN
    }

    fun getBatteryOptimizationStatus(context: Context): BatteryOptimizationStatus {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            ?: return BatteryOptimizationStatus.UNKNOWN
        return if (powerManager.isIgnoringBatteryOptimizations(context.packageName)) {
            BatteryOptimizationStatus.IGNORED
        } else {
            BatteryOptimizationStatus.NOT_IGNORED
        }
    }

    fun isIgnoringBatteryOptimizations(context: Context): Boolean {
        return getBatteryOptimizationStatus(context) == BatteryOptimizationStatus.IGNORED
    }

    /**
     * Unrestricted means exempt from battery optimization and, from API 28, not background
     * restricted by the user.
     */
    fun isBackgroundUnrestricted(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // Below API 28, or without an ActivityManager, this is false, so only the exemption
        // decides.
        val restricted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && activityManager?.isBackgroundRestricted == true
        return isIgnoringBatteryOptimizations(context) && !restricted
    }

    private fun requestIntent(context: Context) =
        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))

    fun canRequestBatteryOptimizationExemption(context: Context): Boolean {
        // Resolving first avoids starting an intent that no activity handles, which would throw
        // ActivityNotFoundException.
        return requestIntent(context).resolveActivity(context.packageManager) != null
    }

    fun requestBatteryOptimizationExemption(context: Context) {
        start(context, requestIntent(context))
    }

    fun openBatteryOptimizationSettings(context: Context) {
        start(context, Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
    }

    fun openAppBatterySettings(context: Context) {
        start(context, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")))
    }

    private fun start(context: Context, intent: Intent) {
        // A context outside an activity needs a new task to start a screen.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
