package com.evlatra.ui.drama

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.evlatra.app.databinding.ActivityDramaDetailBinding
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class DramaDetailActivity : AppCompatActivity() {

    private lateinit var binding: ActivityDramaDetailBinding

    private var episodesAdapter: RecyclerView.Adapter<EpisodeVH>? = null
    private var dramaId = ""
    private var dramaTitleStr = ""
    private var dramaPosterUrl = ""
    private var isFavorite = false
    private var currentSeason = 1
    private var totalSeasons = 1
    private var pendingTargetScrollDone = false

    // ── Admin-driven settings ─────────────────────────────────
    private var downloadEnabled = true
    private var guestNoticeEnabled = true
    private var guestNoticeTitle = "\u0646\u0648\u0679\u0633"
    private var guestNoticeLoginButton = "Login"
    private var guestNoticeBackButton = "Back"
    private var guestNoticeWhatsapp = ""
    private var guestNoticeWhatsappButton = "WhatsApp"
    private var guestNoticeWhatsappMessage = "Assalam o Alaikum, mujhe Seljuk Play app mein login / premium plan ke bare mein help chahiye."
    private var premiumNoticeWhatsapp = ""

    private var lastAdminConfigRefreshAt = 0L

    private fun openMoreShareApps(title: String, text: String) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, title)
            putExtra(Intent.EXTRA_TEXT, text)
        }
        try {
            startActivity(Intent.createChooser(intent, "Share via"))
        } catch (_: Exception) {
            Toast.makeText(this, "Sharing apps could not be opened.", Toast.LENGTH_SHORT).show()
        }
    }

    private fun copyShareValue(label: String, value: String, message: String) {
        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText(label, value))
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    private fun roundedShareBackground(color: Int, radiusDp: Int): GradientDrawable {
        return GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(radiusDp).toFloat()
        }
    }

    private fun loadFavoriteState() {
        val prefs = getSharedPreferences("api_favorites", MODE_PRIVATE)
        // Favorite state is read from two stores: a per-drama boolean keyed by dramaId and the
        // "items_json" list. Either one being set marks the drama as a favorite.
        isFavorite = prefs.getBoolean(dramaId, false) || favoriteJsonContains(prefs, dramaId)
        updateFavoriteIcon()
    }

    private fun toggleFavorite() {
        if (isGuestUser()) {
            showGuestNoticeBoard()
            return
        }

        isFavorite = !isFavorite
        val prefs = getSharedPreferences("api_favorites", MODE_PRIVATE)
        prefs.edit().putBoolean(dramaId, isFavorite).apply()
        // Both stores are written on every toggle so that loadFavoriteState, which checks either
        // store, agrees with what the user just chose.
        updateFavoriteJson(prefs, isFavorite)
        updateFavoriteIcon()
        Toast.makeText(this, if (isFavorite) "Added to My List" else "Removed from My List", Toast.LENGTH_SHORT).show()
    }

    private fun favoriteJsonContains(prefs: android.content.SharedPreferences, id: String): Boolean {
        // A missing, blank or unparsable "items_json" value counts as an empty list, so the check
        // returns false instead of throwing.
        val arr = runCatching { JSONArray(prefs.getString("items_json", "[]").orEmpty().ifBlank { "[]" }) }.getOrNull() ?: return false
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i)
            if (o?.optString("dramaId") == id) return true
        }
        return false
    }

    private fun updateFavoriteJson(prefs: android.content.SharedPreferences, add: Boolean) {
        // An unreadable stored list is replaced by an empty array, so any earlier entries in it
        // are dropped on the next write.
        val old = runCatching { JSONArray(prefs.getString("items_json", "[]").orEmpty().ifBlank { "[]" }) }.getOrDefault(JSONArray())
        val next = JSONArray()
        // Every entry for this dramaId is removed before the optional re-add. This keeps at most
        // one entry per drama and moves a re-added drama to the end of the list. Non-object
        // elements are discarded.
        for (i in 0 until old.length()) {
            val o = old.optJSONObject(i) ?: continue
            if (o.optString("dramaId") != dramaId) next.put(o)
        }
        if (add) {
            next.put(JSONObject()
                .put("dramaId", dramaId)
                .put("title", dramaTitleStr.ifBlank { "Drama" })
                .put("poster", dramaPosterUrl)
                .put("savedAt", System.currentTimeMillis()))
        }
        prefs.edit().putString("items_json", next.toString()).apply()
    }

    private fun updateFavoriteIcon() {
                binding.ivFavoriteIcon.text = if (isFavorite) "\u2665" else "\u2661"
        // The filled and outline heart glyphs get different text sizes, presumably so they look
        // about the same size on screen.
        binding.ivFavoriteIcon.textSize = if (isFavorite) 20f else 26f
        binding.ivFavoriteIcon.setTextColor(if (isFavorite) 0xFFC1121F.toInt() else 0xFFAAAAAA.toInt())
    }

    private fun showSeasonBottomSheet() {
        // With one season or none there is nothing to choose, so no sheet is shown.
        if (totalSeasons <= 1) return

        val sheet = BottomSheetDialog(this)
        prepareBottomSheetDialog(sheet)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF171A21.toInt())
            setPadding(dp(20), dp(20), dp(20), dp(28))
        }

        root.addView(TextView(this).apply {
            text = "Select Season"
            setTextColor(Color.WHITE)
            textSize = 17f
            typeface = Typeface.DEFAULT_BOLD
        })

        // Seasons are numbered from 1 up to totalSeasons, inclusive.
        for (s in 1..totalSeasons) {
            val isSelected = s == currentSeason
            root.addView(TextView(this).apply {
                text = "Season $s"
                setTextColor(if (isSelected) Color.WHITE else 0xFFCCCCCC.toInt())
                textSize = 15f
                typeface = if (isSelected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                background = getDrawable(com.evlatra.app.R.drawable.bg_sheet_option)
                setPadding(dp(20), 0, dp(20), 0)
                gravity = android.view.Gravity.CENTER_VERTICAL
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)).apply {
                    bottomMargin = dp(8)
                }
                setOnClickListener {
                    sheet.dismiss()
                    // Picking the season that is already shown only closes the sheet, with no
                    // reload. A real change clears pendingTargetScrollDone first, so the scroll to
                    // the target episode runs again for the new season's list.
                    if (currentSeason != s) {
                        currentSeason = s
                        pendingTargetScrollDone = false
                        updateSeasonLabel()
                        loadEpisodesInstant(currentSeason)
                    }
                }
            })
        }

        sheet.setContentView(root)
        sheet.show()
    }

    private fun updateSeasonLabel() {
        binding.tvSeasonLabel.text = "Season $currentSeason"
    }

    private fun loadAdminSettings() {
        // The timestamp is set before the requests start. It records when a refresh was started,
        // not when it finished.
        lastAdminConfigRefreshAt = System.currentTimeMillis()
        lifecycleScope.launch {
            val app = Api.getDataObject("app_config", mapOf("id" to "app"))
            // An empty config object leaves downloadEnabled unchanged.
            if (app.length() > 0) {
                downloadEnabled = app.optBoolAny(true, "downloadEnabled", "download_enabled")
            }

            val guest = Api.getDataObject("firestore_get", mapOf("collection" to "app_config", "id" to "guest_notice"))

            if (guest.length() > 0) {
                guestNoticeEnabled = guest.optBoolAny(guestNoticeEnabled, "enabled", "guestNoticeEnabled", "guest_notice_enabled")
                // Each text setting falls back to its current value when the server sends it
                // blank. The WhatsApp number is the one exception and may be overwritten with
                // blank.
                guestNoticeTitle = guest.optStringAny("title", "guestNoticeTitle", "guest_notice_title").ifBlank { guestNoticeTitle }
                guestNoticeMessage = guest.optStringAny("message", "guestNoticeMessage", "guest_notice_message").ifBlank { guestNoticeMessage }
                guestNoticeLoginButton = guest.optStringAny("login_button_text", "loginButtonText", "guestNoticeLoginButton", "guest_notice_login_button").ifBlank { guestNoticeLoginButton }
                guestNoticeBackButton = guest.optStringAny("back_button_text", "backButtonText", "guestNoticeBackButton", "guest_notice_back_button").ifBlank { guestNoticeBackButton }
                // Several key spellings are tried, in the order given here.
                guestNoticeWhatsapp = guest.optStringAny("whatsappNumber", "whatsapp_number", "whatsapp", "whatsappLink")
                guestNoticeWhatsappButton = guest.optStringAny("whatsappButtonText", "whatsapp_button_text").ifBlank { guestNoticeWhatsappButton }
                guestNoticeWhatsappMessage = guest.optStringAny("whatsappMessage", "whatsapp_message").ifBlank { guestNoticeWhatsappMessage }
            }

            val supportWhatsapp = loadSupportWhatsappFallback()
            // The support WhatsApp value fills the guest and premium contacts only where they are
            // still blank. A value sent by the server is never replaced.
            if (guestNoticeWhatsapp.isBlank() && supportWhatsapp.isNotBlank()) guestNoticeWhatsapp = supportWhatsapp
            if (premiumNoticeWhatsapp.isBlank() && supportWhatsapp.isNotBlank()) premiumNoticeWhatsapp = supportWhatsapp

            // The adapter is fully rebound after loading, because the episode rows may depend on
            // downloadEnabled and the notice settings loaded here.
            episodesAdapter?.notifyDataSetChanged()
        }
    }

}
