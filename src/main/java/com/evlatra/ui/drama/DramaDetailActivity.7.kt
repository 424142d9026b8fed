package com.evlatra.ui.drama

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.evlatra.app.R
import com.evlatra.ui.ads.AdActivity
import com.evlatra.ui.downloads.DownloadService
import com.evlatra.ui.downloads.SeljukDownloadManager
import com.evlatra.ui.player.PlayerActivity
import java.io.File
import org.json.JSONObject

class DramaDetailActivity : AppCompatActivity() {

    private var dramaId: String = ""
    private var dramaTitleStr: String = ""
    private var dramaPosterUrl: String = ""
    private var currentSeason: Int = 1

    private var allEpisodes: List<EpisodeUi> = emptyList()
    private var currentUserPremiumCached: Boolean = false

    companion object {
        private const val RESUME_PREFS_NAME = "recent_watch_prefs"
    }

    /**
     * The background is cleared both now and on show, because the sheet container only exists once
     * the dialog is shown.
     */
    private fun prepareBottomSheetDialog(sheet: BottomSheetDialog) {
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

                // The container's width is forced to MATCH_PARENT so the sheet spans the screen on
                // wide displays.
                layoutParams.also {
                    it.width = ViewGroup.LayoutParams.MATCH_PARENT
                    layoutParams = it
                }
            }
        }
    }

    private fun playerServerButtonText(server: EpisodeServerUi, showName: Boolean = false): String {
        val serverText = when {
            // The name is shown only when asked for and not the generic "Server 1", otherwise the
            // label is preferred; for example {name "Fast", label "", quality ""} gives "▶  Fast •
            // Auto".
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
        return TextView(this).apply {
            this.text = text

            setTextColor(0xFFFFFFFF.toInt())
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

            setTextColor(0xFFFFFFFF.toInt())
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

    private fun openPlayer(ep: EpisodeUi, epIndex: Int, url: String) {
        val episodesForPlayer = ArrayList<Map<String, Any?>>()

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

                    // Only episodes with a non-blank first server get URL keys; the player
                    // receives the rest without "videoUrl", "url" or "servers".
                    val directUrl =
                        item.playServers
                            .firstOrNull()
                            ?.url
                            .orEmpty()

                    if (directUrl.isNotBlank()) {
                        put("videoUrl", directUrl)
                        put("url", directUrl)
                        put(
                            "servers",
                            item.playServers.joinToString("|") { it.url }
                        )
                    }
                }
            )
        }

        // Resume positions are keyed by episode id; a stored 0 or a missing key starts from the
        // beginning, and no extra is sent.
        val prefs = getSharedPreferences(RESUME_PREFS_NAME, MODE_PRIVATE)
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

        // The ad screen receives every player extra through putExtras, so it can build the player
        // intent itself once the ad ends.
        if (isCachedPreRollAdEnabled()) {
            val adIntent =
                Intent(this, AdActivity::class.java).apply {
                    putExtras(playerIntent)
                }

            startActivity(adIntent)
        } else {
            startActivity(playerIntent)
        }
    }

    /**
     * The ad runs only when ads are enabled and an image URL is cached; a missing or blank URL
     * turns the ad off.
     */
    private fun isCachedPreRollAdEnabled(): Boolean {
        val prefs =
            getSharedPreferences(
                "ads_config_cache",
                MODE_PRIVATE
            )

        return prefs.getBoolean("adsEnabled", false) &&
                !prefs.getString("adImageUrl", "")
                    .orEmpty()
                    .isBlank()
    }

    private fun startDownload(
        ep: EpisodeUi,
        label: String,
        url: String
    ) {
        // Both checks run before any state changes, so a rejected link leaves the download list
        // untouched.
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

        // Spaces become underscores and slashes become dashes, so a title like "A/B Ep 1" yields
        // "A-B_Ep_1" and cannot add a path segment to the file name.
        val filename =
            "${safeDrama}_${safeEpisode}_${label}.mp4"
                .replace(" ", "_")
                .replace("/", "-")

        val id = title.hashCode()

        // Shift negative hashes into the positive range before clamping
        val notifId =
            (if (id < 0) id + Int.MAX_VALUE else id)
                .coerceIn(1001, Int.MAX_VALUE)

        val existing =
            SeljukDownloadManager.get(notifId)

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

        // A COMPLETE entry whose file or content Uri is gone is downloaded again instead of being
        // reported as already downloaded.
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

        // The entry is marked DOWNLOADING before the service starts, so a second tap hits the
        // check above; any earlier progress and sizes are carried over rather than reset to zero.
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

            // From Android O a background start must go through startForegroundService, and the
            // service then has to call startForeground promptly.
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
        // A blank path is what a download still in progress is stored with, so it never counts as
        // an existing file.
        if (ref.isBlank()) return false

        // Content Uris cannot be checked with File.exists, so the reference counts as present only
        // if a read descriptor opens; any failure counts as missing.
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

    private fun JSONObject.toEpisodeUi(
        fallbackSeason: Int
    ): EpisodeUi {
        // Missing keys fall back to the given season and to episode number 1, so an episode with
        // no number sorts and displays as "Episode 1".
        val season =
            optIntAny(
                this@toEpisodeUi,
                fallbackSeason,
                "season"
            )

        val number =
            optIntAny(
                this@toEpisodeUi,
                1,
                "number",
                "episodeNumber",
                "episode_number"
            )

        val title =
            optString("title", "")
                .ifBlank { "Episode $number" }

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
                    this@toEpisodeUi,
                    "thumbnail",
                    "thumb",
                    "poster"
                ),

            updatedAt =
                optLongAny(
                    this@toEpisodeUi,
                    0L,
                    "updatedAt",
                    "updated_at"
                ),
            duration = optString("duration", ""),
            subtitleSource =
                optStringAny(
                    this@toEpisodeUi,
                    "subtitleSource",
                    "subtitle_source"
                ),
            playServers =
                playServers.sortedWith(
                    compareBy<EpisodeServerUi> { it.priority }
                        .thenBy { it.name }
                ),

            downloads =
                downloadServers,

            downloadEnabled =
                optBoolAny(
                    this@toEpisodeUi,
                    true,
                    "downloadEnabled",
                    "download_enabled"
                ),

            allowGalleryDownload =
                optBoolAny(
                    this@toEpisodeUi,
                    false,
                    "allowGalleryDownload",
                    "allow_gallery_download"
                ),

            downloadAccess =
                optStringAny(
                    this@toEpisodeUi,
                    "downloadAccess",
                    "requiredDownloadPlan",
                    "download_access"
                ).ifBlank { "inherit" },
        )
    }
}
