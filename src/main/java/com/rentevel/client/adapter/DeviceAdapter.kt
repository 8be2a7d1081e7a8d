/*
 * Renders a list of devices as rows showing name, id, a readable last-active time and a revoke
 * button that passes the row's device back to the adapter's owner. Submitted lists are diffed
 * through DeviceDiffCallback. onCreateViewHolder hands the revoke callback to each new holder, and
 * onBindViewHolder passes the adapter's single output SimpleDateFormat into bind. formatDeviceTime
 * accepts numeric timestamps or several date-time patterns and falls back to the raw text.
 */
package com.rentevel.client.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.rentevel.client.R
import com.rentevel.client.model.Device
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DeviceAdapter(
    private val onRevokeClick: (Device) -> Unit
) : ListAdapter<Device, DeviceAdapter.DeviceViewHolder>(DeviceDiffCallback()) {

    /**
     * Created once per adapter and shared by every row for output; it formats in the device's
     * default time zone.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_device, parent, false)
        return DeviceViewHolder(view, onRevokeClick)
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        holder.bind(getItem(position), dateFormat)
    }

    class DeviceViewHolder(
        itemView: View,
        private val onRevokeClick: (Device) -> Unit
    ) : RecyclerView.ViewHolder(itemView) {

        private val deviceNameText: TextView = itemView.findViewById(R.id.deviceNameText)
        private val deviceUuidText: TextView = itemView.findViewById(R.id.deviceUuidText)
        private val deviceLastActiveText: TextView = itemView.findViewById(R.id.deviceLastActiveText)
        private val revokeButton: Button = itemView.findViewById(R.id.revokeButton)

        /**
         * Each call overwrites all three texts and the click listener, since a recycled holder
         * still carries the previous row's values; the listener captures this device, so a later
         * rebind replaces it.
         */
        fun bind(device: Device, dateFormat: SimpleDateFormat) {
            deviceNameText.text = device.device_name
            deviceUuidText.text = device.device_id
            
            // 格式化最后活动时间
            deviceLastActiveText.text = formatDeviceTime(device.last_active, dateFormat)

            // 设置撤销按钮点击事件
            revokeButton.setOnClickListener {
                onRevokeClick(device)
            }
        }

        /**
         * 格式化设备时间
         * 
         * - 如果是 Unix 时间戳（秒或毫秒），按 outputFormat 格式化
         * - 如果是字符串时间，尝试解析并格式化，解析失败则直接显示原始字符串
         */
        private fun formatDeviceTime(value: String?, outputFormat: SimpleDateFormat): String {
            // Null, empty and whitespace-only values all take this branch.
            if (value.isNullOrBlank()) {
                return "未知"
            }

            val trimmed = value.trim()
            
            // 尝试解析为数字（Unix 时间戳）
            val numeric = trimmed.toLongOrNull()
            // For example, "1700000000" is below the threshold and becomes 1700000000000 ms, while
            // a 13-digit value is used as is; negative numbers are also below it and get
            // multiplied.
            if (numeric != null) {
                // 小于 13 位的毫秒时间戳视为秒级时间戳，乘以 1000
                val ms = if (numeric < 1_000_000_000_000L) numeric * 1000 else numeric
                return outputFormat.format(Date(ms))
            }

            // 尝试解析各种日期格式
            val formats = listOf(
                "yyyy-MM-dd'T'HH:mm:ss",      // ISO 8601
                "yyyy-MM-dd'T'HH:mm",
                "yyyy-MM-dd HH:mm:ss",         // 标准格式
                "yyyy-MM-dd HH:mm"
            )

            // Patterns are tried in order and the first that parses wins, so each pattern with
            // seconds comes before its shorter form. parse(String) may stop before the end of the
            // text, so characters after a match are ignored. Input is read in the default time
            // zone.
            for (format in formats) {
                try {
                    val inputFormat = SimpleDateFormat(format, Locale.getDefault()).apply {
                        isLenient = false  // 严格解析模式
                    }
                    val date = inputFormat.parse(trimmed)
                    if (date != null) {
                        return outputFormat.format(date)
                    }
                } catch (e: ParseException) {
                    // 继续尝试下一个格式
                }
            }

            // 如果所有格式都解析失败，直接显示原始字符串
            return trimmed
        }
    }

    /**
     * Rows are matched by device_id, and a matched row is redrawn only when Device equality
     * reports a change.
     */
    class DeviceDiffCallback : DiffUtil.ItemCallback<Device>() {
        override fun areItemsTheSame(oldItem: Device, newItem: Device): Boolean {
            return oldItem.device_id == newItem.device_id
        }

        override fun areContentsTheSame(oldItem: Device, newItem: Device): Boolean {
            return oldItem == newItem
        }
    }
}
