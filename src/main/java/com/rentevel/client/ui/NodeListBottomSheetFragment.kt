/*
 * Shows the node list in a bottom sheet that shares the activity's MainViewModel, so the user can
 * pick a node or measure node latency. onViewCreated builds the repositories, wires the adapter
 * and buttons, starts observing the view model's LiveData, and then asks for a load only when no
 * nodes are cached. Picking a different node while connected disconnects, selects the new node and
 * reconnects, then dismisses the sheet. The refresh button sets a flag that the next nodes
 * emission uses up to run a full latency test.
 */
package com.rentevel.client.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.rentevel.client.R
import com.rentevel.client.adapter.NodeAdapter
import com.rentevel.client.adapter.NodeItem
import com.rentevel.client.data.AppRepository
import com.rentevel.client.data.FavoriteNodesRepository
import com.rentevel.client.model.Node
import com.rentevel.client.utils.NodeLatencyTester
import com.rentevel.client.viewmodel.MainViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NodeListBottomSheetFragment : BottomSheetDialogFragment() {

    /**
     * Set in onViewCreated, so reading it earlier throws UninitializedPropertyAccessException.
     */
    internal lateinit var viewModel: MainViewModel
    private lateinit var nodeAdapter: NodeAdapter
    internal lateinit var repository: AppRepository
    private lateinit var favoriteNodesRepository: FavoriteNodesRepository

    /**
     * Set only by the refresh button and cleared by the first nodes emission that follows, so a
     * full test runs once per refresh rather than on every list update.
     */
    private var pendingAutoLatencyTest = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_node_list_bottom_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Scoped to the activity, so nodes loaded before the sheet opened are still there and the
        // selection survives dismissal.
        viewModel = ViewModelProvider(requireActivity())[MainViewModel::class.java]
        repository = AppRepository(requireContext())
        favoriteNodesRepository = FavoriteNodesRepository(requireContext())

        // setupUI must run before setupObservers, because the selectedNode observer may fire at
        // once and write nodeAdapter, which is lateinit.
        setupUI()
        setupObservers()
        loadNodeList(force = false)
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog as? BottomSheetDialog ?: return
        val sheet = dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet) ?: return

        // The sheet is half the screen height; for example, a 2000-pixel-high display gives 1000.
        val targetHeight = (resources.displayMetrics.heightPixels * 0.5f).toInt()
        sheet.layoutParams = sheet.layoutParams.apply {
            height = targetHeight
        }

        val behavior = BottomSheetBehavior.from(sheet)
        // With peekHeight equal to the sheet height and the state set to expanded, the sheet opens
        // at its full half-screen size with no partly collapsed step.
        behavior.peekHeight = targetHeight
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    private fun setupUI() {
        nodeAdapter = NodeAdapter(
            { node ->
                val currentSelectedId = viewModel.selectedNode.value?.id
                // Switching to another node while connected: reconnect through the new node
                if (viewModel.isConnected.value == true && currentSelectedId != node.id) {
                    viewModel.disconnect()
                    viewModel.selectNode(node)
                    viewModel.connect(repository, node)
                } else {
                    viewModel.selectNode(node)
                }

                Toast.makeText(
                    requireContext(),
                    "已选择: ${node.name}",
                    Toast.LENGTH_SHORT
                ).show()
                dismiss()
            },
            { node ->
                testSingleNode(node)
            },
            favoriteNodesRepository
        )

        // view is non-null here because setupUI is called from onViewCreated.
        view?.findViewById<RecyclerView>(R.id.nodeRecyclerView)?.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = nodeAdapter
        }

        view?.findViewById<MaterialButton>(R.id.testAllButton)?.setOnClickListener {
            testAllNodes()
        }

        view?.findViewById<MaterialButton>(R.id.refreshNodeButton)?.setOnClickListener {
            pendingAutoLatencyTest = true
            loadNodeList(force = true)
            Toast.makeText(requireContext(), "正在刷新节点", Toast.LENGTH_SHORT).show()
        }
    }

    private fun setupObservers() {
        viewModel.nodes.observe(viewLifecycleOwner) { nodes ->
            displayNodes(nodes)
            // On a forced refresh, the list is displayed first so the latency results have rows to
            // update.
            if (pendingAutoLatencyTest) {
                pendingAutoLatencyTest = false
                testAllNodes()
            }
        }

        viewModel.selectedNode.observe(viewLifecycleOwner) { node ->
            node?.let { nodeAdapter.selectedNodeId = it.id }
        }

        viewModel.errorMessage.observe(viewLifecycleOwner) { message ->
            if (message != null) {
                Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
                // Clearing the message stops the same toast from showing again when the observer
                // re-attaches.
                viewModel.clearErrorMessage()
            }
        }
    }

    private fun loadNodeList(force: Boolean) {
        val nodes = viewModel.nodes.value
        // A null or empty list always triggers a load; a force load reloads even when nodes are
        // already present.
        if (!force && !nodes.isNullOrEmpty()) {
            return
        }

        viewModel.loadNodeList(repository)
    }

    private fun displayNodes(nodes: List<Node>) {
        val items = nodes.map { NodeItem.NodeData(it) }
        nodeAdapter.submitList(items)
    }

    private fun testSingleNode(node: Node) {
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            val latencyMs = NodeLatencyTester.testNodeLatency(node)
            withContext(Dispatchers.Main) {
                // The test can finish after the sheet is dismissed, so the result is dropped
                // rather than touching a detached fragment.
                if (!isAdded) return@withContext
                viewModel.updateNodeLatency(node.id, latencyMs)
                repository.saveNodeLatency(node.id, latencyMs)
            }
        }
    }

    private fun testAllNodes() {
        if (!isAdded) return

        viewModel.runOneClickLatencyTest(repository) { testedCount ->
            val context = context ?: return@runOneClickLatencyTest
            if (!isAdded) return@runOneClickLatencyTest
            // A count of zero means there were no nodes to test, so a different message is shown.
            if (testedCount > 0) {
                Toast.makeText(
                    context,
                    "节点测试完成",
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                Toast.makeText(context, "没有可测试的节点", Toast.LENGTH_SHORT).show()
            }
        }
    }

    companion object {
        const val TAG = "NodeListBottomSheet"
    }
}
