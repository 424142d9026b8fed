/*
 * Shows one drama's detail screen. It reads the drama id and an optional target season or episode
 * from the intent, finds that drama in the "list_dramas" response from the nested Api object and
 * binds it, then loads the current season's episodes once a premium check has run. Several config
 * documents (share link, app flags, guest notice, premium notice, download notice) load into
 * mutable fields that start with built-in defaults, and the dialogs built in code read those
 * fields when they open. An episode tap passes guest, premium or free-episode, and link gates
 * before it opens the player (possibly through the ad screen), and the download sheet passes a
 * direct HTTPS MP4 to DownloadService.
 */
package com.evlatra.ui.drama

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.evlatra.app.data.model.DownloadNoticeConfig
import com.evlatra.app.databinding.ActivityDramaDetailBinding
import com.evlatra.ui.auth.LoginActivity
import com.evlatra.ui.profile.ReportActivity
import kotlinx.coroutines.launch
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup
import org.json.JSONArray
import org.json.JSONObject
import android.view.LayoutInflater
import com.bumptech.glide.Glide
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.widget.ScrollView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import com.evlatra.app.R
import com.evlatra.app.network.SessionManager
import java.net.URLEncoder
import kotlinx.coroutines.delay
import java.util.Locale
import android.os.Build
import com.evlatra.ui.ads.AdActivity
import com.evlatra.ui.downloads.DownloadService
import com.evlatra.ui.downloads.SeljukDownloadManager
import com.evlatra.ui.player.PlayerActivity
import java.io.File
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import com.evlatra.app.BuildConfig
import com.evlatra.app.EvlaTraApp
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.evlatra.app.network.ApiClient
import com.google.android.material.card.MaterialCardView

@Suppress("DEPRECATION")
class DramaDetailActivity : AppCompatActivity() {

    /**
     * Assigned first in onCreate. Every method that touches views assumes onCreate has already
     * run.
     */
    private lateinit var binding: ActivityDramaDetailBinding

    /**
     * Last known premium result. The lock icons, ensureEpisodeLinks, the download button and the
     * player's "isPremiumPlayback" extra all read it. checkUserPremiumFast sets it to false for
     * guests and for a blank token.
     */
    internal var currentUserPremiumCached = false
    /**
     * Null while no episode list is shown. loadAdminSettings calls notifyDataSetChanged on it so
     * rows rebind after the download switch changes.
     */
    internal var episodesAdapter: RecyclerView.Adapter<EpisodeVH>? = null
    /**
     * Zero means no check yet. A non-zero stamp opens a 120-second window in which
     * checkUserPremiumFast reuses currentUserPremiumCached.
     */
    internal var premiumCheckedAtMs = 0L

    /**
     * Comes from the "dramaId" extra, and a blank id finishes the activity in onCreate. It also
     * serves as the favorites key and goes into the report and player extras.
     */
    internal var dramaId = ""
    /**
     * Forced to at least 1 when the drama binds. The season sheet and its button only appear when
     * it is above 1.
     */
    private var totalSeasons = 1
    private var dramaPosterUrl = ""
    private var dramaTitleStr = ""
    /**
     * The episode list that openFirstAvailableEpisode picks from and openPlayer turns into the
     * player's playlist. While it is empty, the poster play button only shows a toast.
     */
    internal var allEpisodes: List<EpisodeUi> = emptyList()
    private var isFavorite = false

    /**
     * -1, -1 and blank mean no target. When a target is set, it picks the first season shown, the
     * highlighted row and the one-time scroll.
     */
    private var targetSeason = -1
    private var targetEpisode = -1
    private var targetEpisodeId = ""
    /**
     * Global download switch from the "app" config, true by default. Each row's download button
     * and showDownloadSheet check it together with the episode's own flags.
     */
    private var downloadEnabled = true
    private var shareLink = ""
    /**
     * shareApp replaces the {title} and {link} placeholders. A blank template from the server
     * falls back to this same text.
     */
    private var shareTextTemplate = "Watch {title} on Seljuk Play!\n{link}"

    /**
     * When false, showGuestNoticeBoard shows only a toast instead of the dialog. loadAdminSettings
     * can override this and the guest texts below.
     */
    private var guestNoticeEnabled = true
    private var guestNoticeTitle = "نوٹس"
    private var guestNoticeMessage = "ویڈیو دیکھنے کے لیے براہ کرم لاگ اِن کریں۔"
    private var guestNoticeLoginButton = "Login"
    private var guestNoticeBackButton = "Back"
    /**
     * Either a phone number or a full http(s) URL, because openWhatsappSupport accepts both. When
     * it is blank, the guest dialog has no WhatsApp button.
     */
    internal var guestNoticeWhatsapp = ""
    private var guestNoticeWhatsappButton = "WhatsApp"
    internal var guestNoticeWhatsappMessage =
        "Assalam o Alaikum, mujhe Seljuk Play app mein login / premium plan ke bare mein help chahiye."
    /**
     * Stays at the default instance until loadDownloadNoticeConfig replaces it.
     * showDownloadOffNotice reads it.
     */
    private var downloadNoticeConfig = DownloadNoticeConfig()

    // In-memory cache of episode links.
    internal val episodeLinkMemoryCache = mutableMapOf<String, EpisodeUi>()

    /**
     * Episodes numbered 1 to this value play without premium for logged-in users. It is forced to
     * at least 1, so episode 1 stays free.
     */
    private var freeEpisodeCount = 1

    private var premiumNoticeTitle = "پریمیم پلان ضروری ہے"
    private var premiumNoticeMessage = "یہ ویڈیو صرف Premium یوزرز کے لیے ہے۔"
    /**
     * Filled from the premium_notice config or from the support fallback. When blank, the premium
     * dialog shows only its close button.
     */
    internal var premiumNoticeWhatsapp = ""
    internal var premiumNoticeWhatsappMessage =
        "Assalam o Alaikum, mujhe Seljuk Play premium plan lena hai. Please details send kar dein."
    private var premiumNoticeWaText = "WhatsApp Karein"
    private var premiumNoticeCloseText = "بند کریں"

    /**
     * False until loadPremiumNoticeConfig finishes. While it is false, showPremiumRequiredDialog
     * waits 450 ms before it renders, and onResume clears it before reloading.
     */
    private var premiumNoticeLoaded = false

    /**
     * Makes the scroll to the target episode run at most once per season load. Picking a different
     * season clears it.
     */
    private var pendingTargetScrollDone = false

    // Time of the last admin config refresh; onResume reloads config when it is older than 10 seconds.
    private var lastAdminConfigRefreshAt = 0L

    /**
     * Taken from the intent. It only lengthens the scroll delay in scrollToTargetEpisodeIfNeeded
     * from 250 to 420 ms.
     */
    private var fromLatestEpisode = false

    /**
     * The season whose episodes are shown. The report screen and the player receive it as
     * "season".
     */
    private var currentSeason: Int = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDramaDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Missing extras give "", -1 or false, which the rest of the class reads as "no target".
        dramaId = intent.getStringExtra("dramaId") ?: ""
        targetSeason = intent.getIntExtra("targetSeason", -1)
        targetEpisode = intent.getIntExtra("targetEpisode", -1)
        targetEpisodeId = intent.getStringExtra("targetEpisodeId") ?: ""
        fromLatestEpisode = intent.getBooleanExtra("fromLatestEpisode", false)

        // The listeners are wired before the blank-id check, but when the id is blank finish()
        // runs before the screen can be used.
        binding.btnBack.setOnClickListener { finish() }
        binding.rvEpisodes.layoutManager = LinearLayoutManager(this)
        binding.btnFavorite.setOnClickListener { toggleFavorite() }
        binding.btnShare.setOnClickListener { shareApp() }
        binding.btnReportInline.setOnClickListener {
            if (isGuestUser()) {
                showGuestNoticeBoard()
            } else {
                startActivity(Intent(this, ReportActivity::class.java).apply {
                    putExtra("dramaId", dramaId)
                    putExtra("dramaTitle", dramaTitleStr)
                    putExtra("season", currentSeason)
                    // Only a positive target number is passed on; 0 or -1 both become -1.
                    putExtra("episodeNumber", targetEpisode.takeIf { it > 0 } ?: -1)
                })
            }
        }
        binding.btnSeasonSelector.setOnClickListener { showSeasonBottomSheet() }

        // A blank id stops here, before any network load starts.
        if (dramaId.isBlank()) {
            Toast.makeText(this, "Drama not found", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // Each loader starts its own coroutine in lifecycleScope and none waits for another, so
        // they can finish in any order. Dialogs opened early show the defaults.
        loadAdminSettings()
        loadDownloadNoticeConfig()
        loadPremiumNoticeConfig()
        loadShareLink()
        loadFavoriteState()
        loadDramaDetailInstant()
    }

    override fun onResume() {
        super.onResume()
        // loadAdminSettings stamps the time when it starts, so the first onResume right after
        // onCreate (well within 10 s) skips the reload. Favorites and the drama itself are never
        // reloaded here.
        if (System.currentTimeMillis() - lastAdminConfigRefreshAt > 10_000L) {
            loadAdminSettings()
            loadDownloadNoticeConfig()
            // Clearing the flag makes a premium dialog requested during this reload wait 450 ms
            // before it renders.
            premiumNoticeLoaded = false
            loadPremiumNoticeConfig()
            loadShareLink()
        }
    }

    private fun loadShareLink() {
        lifecycleScope.launch {
            val data = Api.getDataObject("app_config", mapOf("id" to "share_link"))
            // Several key spellings are read for each value. A blank link stays blank here and
            // shareApp swaps in the store URL.
            shareLink = data.optStringAny("link", "url", "shareLink", "playStoreUrl")
            shareTextTemplate = data.optStringAny("text", "message", "shareText", "shareMessage")
                .ifBlank { "Watch {title} on Seljuk Play!\n{link}" }
        }
    }

    private fun shareApp() {
        // Example: template "Watch {title}\n{link}", title "X" and link L give "Watch X\nL". A
        // template without {link} gets L added on a new line by the next check.
        val link = shareLink.ifBlank { "https://play.google.com/store" }
        val title = dramaTitleStr.ifBlank { "Seljuk Play" }
        val configuredText = shareTextTemplate
            .replace("{title}", title)
            .replace("{link}", link)
            .trim()
            .ifBlank { "Watch $title on Seljuk Play!" }
        // Adds the link when the filled template doesn't already contain it, so the shared text
        // carries the link.
        val text = if (configuredText.contains(link)) configuredText else "$configuredText\n$link"
        showShareBottomSheet(title, link, text)
    }

    private fun showShareBottomSheet(title: String, link: String, shareText: String) {
        val sheet = BottomSheetDialog(this)
        prepareBottomSheetDialog(sheet)

        // The whole sheet is built in code. The color ints and the radius and padding sizes are
        // used as given, with sizes converted by dp().
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = roundedShareBackground(-15263199, 22)
            setPadding(dp(20), dp(12), dp(20), dp(28))
        }

        // Drag handle
        root.addView(View(this).apply {
            background = roundedShareBackground(-11841188, 10)
            layoutParams = LinearLayout.LayoutParams(dp(42), dp(4)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                bottomMargin = dp(18)
            }
        })

        root.addView(TextView(this).apply {
            text = "Share $title"
            setTextColor(-1)
            textSize = 20f
            typeface = Typeface.DEFAULT_BOLD
        })

        root.addView(TextView(this).apply {
            text = "Share this drama with your friends."
            setTextColor(-6643026)
            textSize = 13f
        })

        // Tries WhatsApp and then WhatsApp Business through shareToInstalledPackage, with the
        // toast text it shows when neither can take the text.
        root.addView(createShareActionButton("WhatsApp", -14298266) {
            shareToInstalledPackage(
                listOf("com.whatsapp", "com.whatsapp.w4b"),
                title,
                shareText,
                "WhatsApp is not installed."
            )
        })
        root.addView(createShareActionButton("Copy Message", -14012359) {
            copyShareValue("Seljuk Play Share Message", shareText, "Share message copied.")
        })
        root.addView(createShareActionButton("More Apps", -2026971) {
            openMoreShareApps(title, shareText)
        })
        root.addView(createShareActionButton("CLOSE", -13354427) {
            sheet.dismiss()
        })

        sheet.setContentView(root)
        sheet.show()
    }

    private fun createShareActionButton(label: String, fillColor: Int, onClick: () -> Unit): TextView {
        return TextView(this).apply {
            text = label
            gravity = Gravity.CENTER
            setTextColor(-1)
            textSize = 13f
            typeface = Typeface.DEFAULT_BOLD
            background = roundedShareBackground(fillColor, 12)
            setOnClickListener { onClick() }
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(50)).apply {
                topMargin = dp(10)
            }
        }
    }

    // Tries each package in order and shares through the first one that can handle the intent.
    private fun shareToInstalledPackage(
        packageNames: List<String>,
        title: String,
        text: String,
        unavailableMessage: String
    ) {
        // Each package gets its own explicit SEND intent. An activity that resolves but throws on
        // start is skipped in favour of the next package.
        for (targetPackage in packageNames) {
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                setPackage(targetPackage)
                putExtra(Intent.EXTRA_SUBJECT, title)
                putExtra(Intent.EXTRA_TEXT, text)
            }
            if (intent.resolveActivity(packageManager) != null) {
                try {
                    startActivity(intent)
                    return
                } catch (_: Exception) {
                }
            }
        }
        // Reached only when no package both resolved and started.
        Toast.makeText(this, unavailableMessage, Toast.LENGTH_SHORT).show()
    }







    private fun openMoreShareApps(title: String, text: String) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, title)
            putExtra(Intent.EXTRA_TEXT, text)
        }
        try {
            // The system chooser lists every app that accepts plain text. An exception there
            // becomes a toast instead of a crash.
            startActivity(Intent.createChooser(intent, "Share via"))
        } catch (_: Exception) {
            Toast.makeText(this, "Sharing apps could not be opened.", Toast.LENGTH_SHORT).show()
        }
    }

    private fun copyShareValue(label: String, value: String, message: String) {
        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The label goes to the clip description. The copied content is the full share message.
        cm.setPrimaryClip(ClipData.newPlainText(label, value))
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    private fun roundedShareBackground(color: Int, radiusDp: Int): GradientDrawable {
        return GradientDrawable().apply {
            setColor(color)
            // The radius is given in dp and converted to pixels here.
            cornerRadius = dp(radiusDp).toFloat()
        }
    }

    /**
     * Read for any user, including guests. A drama counts as a favorite if either store has it:
     * the boolean keyed by dramaId or an entry in the "items_json" array.
     */
    private fun loadFavoriteState() {
        val prefs = getSharedPreferences("api_favorites", MODE_PRIVATE)
        isFavorite = prefs.getBoolean(dramaId, false) || favoriteJsonContains(prefs, dramaId)
        updateFavoriteIcon()
    }

    /**
     * Guests get the login notice and nothing changes. Otherwise both stores are written, so
     * loadFavoriteState stays consistent with them.
     */
    private fun toggleFavorite() {
        if (isGuestUser()) {
            showGuestNoticeBoard()
            return
        }

        isFavorite = !isFavorite
        val prefs = getSharedPreferences("api_favorites", MODE_PRIVATE)
        prefs.edit().putBoolean(dramaId, isFavorite).apply()
        updateFavoriteJson(prefs, isFavorite)
        updateFavoriteIcon()
        Toast.makeText(this, if (isFavorite) "Added to My List" else "Removed from My List", Toast.LENGTH_SHORT).show()
    }

    private fun favoriteJsonContains(prefs: android.content.SharedPreferences, id: String): Boolean {
        // Missing, blank or malformed stored JSON is read as "not a favorite" instead of failing.
        val arr = runCatching { JSONArray(prefs.getString("items_json", "[]").orEmpty().ifBlank { "[]" }) }.getOrNull() ?: return false
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i)
            if (o?.optString("dramaId") == id) return true
        }
        return false
    }

    private fun updateFavoriteJson(prefs: android.content.SharedPreferences, add: Boolean) {
        // Rebuilds the array without this drama and then appends a fresh entry when adding. The
        // drama appears at most once and moves to the end when added again. Non-object entries and
        // malformed stored JSON are dropped.
        val old = runCatching { JSONArray(prefs.getString("items_json", "[]").orEmpty().ifBlank { "[]" }) }.getOrDefault(JSONArray())
        val next = JSONArray()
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
                // Filled heart for a favorite, outline heart otherwise. Sizes and colors switch
                // together.
                binding.ivFavoriteIcon.text = if (isFavorite) "\u2665" else "\u2661"
        binding.ivFavoriteIcon.textSize = if (isFavorite) 20f else 26f
        binding.ivFavoriteIcon.setTextColor(if (isFavorite) 0xFFC1121F.toInt() else 0xFFAAAAAA.toInt())
    }

    private fun showSeasonBottomSheet() {
        // With one season there is nothing to choose, so the sheet never opens.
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

        // One row per season from 1 to totalSeasons, with the current one in bold white.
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
                    // Choosing the season already shown only closes the sheet. A new choice clears
                    // the scroll flag, so returning to the target season can scroll again.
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
        // Stamped before the coroutine starts, so the onResume throttle counts from when the load
        // begins, not when it finishes.
        lastAdminConfigRefreshAt = System.currentTimeMillis()
        lifecycleScope.launch {
            val app = Api.getDataObject("app_config", mapOf("id" to "app"))
            // An empty "app" document leaves downloadEnabled unchanged instead of resetting it.
            if (app.length() > 0) {
                downloadEnabled = app.optBoolAny(true, "downloadEnabled", "download_enabled")
            }

            val guest = Api.getDataObject("firestore_get", mapOf("collection" to "app_config", "id" to "guest_notice"))

            // Each text only replaces its current value when the new one is non-blank. The guest
            // WhatsApp value is the exception: it is taken as read, and a blank one is filled from
            // the support fallback below.
            if (guest.length() > 0) {
                guestNoticeEnabled = guest.optBoolAny(guestNoticeEnabled, "enabled", "guestNoticeEnabled", "guest_notice_enabled")
                guestNoticeTitle = guest.optStringAny("title", "guestNoticeTitle", "guest_notice_title").ifBlank { guestNoticeTitle }
                guestNoticeMessage = guest.optStringAny("message", "guestNoticeMessage", "guest_notice_message").ifBlank { guestNoticeMessage }
                guestNoticeLoginButton = guest.optStringAny("login_button_text", "loginButtonText", "guestNoticeLoginButton", "guest_notice_login_button").ifBlank { guestNoticeLoginButton }
                guestNoticeBackButton = guest.optStringAny("back_button_text", "backButtonText", "guestNoticeBackButton", "guest_notice_back_button").ifBlank { guestNoticeBackButton }
                guestNoticeWhatsapp = guest.optStringAny("whatsappNumber", "whatsapp_number", "whatsapp", "whatsappLink")
                guestNoticeWhatsappButton = guest.optStringAny("whatsappButtonText", "whatsapp_button_text").ifBlank { guestNoticeWhatsappButton }
                guestNoticeWhatsappMessage = guest.optStringAny("whatsappMessage", "whatsapp_message").ifBlank { guestNoticeWhatsappMessage }
            }

            val supportWhatsapp = loadSupportWhatsappFallback()
            // A configured number is kept. Only blank guest or premium numbers take the support
            // value.
            if (guestNoticeWhatsapp.isBlank() && supportWhatsapp.isNotBlank()) guestNoticeWhatsapp = supportWhatsapp
            if (premiumNoticeWhatsapp.isBlank() && supportWhatsapp.isNotBlank()) premiumNoticeWhatsapp = supportWhatsapp

            // Rebinds the rows so each download button reflects the new downloadEnabled value.
            episodesAdapter?.notifyDataSetChanged()
        }
    }




    /**
     * Checks the "plans" config first and uses "settings/app" only when the plan number is blank.
     * Returns blank when both are empty.
     */
    private suspend fun loadSupportWhatsappFallback(): String {
        val planConfig = Api.getDataObject("firestore_get", mapOf("collection" to "app_config", "id" to "plans"))
        val fromPlan = planConfig.optStringAny("paymentWhatsapp", "whatsapp", "whatsappNumber", "supportWhatsapp")
        if (fromPlan.isNotBlank()) return fromPlan

        val settings = Api.getDataObject("firestore_get", mapOf("collection" to "settings", "id" to "app"))
        return settings.optStringAny("whatsapp", "whatsappUrl", "whatsappLink", "supportWhatsapp")
    }

    private fun loadDownloadNoticeConfig() {
        lifecycleScope.launch {
            // Each field uses its default only when the key is missing. A key that is present but
            // empty stays empty, and only the WhatsApp button text is protected by ifBlank later.
            val notice = Api.getDataObject("download_notice")
            downloadNoticeConfig = DownloadNoticeConfig(
                enabled = notice.optBoolAny(true, "enabled"),
                title = notice.optString("title", "Download Unavailable"),
                message = notice.optString("message", "Is episode ka download abhi available nahi hai."),
                whatsappButtonText = notice.optString("whatsappButtonText", "WhatsApp Karein"),
                whatsappNumber = notice.optString("whatsappNumber", ""),
                closeButtonText = notice.optString("closeButtonText", "Close"),
                icon = notice.optString("icon", "⬇️")
            )
        }
    }

    // Load premium notice dialog settings from Firestore app_config/premium_notice
    private fun loadPremiumNoticeConfig() {
        lifecycleScope.launch {
            try {
                val config = Api.getDataObject(
                    "firestore_get",
                    mapOf("collection" to "app_config", "id" to "premium_notice")
                )

                // Blank server values keep the current text, so a reload never blanks a text that
                // already loaded.
                premiumNoticeTitle = config.optString("title", premiumNoticeTitle).ifBlank { premiumNoticeTitle }
                premiumNoticeMessage = config.optString("message", premiumNoticeMessage).ifBlank { premiumNoticeMessage }
                // Accepts three key spellings in order and trims the result. A blank result keeps
                // the existing number.
                premiumNoticeWhatsapp = config.optString("whatsappNumber", "").ifBlank {
                    config.optString("whatsapp_number", "").ifBlank { config.optString("whatsapp", "") }
                }.trim().ifBlank { premiumNoticeWhatsapp }
                // "whatsappMessage" wins; when it is absent, "whatsapp_message" and then the
                // current message are used.
                premiumNoticeWhatsappMessage = config.optString(
                    "whatsappMessage",
                    config.optString("whatsapp_message", premiumNoticeWhatsappMessage)
                ).ifBlank { premiumNoticeWhatsappMessage }
                premiumNoticeWaText = config.optString("whatsappButtonText", premiumNoticeWaText).ifBlank { premiumNoticeWaText }
                premiumNoticeCloseText = config.optString("closeButtonText", premiumNoticeCloseText).ifBlank { premiumNoticeCloseText }

                if (premiumNoticeWhatsapp.isBlank()) {
                    loadSupportWhatsappFallback().takeIf { it.isNotBlank() }?.let { premiumNoticeWhatsapp = it }
                }
            } catch (_: Exception) {
                // On a failed load the support number is still tried, but only if no premium
                // number is known yet.
                loadSupportWhatsappFallback().takeIf { premiumNoticeWhatsapp.isBlank() && it.isNotBlank() }?.let { premiumNoticeWhatsapp = it }
            }
            // Set after both the normal and the failure path, so a waiting premium dialog renders
            // with whatever texts are present.
            premiumNoticeLoaded = true
        }
    }

    /**
     * Swaps the loading placeholder for the real content. It is called only after the drama has
     * been found.
     */
    private fun showContentAndHideShimmer() {
        binding.shimmerViewContainer.stopShimmer()
        binding.shimmerViewContainer.visibility = View.GONE
        binding.mainContentContainer.visibility = View.VISIBLE
    }

    /**
     * The content stays hidden behind the shimmer until the drama is found in the full list. A
     * missing drama gives a toast and closes the screen.
     */
    private fun loadDramaDetailInstant() {
        binding.shimmerViewContainer.startShimmer()
        binding.shimmerViewContainer.visibility = View.VISIBLE
        binding.mainContentContainer.visibility = View.GONE

        lifecycleScope.launch {
            val list = Api.getDataArray("list_dramas")
            val doc = list.findObjectById(dramaId)
            if (doc == null) {
                Toast.makeText(this@DramaDetailActivity, "Drama not found", Toast.LENGTH_SHORT).show()
                finish()
                return@launch
            }
            showContentAndHideShimmer()
            bindDramaDetailDoc(doc)
        }
    }









    /* =========================
       LOAD DRAMA DETAIL — Instant from pre-parsed doc, then episodes
       ========================= */
    private fun bindDramaDetailDoc(doc: JSONObject) {
        // Either key is accepted; when both are absent the value defaults to 1, which never
        // exceeds this build's version code, so the drama opens.
        val minVersion = doc.optLongAny(1L, "minVersionCode", "minimumVersionCode")
        // Drama requires a newer app version than this build
        if (minVersion > BuildConfig.VERSION_CODE) {
            Toast.makeText(this, "Please update the app to watch this drama.", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        // Missing title and description become empty strings, and an empty description hides its
        // view.
        val title = doc.optString("title", "")
        val desc = doc.optString("description", "")
        val poster = doc.optStringAny("poster", "posterUrl", "imageUrl")
        // Extract Default Quality (falls back to "720p" if blank or missing)
        val defaultQuality = doc.optStringAny("defaultQuality", "quality").ifBlank { "720p" }
        val genreList = doc.optStringList("genres")
        val dates = doc.optString("year", "") // Extract Year

        // Values below 1 become 1. For example, "free_episode_count": 0 leaves episode 1 free.
        totalSeasons = doc.optIntAny(1, "seasons", "totalSeasons").coerceAtLeast(1)
        freeEpisodeCount = doc.optIntAny(1, "free_episode_count", "freeEpisodeCount").coerceAtLeast(1)
        // Kept for favorites, sharing, report and player extras, and as the row thumbnail
        // fallback.
        dramaPosterUrl = poster
        dramaTitleStr = title

        // Set texts directly
        binding.tvDramaTitle.text = title
        binding.tvDramaTitleFull.text = title
        binding.tvDramaDesc.text = desc
        binding.tvDramaDesc.visibility = if (desc.isNotBlank()) View.VISIBLE else View.GONE

        // Update New Round Buttons Dynamically
        binding.tvRoundSeason.text = if (totalSeasons > 1) "$totalSeasons Seasons" else "1 Season"
        binding.tvRoundYear.text = dates
        binding.tvRoundQuality.text = defaultQuality

        // Only the first genre is shown; an empty list hides the chip.
        if (genreList.isNotEmpty()) {
            binding.tvRoundGenre.text = genreList[0]
            binding.tvRoundGenre.visibility = View.VISIBLE
        } else {
            binding.tvRoundGenre.visibility = View.GONE
        }

        if (poster.isNotBlank()) {
            Glide.with(this).load(poster).placeholder(android.R.color.black).dontAnimate().into(binding.ivDramaPoster)
        }

        // Assign Play functions to buttons
        binding.btnPlayPoster.setOnClickListener { openFirstAvailableEpisode() }

        // Setup Season button visibility safely
        binding.btnSeasonSelector.visibility = if (totalSeasons > 1) View.VISIBLE else View.GONE

        // A target outside 1..totalSeasons is ignored. Example: targetSeason 3 with 2 seasons
        // opens season 1.
        currentSeason = if (targetSeason in 1..totalSeasons) targetSeason else 1
        updateSeasonLabel()
        loadEpisodesInstant(currentSeason)
    }

    /**
     * Plays the target episode when it is in the list (by id, then by number), otherwise the first
     * episode. Example: target number 5 missing from a 3-episode list gives index 0.
     */
    private fun openFirstAvailableEpisode() {
        if (allEpisodes.isEmpty()) {
            Toast.makeText(this, "Episodes load ho rahi hain...", Toast.LENGTH_SHORT).show()
            return
        }
        val startIndex = findEpisodeIndex(allEpisodes, targetEpisode, targetEpisodeId).takeIf { it >= 0 } ?: 0
        showServerSheet(allEpisodes[startIndex], startIndex)
    }

    /**
     * Order of checks: a guest is never premium; a result under 2 minutes old is reused; a blank
     * token counts as not premium and is stamped; otherwise a token check runs in a coroutine. The
     * callback may therefore run right away or later.
     */
    private fun checkUserPremiumFast(onResult: (Boolean) -> Unit) {
        if (isGuestUser()) {
            currentUserPremiumCached = false
            onResult(false)
            return
        }

        // The locally stored plan name only gives a hint that is passed to the token check. It
        // never decides the result by itself.
        val mightBePremium = getSessionPlan().lowercase().let {
            it == "premium" || it == "premium_pro" || it == "pro"
        }

        // Reuse the last check for two minutes
        val now = System.currentTimeMillis()
        // Example: a check stamped at t is reused at t+90 s, and a fresh check runs at t+130 s.
        if (premiumCheckedAtMs > 0L && now - premiumCheckedAtMs < 120_000L) {
            onResult(currentUserPremiumCached)
            return
        }

        val token = getSessionToken()
        if (token.isBlank()) {
            currentUserPremiumCached = false
            premiumCheckedAtMs = now
            onResult(false)
            return
        }

        lifecycleScope.launch {
            checkPremiumWithToken(token, this@DramaDetailActivity, mightBePremium, onResult)
        }
    }

    /**
     * A blocked user is never premium. Otherwise canWatch, planActive and a plan of "premium",
     * "premium_pro" or "pro" must all hold, and missing flags count as false. Example: plan
     * "Premium" lowercases to "premium" and passes; "basic" fails.
     */
    internal fun isPremiumUserJson(user: JSONObject): Boolean {
        val isBlocked = user.optBoolAny(false, "isBlocked", "blocked")
        if (isBlocked) return false
        val canWatch = user.optBoolAny(false, "canWatch", "can_watch")
        val active = user.optBoolAny(false, "planActive", "plan_active")
        val plan = user.optStringAny("planName", "plan").lowercase()
        return canWatch && active && (plan == "premium" || plan == "premium_pro" || plan == "pro")
    }

    // Shows the progress indicator and loads the episodes of the given season
    private fun loadEpisodesInstant(season: Int) {
        // Setting the season first keeps row highlighting and the scroll check in step with the
        // list being loaded.
        currentSeason = season

        binding.rvEpisodes.visibility        = View.GONE
        binding.tvNoEpisodes.visibility = View.GONE
        binding.episodesProgress.visibility  = View.VISIBLE

        // First verify premium, then fetch episodes
        checkUserPremiumFast { isPremium ->
            lifecycleScope.launch {
                loadEpisodesForPremium(season, isPremium)
            }
        }
    }

    /** Is this episode unlocked for free users? */
    private fun isFreeUnlockedEpisode(ep: EpisodeUi): Boolean {
        // Example: with freeEpisodeCount 2, episodes 1 and 2 are free, and episodes 0 and 3 are
        // not.
        return ep.number in 1..freeEpisodeCount
    }

    /**
     * Returns full server-level episode data when needed.
     */
    private fun ensureEpisodeLinks(ep: EpisodeUi, epIndex: Int, onReady: (EpisodeUi) -> Unit) {
        // Gates run in order: guest notice, premium dialog, memory cache, links already in the
        // list entry, then an async lookup. onReady is never called when a gate stops the request.
        if (isGuestUser()) {
            showGuestNoticeBoard()
            return
        }

        // Uses the cached premium flag, not a new check.
        val unlocked = currentUserPremiumCached || isFreeUnlockedEpisode(ep)
        if (!unlocked) {
            showPremiumRequiredDialog()
            return
        }

        episodeLinkMemoryCache[ep.id]?.let { cached ->
            onReady(cached)
            return
        }

        val hasLinks = ep.playServers.isNotEmpty() || ep.downloadLinks.isNotEmpty()

        // If links are already loaded in list response, use them directly without extra episode fetch.
        if (hasLinks) {
            episodeLinkMemoryCache[ep.id] = ep
            onReady(ep)
            return
        }

        lifecycleScope.launch {
            resolveEpisodeLinks(ep, this@DramaDetailActivity, epIndex, onReady)
        }
    }

    /** Shows the episodes list, or the empty state when there are none */
    internal fun showEpisodesResult(episodes: List<EpisodeUi>) {
        // An empty list also drops the adapter, so a later notifyDataSetChanged has nothing to
        // rebind.
        binding.episodesProgress.visibility = View.GONE
        if (episodes.isEmpty()) {
            binding.rvEpisodes.adapter  = null
            episodesAdapter      = null
            binding.rvEpisodes.visibility        = View.GONE
            binding.tvNoEpisodes.visibility = View.VISIBLE
        } else {
            binding.tvNoEpisodes.visibility = View.GONE
            // A new adapter is built for every result. It keeps this list and the highlight number
            // fixed when it is created.
            setupEpisodesRecycler(episodes)
            binding.rvEpisodes.visibility        = View.VISIBLE
            scrollToTargetEpisodeIfNeeded(episodes)
        }
    }


    private fun setupEpisodesRecycler(episodes: List<com.evlatra.ui.drama.DramaDetailActivity.EpisodeUi>) {
        // Rows are highlighted only when the shown season is the target season; otherwise -1
        // disables the number match.
        val highlightEpisode = if (currentSeason == targetSeason) targetEpisode else -1
        episodesAdapter = object : RecyclerView.Adapter<EpisodeVH>() {
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpisodeVH {
                    val v = LayoutInflater.from(parent.context).inflate(com.evlatra.app.R.layout.item_episode, parent, false)
                    return EpisodeVH(v)
                }
                override fun onBindViewHolder(holder: EpisodeVH, position: Int) = holder.bind(episodes[position], position, highlightEpisode)
                override fun getItemCount(): Int = episodes.size
            }
            binding.rvEpisodes.adapter = episodesAdapter
    }

    private fun findEpisodeIndex(
        episodes: List<com.evlatra.ui.drama.DramaDetailActivity.EpisodeUi>,
        episodeNumber: Int,
        episodeId: String = ""
    ): Int {
        if (episodeId.isNotBlank()) {
            // An id match (case-insensitive) wins over the number. Example: id "ep7" matches "EP7"
            // even when the numbers differ.
            val byIdIndex = episodes.indexOfFirst { it.id.equals(episodeId, ignoreCase = true) }
            if (byIdIndex >= 0) return byIdIndex
        }
        // A non-positive number means no target, so -1 is returned instead of matching an episode
        // numbered 0.
        if (episodeNumber <= 0) return -1
        return episodes.indexOfFirst { it.number == episodeNumber }
    }

    private fun isTargetEpisode(
        ep: com.evlatra.ui.drama.DramaDetailActivity.EpisodeUi,
        fallbackEpisodeNumber: Int
    ): Boolean {
        // Rows of other seasons are never highlighted, even when their number or id matches.
        if (currentSeason != targetSeason) return false

        if (targetEpisodeId.isNotBlank() && ep.id.equals(targetEpisodeId, ignoreCase = true)) {
            return true
        }

        return fallbackEpisodeNumber > 0 && ep.number == fallbackEpisodeNumber
    }










    private fun scrollToTargetEpisodeIfNeeded(episodes: List<EpisodeUi>) {
        // Four guards: run once, a target season exists, it is the shown season, and the episode
        // is in the list.
        if (pendingTargetScrollDone) return
        if (targetSeason <= 0) return
        if (currentSeason != targetSeason) return

        val index = findEpisodeIndex(episodes, targetEpisode, targetEpisodeId)
        if (index < 0) return

        // Set before posting, so a second result in the same season can't queue another scroll.
        pendingTargetScrollDone = true

        binding.rvEpisodes.postDelayed({
            try {
                binding.appBarLayout.setExpanded(false, true)

                val row = binding.rvEpisodes.findViewHolderForAdapterPosition(index)?.itemView
                // Uses the real row position when the row is laid out, lifted by 14 dp. Otherwise
                // it steps 106 dp per index: index 3 lands at rvEpisodes.top + 318 dp.
                val y = if (row != null) {
                    binding.rvEpisodes.top + row.top - dp(14)
                } else {
                    binding.rvEpisodes.top + (dp(106) * index)
                }

                // Scrolls the outer scroll view because the list sits inside it. Negative
                // positions are clamped to 0.
                binding.nestedScrollView.smoothScrollTo(
                    0,
                    y.coerceAtLeast(0)
                )

                // After 350 ms the row grows to 1.02 over 120 ms and shrinks back over 160 ms.
                // Each step looks the holder up again, and the null-safe chain skips rows that
                // aren't laid out.
                binding.rvEpisodes.postDelayed({
                    binding.rvEpisodes.findViewHolderForAdapterPosition(index)
                        ?.itemView
                        ?.animate()
                        ?.scaleX(1.02f)
                        ?.scaleY(1.02f)
                        ?.setDuration(120)
                        ?.withEndAction {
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

    internal fun warmEpisodeLinksCache(episodes: List<EpisodeUi>) {
        if (episodes.isEmpty()) return
        if (isGuestUser()) return

        // Order: the target episode first, then the first six. The set drops the repeat when the
        // target is among them. Example: target index 8 gives 7 entries; target index 2 gives 6.
        val targetIndex = findEpisodeIndex(episodes, targetEpisode, targetEpisodeId)
        val warmEpisodes = LinkedHashSet<EpisodeUi>()

        if (targetIndex >= 0) {
            warmEpisodes.add(episodes[targetIndex])
        }

        episodes.take(6).forEach {
            warmEpisodes.add(it)
        }

        lifecycleScope.launch {
            // Background cache warmup for the target episode and the first few episodes.
            runCatching { warmEpisodeLinksCache(warmEpisodes) }
        }
    }

    /**
     * A new SessionManager is created on every call, so each check reads the current session.
     */
    private fun sessionManager(): SessionManager = SessionManager(this)

    private fun isGuestUser(): Boolean {
        val sessionManager = sessionManager()
        // A session flagged as guest counts as a guest even when it is logged in.
        return sessionManager.isGuest() || !sessionManager.isLoggedIn()
    }

    private fun getSessionToken(): String = sessionManager().getToken().orEmpty()

    private fun getSessionPlan(): String {
        // A missing or blank plan reads as "free", which is not one of the premium names.
        return sessionManager().getPlan().orEmpty().ifBlank { "free" }
    }

    private fun nooriTypeface(): Typeface? {
        // Returns null when the font can't be loaded, and the callers then use the default
        // typefaces.
        return runCatching {
            ResourcesCompat.getFont(this, R.font.jameel_noori_nastaleeq)
        }.getOrNull()
    }

    private fun makePopupAction(
        text: String,
        bg: Int,
        fg: Int = Color.WHITE,
        onClick: () -> Unit
    ): TextView {
        // Shared rounded button for the guest and premium dialogs. bg and fg are color ints, and
        // the click runs onClick.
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
        // With the notice switched off, guests only get a short toast.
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
                setColor(Color.WHITE)
            }
        }

        root.addView(TextView(this).apply {
            text = guestNoticeTitle
            setTextColor(0xFFC1121F.toInt())
            textSize = 28f
            gravity = Gravity.CENTER
            typeface = noticeTypeface ?: Typeface.DEFAULT_BOLD
        })

        // The message sits in a ScrollView so long server texts stay readable inside the dialog.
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

        // The dialog is created before the buttons so their click lambdas can dismiss it. The
        // button row is added to root afterwards, before show().
        val dialog = AlertDialog.Builder(this)
            .setView(root)
            .setCancelable(true)
            .create()

        val buttons = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            setPadding(0, dp(10), 0, 0)
        }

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

        // The WhatsApp button appears only when a number or link is known.
        if (guestNoticeWhatsapp.isNotBlank()) {
            buttons.addView(
                makePopupAction(guestNoticeWhatsappButton, 0xFF25D366.toInt()) {
                    dialog.dismiss()
                    openWhatsappSupport(
                        rawNumberOrUrl = guestNoticeWhatsapp,
                        message = guestNoticeWhatsappMessage
                    )
                },
                LinearLayout.LayoutParams(0, -2, 1f)
            )
        }

        root.addView(buttons)

        dialog.show()
        // A transparent window background lets the rounded white box show its corners instead of
        // the default dialog frame.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    internal fun openWhatsappSupport(rawNumberOrUrl: String, message: String) {
        try {
            val cleanValue = rawNumberOrUrl.trim()

            // A full http(s) URL opens as given, without the message. Otherwise the value is read
            // as a number: leading '+' removed, spaces and dashes stripped. Example: "+1 234-5678"
            // becomes wa.me/12345678 with the URL-encoded message as text.
            val whatsappUrl = if (
                cleanValue.startsWith("http://") ||
                cleanValue.startsWith("https://")
            ) {
                cleanValue
            } else {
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
            // Any failure, such as no app for the link, ends in this toast instead of a crash.
            Toast.makeText(
                this,
                "WhatsApp open nahi hua.",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun showPremiumRequiredDialog() {
        // When the config hasn't loaded yet, the dialog renders after 450 ms with whatever values
        // are present then, loaded or not.
        if (!premiumNoticeLoaded) {
            // Notice abhi load nahi hua, thora intezar karke dialog dikhao.
            lifecycleScope.launch {
                delay(450)
                runOnUiThread {
                    renderPremiumDialog()
                }
            }
            return
        }

        renderPremiumDialog()
    }



    private fun renderPremiumDialog() {
        val noticeTypeface = nooriTypeface()
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(22), dp(24), dp(18))
            background = GradientDrawable().apply {
                cornerRadius = dp(6).toFloat()
                setColor(Color.WHITE)
            }
        }

        val titleView = TextView(this).apply {
            text = premiumNoticeTitle
            setTextColor(Color.rgb(193, 18, 31))
            textSize = 24f
            gravity = Gravity.CENTER
            typeface = noticeTypeface ?: Typeface.DEFAULT_BOLD
        }
        box.addView(titleView)

        val message = TextView(this).apply {
            text = premiumNoticeMessage
            setTextColor(Color.rgb(32, 32, 32))
            textSize = 19f
            gravity = Gravity.CENTER
            typeface = noticeTypeface ?: Typeface.DEFAULT
            setLineSpacing(6f, 1.18f)
            setPadding(0, dp(12), 0, dp(12))
        }
        box.addView(message)

        val dialog = AlertDialog.Builder(this)
            .setView(box)
            .setCancelable(true)
            .create()

        val buttonRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            setPadding(0, dp(8), 0, 0)
        }

        buttonRow.addView(
            makePopupAction(premiumNoticeCloseText, Color.rgb(239, 239, 239), Color.rgb(193, 18, 31)) {
                dialog.dismiss()
            },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                // The close button keeps a gap only when a WhatsApp button follows it.
                marginEnd = if (premiumNoticeWhatsapp.isNotBlank()) dp(8) else 0
            }
        )

        if (premiumNoticeWhatsapp.isNotBlank()) {
            buttonRow.addView(
                makePopupAction(premiumNoticeWaText, Color.rgb(37, 211, 102)) {
                    dialog.dismiss()
                    openWhatsappSupport(premiumNoticeWhatsapp, premiumNoticeWhatsappMessage)
                },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            )
        }

        box.addView(buttonRow)
        dialog.show()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    private fun showServerSheet(ep: EpisodeUi, epIndex: Int) {
        // Each tap goes through the premium check, which may reuse the cached result, and then
        // re-checks the guest state. An unlocked episode passes to ensureEpisodeLinks and then to
        // openPlayerActivity.
        checkUserPremiumFast { isPremium ->
            runOnUiThread {
                if (isGuestUser()) {
                    showGuestNoticeBoard()
                    return@runOnUiThread
                }

                // Free episodes pass even for non-premium users. Locked ones stop at the premium
                // dialog.
                if (!isPremium && !isFreeUnlockedEpisode(ep)) {
                    showPremiumRequiredDialog()
                    return@runOnUiThread
                }

                ensureEpisodeLinks(ep, epIndex) { readyEpisode ->
                    openPlayerActivity(readyEpisode, epIndex)
                }
            }
        }
    }

    internal fun showMultipleServerSheet(
        ep: EpisodeUi,
        epIndex: Int,
        servers: List<EpisodeServerUi>
    ) {
        val sheet = BottomSheetDialog(this)
        prepareBottomSheetDialog(sheet)

        val view = layoutInflater
            .inflate(R.layout.sheet_server_select, null)

        sheet.setContentView(view)

        val server1Container = view.findViewById<LinearLayout>(R.id.server1QualityContainer)
        val moreServersContainer = view.findViewById<LinearLayout>(R.id.moreServersContainer)
        val moreServersLabel = view.findViewById<TextView>(R.id.moreServersLabel)

        // The split is by name, case-insensitive. Example: "server 1", "Server 1" and "Backup" put
        // two buttons in the first section and one under more servers.
        val server1Items = servers.filter { it.name.equals("Server 1", ignoreCase = true) }
        val moreServers = servers.filter { !it.name.equals("Server 1", ignoreCase = true) }

        server1Container.removeAllViews()
        moreServersContainer.removeAllViews()

        // Empty sections are hidden instead of showing an empty header.
        if (server1Items.isEmpty()) {
            view.findViewById<View>(R.id.server1Section).visibility = View.GONE
        } else {
            server1Items.forEach { server ->
                val btn = createPlayerServerButton(playerServerButtonText(server)) {
                    sheet.dismiss()
                    // A chosen server skips the handler and opens the player on that server's URL.
                    openPlayerActivity(ep, epIndex, preferredServer = server)
                }
                server1Container.addView(btn)
            }
        }

        if (moreServers.isEmpty()) {
            moreServersLabel.visibility = View.GONE
            moreServersContainer.visibility = View.GONE
        } else {
            moreServers.forEach { server ->
                val btn = createPlayerServerButton(playerServerButtonText(server, showName = true)) {
                    sheet.dismiss()
                    openPlayerActivity(ep, epIndex, preferredServer = server)
                }
                moreServersContainer.addView(btn)
            }
        }

        view.findViewById<View>(R.id.btnCloseServerSheet).setOnClickListener { sheet.dismiss() }
        sheet.show()
    }

    private fun showDownloadOffNotice() {
        // With the notice switched off, only a short toast is shown.
        if (!downloadNoticeConfig.enabled) {
            Toast.makeText(this, "Download unavailable.", Toast.LENGTH_SHORT).show()
            return
        }
        val builder = AlertDialog.Builder(this)
            .setTitle("${downloadNoticeConfig.icon}  ${downloadNoticeConfig.title}")
            .setMessage(downloadNoticeConfig.message)
            .setNegativeButton(downloadNoticeConfig.closeButtonText, null)

        // The WhatsApp button appears only with a configured number and uses a fixed support
        // message.
        if (downloadNoticeConfig.whatsappNumber.isNotBlank()) {
            builder.setPositiveButton(downloadNoticeConfig.whatsappButtonText.ifBlank { "WhatsApp" }) { _, _ ->
                openWhatsappSupport(
                    downloadNoticeConfig.whatsappNumber,
                    "Assalam o Alaikum, Seljuk Play mein download issue aa raha hai. Please help kar dein."
                )
            }
        }
        builder.show()
    }

    internal fun showDownloadSheet(ep: EpisodeUi) {
        if (isGuestUser()) {
            showGuestNoticeBoard()
            return
        }
        // Global download OFF or episode download OFF.
        if (!downloadEnabled || !ep.downloadEnabled || ep.downloadAccess == "off") {
            showDownloadOffNotice()
            return
        }

        // Manual MP4 links come first. Play servers add only MP4 URLs that the manual links don't
        // already cover.
        val directLinks = getManualMp4DownloadLinks(ep)
        val autoServers = getAutoMp4ServerDownloads(ep, directLinks)

        // Neither list has an MP4 link, so no sheet is shown, only a toast.
        if (directLinks.isEmpty() && autoServers.isEmpty()) {
            Toast.makeText(this, "No direct MP4 download links available.", Toast.LENGTH_SHORT).show()
            return
        }

        val sheet = BottomSheetDialog(this)
        prepareBottomSheetDialog(sheet)

        val view = layoutInflater
            .inflate(R.layout.sheet_download, null)

        sheet.setContentView(view)

        val recommendedContainer = view.findViewById<LinearLayout>(R.id.recommendedContainer)
        val autoQualityContainer = view.findViewById<LinearLayout>(R.id.autoQualityContainer)
        val recommendedTitle = view.findViewById<TextView>(R.id.recommendedTitle)
        val autoQualityTitle = view.findViewById<TextView>(R.id.autoQualityTitle)

        recommendedContainer.removeAllViews()
        autoQualityContainer.removeAllViews()

        if (directLinks.isEmpty()) {
            recommendedTitle.visibility = View.GONE
            recommendedContainer.visibility = View.GONE
        } else {
            directLinks.forEach { download ->
                val label = if (download.size.isBlank()) {
                    "⬇  ${download.label}"
                } else {
                    "⬇  ${download.label} • ${download.size}"
                }
                val btn = createFullWidthSheetButton(label) {
                    sheet.dismiss()
                    startDramaMp4Download(
                        ep = ep,
                        url = download.url,
                        label = download.label,
                        qualityHint = download.label
                    )
                }
                recommendedContainer.addView(btn)
            }
        }

        if (autoServers.isEmpty()) {
            autoQualityTitle.visibility = View.GONE
            autoQualityContainer.visibility = View.GONE
        } else {
            autoServers.forEach { server ->
                val btn = createFullWidthSheetButton("⬇  ${server.label} • ${server.quality}") {
                    sheet.dismiss()
                    // The server label and quality both go in; startDramaMp4Download joins them
                    // into the download label.
                    startDramaMp4Download(
                        ep = ep,
                        url = server.url,
                        label = server.label,
                        qualityHint = server.quality
                    )
                }
                autoQualityContainer.addView(btn)
            }
        }

        view.findViewById<View>(R.id.btnCloseSheet).setOnClickListener { sheet.dismiss() }
        sheet.show()
    }

    private fun getManualMp4DownloadLinks(ep: EpisodeUi): List<EpisodeDownloadUi> {
        // Keeps only links whose trimmed URL ends in ".mp4" once the query and fragment are
        // ignored. Each kept link is returned as a copy carrying the trimmed URL.
        return ep.downloadLinks.mapNotNull { link ->
            val url = link.url.trim()
            if (!isDirectMp4Url(url)) return@mapNotNull null
            link.copy(url = url)
        }
    }

    private fun getAutoMp4ServerDownloads(
        ep: EpisodeUi,
        manualLinks: List<EpisodeDownloadUi>
    ): List<EpisodeServerUi> {
        val usedUrls = manualLinks.map { normalizeDownloadUrlKey(it.url) }.toMutableSet()
        return ep.playServers.mapNotNull { server ->
            val url = server.url.trim()
            if (!isDirectMp4Url(url)) return@mapNotNull null
            val key = normalizeDownloadUrlKey(url)
            if (usedUrls.add(key)) server.copy(url = url) else null
        }
    }

    private fun isDirectMp4Url(url: String): Boolean {
        val clean = url.trim()
            .substringBefore("#")
            .substringBefore("?")
            .lowercase(Locale.ROOT)
        return clean.endsWith(".mp4")
    }

    private fun normalizeDownloadUrlKey(url: String): String {
        return url.trim().substringBefore("#").lowercase(Locale.ROOT)
    }





    companion object {
        /**
         * Holds per-episode resume positions under "watch_time_<episode id>", read in openPlayer.
         */
        private const val RESUME_PREFS_NAME = "recent_watch_prefs"
    }

    private fun prepareBottomSheetDialog(sheet: BottomSheetDialog) {
        // Clears the window background now and again once the sheet is shown, when its container
        // view exists. The content's own rounded backgrounds then show through.
        sheet.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        sheet.setOnShowListener {
            sheet.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            val bottomSheet = sheet.findViewById<View>(
                com.google.android.material.R.id.design_bottom_sheet
            )

            bottomSheet?.apply {
                setBackgroundColor(Color.TRANSPARENT)
                background = ColorDrawable(Color.TRANSPARENT)
                setPadding(0, 0, 0, 0)

                // Forces the sheet container to full width and reassigns the params so the change
                // is applied.
                layoutParams.also {
                    it.width = ViewGroup.LayoutParams.MATCH_PARENT
                    layoutParams = it
                }
            }
        }
    }

    private fun playerServerButtonText(server: EpisodeServerUi, showName: Boolean = false): String {
        // Example: showName true, name "Server 2", label "01", blank quality gives "▶  Server 2 •
        // Auto". Without showName, or when the name is "Server 1", the label "01" is used instead.
        val serverText = when {
            showName && server.name.isNotBlank() && !server.name.equals("Server 1", true) -> server.name
            server.label.isNotBlank() -> server.label
            server.name.isNotBlank() -> server.name
            else -> "Server"
        }

        val quality = server.quality.ifBlank { "Auto" }
        return "▶  $serverText • $quality"
    }

    private fun createPlayerServerButton(
        text: String,
        onClick: () -> Unit
    ): TextView {
        // Full-width 56 dp row for the server sheet. It differs from createFullWidthSheetButton
        // only in its background drawable.
        return TextView(this).apply {
            this.text = text

            setTextColor(Color.WHITE)
            textSize = 15f
            gravity = Gravity.CENTER_VERTICAL

            background =
                getDrawable(R.drawable.bg_server_quality_btn)

            setPadding(dp(20), 0, dp(20), 0)

            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(56)
            ).apply {
                bottomMargin = dp(10)
            }

            setOnClickListener { onClick() }
        }
    }

    private fun createFullWidthSheetButton(
        text: String,
        onClick: () -> Unit
    ): TextView {
        return TextView(this).apply {
            this.text = text

            setTextColor(Color.WHITE)
            textSize = 15f
            gravity = Gravity.CENTER_VERTICAL

            background =
                getDrawable(R.drawable.bg_sheet_option)

            setPadding(dp(20), 0, dp(20), 0)

            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(56)
            ).apply {
                bottomMargin = dp(10)
            }

            setOnClickListener { onClick() }
        }
    }

    // A chosen server opens the player on its URL; otherwise ResolvedEpisodeHandler decides:
    // no server → toast, one → the player, several → the server sheet.
    private fun openPlayerActivity(ep: EpisodeUi, epIndex: Int, preferredServer: EpisodeServerUi? = null) {
        if (preferredServer != null) openPlayer(ep, epIndex, preferredServer.url)
        else ResolvedEpisodeHandler(this, epIndex)(ep)
    }

    // The download sheet's entries start the download manager's entry and DownloadService.
    private fun startDramaMp4Download(ep: EpisodeUi, url: String, label: String, qualityHint: String) {
        // Joins the label and quality unless they are equal. Example: "Server 1" and "720p" give
        // "Server 1 720p"; a manual link passes its label twice and keeps just "360p".
        startDownload(ep, if (qualityHint == label) label else "$label $qualityHint", url)
    }

    // The guest notice's Login button: "auth" is the sign-in screen.
    private fun openWatchDestination(context: Context, screen: String, seasonNumber: Int?, episodeNumber: Int?, episodeId: String, showToast: Boolean) {
        if (screen == "auth") context.startActivity(Intent(context, LoginActivity::class.java))
    }

    internal fun openPlayer(ep: EpisodeUi, epIndex: Int, url: String) {
        // ArrayList and HashMap are Serializable, so the whole playlist fits in one Serializable
        // intent extra.
        val episodesForPlayer = ArrayList<Map<String, Any?>>()

        // Every episode of the list goes in, not just the chosen one, with number and season
        // passed as strings.
        for (item in allEpisodes) {
            episodesForPlayer.add(
                hashMapOf<String, Any?>(
                    "id" to item.id,
                    "dramaId" to dramaId,
                    "dramaTitle" to dramaTitleStr,
                    "title"
                            to item.title.ifBlank { "Episode ${item.number}" },
                    "episodeTitle"
                            to item.title.ifBlank { "Episode ${item.number}" },
                    "number" to item.number.toString(),
                    "episodeNumber" to item.number.toString(),
                    "season" to item.season.toString(),
                    "thumbnail" to item.thumbnail,
                    "poster" to dramaPosterUrl,
                ).apply {

                    val directUrl =
                        item.playServers
                            .firstOrNull()
                            ?.url
                            .orEmpty()

                    // Only episodes that already have a server URL carry "videoUrl", "url" and the
                    // "|"-joined server list. Others carry no link.
                    if (directUrl.isNotBlank()) {
                        put("videoUrl", directUrl)
                        put("url", directUrl)
                        put(
                            "servers",
                            item.playServers.joinToString("|", transform = ServerLabelFormatter)
                        )
                    }
                }
            )
        }

        val prefs = getSharedPreferences(RESUME_PREFS_NAME, MODE_PRIVATE)
        // A stored position of 0 or a missing one means no resume, so the extra is left out.
        val resumeMs = prefs.getLong("watch_time_" + ep.id, 0L)

        val playerIntent =
            Intent(this, PlayerActivity::class.java).apply {
                putExtra("videoUrl", url)
                putExtra("dramaTitle", dramaTitleStr)

                putExtra(
                    "episodeTitle",
                    ep.title.ifBlank { "Episode ${ep.number}" }
                )

                putExtra("number", ep.number.toString())
                putExtra("episodeNumber", ep.number.toString())
                putExtra("startIndex", epIndex)
                putExtra("episodes", episodesForPlayer)
                putExtra("dramaId", dramaId)
                putExtra("season", currentSeason)

                if (resumeMs > 0) {
                    putExtra("resumePositionMs", resumeMs)
                }

                putExtra(
                    "isPremiumPlayback",
                    currentUserPremiumCached
                )
            }

        if (isCachedPreRollAdEnabled()) {
            val adIntent =
                Intent(this, AdActivity::class.java).apply {
                    // The ad screen gets a copy of every player extra so it can pass them on when
                    // it continues.
                    putExtras(playerIntent)
                }

            startActivity(adIntent)
        } else {
            startActivity(playerIntent)
        }
    }

    /**
     * The ad runs only when ads are enabled and an image URL is cached; a missing or blank URL
     * turns the ad off. Before AdActivity has ever written the cache (a fresh install), the ad
     * screen is asked: it reads settings/ads, writes the cache and shows the ad or goes straight on.
     */
    private fun isCachedPreRollAdEnabled(): Boolean {
        val prefs =
            getSharedPreferences(
                "ads_config_cache",
                MODE_PRIVATE
            )

        // Example: no "adsEnabled" key gives true; adsEnabled true with a blank "adImageUrl" gives
        // false.
        if (!prefs.contains("adsEnabled")) return true
        return prefs.getBoolean("adsEnabled", false) &&
                !prefs.getString("adImageUrl", "")
                    .orEmpty()
                    .isBlank()
    }

    internal fun startDownload(
        ep: EpisodeUi,
        label: String,
        url: String
    ) {
        // Checks run in order: direct MP4, then HTTPS, then duplicate state in the download
        // manager.
        if (!isDirectMp4Url(url)) {
            Toast.makeText(
                this,
                "Only direct MP4 links can be downloaded.",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        if (!url.trim().startsWith("https://", true)) {
            Toast.makeText(
                this,
                "Only HTTPS MP4 download links are allowed.",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        val safeDrama =
            dramaTitleStr.ifBlank { "Drama" }

        val safeEpisode =
            ep.title.ifBlank {
                "Episode ${ep.number}"
            }

        val title =
            "$safeDrama - $safeEpisode ($label)"

        // Example: drama "My Show", episode "Ep 1/2", label "720p" give "My_Show_Ep_1-2_720p.mp4".
        val filename =
            "${safeDrama}_${safeEpisode}_${label}.mp4"
                .replace(" ", "_")
                .replace("/", "-")

        // The same title always gives the same id, so tapping the same link again finds the same
        // manager entry.
        val id = title.hashCode()

        // Shift negative hashes into the positive range before clamping
        val notifId =
            (if (id < 0) id + Int.MAX_VALUE else id)
                .coerceIn(1001, Int.MAX_VALUE)

        val existing =
            SeljukDownloadManager.get(notifId)

        // A running download is not started twice.
        if (existing?.status ==
            SeljukDownloadManager.Status.DOWNLOADING
        ) {
            Toast.makeText(
                this,
                "Already downloading",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // A finished download whose file still exists is skipped. If the file is gone, the
        // download starts again.
        if (existing?.status ==
            SeljukDownloadManager.Status.COMPLETE &&
            downloadRefExists(existing.filePath)
        ) {
            Toast.makeText(
                this,
                "Already downloaded",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // Registered as downloading with a blank path before the service starts. Progress values
        // from an earlier attempt are kept.
        SeljukDownloadManager.addOrUpdateDownload(
            SeljukDownloadManager.DownloadItem(
                id = notifId,
                title = title,
                filePath = "",
                status =
                    SeljukDownloadManager.Status.DOWNLOADING,
                progress = existing?.progress ?: 0,
                totalMB = existing?.totalMB ?: 0f,
                downloadedMB =
                    existing?.downloadedMB ?: 0f,
            )
        )

        Intent(
            this,
            DownloadService::class.java
        ).also { intent ->
            intent.action = "ACTION_START_DOWNLOAD"
            intent.putExtra("extra_url", url)
            intent.putExtra("extra_title", title)
            intent.putExtra("extra_filename", filename)
            intent.putExtra("extra_notif_id", notifId)
            intent.putExtra(
                "extra_allow_gallery_download",
                ep.allowGalleryDownload
            )

            // API 26 and up need startForegroundService to start a service that runs a long
            // download.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent)
            } else {
                startService(intent)
            }
        }

        Toast.makeText(
            this,
            "Download started",
            Toast.LENGTH_SHORT
        ).show()
    }

    private fun downloadRefExists(ref: String): Boolean {
        // A blank path counts as missing.
        if (ref.isBlank()) return false

        return if (ref.startsWith("content://")) {
            try {
                contentResolver
                    .openFileDescriptor(
                        Uri.parse(ref),
                        "r"
                    )?.use { }
                true
            } catch (_: Exception) {
                false
            }
        } else {
            File(ref).exists()
        }
    }

    /**
     * Defined inside the activity so it can use the server and download parsers. Example:
     * {"episode_number":3} with fallbackSeason 2 gives season 2, number 3, title "Episode 3", no
     * links.
     */
    internal fun JSONObject.toEpisodeUi(
        fallbackSeason: Int
    ): EpisodeUi {
        val season =
            optIntAny(
                fallbackSeason,
                "season"
            )

        // A missing number becomes 1, which falls in the free range.
        val number =
            optIntAny(
                1,
                "number",
                "episodeNumber",
                "episode_number"
            )

        val title =
            optString("title", "")
                .ifBlank { "Episode $number" }

        // Play servers are sorted with ServerLabelThenComparator wrapping ServerNameComparator
        // before they are stored.
        val playServers =
            parseServersFromJson(this)

        val downloadServers =
            parseDownloadsFromJson(this)

        return EpisodeUi(
            id = optString("id", ""),
            season = season,
            number = number,
            title = title,
            thumbnail =
                optStringAny(
                    "thumbnail",
                    "thumb",
                    "poster"
                ),

            updatedAt =
                optLongAny(
                    0L,
                    "updatedAt",
                    "updated_at"
                ),
            duration = optString("duration", ""),
            subtitleSource =
                optStringAny(
                    "subtitleSource",
                    "subtitle_source"
                ),
            playServers =
                playServers.sortedWith(ServerLabelThenComparator(ServerNameComparator())),

            downloadLinks =
                downloadServers,

            downloadEnabled =
                optBoolAny(
                    true,
                    "downloadEnabled",
                    "download_enabled"
                ),

            allowGalleryDownload =
                optBoolAny(
                    false,
                    "allowGalleryDownload",
                    "allow_gallery_download"
                ),

            downloadAccess =
                optStringAny(
                    "downloadAccess",
                    "requiredDownloadPlan",
                    "download_access"
                ).ifBlank { "inherit" },
        )
    }









    private val ui = Handler(Looper.getMainLooper())

    private var selectedEpisode: EpisodeUi? = null

    private var episodes: List<EpisodeUi> = emptyList()
    private var servers: List<EpisodeServerUi> = emptyList()
    private var downloads: List<EpisodeDownloadUi> = emptyList()

    // API

    object Api {
        // The backend setting (ApiClient.BASE_URL) that ApiGetRequest.kt calls.
        internal val BASE_URL get() = ApiClient.BASE_URL + "auth_api.php"
        // A concurrent map can be read and written from several coroutine threads without extra
        // locking.
        internal val responseCache = ConcurrentHashMap<String, Pair<Long, String>>()

        internal fun cacheKey(action: String, params: Map<String, String>): String {
            // Sorting makes the key independent of parameter order. Example: "x" with id=a and
            // collection=c gives "x?collection=c&id=a"; values are not encoded here.
            val query = params.toSortedMap()
                .entries
                .joinToString("&") { "${it.key}=${it.value}" }
            return "$action?$query"
        }

        internal fun memoryCacheAllowed(action: String): Boolean {
            // Only the three listing actions may use the memory cache. Config lookups are always
            // fetched.
            return action in setOf("list_dramas", "list_episodes", "episode_links")
        }

        internal fun diskFallbackAllowed(action: String): Boolean {
            // Same three actions as the memory cache. Any other action never reads the disk copy.
            return action in setOf("list_dramas", "list_episodes", "episode_links")
        }

        // Yields null when the application instance can't be reached, so disk reads and writes are
        // silently skipped.
        private fun prefs() = runCatching {
            EvlaTraApp.instance.getSharedPreferences("seljuk_detail_disk_cache", Context.MODE_PRIVATE)
        }.getOrNull()

        // Returns null for a missing time, a blank body, an entry older than maxAgeMs, or a body
        // that isn't a JSON object. Example: written at t with maxAgeMs 60000 and read at t+61000
        // gives null.
        internal fun readDisk(key: String, maxAgeMs: Long): JSONObject? {
            val p = prefs() ?: return null
            val time = p.getLong("${key}_time", 0L)
            val body = p.getString("${key}_body", null) ?: ""
            if (time <= 0L || body.isBlank()) return null
            if (System.currentTimeMillis() - time > maxAgeMs) return null
            return runCatching { JSONObject(body) }.getOrNull()
        }

        // Time and body are stored under "<key>_time" and "<key>_body", and apply() writes in the
        // background.
        internal fun writeDisk(key: String, body: String) {
            val p = prefs() ?: return
            p.edit()
                .putLong("${key}_time", System.currentTimeMillis())
                .putString("${key}_body", body)
                .apply()
        }

        // Fetches one API action as JSON: the request of ApiGetRequest.kt, which URL-encodes the
        // parameters, serves listings from a short memory cache and a disk copy, and never throws.
        suspend fun get(
            action: String,
            params: Map<String, String> = emptyMap()
        ): JSONObject = apiGetRequest(action, params)

        suspend fun getDataArray(
            action: String,
            params: Map<String, String> = emptyMap()
        ): JSONArray {
            val json = get(action, params)
            // An array is used as is. An object gives its "items" or "rows" array, or else becomes
            // a one-element array. Example: {"data":{"id":"a"}} gives [{"id":"a"}].
            return when (val data = json.opt("data")) {
                is JSONArray -> data
                is JSONObject -> data.optJSONArray("items") ?: data.optJSONArray("rows") ?: JSONArray().put(data)
                else -> JSONArray()
            }
        }

        suspend fun getDataObject(
            action: String,
            params: Map<String, String> = emptyMap()
        ): JSONObject {
            val json = get(action, params)
            // An array gives its first element when that is an object. Anything else gives an
            // empty object, which the callers' length() checks treat as "nothing loaded".
            return when (val data = json.opt("data")) {
                is JSONObject -> data
                is JSONArray -> if (data.length() > 0) data.optJSONObject(0) ?: JSONObject() else JSONObject()
                else -> JSONObject()
            }
        }
    }

    // Models and mappers

    data class EpisodeDownloadUi(
        val label: String,
        val size: String,
        val url: String
    )

    data class EpisodeServerUi(
        val label: String,
        val name: String,
        val quality: String,
        val url: String
    )

    internal fun parseServersFromJson(doc: JSONObject): List<EpisodeServerUi> {
        /**
         * Entries with a blank URL are dropped, and missing fields become "01", "Server 1" and
         * "720p". Example: [{"url":" u "}] gives one server with URL "u".
         */
        return doc.optArrayAny("playServers", "play_servers", "servers").toJsonObjects()
            .mapNotNull { s ->
                val url = s.optString("url", "").trim()
                if (url.isBlank()) null
                else EpisodeServerUi(
                    label = s.optString("label", "01"),
                    name = s.optString("name", "Server 1"),
                    quality = s.optString("quality", "720p"),
                    url = url
                )
            }
            .ifEmpty {
                // No server entries: fall back to the single playUrl field.
                val fb = doc.optString("playUrl", "").trim()
                // The single "playUrl" is used only when no server entry has a URL.
                if (fb.isBlank()) emptyList()
                else listOf(EpisodeServerUi("01", "Server 1", "720p", fb))
            }
    }

    internal fun parseDownloadsFromJson(doc: JSONObject): List<EpisodeDownloadUi> {
        // Same rules as the server parser, with "360p" as the default label and a blank size.
        return doc.optArrayAny("downloadLinks", "download_links").toJsonObjects()
            .mapNotNull { d ->
                val url = d.optString("url", "").trim()
                if (url.isBlank()) null
                else EpisodeDownloadUi(
                    label = d.optString("label", "360p"),
                    size = d.optString("size", ""),
                    url = url
                )
            }
            .ifEmpty {
                // The single "downloadUrl" is used only when no download entry has a URL, and it
                // is labelled "Download".
                val fb = doc.optString("downloadUrl", "").trim()
                if (fb.isBlank()) emptyList()
                else listOf(EpisodeDownloadUi("Download", "", fb))
            }
    }

    // Helpers
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()


    /**
     * A data class, so equal episodes are equal values. The LinkedHashSet in warmEpisodeLinksCache
     * relies on this to drop the target when it repeats among the first six.
     */
    data class EpisodeUi(
        val id: String,
        val season: Int,
        val number: Int,
        val title: String,
        val thumbnail: String,
        val updatedAt: Long,
        val duration: String = "",
        val subtitleSource: String = "",
        val playServers: List<EpisodeServerUi>,
        val downloadLinks: List<EpisodeDownloadUi>,
        val downloadEnabled: Boolean = true,
        val allowGalleryDownload: Boolean = false,
        val downloadAccess: String = "inherit"
    )

    /**
     * An inner class, so it can read the activity's premium flag, download switch and poster, and
     * call its dialogs.
     */
    inner class EpisodeVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(ep: EpisodeUi, index: Int, highlightEpisode: Int) {
            itemView.findViewById<TextView>(R.id.tvEpTitle).text =
                ep.title.ifBlank { "Episode ${ep.number}" }

            // Episodes without a thumbnail show the drama poster.
            Glide.with(itemView.context)
                .load(ep.thumbnail.ifBlank { dramaPosterUrl })
                .placeholder(android.R.color.black)
                .into(itemView.findViewById(R.id.ivEpThumb))

            val tvDuration = itemView.findViewById<TextView>(R.id.tvDuration)
            if (ep.duration.isBlank()) {
                tvDuration.visibility = View.GONE
            } else {
                tvDuration.visibility = View.VISIBLE
                tvDuration.text = ep.duration
            }

            val tvSubtitle = itemView.findViewById<TextView>(R.id.tvSubtitleSource)
            if (ep.subtitleSource.isBlank()) {
                tvSubtitle.visibility = View.GONE
            } else {
                tvSubtitle.visibility = View.VISIBLE
                tvSubtitle.text = ep.subtitleSource
            }

            val card = itemView.findViewById<MaterialCardView>(R.id.cardRoot)
            // The highlight uses the same id or number rules as the scroll and gets a thicker
            // stroke and a darker fill.
            val isLatest = isTargetEpisode(ep, highlightEpisode)
            card.strokeColor = if (isLatest) 0xFFFFC400.toInt() else 0x1AFFFFFF
            card.strokeWidth = if (isLatest) dp(3) else dp(1)
            card.setCardBackgroundColor(
                if (isLatest) 0xFF211A10.toInt() else 0xFF171A21.toInt()
            )
            itemView.alpha = if (isLatest) 1f else 0.98f

            // The lock icon is optional in the row layout
            val lock = itemView.findViewById<View?>(R.id.ivEpisodeLock)
            // Locked for guests, and for non-premium users on episodes past the free range, based
            // on the cached flag.
            lock?.visibility = if (
                isGuestUser() ||
                (!currentUserPremiumCached && !isFreeUnlockedEpisode(ep))
            ) View.VISIBLE else View.GONE

            // All three tap targets lead to the same server flow with this row's index.
            itemView.findViewById<View>(R.id.btnPlay).setOnClickListener {
                showServerSheet(ep, index)
            }
            itemView.findViewById<View>(R.id.playTapArea).setOnClickListener {
                showServerSheet(ep, index)
            }
            itemView.setOnClickListener {
                showServerSheet(ep, index)
            }

            // Mirrors the download gate in showDownloadSheet, here compared case-insensitively.
            val showDownload = downloadEnabled &&
                ep.downloadEnabled &&
                !ep.downloadAccess.equals("off", ignoreCase = true)
            itemView.findViewById<View>(R.id.btnDownload).visibility =
                if (showDownload) View.VISIBLE else View.GONE

            itemView.findViewById<View>(R.id.btnDownload).setOnClickListener {
                when {
                    isGuestUser() -> showGuestNoticeBoard()
                    // Downloads need the cached premium flag; a free episode does not bypass it.
                    !currentUserPremiumCached -> showPremiumRequiredDialog()
                    // The links are resolved first, then the download sheet opens on them.
                    else -> ensureEpisodeLinks(ep, index, DownloadSheetOpener(this@DramaDetailActivity))
                }
            }
        }
    }
}
