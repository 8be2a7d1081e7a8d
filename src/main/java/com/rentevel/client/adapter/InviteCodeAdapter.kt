/*
 * Binds invite codes to list rows. Each row shows the code, a used or unused label and a copy
 * button that hands the code string to the owner's callback. As a ListAdapter it diffs each
 * submitted list on a background thread. Rows match by code string, and a row rebinds only when
 * its whole data object differs.
 */
package com.rentevel.client.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.rentevel.client.databinding.ItemInviteCodeBinding
import com.rentevel.client.model.InviteCode

/**
 * 邀请码列表适配器
 */
class InviteCodeAdapter(
    private val onCopy: (String) -> Unit
) : ListAdapter<InviteCode, InviteCodeAdapter.ViewHolder>(DiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(ItemInviteCodeBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val code = getItem(position)
        with(holder.binding) {
            textInviteCode.text = code.code
            // Status 0 is an unused code; any other value counts as used.
            chipStatus.text = if (code.status == 0) "未使用" else "已使用"
            btnCopy.setOnClickListener { onCopy(code.code) }
        }
    }

    class ViewHolder(val binding: ItemInviteCodeBinding) : RecyclerView.ViewHolder(binding.root)

    class DiffCallback : DiffUtil.ItemCallback<InviteCode>() {
        /**
         * Identity is the code string, so a status change for the same code is treated as an
         * update of one row rather than a removal and an insertion.
         */
        override fun areItemsTheSame(oldItem: InviteCode, newItem: InviteCode) = oldItem.code == newItem.code
        override fun areContentsTheSame(oldItem: InviteCode, newItem: InviteCode) = oldItem == newItem
    }
}
