/*
 * Runs one node-list fetch through AppRepository as a WorkManager coroutine job and maps the
 * outcome to a work result. A successful fetch gives success. A reported failure or a thrown
 * exception gives retry, so WorkManager schedules another attempt with its backoff.
 */
package com.rentevel.client.service

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.rentevel.client.data.AppRepository

class NodeUpdateWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    companion object {
        private const val TAG = "NodeUpdateWorker"
    }

    /**
     * Created per worker instance, since WorkManager builds a new worker object for each run.
     */
    private val repository = AppRepository(context)

    override suspend fun doWork(): Result {
        return try {
            Log.d(TAG, "Starting periodic node update")
            val result = repository.getNodeList()
            if (result.isSuccess) {
                val count = result.getOrNull()?.size ?: 0
                Log.d(TAG, "Periodic node update successful: $count nodes")
                Result.success()
            } else {
                Log.e(TAG, "Periodic node update failed: ${result.exceptionOrNull()?.message ?: "Unknown error"}")
                Result.retry()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Periodic node update error", e)
            Result.retry()
        }
    }
}
