package com.evlatra.ui.drama

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.evlatra.app.R
import com.evlatra.app.data.model.DownloadNoticeConfig
import java.util.Locale

@Suppress("DEPRECATION")
class DramaDetailActivity : AppCompatActivity() {

    private var downloadEnabled = true
    private var downloadNoticeConfig = DownloadNoticeConfig()
    private var premiumNoticeTitle = "\u067e\u0631\u06cc\u0645\u06cc\u0645 \u067e\u0644\u0627\u0646 \u0636\u0631\u0648\u0631\u06cc \u06c1\u06d2"
    private var premiumNoticeMessage = "\u06cc\u06c1 \u0648\u06cc\u0688\u06cc\u0648 \u0635\u0631\u0641 Premium \u06cc\u0648\u0632\u0631\u0632 \u06a9\u06d2 \u0644\u06cc\u06d2 \u06c1\u06d2\u06d4"
    private var premiumNoticeWhatsapp = ""
    private var premiumNoticeWaText = "WhatsApp Karein"
    private var premiumNoticeCloseText = "\u0628\u0646\u062f \u06a9\u0631\u06cc\u06ba"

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
            // A null typeface from nooriTypeface() falls back to the platform default, bold for
            // the title.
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

        // The dialog is created before the buttons because their click handlers capture it to
        // dismiss it.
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
                // The gap after the close button is added only when a WhatsApp button will follow
                // it; a lone close button fills the row with no trailing margin.
                marginEnd = if (premiumNoticeWhatsapp.isNotBlank()) dp(8) else 0
            }
        )

        if (premiumNoticeWhatsapp.isNotBlank()) {
            buttonRow.addView(
                makePopupAction(premiumNoticeWaText, Color.rgb(37, 211, 102)) {
                    dialog.dismiss()
                    openWhatsappSupport(premiumNoticeWhatsapp, "")
                },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            )
        }

        box.addView(buttonRow)
        dialog.show()
        // The window background is replaced after show(), once the dialog window exists, so the
        // rounded white box is drawn without the default dialog frame behind it.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    private fun showServerSheet(ep: EpisodeUi, epIndex: Int) {
        // The premium check runs asynchronously, so every UI step after it is moved back onto the
        // main thread.
        checkUserPremiumFast { isPremium ->
            runOnUiThread {
                // Guest users are turned away before the premium check result is considered, so a
                // guest always sees the guest notice rather than the premium dialog.
                if (isGuestUser()) {
                    showGuestNoticeBoard()
                    return@runOnUiThread
                }

                // Non-premium users can still play episodes that isFreeUnlockedEpisode accepts.
                if (!isPremium && !isFreeUnlockedEpisode(ep)) {
                    showPremiumRequiredDialog()
                    return@runOnUiThread
                }

                // Playback waits until the episode's links are ensured; the player is opened with
                // the episode passed back by that callback, not the original one.
                ensureEpisodeLinks(ep, epIndex) { readyEpisode ->
                    openPlayerActivity(readyEpisode, epIndex)
                }
            }
        }
    }

    private fun showMultipleServerSheet(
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

        // Server names are matched ignoring case, so "server 1" and "SERVER 1" go to the first
        // section; every other server, including ones with an empty name, goes to the more-servers
        // section.
        val server1Items = servers.filter { it.name.equals("Server 1", ignoreCase = true) }
        val moreServers = servers.filter { !it.name.equals("Server 1", ignoreCase = true) }

        // Containers are cleared in case the inflated layout ships placeholder children.
        server1Container.removeAllViews()
        moreServersContainer.removeAllViews()

        if (server1Items.isEmpty()) {
            view.findViewById<View>(R.id.server1Section).visibility = View.GONE
        } else {
            server1Items.forEach { server ->
                val btn = createPlayerServerButton(playerServerButtonText(server)) {
                    sheet.dismiss()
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
        // With the notice config disabled, only a short toast is shown and no dialog is built.
        if (!downloadNoticeConfig.enabled) {
            Toast.makeText(this, "Download unavailable.", Toast.LENGTH_SHORT).show()
            return
        }
        val builder = AlertDialog.Builder(this)
            .setTitle("${downloadNoticeConfig.icon}  ${downloadNoticeConfig.title}")
            .setMessage(downloadNoticeConfig.message)
            .setNegativeButton(downloadNoticeConfig.closeButtonText, null)

        // The WhatsApp button appears only when a number is configured; a blank button label falls
        // back to "WhatsApp".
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

    private fun showDownloadSheet(ep: EpisodeUi) {
        if (isGuestUser()) {
            showGuestNoticeBoard()
            return
        }
        // Global download OFF or episode download OFF.
        if (!downloadEnabled || !ep.downloadEnabled || ep.downloadAccess == "off") {
            showDownloadOffNotice()
            return
        }

        val directLinks = getManualMp4DownloadLinks(ep)
        // Manual links are passed in so play servers that repeat one of their URLs are left out of
        // the auto list.
        val autoServers = getAutoMp4ServerDownloads(ep, directLinks)

        // The sheet is opened only when at least one section has a button; each empty section is
        // hidden below.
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
                    startDramaMp4Download(
                        ep = ep,
                        url = server.url,
                        label = server.label,
                        qualityHint = server.quality,
                        headers = server.headers
                    )
                }
                autoQualityContainer.addView(btn)
            }
        }

        view.findViewById<View>(R.id.btnCloseSheet).setOnClickListener { sheet.dismiss() }
        sheet.show()
    }

    private fun getManualMp4DownloadLinks(ep: EpisodeUi): List<EpisodeDownloadUi> {
        return ep.downloadLinks.mapNotNull { link ->
            val url = link.url.trim()
            // Links that are not plain MP4 files, such as streaming manifests or page URLs, are
            // excluded from the download sheet entirely.
            if (!isDirectMp4Url(url)) return@mapNotNull null
            // The trimmed URL replaces the original so the later dedupe key and the download
            // request use the same string.
            link.copy(url = url)
        }
    }

    private fun getAutoMp4ServerDownloads(
        ep: EpisodeUi,
        manualLinks: List<EpisodeDownloadUi>
    ): List<EpisodeServerUi> {
        // Keys from the manual links are seeded first, so a play server whose URL matches a manual
        // download link is dropped and shown only once, under the manual section.
        val usedUrls = manualLinks.map { normalizeDownloadUrlKey(it.url) }.toMutableSet()
        return ep.playServers.mapNotNull { server ->
            val url = server.url.trim()
            if (!isDirectMp4Url(url)) return@mapNotNull null
            val key = normalizeDownloadUrlKey(url)
            // add() returns false for a key already in the set, which also drops later play
            // servers that repeat an earlier server's URL; the first occurrence keeps its place in
            // the list order.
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

    /**
     * The key keeps the query string and drops only the fragment, so "a.mp4?t=1" and "a.mp4?t=2"
     * count as different downloads, while "A.MP4#x" and "a.mp4" collide.
     */
    private fun normalizeDownloadUrlKey(url: String): String {
        return url.trim().substringBefore("#").lowercase(Locale.ROOT)
    }

}
