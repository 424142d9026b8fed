package com.evlatra.ui.auth

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.evlatra.app.R
import com.evlatra.app.network.ApiClient
import com.evlatra.app.network.SessionManager
import com.evlatra.ui.main.MainActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.launch

/**
 * Sign-in with email and password against the backend's `login`, or guest mode; either way the
 * main screen opens afresh.
 */
class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val tilEmail = findViewById<TextInputLayout>(R.id.tilEmail)
        val tilPassword = findViewById<TextInputLayout>(R.id.tilPassword)
        val etEmail = findViewById<TextInputEditText>(R.id.etEmail)
        val etPassword = findViewById<TextInputEditText>(R.id.etPassword)
        val btnLogin = findViewById<MaterialButton>(R.id.btnLogin)

        btnLogin.setOnClickListener {
            val email = etEmail.text?.toString().orEmpty().trim()
            val password = etPassword.text?.toString().orEmpty()
            tilEmail.error = if (email.isBlank()) "Enter your email" else null
            tilPassword.error = if (password.isBlank()) "Enter your password" else null
            if (email.isBlank() || password.isBlank()) return@setOnClickListener

            btnLogin.isEnabled = false
            val session = SessionManager(this)
            lifecycleScope.launch {
                val res = ApiClient.post(
                    "login",
                    mapOf(
                        "email" to email,
                        "password" to password,
                        "deviceId" to session.deviceId,
                        "deviceName" to session.deviceName
                    )
                )
                btnLogin.isEnabled = true
                val user = res.optJSONObject("data")
                if (!res.optBoolean("success", false) || user == null) {
                    Toast.makeText(this@LoginActivity, res.optString("message").ifBlank { "Login failed" }, Toast.LENGTH_LONG).show()
                    return@launch
                }
                val uid = user.optString("uid")
                session.saveUser(uid, user.optString("name"), user.optString("email", email), user.optString("token"), user.optString("plan", "free"))
                FirebaseAuth.getInstance().setApiUser(uid, user.optString("email", email), false)
                openMain(false)
            }
        }

        findViewById<MaterialButton>(R.id.btnGuestMode).setOnClickListener {
            FirebaseAuth.getInstance().signInAnonymously()
            SessionManager(this).setGuest()
            openMain(true)
        }
    }

    private fun openMain(isGuest: Boolean) {
        startActivity(
            Intent(this, MainActivity::class.java)
                .putExtra("is_guest", isGuest)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        finish()
    }
}
