/*
 * Shows the signed-in user's email, plan, expiry date and traffic use, and offers buttons to renew
 * in a browser and to share an exported log. onViewCreated takes the MainViewModel from the
 * activity, creates a repository, wires the buttons, starts observing, and then asks the view
 * model to load the user. Each user emission rewrites every field through updateUserInfo. Error
 * messages are shown once as a toast and then cleared. Log export runs in a background coroutine
 * and returns to the main thread through the host activity.
 */
package com.rentevel.client.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.rentevel.client.R
import com.rentevel.client.data.AppRepository
import com.rentevel.client.utils.TrafficFormatter
import com.rentevel.client.viewmodel.MainViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class AccountFragment : Fragment() {

    /**
     * Taken from requireActivity(), so this is the same MainViewModel instance that other
     * fragments of this activity see.
     */
    private lateinit var viewModel: MainViewModel
    /**
     * Rebuilt on every onViewCreated and handed to the view model on each load. Because it is
     * lateinit, no helper may use it before onViewCreated assigns it.
     */
    private lateinit var repository: AppRepository

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_account, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both lateinit fields must be set here, before the three setup calls below read them.
        viewModel = ViewModelProvider(requireActivity())[MainViewModel::class.java]
        repository = AppRepository(requireContext())

        setupUI()
        setupObservers()
        loadUserInfo()
    }

    /**
     * Runs from onViewCreated, so view is non-null here; the null-safe calls only skip wiring if
     * the view is gone.
     */
    private fun setupUI() {
        // Renew button
        view?.findViewById<com.google.android.material.button.MaterialButton>(R.id.renewButton)?.setOnClickListener {
            // Open renew URL in browser
            val renewUrl = "https://provider.example/subscribe"
            openUrl(renewUrl)
        }

        // Export log button
        view?.findViewById<com.google.android.material.button.MaterialButton>(R.id.exportLogButton)?.setOnClickListener {
            exportLog()
        }
    }

    private fun setupObservers() {
        // Bound to viewLifecycleOwner, so the observer stops with the view. A null user leaves the
        // fields showing their previous values.
        viewModel.user.observe(viewLifecycleOwner) { user ->
            user?.let { updateUserInfo(it) }
        }

        viewModel.errorMessage.observe(viewLifecycleOwner) { error ->
            error?.let {
                android.widget.Toast.makeText(requireContext(), it, android.widget.Toast.LENGTH_LONG).show()
                // Clearing the message stops the LiveData from replaying it, and showing the toast
                // again, when the view is recreated.
                viewModel.clearErrorMessage()
            }
        }
    }

    private fun loadUserInfo() {
        viewModel.loadUserInfo(repository)
    }

    private fun updateUserInfo(user: com.rentevel.client.model.User) {
        view?.findViewById<com.google.android.material.textview.MaterialTextView>(R.id.emailText)?.text = user.email
        // A null plan falls back to the localized unknown string.
        view?.findViewById<com.google.android.material.textview.MaterialTextView>(R.id.planText)?.text = user.plan?.name ?: getString(R.string.unknown)
        
        // Format expiry date
        // The panel sends seconds; values this small are scaled to milliseconds as MainActivity does.
        val expiryDate = Date(if (user.expired_at < 1_000_000_000_000L) user.expired_at * 1000 else user.expired_at)
        // Formats to day precision in the device locale; for example, 1_700_000_000 seconds
        // becomes 1_700_000_000_000 ms above, while a value already at or above 1e12 is used as
        // is.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        view?.findViewById<com.google.android.material.textview.MaterialTextView>(R.id.expiryText)?.text = dateFormat.format(expiryDate)

        // Traffic information
        val usedTraffic = TrafficFormatter.formatUsedTraffic(user.u, user.d)
        val totalTraffic = TrafficFormatter.formatTotalTraffic(user.transfer_enable)
        // Used traffic is computed from upload u plus download d; total comes from
        // transfer_enable.
        view?.findViewById<com.google.android.material.textview.MaterialTextView>(R.id.trafficText)?.text = "$usedTraffic / $totalTraffic"

        // Traffic percentage and progress bar
        val percentage = TrafficFormatter.calculateTrafficPercentage(user.transfer_enable, user.u, user.d)
        val progressBar = view?.findViewById<android.widget.ProgressBar>(R.id.trafficProgressBar)
        // The same percentage drives both the bar's fill and the tint chosen next.
        progressBar?.progress = percentage
        
        // Set progress bar color based on usage
        val colorResId = TrafficFormatter.getTrafficColorResource(percentage)
        progressBar?.progressTintList = androidx.core.content.ContextCompat.getColorStateList(requireContext(), colorResId)
    }

    private fun exportLog() {
        // Exporting writes a file, so it runs on the IO dispatcher. Each UI step is posted back
        // through runOnUiThread on the activity taken now, as the fragment may be detached by then.
        val hostActivity = requireActivity()
        // This scope is independent of the fragment, so the export keeps running if the user
        // leaves this screen.
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
            try {
                val logManager = com.rentevel.client.utils.LogManager.getInstance(hostActivity)
                val logFile = logManager.exportLogs()
                
                // A null result takes the short failure toast; thrown exceptions go to the catch
                // below instead.
                if (logFile != null) {
                    val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                        .format(Date())
                    
                    val shareIntent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        
                        // Use FileProvider to share log file
                        val fileUri = androidx.core.content.FileProvider.getUriForFile(
                            hostActivity,
                            "${hostActivity.packageName}.fileprovider",
                            logFile
                        )
                        
                        putExtra(android.content.Intent.EXTRA_STREAM, fileUri)
                        putExtra(android.content.Intent.EXTRA_SUBJECT, "RENTEVEL 日志")
                        putExtra(android.content.Intent.EXTRA_TEXT, "导出时间: $timestamp\n日志条数: ${logManager.getLogCount()}")
                        // Grants the receiving app read access to the content URI without it
                        // needing storage permission.
                        addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    
                    hostActivity.runOnUiThread {
                        hostActivity.startActivity(android.content.Intent.createChooser(shareIntent, "分享日志"))
                    }
                } else {
                    hostActivity.runOnUiThread {
                        android.widget.Toast.makeText(hostActivity, "导出日志失败", android.widget.Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                // Any failure from getInstance through building the intent ends here, and its
                // message is appended to the toast.
                hostActivity.runOnUiThread {
                    android.widget.Toast.makeText(hostActivity, "导出日志失败: ${e.message}", android.widget.Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun openUrl(url: String) {
        val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url))
        // ACTION_VIEW leaves the choice of app to the system.
        startActivity(intent)
    }
}
