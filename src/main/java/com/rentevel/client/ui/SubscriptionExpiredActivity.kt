/*
 * Shows a subscription-expired screen. Its renew button sends a fixed web address in an
 * ACTION_VIEW intent, and its back button closes the screen.
 */
package com.rentevel.client.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.rentevel.client.R

class SubscriptionExpiredActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription_expired)

        setupUI()
    }

    private fun setupUI() {
        findViewById<MaterialButton>(R.id.renewButton).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://renewal.example"))
            startActivity(intent)
        }

        findViewById<MaterialButton>(R.id.backButton).setOnClickListener {
            // finish closes only this activity and returns to whatever activity is below it in the
            // back stack.
            finish()
        }
    }
}
