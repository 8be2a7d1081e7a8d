/*
 * Runs the home screen of a VPN client: a connect button, a status line and a selected-node card,
 * all driven by LiveData on a MainViewModel shared with the activity. onViewCreated sets up click
 * handlers, observers and a connectivity broadcast receiver, starts periodic node updates, then
 * asks the view model to load user info and the node list. A tap while disconnected first passes
 * through VpnService.prepare and the permission launcher before connect picks a node; a tap while
 * connected disconnects. Network broadcasts and onResume both ask the view model to refresh
 * connection state, and the receiver is unregistered in onDestroyView.
 */
package com.rentevel.client.ui

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textview.MaterialTextView
import com.rentevel.client.R
import com.rentevel.client.data.AppRepository
import com.rentevel.client.data.VpnStateStore
import com.rentevel.client.model.Node
import com.rentevel.client.receiver.NetworkChangeReceiver
import com.rentevel.client.service.NodeUpdateService
import com.rentevel.client.viewmodel.MainViewModel

class HomeFragment : Fragment() {

    private lateinit var viewModel: MainViewModel
    private lateinit var repository: AppRepository
    private lateinit var networkChangeReceiver: NetworkChangeReceiver
    /**
     * onDestroyView checks this flag, so unregistering is only tried after registerNetworkReceiver
     * has run.
     */
    private var isReceiverRegistered = false
    /**
     * Holds the type from the previous broadcast. It is null until the first one arrives, which
     * keeps the first callback from showing a "switched" toast.
     */
    private var lastNetworkType: String? = null

    /**
     * Created as a field initializer because registerForActivityResult has to be called before the
     * fragment is created.
     */
    private val vpnPermissionLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Only RESULT_OK goes on to connect. If the user declines consent, nothing happens and
            // no message is shown.
            connect()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Get ViewModel from Activity
        viewModel = ViewModelProvider(requireActivity()).get(MainViewModel::class.java)
        // A new repository is built each time the view is created and is passed into every view
        // model load and connect call.
        repository = AppRepository(requireContext())

        // setupUI and setupObservers both read viewModel, so they have to run after the assignment
        // above.
        setupUI()
        setupObservers()
        registerNetworkReceiver()

        // 启动定期节点更新
        NodeUpdateService.startPeriodicUpdate(requireContext())

        // Load initial data
        viewModel.loadUserInfo(repository)
        viewModel.loadNodeList(repository)
    }

    private fun setupUI() {
        val connectButton = view?.findViewById<View>(R.id.connectButton)
        val nodeCard = view?.findViewById<View>(R.id.nodeCard)

        // 根据当前连接状态初始化状态文本
        updateStatusText(viewModel.isConnected.value == true)

        // Comparing with == true treats a null LiveData value as disconnected, so the first tap
        // requests permission.
        connectButton?.setOnClickListener {
            if (viewModel.isConnected.value == true) {
                disconnect()
            } else {
                requestVpnPermission()
            }
        }

        nodeCard?.setOnClickListener {
            val nodeListSheet = NodeListBottomSheetFragment()
            nodeListSheet.show(parentFragmentManager, NodeListBottomSheetFragment.TAG)
        }
    }

    private fun setupObservers() {
        // The node card is refreshed here too because, with no selection, what it shows depends on
        // the connection state.
        viewModel.isConnected.observe(viewLifecycleOwner) { isConnected ->
            updateConnectButton(isConnected)
            updateStatusText(isConnected)
            updateNodeCard(viewModel.selectedNode.value)
        }

        viewModel.selectedNode.observe(viewLifecycleOwner) { node ->
            updateNodeCard(node)
        }

        viewModel.user.observe(viewLifecycleOwner) { user ->
            if (user != null && user.isExpired()) {
                showSubscriptionExpired()
            }
        }

        // Clearing after the toast stops the same message from appearing again when LiveData
        // delivers its latest value to a new observer, for example after the view is recreated.
        viewModel.errorMessage.observe(viewLifecycleOwner) { error ->
            error?.let {
                Toast.makeText(requireContext(), it, Toast.LENGTH_LONG).show()
                viewModel.clearErrorMessage()
            }
        }
    }

    /**
     * The card follows this order: the selected node's name, then the stored VPN node name if
     * connected and not blank, then node_unselected. For example, if the VPN is connected with no
     * selection and the stored name is blank, the card shows node_unselected in text_primary.
     */
    private fun updateNodeCard(node: Node?) {
        val nodeText = view?.findViewById<TextView>(R.id.nodeText)

        if (node != null) {
            // 显示选中的节点名称
            nodeText?.text = node.name
            nodeText?.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
        } else {
            // 未选中节点：如果已连接，尝试显示已存储的节点名称
            if (viewModel.isConnected.value == true) {
                val storedNodeName = VpnStateStore.getNodeName(requireContext())
                if (!storedNodeName.isNullOrBlank()) {
                    nodeText?.text = storedNodeName
                    nodeText?.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
                } else {
                    nodeText?.text = getString(R.string.node_unselected)
                    nodeText?.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary))
                }
            } else {
                // 未连接且无选中节点，显示"未选择"
                nodeText?.text = getString(R.string.node_unselected)
                nodeText?.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary))
            }
        }
    }

    /**
     * Both branches keep the rings visible. Only the label, icon, card color and ring drawables
     * change.
     */
    private fun updateConnectButton(isConnected: Boolean) {
        val connectText = view?.findViewById<TextView>(R.id.connectText)
        val connectIcon = view?.findViewById<ImageView>(R.id.connectIcon)
        val outerRing = view?.findViewById<View>(R.id.connectOuterRing)
        val innerRing = view?.findViewById<View>(R.id.connectInnerRing)
        val connectButton = view?.findViewById<MaterialCardView>(R.id.connectButton)

        if (isConnected) {
            // Connected state: pause icon (暂停 - 表示"单击以断开")
            connectText?.text = getString(R.string.disconnect)
            connectIcon?.setImageResource(R.drawable.ic_pause)
            connectButton?.setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.success))
            outerRing?.setBackgroundResource(R.drawable.bg_connect_ring_outer)
            innerRing?.setBackgroundResource(R.drawable.bg_connect_ring_inner)
            outerRing?.visibility = View.VISIBLE
            innerRing?.visibility = View.VISIBLE
        } else {
            // Disconnected state: play icon (播放 - 表示"单击以连接")
            connectText?.text = getString(R.string.tap_to_connect)
            connectIcon?.setImageResource(R.drawable.ic_play)
            connectButton?.setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.primary))
            outerRing?.setBackgroundResource(R.drawable.bg_connect_ring_outer_disconnected)
            innerRing?.setBackgroundResource(R.drawable.bg_connect_ring_inner_disconnected)
            outerRing?.visibility = View.VISIBLE
            innerRing?.visibility = View.VISIBLE
        }
    }

    private fun updateStatusText(isConnected: Boolean) {
        val statusText = view?.findViewById<MaterialTextView>(R.id.statusText)
        val statusTextValue = if (isConnected) {
            getString(R.string.connected)
        } else {
            getString(R.string.disconnected)
        }
        // status_format wraps the connected or disconnected word, so both states share one
        // template.
        statusText?.text = getString(R.string.status_format, statusTextValue)
    }

    private fun requestVpnPermission() {
        // prepare returns null when the app already holds VPN consent, so connect runs at once.
        // Otherwise the system consent intent is launched and connect waits for RESULT_OK.
        val intent = VpnService.prepare(requireContext())
        if (intent != null) {
            vpnPermissionLauncher.launch(intent)
        } else {
            connect()
        }
    }

    private fun connect() {
        // 如果未选择节点，使用最佳节点
        val nodeToUse = viewModel.selectedNode.value ?: viewModel.getBestNode()

        // nodeToUse is null only when nothing is selected and getBestNode finds no node. In that
        // case a toast is shown instead of connecting.
        if (nodeToUse != null) {
            viewModel.connect(repository, nodeToUse)
        } else {
            Toast.makeText(requireContext(), R.string.no_nodes_available, Toast.LENGTH_LONG).show()
        }
    }

    private fun disconnect() {
        viewModel.disconnect()
    }

    /**
     * The as? cast turns this into a no-op when the host activity is not a MainActivity or has no
     * navController.
     */
    private fun showSubscriptionExpired() {
        // Navigate to subscription expired page
        (requireActivity() as? MainActivity)?.navController?.navigate(R.id.expired)
    }

    /**
     * 注册网络变化广播接收器
     */
    private fun registerNetworkReceiver() {
        // Toasts appear only while the VPN is connected. If the network drops, a "switching" toast
        // shows. If it comes back with a type that differs from a non-null previous type (for
        // example, a previous type A and a new type B), a "switched" toast shows. A first
        // broadcast, with previous type null, shows nothing.
        networkChangeReceiver = NetworkChangeReceiver { isConnected, networkType ->
            val previousNetworkType = lastNetworkType
            // The type is stored before the checks, so it is recorded on every broadcast,
            // including ones that arrive while disconnected.
            lastNetworkType = networkType
            
            // VPN已连接时提示网络变化
            if (viewModel.isConnected.value == true) {
                if (!isConnected) {
                    // 网络断开
                    Toast.makeText(requireContext(), "网络切换中，VPN保持连接", Toast.LENGTH_SHORT).show()
                } else {
                    // 网络恢复
                    if (previousNetworkType != null && previousNetworkType != networkType) {
                        // 网络类型切换
                        Toast.makeText(requireContext(), "网络已切换，VPN保持连接", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            
            // 刷新连接状态
            viewModel.refreshConnectionState()
        }
        
        val filter = IntentFilter().apply {
            // The receiver listens only for the connectivity-change broadcast.
            addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        }
        
        // The receiver is registered on the context but tied to the view's lifetime. onDestroyView
        // undoes this registration.
        requireContext().registerReceiver(networkChangeReceiver, filter)
        isReceiverRegistered = true
    }

    override fun onResume() {
        // Returning to the foreground re-reads the connection state, because it may have changed
        // while the screen was hidden.
        super.onResume()
        // Refresh connection state when returning to foreground
        viewModel.refreshConnectionState()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // 取消注册网络变化接收器
        if (isReceiverRegistered) {
            // unregisterReceiver throws if the receiver is not registered. In that case the error
            // is printed and the flag stays true.
            try {
                requireContext().unregisterReceiver(networkChangeReceiver)
                isReceiverRegistered = false
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
