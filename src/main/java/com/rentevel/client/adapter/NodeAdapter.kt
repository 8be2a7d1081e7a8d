/*
 * Shows nodes as a flat list of NodeItem entries, where Header rows group the NodeData rows after
 * them. getItemViewType maps each entry's class to a view type, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder casts the entry back to feed its holder. Selection lives
 * outside the list in selectedNodeId and is applied at bind time by id comparison. Latency updates
 * copy the current list, replace one node and resubmit it, so the diff redraws only that row with
 * new colors, text and availability.
 */
package com.rentevel.client.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.rentevel.client.R
import com.rentevel.client.data.FavoriteNodesRepository
import com.rentevel.client.model.Node

/**
 * 节点列表适配器
 * 支持分组显示
 */
class NodeAdapter(
    private val onNodeClick: (Node) -> Unit,
    private val onTestLatency: (Node) -> Unit = {},
    private val favoriteNodesRepository: FavoriteNodesRepository? = null
) : ListAdapter<NodeItem, RecyclerView.ViewHolder>(NodeDiffCallback()) {

    // Returned by getItemViewType and matched again in onCreateViewHolder, so the two values must
    // stay distinct.
    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_NODE = 1
    }

    /**
     * 选中节点 ID
     */
    var selectedNodeId: String? = null
        set(value) {
            // Selection is not part of any NodeItem, so the diff cannot see it; every assignment,
            // even of the same id, rebinds all rows.
            field = value
            notifyDataSetChanged()
        }

    override fun getItemViewType(position: Int): Int {
        // The when needs no else because NodeItem is sealed with exactly these two subclasses.
        return when (getItem(position)) {
            is NodeItem.Header -> TYPE_HEADER
            is NodeItem.NodeData -> TYPE_NODE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_HEADER -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_node_header, parent, false)
                HeaderViewHolder(view)
            }
            TYPE_NODE -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_node, parent, false)
                NodeViewHolder(view, onNodeClick, onTestLatency, favoriteNodesRepository)
            }
            else -> throw IllegalArgumentException("Unknown view type: $viewType")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HeaderViewHolder -> holder.bind((getItem(position) as NodeItem.Header).title)
            is NodeViewHolder -> {
                // The cast holds because this holder type was created for the view type derived
                // from the same item's class.
                val node = (getItem(position) as NodeItem.NodeData).node
                holder.bind(node, node.id == selectedNodeId)
            }
        }
    }

    /**
     * 更新节点延迟
     */
    fun updateNodeLatency(nodeId: String, latency: Int) {
        val newList = currentList.toMutableList()
        // Headers are skipped and only the first node with this id is changed; an unknown id
        // submits nothing.
        val index = newList.indexOfFirst { 
            it is NodeItem.NodeData && it.node.id == nodeId 
        }
        if (index >= 0) {
            val item = newList[index] as NodeItem.NodeData
            // For example, latency 150 gives isAvailable true, while 0 or -5 gives false, which
            // dims and disables the row on the next bind.
            newList[index] = item.copy(node = item.node.copy(
                latency = latency,
                isAvailable = latency > 0
            ))
            // Node equality now differs for this entry, so areContentsTheSame reports a change and
            // only this row rebinds.
            submitList(newList)
        }
    }

    /**
     * 组头 ViewHolder
     */
    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleText: TextView = itemView.findViewById(R.id.headerText)

        fun bind(title: String) {
            titleText.text = title
        }
    }

    /**
     * 节点 ViewHolder
     */
    class NodeViewHolder(
        itemView: View,
        private val onNodeClick: (Node) -> Unit,
        private val onTestLatency: (Node) -> Unit,
        private val favoriteNodesRepository: FavoriteNodesRepository?
    ) : RecyclerView.ViewHolder(itemView) {
        private val nodeText: TextView = itemView.findViewById(R.id.nodeText)
        private val latencyText: TextView = itemView.findViewById(R.id.latencyText)
        private val statusDot: View = itemView.findViewById(R.id.statusDot)

        /**
         * Both selected and unselected branches set colors because a recycled holder keeps
         * whatever style its last row had.
         */
        fun bind(node: Node, isSelected: Boolean) {
            nodeText.text = node.name

            // 更新状态图标和样式
            statusDot.setBackgroundResource(getStatusDrawable(node))

            // 更新延迟文本
            latencyText.text = getLatencyText(node)

            // 设置卡片样式
            val cardView = itemView as? MaterialCardView
            // Selection colors apply only when the row's root is a MaterialCardView; otherwise the
            // card and text colors are left as they were.
            if (cardView != null) {
                if (isSelected) {
                    // 选中样式：深色背景和白色文字
                    cardView.setCardBackgroundColor(ContextCompat.getColor(itemView.context, R.color.primary_dark))
                    nodeText.setTextColor(ContextCompat.getColor(itemView.context, R.color.white))
                } else {
                    // 未选中样式
                    cardView.setCardBackgroundColor(ContextCompat.getColor(itemView.context, R.color.card_background))
                    nodeText.setTextColor(ContextCompat.getColor(itemView.context, R.color.text_primary))
                }
            }

            // 根据可用状态调整透明度
            itemView.alpha = if (node.isAvailable) 1.0f else 0.5f
            itemView.isEnabled = node.isAvailable

            // 点击事件
            itemView.setOnClickListener {
                // The captured node's availability is checked again, so a click on an unavailable
                // row never reaches onNodeClick.
                if (node.isAvailable) {
                    onNodeClick(node)
                }
            }

        }

        /**
         * Zero or negative latency is unknown, 1 to 199 is good, 200 to 299 is medium, and 300 or
         * more is bad.
         */
        private fun getStatusDrawable(node: Node): Int {
            // Branches rely on order: each one only sees latencies the earlier branches let
            // through, so 200 lands on medium and 300 on bad.
            return when {
                node.latency <= 0 -> R.drawable.bg_latency_unknown
                node.latency < 200 -> R.drawable.bg_latency_good
                node.latency < 300 -> R.drawable.bg_latency_medium
                else -> R.drawable.bg_latency_bad
            }
        }

        private fun getLatencyText(node: Node): String {
            val context = itemView.context
            return when {
                // For example, 150 shows "150" followed by the ms string; zero or negative values
                // show the unreachable text, the same cutoff that picks the unknown dot.
                node.latency > 0 -> "${node.latency}${context.getString(R.string.ms)}"
                else -> context.getString(R.string.node_unreachable_short)
            }
        }
    }

    class NodeDiffCallback : DiffUtil.ItemCallback<NodeItem>() {
        override fun areItemsTheSame(oldItem: NodeItem, newItem: NodeItem): Boolean {
            // Headers count as the same row only when titles match, and a header never matches a
            // node.
            return when {
                oldItem is NodeItem.Header && newItem is NodeItem.Header -> {
                    oldItem.title == newItem.title
                }
                oldItem is NodeItem.NodeData && newItem is NodeItem.NodeData -> {
                    oldItem.node.id == newItem.node.id
                }
                else -> false
            }
        }

        override fun areContentsTheSame(oldItem: NodeItem, newItem: NodeItem): Boolean {
            // Equality compares the whole entry, so any change to the wrapped node, such as
            // latency, triggers a rebind.
            return oldItem == newItem
        }
    }
}
