/*
 * Runs as a WorkManager coroutine job that fetches the node list through its own AppRepository and
 * logs the outcome. It then reports success or asks WorkManager to retry.
 */
package com.rentevel.client.worker

import android.content.Context
import android.util.Log

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.rentevel.client.data.AppRepository

/**
 * WorkManager Worker: 背景更新節點列表
 */
class NodeUpdateWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {
    
    private val repository = AppRepository(context)
    
    companion object {
        private const val TAG = "NodeUpdateWorker"
    }
    
    override suspend fun doWork(): Result {
        return try {
            Log.d(TAG, "Starting background node update")
            
            // 從雲端獲取最新的節點列表
            val result = repository.getNodeList()
            
            if (result.isSuccess) {
                // The nodes are only counted for the log; a null success value counts as zero.
                val nodes = result.getOrNull() ?: emptyList()
                Log.d(TAG, "Background update successful: ${nodes.size} nodes")
                Result.success()
            } else {
                val error = result.exceptionOrNull()
                Log.e(TAG, "Background update failed: ${error?.message ?: "Unknown error"}")
                Result.retry() // 失敗時會重試
            }
        } catch (e: Exception) {
            // An exception escaping the fetch is logged and retried like a failed result, so this
            // work never returns Result.failure.
            Log.e(TAG, "Background update error", e)
            Result.retry()
        }
    }
}
