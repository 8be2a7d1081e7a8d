/*
 * Runs the settings screen, where each control is tied to a value in AppRepository and every user
 * change is saved at once. onCreate creates the repository, setupUI finds the views and attaches
 * their listeners, and loadSettings then copies the stored values into the controls. Because the
 * listeners are already attached while values are restored, restoring can fire them, so the
 * auto-start listener ignores a value equal to the stored one. Turning auto-start on or off also
 * enables or disables the BootReceiver component, and turning it on can lead the user through
 * battery-optimization exemption. Log export runs on an IO coroutine and returns to the UI thread
 * to share the file.
 */
package com.rentevel.client.ui

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import com.rentevel.client.R
import com.rentevel.client.data.AppRepository
import com.rentevel.client.utils.BatteryUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 设置界面
 */
class SettingsActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before setupUI and loadSettings, because every listener and every
     * restore step reads or writes settings through it.
     */
    private lateinit var repository: AppRepository

    // UI 组件
    private lateinit var connectionModeGroup: RadioGroup
    private lateinit var smartModeRadio: RadioButton
    private lateinit var globalModeRadio: RadioButton
    private lateinit var showNotificationSwitch: SwitchMaterial
    private lateinit var autoStartSwitch: SwitchMaterial
    private lateinit var allowBypassSwitch: SwitchMaterial
    private lateinit var logLevelSpinner: Spinner
    private lateinit var exportLogButton: MaterialButton
    private lateinit var helpButton: MaterialButton
    private lateinit var aboutButton: MaterialButton
    private lateinit var devicesButton: MaterialButton

    // 请求码
    private val REQUEST_CODE_BATTERY_OPTIMIZATION = 1001

    /**
     * The order matters: setContentView must come before setupUI's findViewById calls, and setupUI
     * must run before loadSettings so the lateinit views exist when values are restored.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        repository = AppRepository(this)

        setupUI()
        loadSettings()
    }

    private fun setupUI() {
        // 查找 UI 组件
        connectionModeGroup = findViewById(R.id.connectionModeGroup)
        smartModeRadio = findViewById(R.id.smartMode)
        globalModeRadio = findViewById(R.id.globalMode)
        showNotificationSwitch = findViewById(R.id.showNotificationSwitch)
        autoStartSwitch = findViewById(R.id.autoStartSwitch)
        allowBypassSwitch = findViewById(R.id.allowBypassSwitch)
        logLevelSpinner = findViewById(R.id.logLevelSpinner)
        exportLogButton = findViewById(R.id.exportLogButton)
        helpButton = findViewById(R.id.helpButton)
        aboutButton = findViewById(R.id.aboutButton)
        devicesButton = findViewById(R.id.devicesButton)

        // 设置日志级别下拉框
        val logLevels = arrayOf("info", "warn", "error")
        // The adapter's order sets the position-to-level mapping, so index 0 is "info", 1 is
        // "warn" and 2 is "error"; the array in loadSettings must keep the same order.
        val logLevelAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, logLevels)
        logLevelSpinner.adapter = logLevelAdapter

        // 连接模式变化监听
        connectionModeGroup.setOnCheckedChangeListener { _, checkedId ->
            val mode = if (checkedId == R.id.smartMode) "smart" else "global"
            // Any checked id other than smartMode is saved as "global", including -1 when the
            // group is cleared. The drawer's global-mode switch follows the same value.
            CoroutineScope(Dispatchers.IO).launch { repository.setGlobalMode(mode == "global") }
        }

        // 显示通知开关
        showNotificationSwitch.setOnCheckedChangeListener { _, isChecked ->
            repository.saveShowNotification(isChecked)
        }

        // 开机自启开关
        autoStartSwitch.setOnCheckedChangeListener { _, isChecked ->
            // Restoring the stored value in loadSettings is no change to act on.
            if (isChecked == repository.getAutoStart()) return@setOnCheckedChangeListener
            // The choice is saved before the boot receiver is changed, so the stored flag follows
            // the switch even if changing the component fails and only a toast reports it.
            repository.saveAutoStart(isChecked)
            // 处理开机自启逻辑
            if (isChecked) {
                // The battery check runs before the receiver is enabled, so its dialog or system
                // screen can appear while the "enabled" toast is showing.
                handleAutoStartEnabled()
                enableBootReceiver()
            } else {
                disableBootReceiver()
            }
        }

        // 允许绕过开关
        allowBypassSwitch.setOnCheckedChangeListener { _, isChecked ->
            repository.saveAllowBypass(isChecked)
        }

        // 日志级别选择
        logLevelSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: android.view.View?, position: Int, id: Long) {
                // Spinner also reports its first selection after layout, so opening the screen
                // writes the restored level, or "info" if none matched, back once.
                repository.saveLogLevel(logLevels[position])
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // 导出日志按钮
        exportLogButton.setOnClickListener {
            exportLog()
        }

        // 帮助按钮
        helpButton.setOnClickListener {
            showHelpDialog()
        }

        // 关于按钮
        aboutButton.setOnClickListener {
            showAboutDialog()
        }

        // 设备管理按钮
        devicesButton.setOnClickListener {
            startActivity(Intent(this, DeviceActivity::class.java))
        }
    }

    private fun loadSettings() {
        // 加载连接模式
        if (repository.getConnectionMode() == "smart") {
            // No button is checked before this call, so check() fires the group listener and
            // opening the screen writes the global-mode flag once. Any stored mode other than
            // "smart", including an unknown one, selects global.
            connectionModeGroup.check(R.id.smartMode)
        } else {
            connectionModeGroup.check(R.id.globalMode)
        }

        // 加载通知设置
        showNotificationSwitch.isChecked = repository.getShowNotification()

        // 加载开机自启设置
        autoStartSwitch.isChecked = repository.getAutoStart()

        // 加载允许绕过设置
        allowBypassSwitch.isChecked = repository.getAllowBypass()

        // 加载日志级别设置
        val logLevels = arrayOf("info", "warn", "error")
        val currentLogLevel = repository.getLogLevel()
        // Example: a stored "warn" gives index 1 and selects the second item, while an unknown
        // value gives -1, so the spinner stays on its default first item.
        val logLevelIndex = logLevels.indexOf(currentLogLevel)
        if (logLevelIndex >= 0) {
            logLevelSpinner.setSelection(logLevelIndex)
        }
    }

    /**
     * 处理开机自启开启后的电池优化设置
     */
    private fun handleAutoStartEnabled() {
        // Only the two listed statuses lead to an action; any other status does nothing.
        when (BatteryUtils.getBatteryOptimizationStatus(this)) {
            BatteryUtils.BatteryOptimizationStatus.NOT_IGNORED -> {
                // 需要请求电池优化白名单
                if (BatteryUtils.canRequestBatteryOptimizationExemption(this)) {
                    // When a direct request is not available, the dialog below sends the user to
                    // the system list instead.
                    BatteryUtils.requestBatteryOptimizationExemption(this)
                } else {
                    // 无法直接请求，显示提示对话框
                    showBatteryOptimizationDialog()
                }
            }
            BatteryUtils.BatteryOptimizationStatus.IGNORED -> {
                // 已在白名单中
                Toast.makeText(this, "已在电池优化白名单中", Toast.LENGTH_SHORT).show()
            }
            else -> {
            }
        }
    }

    /**
     * Choosing cancel only closes the dialog, and auto-start stays saved as on.
     */
    private fun showBatteryOptimizationDialog() {
        AlertDialog.Builder(this)
            .setTitle("电池优化")
            .setMessage("为了确保应用能够正常运行,建议将应用添加到电池优化白名单")
            .setPositiveButton("去设置") { _, _ ->
                BatteryUtils.openBatteryOptimizationSettings(this)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun enableBootReceiver() {
        // 启用 BootReceiver
        try {
            // The component's enabled state persists across reboots and decides whether the
            // receiver gets its broadcasts. DONT_KILL_APP keeps the running process alive while
            // the state changes.
            val receiver = ComponentName(this, com.rentevel.client.receiver.BootReceiver::class.java)
            packageManager.setComponentEnabledSetting(
                receiver,
                android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                android.content.pm.PackageManager.DONT_KILL_APP
            )
            Toast.makeText(this, "开机自启已启用", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // A failure here leaves the saved auto-start flag on even though the component state
            // did not change.
            Toast.makeText(this, "启用开机自启失败", Toast.LENGTH_SHORT).show()
        }
    }

    private fun disableBootReceiver() {
        // 禁用 BootReceiver
        try {
            val receiver = ComponentName(this, com.rentevel.client.receiver.BootReceiver::class.java)
            // Disabling the component stops the receiver from being started by its broadcasts
            // until it is enabled again.
            packageManager.setComponentEnabledSetting(
                receiver,
                android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                android.content.pm.PackageManager.DONT_KILL_APP
            )
            Toast.makeText(this, "开机自启已禁用", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(this, "禁用开机自启失败", Toast.LENGTH_SHORT).show()
        }
    }

    private fun exportLog() {
        // 导出日志到文件
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The log manager is fetched and exportLogs is called on the IO dispatcher, away
                // from the main thread; toasts and startActivity are posted back with
                // runOnUiThread.
                val logManager = com.rentevel.client.utils.LogManager.getInstance(this@SettingsActivity)
                val logFile = logManager.exportLogs()

                // A null file means nothing could be exported, so the user sees a short failure
                // toast and no share sheet opens.
                if (logFile == null) {
                    runOnUiThread {
                        Toast.makeText(this@SettingsActivity, "导出日志失败", Toast.LENGTH_SHORT).show()
                    }
                    return@launch
                }

                // Taken once, so both the file share and the text-only fallback show the same
                // time, formatted as a 15-character value such as date digits, an underscore and
                // time digits.
                val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())

                runOnUiThread {
                    // The authority must match a FileProvider declared for this package, and the
                    // file must lie under its configured paths; otherwise getUriForFile throws and
                    // the text-only share below is used.
                    try {
                        // 通过 FileProvider 分享文件
                        val fileUri = FileProvider.getUriForFile(
                            this@SettingsActivity,
                            "${packageName}.fileprovider",
                            logFile
                        )

                        val intent = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_STREAM, fileUri)
                            putExtra(Intent.EXTRA_SUBJECT, "RENTEVEL 日志")
                            putExtra(Intent.EXTRA_TEXT, "导出时间: $timestamp")
                            // Without this flag the receiving app could not open the content URI,
                            // because the file is private to this app.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        startActivity(Intent.createChooser(intent, "导出日志"))
                    } catch (e: Exception) {
                        // 分享文件失败时,使用纯文本分享
                        val shareIntent = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_SUBJECT, "RENTEVEL 日志")
                            // This fallback carries only the export time and the entry count, not
                            // the log contents.
                            putExtra(Intent.EXTRA_TEXT, "导出时间: $timestamp\n日志条数: ${logManager.getLogCount()}")
                        }
                        startActivity(Intent.createChooser(shareIntent, "分享日志"))
                    }
                }
            } catch (e: Exception) {
                // Catches failures from getting the log manager or exporting; if the exception has
                // no message, the toast shows the text null.
                runOnUiThread {
                    Toast.makeText(this@SettingsActivity, "导出日志失败: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun showHelpDialog() {
        // The order of these labels must match the which indexes below, 0 to 2.
        val helpItems = arrayOf("常见问题", "使用教程", "联系客服")

        AlertDialog.Builder(this)
            .setTitle(R.string.help)
            .setItems(helpItems) { _, which ->
                when (which) {
                    0 -> openUrl("https://support.example/faq")
                    1 -> openUrl("https://support.example/tutorial")
                    2 -> openUrl("https://support.example/support")
                }
            }
            .show()
    }

    private fun showAboutDialog() {
        try {
            // Flags 0 asks for basic package info only; a lookup failure falls through to the
            // catch, which shows the dialog without a version line.
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            val versionName = packageInfo.versionName
            val versionCode = packageInfo.versionCode

            AlertDialog.Builder(this)
                .setTitle(R.string.about)
                .setMessage("版本: $versionName ($versionCode)\n${getString(R.string.copyright)}")
                .setPositiveButton("确定", null)
                .show()
        } catch (e: Exception) {
            // 无法获取版本信息时,不显示版本号
            AlertDialog.Builder(this)
                .setTitle(R.string.about)
                .setMessage(getString(R.string.copyright))
                .setPositiveButton("确定", null)
                .show()
        }
    }

    private fun openUrl(url: String) {
        // The URL is handed to whichever app can view it, usually a browser.
        val intent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url))
        startActivity(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // Other request codes are ignored here; for this one the exemption state is read again
            // rather than taken from resultCode.
            REQUEST_CODE_BATTERY_OPTIMIZATION -> {
                // 电池优化设置返回后,检查是否已授予
                if (!BatteryUtils.isIgnoringBatteryOptimizations(this)) {
                    // 未加入白名单时提示
                    Toast.makeText(this, R.string.battery_optimization, Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
