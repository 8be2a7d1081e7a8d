package com.rentevel.client.adapter

import com.rentevel.client.model.Node

/**
 * 节点列表项（支持分组）
 */
sealed class NodeItem {
    /**
     * 节点组头
     */
    data class Header(val title: String) : NodeItem()

    /**
     * 节点项
     */
    data class NodeData(val node: Node) : NodeItem()
}
