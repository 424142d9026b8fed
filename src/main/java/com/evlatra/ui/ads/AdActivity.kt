/*
 * Shows an optional image ad before playback, configured by the Firestore document settings/ads,
 * and then opens PlayerActivity. onCreate fetches that document and reads its fields through the
 * forgiving safe* readers. It caches whether an ad is active, along with the image URL, in shared
 * preferences. It then either runs a one-second CountDownTimer that reveals a skip control and may
 * move on by itself, or goes straight to the player. goToPlayer copies the launch extras into the
 * player intent and finishes this activity, and onDestroy cancels any running timer.
 */
package com.evlatra.ui.ads

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.google.firebase.Timestamp
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.evlatra.app.R
import com.evlatra.ui.player.PlayerActivity
import java.util.Date
import java.util.Locale

class AdActivity : AppCompatActivity() {

    private var countDownTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ad)

        val ivAd        = findViewById<ImageView>(R.id.ivAd)
        val tvSkip      = findViewById<TextView>(R.id.tvSkipAd)
        val tvTimer     = findViewById<TextView>(R.id.tvAdTimer)
        val tvAdLabel   = findViewById<TextView>(R.id.tvAdLabel)

        // The skip control stays hidden and the countdown text shows until skipAfter seconds have
        // passed.
        tvSkip.visibility    = View.GONE
        tvTimer.visibility   = View.VISIBLE

        Firebase.firestore
            .collection("settings").document("ads")
            .get()
            .addOnSuccessListener { doc ->
                val enabled      = safeBoolean(doc, "adsEnabled") ?: false
                val imageUrl     = safeString(doc, "adImageUrl")?.trim().orEmpty()
                // A missing or non-numeric value falls back to 5 seconds and the result is
                // clamped, so 500 becomes 120 and -3 becomes 0.
                val skipAfter    = (safeLong(doc, "adSkipAfterSec") ?: 5L).toInt().coerceIn(0, 120)
                // A duration of 0 turns off auto-advance, and the ad then stays until the user
                // taps skip.
                val durationSec  = (safeLong(doc, "adDurationSec") ?: 15L).toInt().coerceIn(0, 300)
                val clickUrl     = safeString(doc, "adClickUrl")
                // safeString yields an empty string rather than null for a missing field, so a
                // missing or blank label becomes "Sponsored".
                val adLabel      = safeString(doc, "adLabel")?.trim().takeIf { !it.isNullOrBlank() } ?: "Sponsored"
                // The cache is written before the finishing check, so it is updated even when the
                // user has already left.
                cacheAdConfig(enabled && imageUrl.isNotBlank(), imageUrl)
                // The user may have left while the document loaded: nothing is shown or started then.
                if (isFinishing || isDestroyed) return@addOnSuccessListener

                if (enabled && imageUrl.isNotBlank()) {
                    Glide.with(this).load(imageUrl).into(ivAd)
                    tvAdLabel.text = adLabel
                    tvAdLabel.visibility = View.VISIBLE

                    if (!clickUrl.isNullOrBlank()) {
                        ivAd.setOnClickListener {
                            try {
                                // Any exception from the launch is ignored, for example when no
                                // app can open the URL, so the ad screen stays put.
                                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl)))
                            } catch (_: Exception) {}
                        }
                    }

                    // With no skip delay, skip is offered at once instead of waiting for the first
                    // tick.
                    if (skipAfter == 0) {
                        tvSkip.visibility  = View.VISIBLE
                        tvTimer.visibility = View.GONE
                    }

                    // The first tick comes at start, before a second has passed, so it counts as 0.
                    var secs = -1
                    // The timer runs at least as long as both the skip delay and the duration, and
                    // never less than 1 second. With skipAfter 5 and duration 15 it runs 15 s;
                    // with skipAfter 10 and duration 0 it runs 10 s.
                    val visibleSecs = if (durationSec > 0) {
                        maxOf(skipAfter, durationSec, 1)
                    } else {
                        maxOf(skipAfter, 1)
                    }

                    countDownTimer = object : CountDownTimer(visibleSecs * 1000L, 1000L) {
                        override fun onTick(ms: Long) {
                            // With skipAfter 5, the first tick has secs 0 and shows "Ad • 5 sec",
                            // tick 4 shows "1 sec", and tick 5 reveals skip.
                            secs++
                            val rem = maxOf(skipAfter - secs, 0)
                            if (secs >= skipAfter) {
                                tvSkip.visibility  = View.VISIBLE
                                tvTimer.visibility = View.GONE
                            } else {
                                tvTimer.text = "Ad • $rem sec"
                            }
                            if (durationSec > 0 && secs >= durationSec) {
                                // Cancelling here stops onFinish from calling goToPlayer a second
                                // time.
                                cancel()
                                goToPlayer()
                            }
                        }

                        override fun onFinish() {
                            // This covers a timer that ends before any tick reached durationSec.
                            if (durationSec > 0) {
                                goToPlayer()
                            } else {
                                // With no duration, the ad waits for a skip tap, and skip is
                                // forced visible in case no tick reached skipAfter.
                                tvSkip.visibility = View.VISIBLE
                                tvTimer.visibility = View.GONE
                            }
                        }
                    }.start()

                    tvSkip.setOnClickListener {
                        // Cancelling first keeps later ticks or onFinish from opening the player
                        // again.
                        countDownTimer?.cancel()
                        goToPlayer()
                    }
                } else {
                    // When ads are off or there is no image, playback starts with no ad.
                    goToPlayer()
                }
            }
            .addOnFailureListener {
                // A failed fetch caches the ad as off with an empty URL.
                cacheAdConfig(false, "")
                if (isFinishing || isDestroyed) return@addOnFailureListener
                goToPlayer()
            }
    }

    private fun cacheAdConfig(enabled: Boolean, imageUrl: String) {
        getSharedPreferences("ads_config_cache", MODE_PRIVATE).edit()
            .putBoolean("adsEnabled", enabled)
            .putString("adImageUrl", imageUrl)
            .apply()
    }

    /**
     * Strings come back trimmed, numbers and booleans as text, and timestamps as epoch
     * milliseconds in text. A missing field or any other type gives "", never null.
     */
    private fun safeString(doc: com.google.firebase.firestore.DocumentSnapshot, field: String): String? {
        val value = doc.get(field)
        return when (value) {
            is String -> value.trim()
            is Number, is Boolean -> value.toString()
            is Timestamp -> value.toDate().time.toString()
            is Date -> value.time.toString()
            else -> ""
        }
    }

    /**
     * Numbers are truncated, so 7.9 becomes 7. Strings are parsed after trimming, so "abc" gives
     * null, and timestamps give epoch milliseconds.
     */
    private fun safeLong(doc: com.google.firebase.firestore.DocumentSnapshot, field: String): Long? {
        val value = doc.get(field)
        return when (value) {
            is Number -> value.toLong()
            is String -> value.trim().toLongOrNull()
            is Timestamp -> value.toDate().time
            is Date -> value.time
            else -> null
        }
    }

    /**
     * Any non-zero number after toInt counts as true, so 0.5 counts as false. Words outside both
     * lists give null, which onCreate treats as false.
     */
    private fun safeBoolean(doc: com.google.firebase.firestore.DocumentSnapshot, field: String): Boolean? {
        val value = doc.get(field)
        return when (value) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> when (value.trim().lowercase(Locale.ROOT)) {
                "true", "1", "yes", "on", "enabled", "active", "published" -> true
                "false", "0", "no", "off", "disabled", "inactive", "draft", "hidden" -> false
                else -> null
            }
            else -> null
        }
    }

    private fun goToPlayer() {
        // Each launch extra is forwarded with defaults when it is absent: index 0, season 1,
        // downloaded false and resume 0 ms. The episodes extra is added only when it is present.
        val i = Intent(this, PlayerActivity::class.java).apply {
            putExtra(EXTRA_VIDEO_URL,   intent.getStringExtra(EXTRA_VIDEO_URL))
            putExtra(EXTRA_DRAMA_TITLE, intent.getStringExtra(EXTRA_DRAMA_TITLE))
            putExtra(EXTRA_EPISODE_TITLE, intent.getStringExtra(EXTRA_EPISODE_TITLE))
            putExtra(EXTRA_START_INDEX, intent.getIntExtra(EXTRA_START_INDEX, 0))
            putExtra(EXTRA_DRAMA_ID,    intent.getStringExtra(EXTRA_DRAMA_ID))
            putExtra(EXTRA_SEASON,      intent.getIntExtra(EXTRA_SEASON, 1))
            putExtra(EXTRA_IS_DOWNLOADED, intent.getBooleanExtra(EXTRA_IS_DOWNLOADED, false))
            putExtra(EXTRA_RESUME_MS,   intent.getLongExtra(EXTRA_RESUME_MS, 0L))
            putExtra("isPremiumPlayback", intent.getBooleanExtra("isPremiumPlayback", false))
            putExtra("number", intent.getStringExtra("number"))
            putExtra("episodeNumber", intent.getStringExtra("episodeNumber"))
            val eps = intent.getSerializableExtra("episodes")
            if (eps != null) putExtra("episodes", eps)
        }
        startActivity(i)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here stops ticks from calling goToPlayer after the activity is gone.
        countDownTimer?.cancel()
    }

    /**
     * These are the extra keys read from the launching intent and passed on to PlayerActivity.
     */
    companion object {
        const val EXTRA_VIDEO_URL       = "videoUrl"
        const val EXTRA_DRAMA_TITLE     = "dramaTitle"
        const val EXTRA_EPISODE_TITLE   = "episodeTitle"
        const val EXTRA_START_INDEX     = "startIndex"
        const val EXTRA_DRAMA_ID        = "dramaId"
        const val EXTRA_SEASON          = "season"
        const val EXTRA_IS_DOWNLOADED   = "isDownloadedFile"
        const val EXTRA_RESUME_MS       = "resumePositionMs"
        const val EXTRA_EPISODES        = "episodes"
    }
}
