/*
 * Sets the login layout and adds a LoginFragment to its container only on first creation, so a
 * configuration change does not stack a second fragment.
 */
package com.rentevel.client.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.rentevel.client.R

/**
 * 登录页，承载 LoginFragment
 */
class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // On recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.loginFragmentContainer, LoginFragment())
                .commit()
        }
    }
}
