package com.evlatra.ui.drama

import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope
import com.evlatra.app.R
import com.evlatra.app.databinding.ActivityDramaDetailBinding
import com.evlatra.app.network.SessionManager
import java.net.URLEncoder
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DramaDetailActivity : AppCompatActivity() {

    private lateinit var binding: ActivityDramaDetailBinding

    private var currentSeason: Int = 1

    private var targetSeason: Int = -1
    private var targetEpisode: Int = -1
    private var targetEpisodeId: String = ""

    private var guestNoticeEnabled: Boolean = true
    private var guestNoticeTitle: String = "نوٹس"
    private var guestNoticeLoginButton: String = "Login"
    private var guestNoticeBackButton: String = "Back"

    private var guestNoticeWhatsapp: String = ""
    private var guestNoticeWhatsappButton: String = "WhatsApp"

    private var premiumNoticeLoaded: Boolean = false

    private var fromLatestEpisode: Boolean = false
    private var pendingTargetScrollDone: Boolean = false

    private fun scrollToTargetEpisodeIfNeeded(episodes: List<EpisodeUi>) {
        if (pendingTargetScrollDone) return
        if (targetSeason <= 0) return
        // Only scrolls when the shown season matches the target; switching back to that season
        // later can still trigger it while the flag is unset.
        if (currentSeason != targetSeason) return

        val index = findEpisodeIndex(episodes, targetEpisode, targetEpisodeId)
        if (index < 0) return

        // Set before the delayed scroll is posted so later episode-list updates cannot queue a
        // second scroll.
        pendingTargetScrollDone = true

        // Waits for the list to lay out before measuring rows; the longer wait applies when
        // arriving from the latest-episode entry.
        binding.rvEpisodes.postDelayed({
            try {
                binding.appBarLayout.setExpanded(false, true)

                val row = binding.rvEpisodes.findViewHolderForAdapterPosition(index)?.itemView
                val y = if (row != null) {
                    binding.rvEpisodes.top + row.top - dp(14)
                } else {
                    // When the row is not laid out yet, its offset is estimated from a fixed row
                    // height; index 3 gives top + 318dp.
                    binding.rvEpisodes.top + (dp(106) * index)
                }

                binding.nestedScrollView.smoothScrollTo(
                    0,
                    y.coerceAtLeast(0)
                )

                // The pulse runs after the smooth scroll has had time to settle, and the holder is
                // looked up again because it may only exist once scrolled into view.
                binding.rvEpisodes.postDelayed({
                    binding.rvEpisodes.findViewHolderForAdapterPosition(index)
                        ?.itemView
                        ?.animate()
                        ?.scaleX(1.02f)
                        ?.scaleY(1.02f)
                        ?.setDuration(120)
                        ?.withEndAction {
                            // The holder is fetched again at the end of the first animation
                            // because the row may have been recycled in between.
                            binding.rvEpisodes.findViewHolderForAdapterPosition(index)
                                ?.itemView
                                ?.animate()
                                ?.scaleX(1f)
                                ?.scaleY(1f)
                                ?.setDuration(160)
                                ?.start()
                        }
                        ?.start()
                }, 350)

            } catch (e: Exception) {
            }
        }, if (fromLatestEpisode) 420L else 250L)
    }

    private fun warmEpisodeLinksCache(episodes: List<EpisodeUi>) {
        if (episodes.isEmpty()) return
        // Guests cannot play episodes, so no links are cached for them.
        if (isGuestUser()) return

        val targetIndex = findEpisodeIndex(episodes, targetEpisode, targetEpisodeId)
        // A LinkedHashSet keeps the target episode first and drops it from the first six if it is
        // already among them.
        val warmEpisodes = LinkedHashSet<EpisodeUi>()

        if (targetIndex >= 0) {
            warmEpisodes.add(episodes[targetIndex])
        }

        episodes.take(6).forEach {
            warmEpisodes.add(it)
        }

        lifecycleScope.launch {
            // Background cache warmup for the target episode and the first few episodes.
            warmEpisodes.forEach { episode ->
                LinksCache.put(
                    episode.id,
                    EpisodeLinks(
                        streamUrl = episode.streamUrl,
                        hlsStreamUrl = episode.hlsStreamUrl,
                        downloadUrl = episode.downloadUrl
                    )
                )
            }
        }
    }

    private fun sessionManager(): SessionManager = SessionManager(this)

    private fun isGuestUser(): Boolean {
        val sessionManager = sessionManager()
        // A user who is not logged in counts as a guest even when the guest flag is false.
        return sessionManager.isGuest() || !sessionManager.isLoggedIn()
    }

    private fun getSessionToken(): String = sessionManager().getToken().orEmpty()

    private fun getSessionPlan(): String {
        // A missing or blank plan is treated as "free".
        return sessionManager().getPlan().orEmpty().ifBlank { "free" }
    }

    private fun nooriTypeface(): Typeface? {
        // Font loading failure is swallowed so callers fall back to the default bold or regular
        // typeface.
        return runCatching {
            ResourcesCompat.getFont(this, R.font.jameel_noori_nastaleeq)
        }.getOrNull()
    }

    private fun makePopupAction(
        text: String,
        bg: Int,
        fg: Int = 0xFFFFFFFF.toInt(),
        onClick: () -> Unit
    ): TextView {
        return TextView(this).apply {
            this.text = text
            gravity = Gravity.CENTER
            setTextColor(fg)
            textSize = 14f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(dp(12), dp(12), dp(12), dp(12))
            background = GradientDrawable().apply {
                cornerRadius = dp(10).toFloat()
                setColor(bg)
            }
            isClickable = true
            isFocusable = true
            setOnClickListener { onClick() }
        }
    }

    private fun showGuestNoticeBoard() {
        // With the notice board disabled, a short toast replaces the dialog.
        if (!guestNoticeEnabled) {
            Toast.makeText(this, "Please login to watch videos.", Toast.LENGTH_SHORT).show()
            return
        }

        val noticeTypeface = nooriTypeface()

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(22), dp(24), dp(18))
            background = GradientDrawable().apply {
                cornerRadius = dp(6).toFloat()
                setColor(0xFFFFFFFF.toInt())
            }
        }

        root.addView(TextView(this).apply {
            text = guestNoticeTitle
            setTextColor(0xFFC1121F.toInt())
            textSize = 28f
            gravity = Gravity.CENTER
            typeface = noticeTypeface ?: Typeface.DEFAULT_BOLD
        })

        // The message sits in a scroll view so a long notice cannot push the buttons off screen.
        val scrollView = ScrollView(this).apply {
            addView(TextView(this@DramaDetailActivity).apply {
                text = guestNoticeMessage
                setTextColor(0xFF202020.toInt())
                textSize = 21f
                gravity = Gravity.CENTER
                typeface = noticeTypeface ?: Typeface.DEFAULT
                setLineSpacing(6f, 1.18f)
                setPadding(0, dp(10), 0, dp(10))
            })
        }
        root.addView(scrollView, LinearLayout.LayoutParams(-1, -2))

        // The dialog is created before the buttons so their click handlers can dismiss it.
        val dialog = AlertDialog.Builder(this)
            .setView(root)
            .setCancelable(true)
            .create()

        val buttons = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            setPadding(0, dp(10), 0, 0)
        }

        // Buttons share the row width equally through weight 1 and zero width.
        buttons.addView(
            makePopupAction(guestNoticeBackButton, 0xFFEFEFEF.toInt(), 0xFFC1121F.toInt()) {
                dialog.dismiss()
            },
            LinearLayout.LayoutParams(0, -2, 1f).apply {
                marginEnd = dp(8)
            }
        )

        buttons.addView(
            makePopupAction(guestNoticeLoginButton, 0xFFC1121F.toInt()) {
                dialog.dismiss()
                openWatchDestination(
                    context = this,
                    screen = "auth",
                    seasonNumber = null,
                    episodeNumber = null,
                    episodeId = "",
                    showToast = false
                )
            },
            LinearLayout.LayoutParams(0, -2, 1f).apply {
                marginEnd = dp(8)
            }
        )

        // The WhatsApp button appears only when a number or link is configured.
        if (guestNoticeWhatsapp.isNotBlank()) {
            buttons.addView(
                makePopupAction(guestNoticeWhatsappButton, 0xFF25D366.toInt()) {
                    dialog.dismiss()
                    openWhatsappSupport(
                        rawNumberOrUrl = guestNoticeWhatsapp,
                        message = "Assalam o Alaikum, main Seljuk Play user hun aur premium subscription ke liye madad chahta hun."
                    )
                },
                LinearLayout.LayoutParams(0, -2, 1f)
            )
        }

        root.addView(buttons)

        dialog.show()
        // The window background is cleared after show so only the rounded white layout is visible.
        dialog.window?.setBackgroundDrawable(ColorDrawable(0x00000000))
    }

    private fun openWhatsappSupport(rawNumberOrUrl: String, message: String) {
        try {
            val cleanValue = rawNumberOrUrl.trim()

            // A full http or https value is used as given, and the message is not attached to it.
            val whatsappUrl = if (
                cleanValue.startsWith("http://") ||
                cleanValue.startsWith("https://")
            ) {
                cleanValue
            } else {
                // A plus sign, spaces and dashes are stripped, so "+92 300-1234567" becomes
                // "923001234567" for the wa.me path.
                val number = cleanValue
                    .trimStart('+')
                    .replace(" ", "")
                    .replace("-", "")

                "https://wa.me/$number?text=${URLEncoder.encode(message, "UTF-8")}"
            }

            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(whatsappUrl)
                )
            )
        } catch (e: Exception) {
            Toast.makeText(
                this,
                "WhatsApp open nahi hua.",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun showPremiumRequiredDialog() {
        // If the notice has not loaded, the dialog is shown after a 450 ms delay whether or not
        // loading has finished by then.
        if (!premiumNoticeLoaded) {
            // Notice abhi load nahi hua, thora intezar karke dialog dikhao.
            lifecycleScope.launch {
                delay(450)
                // The delayed dialog is shown on the UI thread.
                runOnUiThread {
                    renderPremiumDialog()
                }
            }
            return
        }

        renderPremiumDialog()
    }
}
