/*
 * Shows the nodes held in the activity-scoped MainViewModel as two sections, favorites first and
 * then all other nodes, each sorted by latency. Tapping a node selects it, reconnecting when a
 * different node is picked while connected, and a second callback tests one node's latency.
 * onViewCreated creates the repositories, wires the views, registers observers and then asks for a
 * load. Each nodes emission rebuilds the adapter items off the main thread. A refresh sets
 * pendingAutoLatencyTest, and the next emission uses that flag to start a full latency test.
 */
package com.rentevel.client.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.button.MaterialButton
import com.rentevel.client.R
import com.rentevel.client.adapter.NodeAdapter
import com.rentevel.client.adapter.NodeItem
import com.rentevel.client.data.AppRepository
import com.rentevel.client.data.FavoriteNodesRepository
import com.rentevel.client.model.Node
import com.rentevel.client.utils.NodeLatencyTester
import com.rentevel.client.viewmodel.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NodeListFragment : Fragment() {

    private lateinit var viewModel: MainViewModel
    private lateinit var repository: AppRepository
    private lateinit var nodeAdapter: NodeAdapter
    private lateinit var favoriteNodesRepository: FavoriteNodesRepository

    private var swipeRefresh: SwipeRefreshLayout? = null
    /**
     * Set by swipe-to-refresh and the refresh button, and consumed by the next nodes emission, so
     * the full test runs on the reloaded list rather than the old one.
     */
    private var pendingAutoLatencyTest = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_node_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Scoping to the activity shares nodes, selection and connection state with other screens
        // in the same activity.
        viewModel = ViewModelProvider(requireActivity())[MainViewModel::class.java]
        repository = AppRepository(requireContext())
        // 初始化 FavoriteNodesRepository
        favoriteNodesRepository = FavoriteNodesRepository(requireContext())

        // setupUI must run before setupObservers, because the nodes observer calls displayNodes,
        // which uses the lateinit nodeAdapter created in setupUI.
        setupUI()
        setupObservers()
        // 首次进入加载节点列表
        loadNodeList(forceRefresh = false)
    }

    private fun setupUI() {
        // Fragment.view is only set after onCreateView returns, so these lookups work because
        // setupUI is called from onViewCreated.
        swipeRefresh = view?.findViewById(R.id.swipeRefresh)
        swipeRefresh?.setOnRefreshListener {
            pendingAutoLatencyTest = true
            loadNodeList(forceRefresh = true)
        }

        nodeAdapter = NodeAdapter(
            { node ->
                // 如果已连接，先断开再连接新节点
                if (viewModel.isConnected.value == true) {
                    val currentNode = viewModel.selectedNode.value
                    // Picking a different node while connected disconnects, selects and reconnects
                    // to it; picking the current node only re-selects it and keeps the connection.
                    if (currentNode?.id != node.id) {
                        viewModel.disconnect()
                        viewModel.selectNode(node)
                        viewModel.connect(repository, node)
                    } else {
                        // 同一节点，直接选中
                        viewModel.selectNode(node)
                    }
                } else {
                    // 未连接，正常选择
                    viewModel.selectNode(node)
                }
                Toast.makeText(requireContext(), "已选择: ${node.name}", Toast.LENGTH_SHORT).show()
            },
            { node ->
                testSingleNode(node)
            },
            favoriteNodesRepository
        )

        view?.findViewById<RecyclerView>(R.id.nodeRecyclerView)?.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = nodeAdapter
        }

        view?.findViewById<MaterialButton>(R.id.testAllButton)?.setOnClickListener {
            testAllNodes()
        }

        // 刷新按钮强制重新加载节点列表
        view?.findViewById<MaterialButton>(R.id.refreshNodeButton)?.setOnClickListener {
            pendingAutoLatencyTest = true
            swipeRefresh?.isRefreshing = true
            loadNodeList(forceRefresh = true)
        }
    }

    private fun setupObservers() {
        viewModel.nodes.observe(viewLifecycleOwner) { nodes ->
            displayNodes(nodes)
            if (pendingAutoLatencyTest) {
                // The flag is cleared before testing, so one refresh triggers exactly one full
                // test.
                pendingAutoLatencyTest = false
                testAllNodes()
            }
            // Any emission ends the spinner, including one started by the refresh button.
            swipeRefresh?.isRefreshing = false
        }

        viewModel.errorMessage.observe(viewLifecycleOwner) { message ->
            message?.let {
                Toast.makeText(requireContext(), it, Toast.LENGTH_LONG).show()
                // The message is cleared after showing it; null values are skipped by let.
                viewModel.clearErrorMessage()
            }
        }
    }

    private fun loadNodeList(forceRefresh: Boolean) {
        // ViewModel 已有数据且未要求强制刷新时跳过
        if (!forceRefresh && !viewModel.nodes.value.isNullOrEmpty()) return
        viewModel.loadNodeList(repository)
    }

    private fun displayNodes(nodes: List<Node>) {
        // Favorites are read on the IO dispatcher, and the finished items are posted back to the
        // main thread before reaching the adapter.
        CoroutineScope(Dispatchers.IO).launch {
            val favoriteNodes = favoriteNodesRepository.getFavoriteNodes()

            val items = mutableListOf<NodeItem>()

            // Membership is by node id, and a header is added only when its group has nodes. With
            // no favorites, only the "全部节点" section appears.
            val favorites = nodes.filter { favoriteNodes.contains(it.id) }.sortByLatency()
            if (favorites.isNotEmpty()) {
                items.add(NodeItem.Header("★ 收藏"))
                items.addAll(favorites.map { NodeItem.NodeData(it) })
            }

            val otherNodes = nodes.filter { !favoriteNodes.contains(it.id) }.sortByLatency()
            if (otherNodes.isNotEmpty()) {
                items.add(NodeItem.Header("全部节点"))
                items.addAll(otherNodes.map { NodeItem.NodeData(it) })
            }

            // The fragment may have left its activity by now; then there is no list to update.
            activity?.runOnUiThread {
                // Lists built for earlier emissions can finish later; only the current one is shown.
                if (nodes == viewModel.nodes.value) nodeAdapter.submitList(items)
            }
        }
    }

    private fun testAllNodes() {
        // 使用 ViewModel 的共享测速方法
        if (!isAdded) return

        // The callback gets the number of nodes tested. It checks context and isAdded again
        // because it can run after the fragment has detached.
        viewModel.runOneClickLatencyTest(repository) { testedCount ->
            val ctx = context ?: return@runOneClickLatencyTest
            if (isAdded) {
                if (testedCount > 0) {
                    Toast.makeText(ctx, "节点测试完成", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(ctx, "没有可测试的节点", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun testSingleNode(node: Node) {
        CoroutineScope(Dispatchers.IO).launch {
            if (!isAdded) return@launch
            // The latency test runs on the IO dispatcher; the ViewModel update and the saved value
            // are then applied on the main thread.
            val latency = NodeLatencyTester.testNodeLatency(node)

            activity?.runOnUiThread {
                viewModel.updateNodeLatency(node.id, latency)
                repository.saveNodeLatency(node.id, latency)
            }
        }
    }

    /**
     * Nodes with positive latency come first in ascending order, and the rest follow ordered by
     * name. For example, latencies 120, 0, 45 and -1 sort as 45, 120, then the 0 and -1 nodes by
     * name.
     */
    private fun List<Node>.sortByLatency(): List<Node> {
        return sortedWith(
            compareBy<Node> { if (it.latency > 0) 0 else 1 }
                .thenBy { if (it.latency > 0) it.latency else Int.MAX_VALUE }
                .thenBy { it.name }
        )
    }

    // 供外部调用刷新节点列表
    fun refreshNodes() {
        // Uses the non-forced path, so nothing reloads when the ViewModel already holds nodes.
        loadNodeList(forceRefresh = false)
    }
}
