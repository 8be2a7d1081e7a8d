/*
 * Settings screen that binds a connection-mode radio group, a notification switch, an auto-start
 * switch and a log-level spinner to values kept in AppRepository. onViewCreated creates the
 * repository, then setupUI finds the views and attaches listeners that write each change back,
 * then loadSettings puts the stored values into the views. Turning auto-start on checks battery
 * optimization through BatteryUtils and enables the BootReceiver component; turning it off
 * disables that component. The results of the auto-start change are shown in short toasts or a
 * dialog.
 */
package com.rentevel.client.ui

import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.switchmaterial.SwitchMaterial
import com.rentevel.client.R
import com.rentevel.client.data.AppRepository
import com.rentevel.client.receiver.BootReceiver
import com.rentevel.client.utils.BatteryUtils
import kotlinx.coroutines.launch

class SettingsFragment : Fragment() {

    /**
     * Created in onViewCreated before setupUI and loadSettings run, and both of them read it, so
     * that order must hold.
     */
    private lateinit var repository: AppRepository

    /**
     * These view fields stay null if the layout lacks the id, and every later use goes through ?.
     * so that control is then skipped.
     */
    private var connectionModeGroup: RadioGroup? = null
    private var smartModeRadio: RadioButton? = null
    private var globalModeRadio: RadioButton? = null
    private var showNotificationSwitch: SwitchMaterial? = null
    private var autoStartSwitch: SwitchMaterial? = null
    private var logLevelSpinner: Spinner? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        repository = AppRepository(requireContext())

        // Listeners are attached before values are restored, so restoring a changed value fires
        // them; the auto-start one skips a value that is already stored.
        setupUI()
        loadSettings()
    }

    private fun setupUI() {
        // view is the one returned by onCreateView, already set when onViewCreated calls this, so
        // these lookups search the inflated layout.
        connectionModeGroup = view?.findViewById(R.id.connectionModeGroup)
        smartModeRadio = view?.findViewById(R.id.smartMode)
        globalModeRadio = view?.findViewById(R.id.globalMode)
        showNotificationSwitch = view?.findViewById(R.id.showNotificationSwitch)
        autoStartSwitch = view?.findViewById(R.id.autoStartSwitch)
        logLevelSpinner = view?.findViewById(R.id.logLevelSpinner)

        // 日志级别选项
        val logLevels = arrayOf("info", "warn", "error")
        // Spinner positions index into this array, and loadSettings looks levels up in its own
        // copy, so both arrays must keep the same entries in the same order; for example, a stored
        // "warn" maps to position 1.
        val logLevelAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, logLevels)
        logLevelSpinner?.adapter = logLevelAdapter

        // 设置连接模式切换
        connectionModeGroup?.setOnCheckedChangeListener { _, checkedId ->
            val mode = if (checkedId == R.id.smartMode) "smart" else "global"
            // Any checked id other than smartMode, including -1 from a cleared group, is stored as
            // "global". The drawer's global-mode switch follows the same value.
            viewLifecycleOwner.lifecycleScope.launch { repository.setGlobalMode(mode == "global") }
        }

        // 显示通知开关
        showNotificationSwitch?.setOnCheckedChangeListener { _, isChecked ->
            repository.saveShowNotification(isChecked)
        }

        // 开机自启开关
        autoStartSwitch?.setOnCheckedChangeListener { _, isChecked ->
            // Restoring the stored value in loadSettings is no change to act on.
            if (isChecked == repository.getAutoStart()) return@setOnCheckedChangeListener
            // The new value is saved before the battery check and the component change, so it
            // stays stored even if a later step fails.
            repository.saveAutoStart(isChecked)
            if (isChecked) {
                // The battery check runs first; a dialog it opens does not block, so
                // enableBootReceiver still runs right after it.
                handleAutoStartEnabled()
                enableBootReceiver()
            } else {
                disableBootReceiver()
            }
        }

        // 日志级别
        logLevelSpinner?.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) {
                val level = logLevels[position]
                repository.saveLogLevel(level)
            }
            // Nothing is saved when the selection is cleared, so the stored level stays as it was.
            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {
            }
        }
    }

    private fun loadSettings() {
        // 连接模式
        if (repository.getConnectionMode() == "smart") {
            connectionModeGroup?.check(R.id.smartMode)
        } else {
            connectionModeGroup?.check(R.id.globalMode)
        }

        // 显示通知
        showNotificationSwitch?.isChecked = repository.getShowNotification()

        // 开机自启
        autoStartSwitch?.isChecked = repository.getAutoStart()

        // 日志级别
        val logLevels = arrayOf("info", "warn", "error")
        val currentLevel = repository.getLogLevel()
        val levelIndex = logLevels.indexOf(currentLevel)
        // indexOf gives -1 for a level that is not one of the three; then no selection is set and
        // the spinner keeps its first item, "info".
        if (levelIndex >= 0) {
            logLevelSpinner?.setSelection(levelIndex)
        }
    }

    /**
     * 处理开机自启启用逻辑
     */
    private fun handleAutoStartEnabled() {
        val batteryStatus = BatteryUtils.getBatteryOptimizationStatus(requireContext())

        // Only NOT_IGNORED and IGNORED are acted on; any other status falls to the empty else
        // branch with no prompt or toast.
        when (batteryStatus) {
            BatteryUtils.BatteryOptimizationStatus.NOT_IGNORED -> {
                // 检查是否可以请求电池优化豁免
                if (BatteryUtils.canRequestBatteryOptimizationExemption(requireContext())) {
                    BatteryUtils.requestBatteryOptimizationExemption(requireContext())
                } else {
                    // 显示引导对话框，跳转到系统设置
                    showBatteryOptimizationDialog()
                }
            }
            BatteryUtils.BatteryOptimizationStatus.IGNORED -> {
                Toast.makeText(requireContext(), "已在电池优化白名单中", Toast.LENGTH_SHORT).show()
            }
            else -> {
            }
        }
    }

    /**
     * 显示电池优化引导对话框
     */
    private fun showBatteryOptimizationDialog() {
        // Cancel passes a null listener, so it only dismisses; only the positive button opens the
        // battery optimization settings.
        AlertDialog.Builder(requireContext())
            .setTitle("电池优化")
            .setMessage("为了确保应用能够正常运行,建议将应用添加到电池优化白名单")
            .setPositiveButton("去设置") { _, _ ->
                BatteryUtils.openBatteryOptimizationSettings(requireContext())
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun enableBootReceiver() {
        try {
            val receiver = ComponentName(requireContext(), BootReceiver::class.java)
            val pm = requireContext().packageManager
            // DONT_KILL_APP keeps the app's process running while the component state changes, so
            // this fragment stays alive.
            pm.setComponentEnabledSetting(
                receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP
            )
            Toast.makeText(requireContext(), "开机自启已启用", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // Any exception from building the component name or from the package manager call is
            // only reported in a toast.
            Toast.makeText(requireContext(), "启用开机自启失败", Toast.LENGTH_SHORT).show()
        }
    }

    private fun disableBootReceiver() {
        try {
            val receiver = ComponentName(requireContext(), BootReceiver::class.java)
            val pm = requireContext().packageManager
            // Same call and flags as enableBootReceiver, but with the disabled state.
            pm.setComponentEnabledSetting(
                receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
            )
            Toast.makeText(requireContext(), "开机自启已禁用", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(requireContext(), "禁用开机自启失败", Toast.LENGTH_SHORT).show()
        }
    }
}
