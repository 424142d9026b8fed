package com.evlatra.ui.profile

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.evlatra.app.R
import com.evlatra.app.network.ApiClient
import com.evlatra.app.network.SessionManager
import kotlinx.coroutines.launch

/** Reports a problem with a drama (or one of its episodes) to the backend. */
class ReportActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val dramaId = intent.getStringExtra("dramaId").orEmpty()
        val dramaTitle = intent.getStringExtra("dramaTitle").orEmpty()
        val season = intent.getIntExtra("season", 1)
        val episodeNumber = intent.getIntExtra("episodeNumber", -1)
        val pad = (16 * resources.displayMetrics.density).toInt()

        val heading = TextView(this).apply {
            text = buildString {
                append("Report a problem: ").append(dramaTitle)
                append(" · Season ").append(season)
                if (episodeNumber > 0) append(" · Episode ").append(episodeNumber)
            }
            textSize = 18f
            setTextColor(ContextCompat.getColor(this@ReportActivity, R.color.text_primary))
        }
        val message = EditText(this).apply {
            hint = "What is wrong?"
            minLines = 4
            setTextColor(ContextCompat.getColor(this@ReportActivity, R.color.text_primary))
        }
        val send = Button(this).apply { text = "Send" }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            setBackgroundColor(ContextCompat.getColor(this@ReportActivity, R.color.bg_primary))
            addView(heading)
            addView(message)
            addView(send)
        })

        send.setOnClickListener {
            val text = message.text.toString().trim()
            if (text.isBlank()) {
                Toast.makeText(this, "Please describe the problem", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            send.isEnabled = false
            val session = SessionManager(this)
            lifecycleScope.launch {
                val res = ApiClient.post(
                    "report",
                    mapOf(
                        "dramaId" to dramaId,
                        "dramaTitle" to dramaTitle,
                        "season" to season.toString(),
                        "episodeNumber" to episodeNumber.toString(),
                        "message" to text,
                        "uid" to session.uid,
                        "token" to session.token
                    )
                )
                send.isEnabled = true
                if (res.optBoolean("success", false)) {
                    Toast.makeText(this@ReportActivity, "Thank you, your report was sent", Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    Toast.makeText(this@ReportActivity, res.optString("message").ifBlank { "Report could not be sent" }, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
