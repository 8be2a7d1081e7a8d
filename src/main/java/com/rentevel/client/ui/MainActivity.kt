/*
 * Runs the main signed-in screen: a toolbar, a drawer and a bottom bar all bound to one
 * NavController, with the drawer header and global-mode switch fed by MainViewModel LiveData.
 * onCreate builds the repository and view model, wires the views, then starts the login,
 * notification-permission and battery checks and asks the view model to load the user, the mode
 * and latency data. A main-looper Handler sends a device ping every DEVICE_PING_INTERVAL_MS while
 * the screen is resumed, and entering CONNECTED sends one at once and restarts the timer.
 * Repository work runs in separate IO coroutines that switch to Main before touching views.
 */
package com.rentevel.client.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Menu
import android.view.View
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.rentevel.client.R
import com.rentevel.client.data.AppRepository
import com.rentevel.client.service.NodeUpdateService
import com.rentevel.client.utils.BatteryUtils
import com.rentevel.client.utils.NotificationUtils
import com.rentevel.client.utils.TrafficFormatter
import com.rentevel.client.viewmodel.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in setupNavigation; onSupportNavigateUp and the invite drawer item read it, so they
     * rely on onCreate having run first.
     */
    lateinit var navController: NavController
    private lateinit var appBarConfiguration: AppBarConfiguration
    internal lateinit var viewModel: MainViewModel
    internal lateinit var repository: AppRepository
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var navigationView: NavigationView
    /**
     * Previous state seen by the connection observer, so that only the change into CONNECTED sends
     * a ping; it starts null, so a first CONNECTED emission also counts.
     */
    private var lastConnectionState: MainViewModel.ConnectionState? = null
    private val devicePingHandler = Handler(Looper.getMainLooper())
    /**
     * Each run pings and then posts itself again, so one post keeps the loop going until
     * removeCallbacks cancels it.
     */
    private val devicePingRunnable = object : Runnable {
        override fun run() {
            reportDevicePing()
            devicePingHandler.postDelayed(this, DEVICE_PING_INTERVAL_MS)
        }
    }
    
    // 电池优化引导对话框的防抖动处理
    private var batteryDialog: androidx.appcompat.app.AlertDialog? = null
    
    /**
     * Stays null until onCreateOptionsMenu inflates the menu; until then refreshNotificationBadge
     * returns at once, and the menu callback refreshes it afterwards.
     */
    private var notificationBadge: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("MainActivity", "onCreate called")
        setContentView(R.layout.activity_main_new)

        // Created before the setup calls, because setupDrawer and the checks below read it
        // straight away.
        repository = AppRepository(applicationContext)
        viewModel = ViewModelProvider(this).get(MainViewModel::class.java)
        
        // Order matters: setupNavigation assigns drawerLayout and navigationView, which
        // setupDrawer and the back handler use, so it must run before both.
        setupToolbar()
        setupNavigation()
        setupDrawer()
        setupBackPressHandler()
        setupConnectionStateObserver()
        checkLoginStatus()
        checkNotificationPermission()
        checkBatteryOptimizationOnStartup()
        viewModel.loadUserInfo(repository)
        viewModel.loadGlobalMode(repository)
        viewModel.startAutoLatencyTest(repository)
        
        // 处理登录后的引导逻辑
        runNodeBootstrapIfNeeded()
    }

    /**
     * 处理登录后的首次启动引导
     * 如果 Intent 包含 extra_run_node_bootstrap_after_login 标志，
     * 自动刷新节点列表，并触发一次一键测速
     */
    private fun runNodeBootstrapIfNeeded() {
        if (intent.getBooleanExtra(EXTRA_RUN_NODE_BOOTSTRAP_AFTER_LOGIN, false)) {
            CoroutineScope(Dispatchers.IO).launch {
                // 检查是否已登录
                val auth = repository.getAuthData()
                // A null or blank token ends the coroutine before any node loading starts.
                if (auth.isNullOrBlank()) {
                    return@launch
                }
                
                // 刷新节点列表
                withContext(Dispatchers.Main) {
                    // The view model calls and the extra removal run on Main; removing the extra
                    // keeps a later call on the same intent from repeating the bootstrap.
                    viewModel.loadNodeList(repository)
                    // 触发一键测速
                    viewModel.runOneClickLatencyTest(repository)
                    // 清除标志
                    intent.removeExtra(EXTRA_RUN_NODE_BOOTSTRAP_AFTER_LOGIN)
                }
            }
        }
    }

    override fun onDestroy() {
        // 清理对话框引用
        batteryDialog?.dismiss()
        batteryDialog = null
        // The loop is cancelled first, then one last ping is launched in its own scope, which is
        // not tied to this activity's lifecycle.
        stopDevicePingLoop()
        reportDevicePing()
        super.onDestroy()
        Log.d("MainActivity", "onDestroy called")
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        
        // 处理状态栏安全距离
        ViewCompat.setOnApplyWindowInsetsListener(toolbar) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            // Only the top padding is replaced with the status-bar height; the other sides keep
            // their layout values, and the insets are returned so other views still receive them.
            view.setPadding(view.paddingLeft, systemBars.top, view.paddingRight, view.paddingBottom)
            insets
        }
        // Asks for a fresh inset pass so the listener runs even if insets were already sent before
        // it was set.
        ViewCompat.requestApplyInsets(toolbar)
    }

    private fun setupNavigation() {
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer) as NavHostFragment
        navController = navHostFragment.navController

        drawerLayout = findViewById(R.id.drawer_layout)
        navigationView = findViewById(R.id.nav_view)
        
        // 设置 AppBarConfiguration，包括抽屉布局
        appBarConfiguration = AppBarConfiguration.Builder(R.id.nav_home)
            .setOpenableLayout(drawerLayout)
            .setFallbackOnNavigateUpListener { false }
            .build()
        
        // With nav_home as the only top-level destination, other screens show an Up arrow, and the
        // drawer set as openable makes the home icon open it.
        setupActionBarWithNavController(navController, appBarConfiguration)
        navigationView.setupWithNavController(navController)
        // The drawer and the bottom bar share one controller, so a navigation from either one
        // moves the same back stack.
        findViewById<BottomNavigationView>(R.id.bottomNavigation).setupWithNavController(navController)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        val notificationItem = menu.findItem(R.id.action_notifications)
        // The click handler is set on the custom action view itself, which opens the notification
        // list.
        val actionView = notificationItem.actionView
        notificationBadge = actionView?.findViewById(R.id.notification_badge)
        actionView?.setOnClickListener {
            startActivity(Intent(this, NotificationActivity::class.java))
        }
        refreshNotificationBadge()
        return true
    }

    override fun onResume() {
        super.onResume()
        refreshNotificationBadge()
        startDevicePingLoop()
    }

    override fun onPause() {
        super.onPause()
        stopDevicePingLoop()
    }

    private fun refreshNotificationBadge() {
        val badge = notificationBadge ?: return
        CoroutineScope(Dispatchers.IO).launch {
            var unreadCount = 0
            val result = repository.fetchNotifications()
            if (result.isSuccess) {
                val notifications = result.getOrNull().orEmpty()
                val lastReadId = repository.getLastReadNotificationId()
                // Unread means newer than the stored last-read id: ids 5, 6 and 7 with last read 5
                // give 2. A failed fetch leaves 0, which hides the badge.
                unreadCount = notifications.count { it.id > lastReadId }
            }
            withContext(Dispatchers.Main) {
                if (unreadCount <= 0) {
                    badge.visibility = View.GONE
                    badge.text = ""
                } else {
                    badge.visibility = View.VISIBLE
                    // A count of 150 shows as "99+"; 1 to 99 show as the number itself.
                    badge.text = if (unreadCount > 99) "99+" else unreadCount.toString()
                }
            }
        }
    }

    private fun startDevicePingLoop() {
        // Clearing first means repeated calls from onResume and the connection observer never
        // leave two loops; the first timed ping comes a full interval later.
        devicePingHandler.removeCallbacks(devicePingRunnable)
        devicePingHandler.postDelayed(devicePingRunnable, DEVICE_PING_INTERVAL_MS)
    }

    private fun stopDevicePingLoop() {
        devicePingHandler.removeCallbacks(devicePingRunnable)
    }

    private fun reportDevicePing() {
        CoroutineScope(Dispatchers.IO).launch {
            repository.reportDevicePing()
        }
    }

    private fun setupConnectionStateObserver() {
        viewModel.connectionState.observe(this) { state ->
            if (lastConnectionState != MainViewModel.ConnectionState.CONNECTED &&
                state == MainViewModel.ConnectionState.CONNECTED
            ) {
                // One ping goes out at once on connecting, and the loop restarts so the next one
                // is a full interval later.
                reportDevicePing()
                startDevicePingLoop()
            }
            lastConnectionState = state
        }
    }

    private fun setupDrawer() {
        // 设置抽屉头部信息
        val headerView = navigationView.getHeaderView(0)
        val accountValueText = headerView.findViewById<TextView>(R.id.accountValueText)
        val trafficRemainingValueText = headerView.findViewById<TextView>(R.id.trafficRemainingValueText)
        val expiryValueText = headerView.findViewById<TextView>(R.id.expiryValueText)

        // The saved email and placeholders show until the user LiveData emits; a null user leaves
        // them unchanged.
        val cachedEmail = repository.getSavedEmail()
        accountValueText.text = cachedEmail ?: getString(R.string.account_unknown)
        trafficRemainingValueText.text = getString(R.string.account_unknown)
        expiryValueText.text = getString(R.string.account_unknown)

        // 观察用户信息
        viewModel.user.observe(this) { user ->
            user?.let {
                val email = if (it.email.isNullOrEmpty()) getString(R.string.account_unknown) else it.email
                accountValueText.text = email

                // Total allowance and the u and d values are passed through unchanged; the
                // formatter builds the text.
                val remainingTraffic = TrafficFormatter.formatRemainingTraffic(
                    it.transfer_enable,
                    it.u,
                    it.d
                )
                trafficRemainingValueText.text = remainingTraffic

                // Values below 1,000,000,000,000 are read as seconds and scaled: 2,000,000,000
                // becomes 2,000,000,000,000 ms, while a value already in ms passes through.
                val expiresAtMillis = if (it.expired_at < 1_000_000_000_000L) {
                    it.expired_at * 1000
                } else {
                    it.expired_at
                }
                // Formatting uses the device's default locale and time zone, so the shown day can
                // differ between devices.
                val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
                val expiryDate = sdf.format(java.util.Date(expiresAtMillis))
                expiryValueText.text = expiryDate
            }
        }

        // 设置全局模式开关 - 从 ActionView 中获取 SwitchCompat
        val globalModeMenuItem = navigationView.menu.findItem(R.id.nav_global_mode)
        // The safe cast yields null if the action view is missing or is another widget, and then
        // every switch call below does nothing.
        val globalModeSwitch = globalModeMenuItem.actionView as? SwitchCompat
        
        viewModel.isGlobalMode.observe(this) { isGlobal ->
            globalModeSwitch?.isChecked = isGlobal
        }
        
        globalModeSwitch?.setOnCheckedChangeListener { _, isChecked ->
            // The observer above only shows the stored mode; that is no switch to act on.
            if (isChecked == viewModel.isGlobalMode.value) return@setOnCheckedChangeListener
            // A real user change differs from the stored value, so it is saved through the view
            // model, and a toast names the new mode.
            viewModel.setGlobalMode(repository, isChecked)
            val modeName = if (isChecked) "全局模式" else "智能模式"
            android.widget.Toast.makeText(
                this,
                "已切换至$modeName",
                android.widget.Toast.LENGTH_SHORT
            ).show()
        }
        
        // 设置导航菜单点击事件
        navigationView.setNavigationItemSelectedListener { menuItem ->
            when (menuItem.itemId) {
                // Tapping the row flips the switch, which fires the checked-change listener, so
                // the row and the switch share one save path; the drawer stays open.
                R.id.nav_global_mode -> {
                    // 切换全局模式开关
                    globalModeSwitch?.toggle()
                    true
                }
                R.id.nav_website -> {
                    // Opens the page in whatever app handles ACTION_VIEW for this URI, then closes
                    // the drawer.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example"))
                    startActivity(intent)
                    drawerLayout.closeDrawer(GravityCompat.START)
                    true
                }
                R.id.nav_buy_package -> {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/packages"))
                    startActivity(intent)
                    drawerLayout.closeDrawer(GravityCompat.START)
                    true
                }
                R.id.nav_ticket -> {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/ticket"))
                    startActivity(intent)
                    drawerLayout.closeDrawer(GravityCompat.START)
                    true
                }
                R.id.nav_invite -> {
                    try {
                        // navigate throws if the destination cannot be reached from the current
                        // graph; the catch shows a toast instead, and the drawer closes either
                        // way.
                        navController.navigate(R.id.nav_invite)
                    } catch (e: Exception) {
                        android.widget.Toast.makeText(this, "无法打开邀请页面", android.widget.Toast.LENGTH_SHORT).show()
                    }
                    drawerLayout.closeDrawer(GravityCompat.START)
                    true
                }
                R.id.nav_device -> {
                    startActivity(Intent(this, DeviceActivity::class.java))
                    drawerLayout.closeDrawer(GravityCompat.START)
                    true
                }
                R.id.nav_logout -> {
                    // 退出登录逻辑
                    CoroutineScope(Dispatchers.Main).launch {
                        // The login screen opens and this activity finishes only after logout
                        // returns inside this Main coroutine.
                        repository.logout()
                        // 跳转到登录页
                        startActivity(Intent(this@MainActivity, LoginActivity::class.java))
                        finish()
                    }
                    true
                }
                else -> {
                    // Returning false leaves unknown items unselected.
                    false
                }
            }
        }
    }

    private fun checkLoginStatus() {
        Log.d("MainActivity", "Checking login status")
        CoroutineScope(Dispatchers.IO).launch {
            val authData = repository.getAuthData()
            Log.d("MainActivity", "Auth data present: ${authData != null}")
            // Only null redirects here, while a blank token goes on to start the periodic update.
            if (authData == null) {
                withContext(Dispatchers.Main) {
                    Log.d("MainActivity", "Auth data missing, redirecting to Login")
                    startActivity(Intent(this@MainActivity, LoginActivity::class.java))
                    finish()
                }
            } else {
                // 启动服务
                Log.d("MainActivity", "Auth data found, starting service")
                // Called from the IO coroutine, with this activity as the context.
                NodeUpdateService.startPeriodicUpdate(this@MainActivity)
            }
        }
    }


    private fun checkNotificationPermission() {
        // Android 13+ (API 33) 需要显式请求通知权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Only API 33 and later ask at runtime; older versions skip the whole block.
            if (!NotificationUtils.hasNotificationPermission(this)) {
                // The rationale flag is true after an earlier denial, so a dialog explains first.
                // The launcher's callback is empty, so the result is not acted on.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                    // 用户之前拒绝过，显示说明对话框
                    androidx.appcompat.app.AlertDialog.Builder(this)
                        .setTitle("需要通知权限")
                        .setMessage("应用需要通知权限来显示VPN连接状态")
                        .setPositiveButton("授予") { _, _ ->
                            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        }
                        .setNegativeButton("取消", null)
                        .show()
                } else {
                    // 直接请求权限
                    notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        }
    }

    /**
     * 启动时检查电池优化状态并引导用户开启
     * 如果未开启后台无限制，显示引导对话框
     */
    private fun checkBatteryOptimizationOnStartup() {
        // 如果已经开启后台无限制，直接返回
        if (BatteryUtils.isBackgroundUnrestricted(this)) {
            // Nothing is shown once the app already runs unrestricted in the background.
            return
        }

        // 防抖动：如果对话框已在显示或 Activity 正在销毁，不重复显示
        if (isFinishing || isDestroyed || (batteryDialog?.isShowing == true)) {
            // Skips when the activity is going away or a dialog from an earlier call is still
            // visible.
            return
        }

        // 显示引导对话框
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("电池优化")
            .setMessage("为保证稳定连接，请允许应用在后台无限制使用电池")
            .setPositiveButton("确认") { _, _ ->
                // 引导用户到应用专属电池设置页
                BatteryUtils.openAppBatterySettings(this)
            }
            .setNegativeButton("取消", null)
            .create()
            .also { dialog ->
                // 设置对话框样式（使用深色主题）
                dialog.setOnShowListener {
                    // Colors are applied in the show listener because the window, title, message
                    // and buttons are reachable only once the dialog is shown.
                    val window = dialog.window
                    window?.setBackgroundDrawable(
                        android.graphics.drawable.ColorDrawable(getColor(R.color.background_dark))
                    )
                    // 设置文字颜色
                    dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.setTextColor(
                        getColor(R.color.white)
                    )
                    dialog.findViewById<TextView>(android.R.id.message)?.setTextColor(
                        getColor(R.color.text_secondary)
                    )
                    // 设置按钮颜色
                    dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE)?.setTextColor(
                        getColor(R.color.primary)
                    )
                    dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_NEGATIVE)?.setTextColor(
                        getColor(R.color.text_secondary)
                    )
                }
                dialog.show()
                // Stored after show so that a later call sees isShowing and does not open a second
                // dialog.
                batteryDialog = dialog
            }
    }

    /**
     * Registered as a property initializer, so it exists before onCreate, because registration
     * must happen before the activity is started.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    /**
     * 设置返回处理
     * 统一处理抽屉关闭和默认返回行为
     */
    private fun setupBackPressHandler() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START)
                } else {
                    // 关闭回调，交由系统默认行为处理
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        })
    }
    
    override fun onSupportNavigateUp(): Boolean {
        // With this config, Up opens the drawer on nav_home and pops the back stack elsewhere;
        // super runs only if the controller handles neither.
        return navController.navigateUp(appBarConfiguration) || super.onSupportNavigateUp()
    }

    companion object {
        /**
         * 30 × 60 × 1000 = 1,800,000 ms, that is 30 minutes between pings.
         */
        private const val DEVICE_PING_INTERVAL_MS = 30L * 60L * 1000L
        /**
         * Public so another screen can set it on the intent that starts this activity after login.
         */
        const val EXTRA_RUN_NODE_BOOTSTRAP_AFTER_LOGIN = "extra_run_node_bootstrap_after_login"
    }
}
