/*
 * Lists devices from a DeviceViewModel and lets the user revoke one after a confirmation dialog.
 * onCreate builds the repository, factory and view model, then calls setupUI, setupObservers and
 * loadDevices in that order. setupUI must come before setupObservers because the devices observer
 * uses the adapter that setupUI creates. The LiveData observers update the list, the empty text
 * and the two loading indicators, and show toasts. A successful revoke triggers a fresh load of
 * the whole list.
 */
package com.rentevel.client.ui

import android.os.Bundle
import android.widget.ProgressBar
import android.widget.Toast
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.rentevel.client.R
import com.rentevel.client.adapter.DeviceAdapter
import com.rentevel.client.data.AppRepository
import com.rentevel.client.model.Device
import com.rentevel.client.viewmodel.DeviceViewModel
import com.rentevel.client.viewmodel.ViewModelFactory

class DeviceActivity : AppCompatActivity() {
    
    private lateinit var viewModel: DeviceViewModel
    private lateinit var repository: AppRepository
    private lateinit var deviceAdapter: DeviceAdapter
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device)
        
        repository = AppRepository(this)
        val factory = ViewModelFactory(repository)
        viewModel = ViewModelProvider(this, factory)[DeviceViewModel::class.java]
        
        setupUI()
        setupObservers()
        loadDevices()
    }
    
    private fun setupUI() {
        // 设置 Toolbar
        val toolbar = findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        
        // 保存原始高度
        val typedArray = theme.obtainStyledAttributes(intArrayOf(android.R.attr.actionBarSize))
        // Falls back to the toolbar's current layout height if the theme has no actionBarSize;
        // read once so every inset pass starts from the same base.
        val originalActionBarSize = typedArray.getDimensionPixelSize(0, toolbar.layoutParams.height)
        typedArray.recycle()
        
        // 保存原始padding
        val originalPaddingLeft = toolbar.paddingLeft
        val originalPaddingRight = toolbar.paddingRight
        val originalPaddingBottom = toolbar.paddingBottom
        
        // 处理系统 UI insets
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(toolbar) { view, insets ->
            val systemBars = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.statusBars())
            view.updateLayoutParams {
                // For example, a 168px action bar with a 72px status bar gives a 240px toolbar,
                // with the extra 72px used as top padding.
                height = originalActionBarSize + systemBars.top
            }
            view.setPadding(
                originalPaddingLeft,
                systemBars.top,
                originalPaddingRight,
                originalPaddingBottom
            )
            // Insets are returned unconsumed so other views still receive them.
            insets
        }
        // Asks for a fresh inset pass so the listener runs even if insets were already dispatched.
        androidx.core.view.ViewCompat.requestApplyInsets(toolbar)
        
        deviceAdapter = DeviceAdapter { device ->
            showRevokeDeviceDialog(device)
        }
        
        findViewById<RecyclerView>(R.id.deviceRecyclerView).apply {
            layoutManager = LinearLayoutManager(this@DeviceActivity)
            adapter = deviceAdapter
        }
        
        // A pull-to-refresh runs the same load; its spinner is stopped by the isLoading observer.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            loadDevices()
        }
    }
    
    private fun setupObservers() {
        viewModel.devices.observe(this) { devices ->
            deviceAdapter.submitList(devices)
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            
            if (devices.isEmpty()) {
                findViewById<android.widget.TextView>(R.id.emptyText).visibility = View.VISIBLE
            } else {
                findViewById<android.widget.TextView>(R.id.emptyText).visibility = View.GONE
            }
        }
        
        viewModel.errorMessage.observe(this) { error ->
            if (error != null) {
                // Only non-null messages are shown, and each is cleared through the view model
                // right after its toast.
                Toast.makeText(this, error, Toast.LENGTH_LONG).show()
                viewModel.clearErrorMessage()
            }
        }
        
        viewModel.isLoading.observe(this) { loading ->
            val swipeRefresh = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            val progressBar = findViewById<ProgressBar>(R.id.progressBar)
            
            if (loading) {
                // While the pull-to-refresh spinner is showing, the central progress bar stays
                // hidden so that only one indicator is visible.
                if (!swipeRefresh.isRefreshing) {
                    progressBar.visibility = View.VISIBLE
                }
            } else {
                progressBar.visibility = View.GONE
                // Stops the swipe spinner whichever way the load was started.
                swipeRefresh.isRefreshing = false
            }
        }
        
        viewModel.revokeSuccess.observe(this) { success ->
            if (success != null) {
                Toast.makeText(this, success, Toast.LENGTH_SHORT).show()
                // The list is fetched again rather than removing the revoked item locally.
                loadDevices() // 重新加载列表
                viewModel.clearRevokeSuccess()
            }
        }
    }
    
    private fun loadDevices() {
        viewModel.loadDevices()
    }
    
    private fun showRevokeDeviceDialog(device: Device) {
        AlertDialog.Builder(this)
            .setTitle("注销设备")
            .setMessage("确定要注销设备 \"${device.device_name}\" 吗？")
            .setPositiveButton("注销") { _, _ ->
                viewModel.revokeDevice(device.device_id)
            }
            .setNegativeButton("取消", null)
            .show()
    }
    
    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow behaves the same as the back button.
        onBackPressed()
        return true
    }
}
