/*
 * Shows the user's notifications in a list, with pull-to-refresh, a loading spinner, an
 * empty-state view and a detail dialog for each item. onCreate builds the repository and view
 * model, wires up the views, registers observers and starts the first load. From then on, the
 * observers on the notification list, the loading flag and the error message drive every UI
 * change. The repository's last-read notification id is read by both the list observer and the
 * click handler, so the adapter can tell read items from unread ones.
 */
package com.rentevel.client.ui

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.button.MaterialButton
import com.rentevel.client.R
import com.rentevel.client.adapter.NotificationAdapter
import com.rentevel.client.data.AppRepository
import com.rentevel.client.model.Notification
import com.rentevel.client.viewmodel.NotificationViewModel
import com.rentevel.client.viewmodel.ViewModelFactory

class NotificationActivity : AppCompatActivity() {

    private lateinit var viewModel: NotificationViewModel
    private lateinit var adapter: NotificationAdapter
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyLayout: View

    private lateinit var repository: AppRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification)

        // Kept as a field because the observer and the click handler read and write the last-read
        // id directly, not through the view model.
        repository = AppRepository(this)
        val factory = ViewModelFactory(repository)
        viewModel = ViewModelProvider(this, factory)[NotificationViewModel::class.java]

        // setupUI must run first, since the observers use the lateinit views and adapter it
        // assigns; touching them earlier throws UninitializedPropertyAccessException.
        setupUI()
        setupObservers()
        loadNotifications()
    }

    private fun setupUI() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "通知中心"

        // 获取标准 ActionBar 高度（取不到时使用 Toolbar 布局高度）
        val typedArray = theme.obtainStyledAttributes(intArrayOf(android.R.attr.actionBarSize))
        // For example, an actionBarSize of 56dp at density 3 gives 168px.
        val actionBarHeight = typedArray.getDimensionPixelSize(0, toolbar.layoutParams.height)
        typedArray.recycle()
        // 记录原始 padding
        val originalPaddingLeft = toolbar.paddingLeft
        val originalPaddingRight = toolbar.paddingRight
        val originalPaddingBottom = toolbar.paddingBottom

        // The padding values are captured outside the listener, so repeated inset dispatches reuse
        // the originals instead of stacking. With a 168px bar and a 72px status bar, the height
        // becomes 240 and the top padding 72.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar) { view, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars())

            // 设置 Toolbar 总高度 = 标准高度 + 状态栏高度
            val layoutParams = view.layoutParams
            layoutParams.height = actionBarHeight + insets.top
            view.layoutParams = layoutParams

            // 设置 paddingTop 为状态栏高度（让内容从状态栏下方开始）
            view.setPadding(
                originalPaddingLeft,
                insets.top,
                originalPaddingRight,
                originalPaddingBottom
            )
            // The insets are returned unconsumed, so other views still receive them.
            windowInsets
        }
        // Forces a dispatch so the listener runs even if insets were already applied before it was
        // set.
        ViewCompat.requestApplyInsets(toolbar)

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        progressBar = findViewById(R.id.progressBar)
        emptyLayout = findViewById(R.id.emptyLayout)

        adapter = NotificationAdapter { notification ->
            showNotificationDetail(notification)
        }
        val recyclerView = findViewById<RecyclerView>(R.id.notificationRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        // The refresh indicator is cleared by the isLoading observer when loading ends.
        swipeRefreshLayout.setOnRefreshListener {
            loadNotifications()
        }
    }

    private fun setupObservers() {
        viewModel.notifications.observe(this) { notifications ->
            adapter.submitList(notifications)
            emptyLayout.visibility = if (notifications.isEmpty()) View.VISIBLE else View.GONE

            // The stored id is re-read on every list emission, so items arriving after a refresh
            // are compared against the current value.
            val lastReadId = repository.getLastReadNotificationId()
            adapter.setLastReadId(lastReadId)
        }

        viewModel.isLoading.observe(this) { isLoading ->
            if (isLoading) {
                // While the swipe indicator is already spinning, the central progress bar stays
                // hidden, so two spinners never show at once.
                if (!swipeRefreshLayout.isRefreshing) {
                    progressBar.visibility = View.VISIBLE
                }
            } else {
                // Both indicators are reset, whichever one started the load.
                progressBar.visibility = View.GONE
                swipeRefreshLayout.isRefreshing = false
            }
        }

        viewModel.errorMessage.observe(this) { error ->
            error?.let {
                Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
                // Null values are skipped by the let block, so a toast only appears for a real
                // message, which is then cleared.
                viewModel.clearErrorMessage()
            }
        }
    }

    private fun showNotificationDetail(notification: Notification) {
        // 点击时更新 lastReadId（如果当前通知ID更大）
        val currentLastRead = repository.getLastReadNotificationId()
        // The id only ever grows. With 12 stored, tapping item 9 changes nothing, while tapping 15
        // stores 15 and updates the adapter right away.
        if (notification.id > currentLastRead) {
            repository.setLastReadNotificationId(notification.id)
            adapter.setLastReadId(notification.id)
        }

        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_notification_detail)
        // The dialog is 90% of the screen width, so a 1080px screen gives 972px.
        dialog.window?.setLayout(
            (resources.displayMetrics.widthPixels * 0.9).toInt(),
            android.view.WindowManager.LayoutParams.WRAP_CONTENT
        )
        // A transparent window background lets the dialog layout's own background show.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val dialogTitle = dialog.findViewById<TextView>(R.id.dialogTitle)
        val dialogDate = dialog.findViewById<TextView>(R.id.dialogDate)
        val dialogContent = dialog.findViewById<TextView>(R.id.dialogContent)
        val closeButton = dialog.findViewById<MaterialButton>(R.id.dialogCloseButton)

        dialogTitle.text = notification.title
        // A missing creation time shows as blank text.
        dialogDate.text = notification.created_at ?: ""
        dialogContent.text = notification.content

        closeButton.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    private fun loadNotifications() {
        viewModel.loadNotifications()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The toolbar's up arrow behaves the same as the back button.
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
