/*
 * Runs the invite screen. It gets an InviteViewModel through a factory that wraps a repository on
 * the application context. It wires a list adapter, pull to refresh, a generate button and a copy
 * button to the view model, and reflects three LiveData streams in the view. The code list drives
 * both the history list and the single featured code. The loading flag gates the generate button
 * and ends the refresh spinner, and errors appear as toasts.
 */
package com.rentevel.client.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.rentevel.client.R
import com.rentevel.client.adapter.InviteCodeAdapter
import com.rentevel.client.data.AppRepository
import com.rentevel.client.databinding.FragmentInviteBinding
import com.rentevel.client.viewmodel.InviteViewModel
import com.rentevel.client.viewmodel.ViewModelFactory

/**
 * 邀请页：邀请码列表、生成与复制
 */
class InviteFragment : Fragment() {

    /**
     * Nullable because the view can be destroyed while the fragment lives on; onDestroyView clears
     * it so the old view hierarchy is not held.
     */
    private var binding: FragmentInviteBinding? = null
    private lateinit var viewModel: InviteViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return FragmentInviteBinding.inflate(inflater, container, false).also { binding = it }.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The local copy is captured by the observers below. These are bound to
        // viewLifecycleOwner, so they stop before the field is cleared.
        val binding = binding ?: return
        val factory = ViewModelFactory(AppRepository(requireContext().applicationContext))
        viewModel = ViewModelProvider(this, factory)[InviteViewModel::class.java]

        val adapter = InviteCodeAdapter { code -> copyToClipboard(code) }
        binding.recyclerInviteCodes.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerInviteCodes.adapter = adapter
        binding.swipeRefresh.setOnRefreshListener { viewModel.fetchInviteCodes() }
        binding.btnGenerate.setOnClickListener { viewModel.generateInviteCode() }
        binding.btnCopy.setOnClickListener { copyToClipboard(binding.textInviteCode.text.toString()) }

        viewModel.inviteCodes.observe(viewLifecycleOwner) { codes ->
            adapter.submitList(codes)
            // The panel lists the newest code first; it is the one shown for copying.
            val newest = codes.firstOrNull()?.code
            binding.textInviteCode.text = newest.orEmpty()
            // An empty list hides both the featured code box and the history title.
            binding.layoutInviteCode.visibility = if (newest == null) View.GONE else View.VISIBLE
            binding.textHistoryTitle.visibility = if (codes.isEmpty()) View.GONE else View.VISIBLE
        }
        viewModel.isLoading.observe(viewLifecycleOwner) { loading ->
            binding.progressBar.visibility = if (loading) View.VISIBLE else View.GONE
            binding.btnGenerate.isEnabled = !loading
            // The spinner is only cleared here, never set on, whether the load came from a swipe
            // or from the first fetch.
            if (!loading) binding.swipeRefresh.isRefreshing = false
        }
        viewModel.errorMessage.observe(viewLifecycleOwner) { error ->
            error?.let { Toast.makeText(requireContext(), it, Toast.LENGTH_SHORT).show() }
        }
        viewModel.fetchInviteCodes()
    }

    private fun copyToClipboard(code: String) {
        // A blank featured code, as when no code exists yet, copies nothing and shows no toast.
        if (code.isBlank()) return
        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.invite_code), code))
        Toast.makeText(requireContext(), R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }
}
