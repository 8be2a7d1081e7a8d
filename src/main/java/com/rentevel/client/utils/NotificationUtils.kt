/*
 * Builds and posts the app's single status notification on one low-importance channel; on API 26
 * and above the channel must be created before anything posted to it will show. The connected and
 * disconnected notices share NOTIFICATION_ID, so each replaces the other, and cancelNotification
 * removes whichever one is showing. When the POST_NOTIFICATIONS check fails, posting is skipped
 * silently. Asking for that permission is left to an activity through
 * requestNotificationPermission.
 */
package com.rentevel.client.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.rentevel.client.R
import com.rentevel.client.service.VpnService

/**
 * 通知管理工具类
 */
object NotificationUtils {

    /**
     * The channel and every builder use this ID. Once a channel exists on a device, the system
     * keeps its importance and ignores changes to it.
     */
    const val CHANNEL_ID = "vpn_channel"
    /**
     * Both the connected and disconnected notices use this ID, so each notify replaces the current
     * notice instead of stacking a second one.
     */
    const val NOTIFICATION_ID = 1

    /**
     * 创建通知渠道
     */
    fun createNotificationChannel(context: Context) {
        val name = context.getString(R.string.channel_name)
        val description = context.getString(R.string.channel_description)
        // Low importance shows the notice without sound. setShowBadge(false) keeps it off the
        // launcher icon badge.
        val importance = NotificationManager.IMPORTANCE_LOW
        val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
            this.description = description
            setShowBadge(false)
        }
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Calling this again with an existing ID does not create a duplicate channel, so it can
        // run on every start.
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * 显示连接状态通知
     */
    fun showConnectedNotification(context: Context, nodeName: String) {
        // 检查通知权限
        if (!hasNotificationPermission(context)) {
            // Nothing is posted and no error is raised, so the caller gets no sign that the notice
            // was dropped.
            return
        }

        // 创建断开连接的 Intent
        val disconnectIntent = Intent(context, VpnService::class.java).apply {
            action = VpnService.ACTION_DISCONNECT
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // intent. A mutability flag is required when targeting API 31 and above.
        val disconnectPendingIntent = PendingIntent.getService(
            context,
            0,
            disconnectIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The same PendingIntent serves as the tap action and the Disconnect button, so tapping
        // the notice body also sends ACTION_DISCONNECT to VpnService. setOngoing stops the user
        // from swiping the notice away.
        val notification: Notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(context.getString(R.string.vpn_connected, nodeName))
            .setContentText(context.getString(R.string.connected))
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(disconnectPendingIntent)
            .setOngoing(true)
            .addAction(R.drawable.ic_disconnect, context.getString(R.string.disconnect), disconnectPendingIntent)
            .build()

        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
    }

    /**
     * 显示断开连接通知
     */
    fun showDisconnectedNotification(context: Context) {
        if (!hasNotificationPermission(context)) {
            return
        }

        // Without the ongoing flag or any actions, this notice can be dismissed. It replaces the
        // ongoing connected notice under the same ID.
        val notification: Notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(context.getString(R.string.vpn_disconnected))
            .setSmallIcon(R.drawable.ic_notification)
            .build()

        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
    }

    /**
     * 取消通知
     */
    fun cancelNotification(context: Context) {
        // No permission check is done here, since cancelling does not need one.
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
    }

    /**
     * 检查通知权限
     */
    fun hasNotificationPermission(context: Context): Boolean {
        // Before Android 13, posting needs no runtime grant, so the check simply returns true.
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.checkSelfPermission(
                context,
                android.Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    /**
     * 请求通知权限
     */
    fun requestNotificationPermission(activity: AppCompatActivity, requestCode: Int) {
        // On older versions nothing is requested and no result callback follows, so callers should
        // check hasNotificationPermission instead of waiting for a callback.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
                requestCode
            )
        }
    }
}
