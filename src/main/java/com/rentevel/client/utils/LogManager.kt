/*
 * Keeps the most recent log entries in memory, mirrors each one to Android logcat, and can write
 * them to a text file in app-private storage. Each call to log, or to one of its level helpers,
 * timestamps an entry, appends it to a concurrent queue and trims the head once the queue holds
 * more than 100 entries. exportLogs turns the queue into a header plus one line per entry and
 * writes that to the file. getInstance hands out one shared instance built on the application
 * context.
 */
package com.rentevel.client.utils

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue

class LogManager(private val context: Context) {
    
    companion object {
        private const val TAG = "LogManager"
        private const val LOG_FILE_NAME = "rentevel_logs.txt"
        private const val MAX_LOG_LINES = 100
        
        @Volatile
        private var INSTANCE: LogManager? = null
        
        fun getInstance(context: Context): LogManager {
            return INSTANCE ?: synchronized(this) {
                // The second null check inside the lock stops two threads that both saw null from
                // building two instances.
                INSTANCE ?: LogManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
    
    private val logQueue = ConcurrentLinkedQueue<LogEntry>()
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
    
    private val logFile: File by lazy {
        File(context.filesDir, LOG_FILE_NAME)
    }
    
    data class LogEntry(
        val timestamp: String,
        val level: String,
        val tag: String,
        val message: String,
        val data: String? = null
    ) {
        override fun toString(): String {
            // With data "id=7" the line reads "… [INFO] Net: sent | Data: id=7"; with null data
            // the suffix is dropped.
            return if (data != null) {
                "$timestamp [$level] $tag: $message | Data: $data"
            } else {
                "$timestamp [$level] $tag: $message"
            }
        }
    }
    
    fun log(level: String, tag: String, message: String, data: String? = null) {
        // SimpleDateFormat is not thread-safe, so concurrent callers take turns with it.
        val timestamp = synchronized(dateFormat) { dateFormat.format(Date()) }
        val entry = LogEntry(timestamp, level, tag, message, data)
        
        logQueue.offer(entry)
        
        // One entry is polled per call, so 101 entries after the offer leave 100, and the oldest
        // is removed.
        if (logQueue.size > MAX_LOG_LINES) {
            logQueue.poll()
        }
        
        // Only ERROR passes data to logcat, wrapped in an Exception; any level other than ERROR,
        // WARN or INFO goes to Log.d.
        when (level) {
            "ERROR" -> Log.e(tag, message, if (data != null) Exception(data) else null)
            "WARN" -> Log.w(tag, message)
            "INFO" -> Log.i(tag, message)
            else -> Log.d(tag, message)
        }
    }
    
    fun info(tag: String, message: String, data: String? = null) {
        log("INFO", tag, message, data)
    }
    
    fun warn(tag: String, message: String, data: String? = null) {
        log("WARN", tag, message, data)
    }
    
    fun error(tag: String, message: String, data: String? = null) {
        log("ERROR", tag, message, data)
    }
    
    fun debug(tag: String, message: String, data: String? = null) {
        log("DEBUG", tag, message, data)
    }
    
    fun exportLogs(): File? {
        return try {
            val logContent = buildString {
                appendLine("RENTEVEL Client Logs")
                appendLine("Exported at: ${synchronized(dateFormat) { dateFormat.format(Date()) }}")
                appendLine("Total logs: ${logQueue.size}")
                appendLine("========================================")
                appendLine()
                
                logQueue.forEach { entry ->
                    appendLine(entry.toString())
                }
            }
            
            // Each export overwrites the previous file, and any failure is logged and turned into
            // a null return.
            logFile.writeText(logContent)
            logFile
        } catch (e: Exception) {
            Log.e(TAG, "Failed to export logs", e)
            null
        }
    }
    
    fun getLogs(): List<LogEntry> {
        // The caller gets a separate list, so later logging does not change it.
        return logQueue.toList()
    }
    
    fun clearLogs() {
        logQueue.clear()
        Log.i(TAG, "Logs cleared")
    }
    
    fun getLogCount(): Int {
        return logQueue.size
    }
}
