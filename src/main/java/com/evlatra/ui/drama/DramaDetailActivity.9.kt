package com.evlatra.ui.drama

import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.card.MaterialCardView
import com.evlatra.app.R

class DramaDetailActivity : AppCompatActivity() {
    var currentUserPremiumCached = false
    private var dramaPosterUrl = ""
    private var downloadEnabled = true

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

    inner class EpisodeVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(ep: EpisodeUi, index: Int, highlightEpisode: Int) {
            itemView.findViewById<TextView>(R.id.tvEpTitle).text =
                ep.title.ifBlank { "Episode ${ep.number}" }

            // An episode with no thumbnail falls back to the drama poster.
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
            val isLatest = isTargetEpisode(ep, highlightEpisode)
            // The target episode gets a thicker amber stroke and a warmer background, so it stands
            // out from the other rows.
            card.strokeColor = if (isLatest) 0xFFFFC400.toInt() else 0x1AFFFFFF
            card.strokeWidth = if (isLatest) dp(3) else dp(1)
            card.setCardBackgroundColor(
                if (isLatest) 0xFF211A10.toInt() else 0xFF171A21.toInt()
            )
            itemView.alpha = if (isLatest) 1f else 0.98f

            // The lock icon is optional in the row layout
            val lock = itemView.findViewById<View?>(R.id.ivEpisodeLock)
            // A guest always sees the lock. Any other user sees it only when not cached as premium
            // and the episode isn't a free unlocked one.
            lock?.visibility = if (
                isGuestUser() ||
                (!currentUserPremiumCached && !isFreeUnlockedEpisode(ep))
            ) View.VISIBLE else View.GONE

            // The button, the tap area and the whole row all open the same server sheet, so a tap
            // anywhere on the row plays.
            itemView.findViewById<View>(R.id.btnPlay).setOnClickListener {
                showServerSheet(ep, index)
            }
            itemView.findViewById<View>(R.id.playTapArea).setOnClickListener {
                showServerSheet(ep, index)
            }
            itemView.setOnClickListener {
                showServerSheet(ep, index)
            }

            // Download shows only when the activity-wide switch and the episode flag are both on
            // and the access value isn't "off" in any letter case. Any other access value,
            // including the default "inherit", leaves it visible.
            val showDownload = downloadEnabled &&
                ep.downloadEnabled &&
                !ep.downloadAccess.equals("off", ignoreCase = true)
            itemView.findViewById<View>(R.id.btnDownload).visibility =
                if (showDownload) View.VISIBLE else View.GONE

            itemView.findViewById<View>(R.id.btnDownload).setOnClickListener {
                // Tapping download checks guests first, then premium status, and only then fetches
                // links, so a guest never reaches the premium dialog and a non-premium user never
                // triggers ensureEpisodeLinks.
                when {
                    isGuestUser() -> showGuestNoticeBoard()
                    !currentUserPremiumCached -> showPremiumRequiredDialog()
                    else -> ensureEpisodeLinks(ep, index) { readyEp ->
                        runOnUiThread {
                            // The item id joins the drama id and the episode id, so the same
                            // episode always maps to one store entry. When episodeReviewId is
                            // null, the episode id stands in for both parts.
                            val item = DramaDownloadItem(
                                id = "${episodeReviewId ?: readyEp.id}_${readyEp.id}",
                                episodeId = readyEp.id,
                                dramaId = episodeReviewId ?: readyEp.id,
                                season = readyEp.season.coerceAtLeast(1),
                                episodeNumber = readyEp.number.coerceAtLeast(1),
                                title = "${binding.tvTitle.text} • ${readyEp.title.ifBlank { "Episode ${readyEp.number}" }}",
                                quality = "HD",
                                thumbnail = readyEp.thumbnail.ifBlank { binding.ivPosterBackdrop.tag?.toString().orEmpty() },
                                sources = readyEp.downloadLinks
                            )

                            // The item is upserted before it is enqueued, so the store already
                            // holds the entry when the download manager is handed its id.
                            DramaDownloadStore.upsert(this@DramaDetailActivity, item)
                            Toast.makeText(
                                this@DramaDetailActivity,
                                "ডাউনলোড কিউতে যোগ হয়েছে",
                                Toast.LENGTH_SHORT
                            ).show()

                            DramaDownloadManager.enqueue(
                                context = this@DramaDetailActivity,
                                itemId = item.id,
                                title = item.title,
                                sources = item.sources
                            )
                        }
                    }
                }
            }
        }
    }
}
