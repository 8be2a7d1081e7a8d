/*
 * Keeps the node list fresh by fetching it through AppRepository in three ways: a periodic
 * WorkManager job, one-time WorkManager jobs, and a foreground service run. Callers use the
 * companion functions. triggerUpdate starts the service with the START action and falls back to
 * one-time work if that start throws, while onNetworkChanged only enqueues one-time work. Inside
 * the service, onStartCommand sends START to a single tracked fetch that ends the service,
 * NETWORK_CHANGED to an untracked delayed fetch, and STOP to cancelling both. All fetches run on
 * one IO scope whose children are cancelled on stop and on destroy.
 */
package com.rentevel.client.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.rentevel.client.R
import com.rentevel.client.data.AppRepository
import com.rentevel.client.ui.MainActivity
import com.rentevel.client.worker.NodeUpdateWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit

class NodeUpdateService : Service() {

    companion object {
        private const val TAG = "NodeUpdateService"
        private const val CHANNEL_ID = "node_update_channel"
        private const val NOTIFICATION_ID = 2

        const val ACTION_START_UPDATE = "com.rentevel.client.START_NODE_UPDATE"
        const val ACTION_STOP_UPDATE = "com.rentevel.client.STOP_NODE_UPDATE"
        const val ACTION_NETWORK_CHANGED = "com.rentevel.client.NETWORK_CHANGED"

        const val WORK_NAME = "node_update_work"
        const val ONETIME_WORK_NAME = "node_update_onetime"
        const val UPDATE_INTERVAL_MINUTES = 30L

        fun startPeriodicUpdate(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val workRequest = PeriodicWorkRequestBuilder<NodeUpdateWorker>(
                UPDATE_INTERVAL_MINUTES, TimeUnit.MINUTES
            )
                .setConstraints(constraints)
                .build()

            // KEEP leaves a request already enqueued under this name in place, so calling this
            // again does not reset its 30-minute schedule.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                workRequest
            )

            Log.d(TAG, "Periodic node update scheduled")
        }

        fun stopPeriodicUpdate(context: Context) {
            // Cancels only the periodic request; one-time requests from scheduleOneTimeUpdate have
            // no unique name and stay queued.
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
            Log.d(TAG, "Periodic node update stopped")
        }

        fun triggerUpdate(context: Context) {
            val serviceIntent = Intent(context, NodeUpdateService::class.java).apply {
                action = ACTION_START_UPDATE
            }
            try {
                // startForegroundService can throw when the system refuses a foreground start from
                // the background; any exception switches to a one-time work request instead.
                context.startForegroundService(serviceIntent)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start service, falling back to WorkManager", e)
                scheduleOneTimeUpdate(context)
            }
        }

        fun onNetworkChanged(context: Context) {
            Log.d(TAG, "Network changed, scheduling OneTimeWork for node update")
            scheduleOneTimeUpdate(context)
        }

        private fun scheduleOneTimeUpdate(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // Expedited so it may run sooner; once the expedited quota is used up it runs as
            // ordinary work instead of failing.
            val workRequest = OneTimeWorkRequestBuilder<NodeUpdateWorker>()
                .setConstraints(constraints)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build()

            // Plain enqueue, not unique work, so each call adds another request and several
            // fetches may run.
            WorkManager.getInstance(context).enqueue(workRequest)
        }
    }

    private val serviceScope = CoroutineScope(Dispatchers.IO)
    private var repository: AppRepository? = null
    /**
     * Tracks only the START fetch; startUpdate uses it to ignore a second START while one runs,
     * and handleNetworkChanged reads it to decide which fetch stops the service.
     */
    private var updateJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        // Set before any onStartCommand runs, so the fetches below find it; their null-safe calls
        // would still treat a missing repository as a failed result.
        repository = AppRepository(this)
        createNotificationChannel()
        Log.d(TAG, "NodeUpdateService created")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START_UPDATE -> {
                try {
                    // From API 34 the foreground service type must be passed here, and data sync
                    // is the type used.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        startForeground(NOTIFICATION_ID, createNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
                    } else {
                        startForeground(NOTIFICATION_ID, createNotification())
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to start foreground for node update", e)
                }
                // Runs even if startForeground threw, so the fetch does not depend on the
                // notification being shown.
                startUpdate()
            }
            ACTION_STOP_UPDATE -> stopUpdate()
            ACTION_NETWORK_CHANGED -> handleNetworkChanged()
        }
        // START_NOT_STICKY: if the system kills the service it is not recreated with a null
        // intent, so a lost fetch waits for the next trigger.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun createNotificationChannel() {
        // Creating a channel with an existing ID does not add a second one, so running this on
        // every onCreate keeps a single channel.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "节点更新",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "节点列表自动更新通知"
            setShowBadge(false)
        }
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(channel)
    }

    private fun createNotification(): Notification {
        val intent = Intent(this, MainActivity::class.java)
        // FLAG_IMMUTABLE is required for PendingIntents from API 31; tapping the notification
        // opens MainActivity.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("更新节点列表")
            .setContentText("正在获取最新节点...")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun startUpdate() {
        // A second START while the first fetch is active returns here, and the running fetch still
        // stops the service when it ends.
        if (updateJob?.isActive == true) {
            Log.d(TAG, "Update already in progress")
            return
        }

        Log.d(TAG, "Starting node update")

        updateJob = serviceScope.launch {
            try {
                val result = repository?.getNodeList()
                if (result?.isSuccess == true) {
                    val nodes = result.getOrNull() ?: emptyList()
                    Log.d(TAG, "Node update successful: ${nodes.size} nodes")
                    stopForeground(STOP_FOREGROUND_REMOVE)
                } else {
                    val error = result?.exceptionOrNull()?.message ?: "Unknown error"
                    Log.e(TAG, "Node update failed: $error")
                    stopForeground(STOP_FOREGROUND_REMOVE)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Node update error", e)
                stopForeground(STOP_FOREGROUND_REMOVE)
            } finally {
                // finally runs after success, failure, exception or cancellation, so the service
                // stops itself after every START fetch that begins.
                stopSelf()
            }
        }
    }

    private fun stopUpdate() {
        // Cancels the START job and every network-change job.
        serviceScope.coroutineContext.cancelChildren()
        // With no reference kept, no START fetch is tracked: a later START launches a new one, and
        // a network-change fetch that finishes later may call stopSelf.
        updateJob = null
        Log.d(TAG, "Node update stopped")
    }

    private fun handleNetworkChanged() {
        Log.d(TAG, "Network changed, scheduling node update")
        // This does not check for a running job, and it leaves updateJob to the START update, so a
        // START still runs its own update and stops the service.
        serviceScope.launch {
            // Waits 3000 ms before fetching; a stop or destroy during this wait cancels the
            // coroutine before any fetch starts.
            delay(3000)
            try {
                val result = repository?.getNodeList()
                if (result?.isSuccess == true) {
                    val nodes = result.getOrNull() ?: emptyList()
                    Log.d(TAG, "Network changed update successful: ${nodes.size} nodes")
                } else {
                    // Unlike startUpdate, this does not log the failure reason, and no
                    // notification is removed because this path never calls startForeground.
                    Log.e(TAG, "Network changed update failed")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Network changed update error", e)
            }
            // A running START update stops the service when it ends.
            if (updateJob?.isActive != true) stopSelf()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels every in-flight fetch when the service is torn down.
        stopUpdate()
        Log.d(TAG, "NodeUpdateService destroyed")
    }
}
