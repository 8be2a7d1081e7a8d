/*
 * A login screen that checks the typed email and password, then passes them with a repository to a
 * view model shared with the host activity. The view model answers through three observed values:
 * loading state drives the login button, success opens the main activity with a boolean extra set
 * and finishes the current one, and errors appear once as toasts. setupUI must run before
 * setupObservers, because the loading observer writes to the button that setupUI finds.
 */
package com.rentevel.client.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.rentevel.client.R
import com.rentevel.client.data.AppRepository
import com.rentevel.client.viewmodel.LoginViewModel

class LoginFragment : Fragment() {

    private lateinit var viewModel: LoginViewModel
    private lateinit var repository: AppRepository

    private var emailEditText: TextInputEditText? = null
    private var passwordEditText: TextInputEditText? = null
    private var loginButton: MaterialButton? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the activity rather than the fragment, so login state outlives a recreated
        // fragment view.
        viewModel = ViewModelProvider(requireActivity()).get(LoginViewModel::class.java)
        // The application context keeps the repository from holding a reference to the activity.
        repository = AppRepository(requireContext().applicationContext)

        setupUI()
        setupObservers()
    }

    private fun setupUI() {
        emailEditText = view?.findViewById(R.id.emailEditText)
        passwordEditText = view?.findViewById(R.id.passwordEditText)
        loginButton = view?.findViewById(R.id.loginButton)

        loginButton?.setOnClickListener {
            handleLogin()
        }

        view?.findViewById<MaterialButton>(R.id.registerButton)?.setOnClickListener {
            openUrl("https://service.example/register")
        }
    }

    private fun setupObservers() {
        viewModel.isLoading.observe(viewLifecycleOwner) { isLoading ->
            loginButton?.isEnabled = !isLoading
            // Disabling the button while loading stops repeated taps from starting a second login.
            loginButton?.setText(if (isLoading) R.string.loading else R.string.login)
        }

        viewModel.loginSuccess.observe(viewLifecycleOwner) { success ->
            if (success) {
                Toast.makeText(requireContext(), R.string.login_success, Toast.LENGTH_SHORT).show()
                val main = Intent(requireContext(), MainActivity::class.java)
                main.putExtra(MainActivity.EXTRA_RUN_NODE_BOOTSTRAP_AFTER_LOGIN, true)
                startActivity(main)
                requireActivity().finish()
            }
        }

        viewModel.errorMessage.observe(viewLifecycleOwner) { error ->
            if (error != null) {
                Toast.makeText(requireContext(), error, Toast.LENGTH_LONG).show()
                // Clearing the message after the toast keeps it from showing again when the
                // observer re-attaches, since LiveData hands its last value to new observers.
                viewModel.clearErrorMessage()
            }
        }
    }

    private fun handleLogin() {
        // Only the email is trimmed, so the password is sent as typed, but a password of only
        // spaces still fails the blank check below.
        val email = emailEditText?.text?.toString()?.trim()
        val password = passwordEditText?.text?.toString()

        if (email.isNullOrBlank()) {
            Toast.makeText(requireContext(), getString(R.string.email_required), Toast.LENGTH_SHORT).show()
            return
        }

        if (password.isNullOrBlank()) {
            Toast.makeText(requireContext(), getString(R.string.password_required), Toast.LENGTH_SHORT).show()
            return
        }

        viewModel.login(repository, email, password)
    }

    private fun openUrl(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
