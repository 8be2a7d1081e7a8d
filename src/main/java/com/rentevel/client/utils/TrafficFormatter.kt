/*
 * Turns byte counts from the u, d and transferEnable figures into display text, a usage percentage
 * and a colour. Every text helper passes through formatTraffic, which uses binary units of 1024.
 */
package com.rentevel.client.utils

/**
 * 流量格式化工具
 */
object TrafficFormatter {

    private const val BYTES_PER_KB = 1024L
    private const val BYTES_PER_MB = 1024L * 1024
    private const val BYTES_PER_GB = 1024L * 1024 * 1024
    private const val BYTES_PER_TB = 1024L * 1024 * 1024 * 1024

    /**
     * 格式化流量（自动选择单位）
     */
    fun formatTraffic(bytes: Long): String {
        return when {
            // Values under 1024 print as whole bytes, so 512 gives 512B. Larger values get two
            // decimals, so 1536 gives 1.50KB. String.format follows the default locale, so the
            // decimal separator may be a comma.
            bytes < BYTES_PER_KB -> "${bytes}B"
            bytes < BYTES_PER_MB -> String.format("%.2fKB", bytes.toDouble() / BYTES_PER_KB)
            bytes < BYTES_PER_GB -> String.format("%.2fMB", bytes.toDouble() / BYTES_PER_MB)
            bytes < BYTES_PER_TB -> String.format("%.2fGB", bytes.toDouble() / BYTES_PER_GB)
            else -> String.format("%.2fTB", bytes.toDouble() / BYTES_PER_TB)
        }
    }

    /**
     * 格式化已用流量
     */
    fun formatUsedTraffic(u: Long, d: Long): String {
        return formatTraffic(u + d)
    }

    /**
     * 格式化剩余流量
     */
    fun formatRemainingTraffic(transferEnable: Long, u: Long, d: Long): String {
        val remaining = transferEnable - (u + d)
        // Usage beyond the quota is clamped, so it shows 0B instead of a negative figure.
        return formatTraffic(remaining.coerceAtLeast(0))
    }

    /**
     * 格式化总流量
     */
    fun formatTotalTraffic(transferEnable: Long): String {
        return formatTraffic(transferEnable)
    }

    /**
     * 计算流量使用百分比
     */
    fun calculateTrafficPercentage(transferEnable: Long, u: Long, d: Long): Int {
        // A zero or negative quota returns 0 instead of dividing by zero.
        if (transferEnable <= 0) return 0
        val used = u + d
        // The result is truncated, so 750 used of 1000 gives 75. Usage over the quota is capped at
        // 100.
        return ((used.toDouble() / transferEnable.toDouble()) * 100).toInt().coerceIn(0, 100)
    }

    /**
     * 获取流量颜色资源 ID
     */
    fun getTrafficColorResource(percentage: Int): Int {
        return when {
            // The thresholds are inclusive: 90 and above is red, 70 to 89 is orange, and below 70
            // is green.
            percentage >= 90 -> android.R.color.holo_red_dark
            percentage >= 70 -> android.R.color.holo_orange_dark
            else -> android.R.color.holo_green_dark
        }
    }
}
