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
import com.evlatra.ui.profile.ReportActivity
import kotlinx.coroutines.launch

class DramaDetailActivity : AppCompatActivity() {

    private lateinit var binding: ActivityDramaDetailBinding

    private var currentUserPremiumCached = false
    private var episodesAdapter: RecyclerView.Adapter<EpisodeVH>? = null
    private var premiumCheckedAtMs = 0L

    private var dramaId = ""
    private var totalSeasons = 1
    private var dramaPosterUrl = ""
    private var dramaTitleStr = ""
    private var allEpisodes: List<EpisodeUi> = emptyList()
    private var isFavorite = false

    /**
     * Target season and episode stay -1 when the intent does not supply them, and the report extra
     * treats values of 0 or less the same way.
     */
    private var targetSeason = -1
    private var targetEpisode = -1
    private var targetEpisodeId = ""
    private var downloadEnabled = true
    private var shareLink = ""
    /**
     * {title} and {link} are placeholders replaced in shareApp; the same default is restored when
     * the configured text is blank.
     */
    private var shareTextTemplate = "Watch {title} on Seljuk Play!\n{link}"

    private var guestNoticeEnabled = true
    private var guestNoticeTitle = "نوٹس"
    private var guestNoticeMessage = "ویڈیو دیکھنے کے لیے براہ کرم لاگ اِن کریں۔"
    private var guestNoticeLoginButton = "Login"
    private var guestNoticeBackButton = "Back"
    private var guestNoticeWhatsapp = ""
    private var guestNoticeWhatsappButton = "WhatsApp"
    private var guestNoticeWhatsappMessage =
        "Assalam o Alaikum, mujhe Seljuk Play app mein login / premium plan ke bare mein help chahiye."
    private var downloadNoticeConfig = DownloadNoticeConfig()

    // In-memory cache of episode links.
    private val episodeLinkMemoryCache = mutableMapOf<String, EpisodeUi>()

    private var freeEpisodeCount = 1

    private var premiumNoticeTitle = "پریمیم پلان ضروری ہے"
    private var premiumNoticeMessage = "یہ ویڈیو صرف Premium یوزرز کے لیے ہے۔"
    private var premiumNoticeWhatsapp = ""
    private var premiumNoticeWhatsappMessage =
        "Assalam o Alaikum, mujhe Seljuk Play premium plan lena hai. Please details send kar dein."
    private var premiumNoticeWaText = "WhatsApp Karein"
    private var premiumNoticeCloseText = "بند کریں"

    private var premiumNoticeLoaded = false

    private var pendingTargetScrollDone = false

    // Time of the last admin config refresh; onResume reloads config when it is older than 10 seconds.
    private var lastAdminConfigRefreshAt = 0L

    private var fromLatestEpisode = false

    private var currentSeason: Int = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDramaDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        dramaId = intent.getStringExtra("dramaId") ?: ""
        targetSeason = intent.getIntExtra("targetSeason", -1)
        targetEpisode = intent.getIntExtra("targetEpisode", -1)
        targetEpisodeId = intent.getStringExtra("targetEpisodeId") ?: ""
        fromLatestEpisode = intent.getBooleanExtra("fromLatestEpisode", false)

        binding.btnBack.setOnClickListener { finish() }
        binding.rvEpisodes.layoutManager = LinearLayoutManager(this)
        binding.btnFavorite.setOnClickListener { toggleFavorite() }
        binding.btnShare.setOnClickListener { shareApp() }
        // Guests get the login notice instead of the report screen.
        binding.btnReportInline.setOnClickListener {
            if (isGuestUser()) {
                showGuestNoticeBoard()
            } else {
                startActivity(Intent(this, ReportActivity::class.java).apply {
                    putExtra("dramaId", dramaId)
                    putExtra("dramaTitle", dramaTitleStr)
                    putExtra("season", currentSeason)
                    // Sends -1 when no positive target episode came in the intent, so the report
                    // screen gets one value for "no episode".
                    putExtra("episodeNumber", targetEpisode.takeIf { it > 0 } ?: -1)
                })
            }
        }
        binding.btnSeasonSelector.setOnClickListener { showSeasonBottomSheet() }

        // A blank id ends the activity before any loading starts, so every loader below can rely
        // on a non-blank dramaId.
        if (dramaId.isBlank()) {
            Toast.makeText(this, "Drama not found", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        loadAdminSettings()
        loadDownloadNoticeConfig()
        loadPremiumNoticeConfig()
        loadShareLink()
        loadFavoriteState()
        loadDramaDetailInstant()
    }

    override fun onResume() {
        super.onResume()
        // Reloads config only when more than 10 seconds have passed since the last refresh, so
        // quick pause and resume cycles do not refetch everything.
        if (System.currentTimeMillis() - lastAdminConfigRefreshAt > 10_000L) {
            loadAdminSettings()
            loadDownloadNoticeConfig()
            // Clears the loaded flag first so loadPremiumNoticeConfig fetches again instead of
            // keeping the earlier notice text.
            premiumNoticeLoaded = false
            loadPremiumNoticeConfig()
            loadShareLink()
        }
    }

    private fun loadShareLink() {
        lifecycleScope.launch {
            // Runs in lifecycleScope, so the assignments below land only if the activity is still
            // alive, and the fields keep their defaults until they do.
            val data = Api.getDataObject("app_config", mapOf("id" to "share_link"))
            shareLink = data.optStringAny("link", "url", "shareLink", "playStoreUrl")
            // A blank or missing text in the config restores the default template, so shareApp
            // always has a template to fill.
            shareTextTemplate = data.optStringAny("text", "message", "shareText", "shareMessage")
                .ifBlank { "Watch {title} on Seljuk Play!\n{link}" }
        }
    }

    private fun shareApp() {
        // A blank configured link, or one not yet loaded because loadShareLink runs
        // asynchronously, falls back to the general store address.
        val link = shareLink.ifBlank { "https://play.google.com/store" }
        val title = dramaTitleStr.ifBlank { "Seljuk Play" }
        // Falls back to a fixed sentence when the filled template is blank after trimming, for
        // example when the configured text was only whitespace.
        val configuredText = shareTextTemplate
            .replace("{title}", title)
            .replace("{link}", link)
            .trim()
            .ifBlank { "Watch $title on Seljuk Play!" }
        // Appends the link only when the template did not already place it, so a template without
        // {link} still shares the link and one with it does not repeat it.
        val text = if (configuredText.contains(link)) configuredText else "$configuredText\n$link"
        openMoreShareApps(title, text)
    }

    /**
     * Builds the sheet in code. The colors are packed ARGB ints; -1 is opaque white.
     */
    private fun showShareBottomSheet(title: String, link: String, shareText: String) {
        val sheet = BottomSheetDialog(this)
        prepareBottomSheetDialog(sheet)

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

    /**
     * Every action button is full width and 50dp tall, with 10dp above it to space it from the
     * view before.
     */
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
        // Tries packages in list order. A package that resolves but throws on start is skipped,
        // and the next one is tried.
        for (targetPackage in packageNames) {
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                setPackage(targetPackage)
                putExtra(Intent.EXTRA_SUBJECT, title)
                putExtra(Intent.EXTRA_TEXT, text)
            }
            // Skips a package that has no activity for this intent, such as one that is not
            // installed.
            if (intent.resolveActivity(packageManager) != null) {
                try {
                    startActivity(intent)
                    return
                } catch (_: Exception) {
                }
            }
        }
        // Reached only when no package in the list started, including when the list is empty.
        Toast.makeText(this, unavailableMessage, Toast.LENGTH_SHORT).show()
    }

}
