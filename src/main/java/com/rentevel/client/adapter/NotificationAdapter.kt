/*
 * Shows notifications as rows with a title and a creation date. Every notification whose id is
 * above a stored last-read id is marked as unread. The threshold lives in the adapter rather than
 * in the items, so changing it has to rebind every row. Submitted lists are diffed by id and data
 * equality. Clicking a row passes its notification to the owner's callback.
 */
package com.rentevel.client.adapter

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.rentevel.client.R
import com.rentevel.client.model.Notification

/**
 * 通知列表适配器；id 大于最后已读 id 的通知显示为未读
 */
class NotificationAdapter(
    private val onClick: (Notification) -> Unit
) : ListAdapter<Notification, NotificationAdapter.ViewHolder>(DiffCallback()) {

    /**
     * Starts at 0, so until setLastReadId is called every notification with a positive id counts
     * as unread.
     */
    private var lastReadId = 0

    fun setLastReadId(id: Int) {
        lastReadId = id
        // The diff callback cannot see a threshold change because the items are unchanged. A full
        // rebind is needed: raising the id from 5 to 8 turns notifications 6 to 8 from bold to
        // normal.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_notification, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position), getItem(position).id > lastReadId)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleText: TextView = itemView.findViewById(R.id.notificationTitle)
        private val dateText: TextView = itemView.findViewById(R.id.notificationDate)

        fun bind(notification: Notification, unread: Boolean) {
            titleText.text = notification.title
            // A missing date is set to an empty string, so a recycled row never keeps the previous
            // notification's date.
            dateText.text = notification.created_at ?: ""
            // Unread notices are bold in the primary colour.
            titleText.setTypeface(null, if (unread) Typeface.BOLD else Typeface.NORMAL)
            titleText.setTextColor(
                ContextCompat.getColor(itemView.context, if (unread) R.color.primary else R.color.text_secondary)
            )
            itemView.setOnClickListener { onClick(notification) }
        }
    }

    class DiffCallback : DiffUtil.ItemCallback<Notification>() {
        override fun areItemsTheSame(oldItem: Notification, newItem: Notification) = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: Notification, newItem: Notification) = oldItem == newItem
    }
}
