package com.evlatra.ui.movies

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.evlatra.app.BuildConfig
import com.evlatra.app.R
import com.evlatra.app.network.ApiClient
import com.evlatra.app.network.ApiContent
import com.evlatra.app.network.ApiMovie
import com.evlatra.app.network.SessionManager
import com.evlatra.ui.downloads.DownloadService
import com.evlatra.ui.downloads.SeljukDownloadManager
import com.evlatra.ui.player.PlayerActivity
import kotlinx.coroutines.launch

/** The movie page for `movieId`: details, play and download. */
class MovieDetailActivity : AppCompatActivity() {

    private var movie: ApiMovie? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_movie_detail)
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        val movieId = intent.getStringExtra("movieId").orEmpty()

        lifecycleScope.launch {
            // There is no single-movie action: the movie is looked up in the list.
            val found = ApiContent.movies().firstOrNull { it.id == movieId }
            when {
                found == null -> {
                    Toast.makeText(this@MovieDetailActivity, "Movie not found", Toast.LENGTH_SHORT).show()
                    finish()
                }
                found.minVersionCode > BuildConfig.VERSION_CODE -> {
                    Toast.makeText(this@MovieDetailActivity, "Please update the app to watch this movie", Toast.LENGTH_LONG).show()
                    finish()
                }
                else -> show(found)
            }
        }
    }

    private fun show(m: ApiMovie) {
        movie = m
        findViewById<TextView>(R.id.tvTitle).text = m.title
        findViewById<TextView>(R.id.tvDescription).text = m.description
        findViewById<TextView>(R.id.tvMeta).text = listOf(m.year, m.genre, m.language, m.duration).filter { it.isNotBlank() }.joinToString(" • ")
        findViewById<TextView>(R.id.tvBadge).apply {
            text = m.badge
            visibility = if (m.badge.isBlank()) View.GONE else View.VISIBLE
        }
        val backdrop = m.backdrop.ifBlank { m.poster }
        if (backdrop.isNotBlank()) Glide.with(this).load(backdrop).into(findViewById<ImageView>(R.id.ivBackdrop))
        findViewById<View>(R.id.btnPlayMovie).setOnClickListener { play(m) }
        findViewById<View>(R.id.btnDownloadMovie).setOnClickListener { download(m) }
    }

    private fun play(m: ApiMovie) {
        if (m.playUrl.isBlank()) {
            Toast.makeText(this, "No video available.", Toast.LENGTH_SHORT).show()
            return
        }
        startActivity(
            Intent(this, PlayerActivity::class.java)
                .putExtra("videoUrl", m.playUrl)
                .putExtra("dramaTitle", m.title)
                .putExtra("episodeTitle", m.title)
        )
    }

    /** Downloads follow the movie's flags; "premium" access needs a paid plan, as `me` says. */
    private fun download(m: ApiMovie) {
        if (!m.downloadEnabled || m.downloadAccess.equals("off", true) || m.downloadUrl.isBlank()) {
            Toast.makeText(this, "Download is not available for this movie.", Toast.LENGTH_SHORT).show()
            return
        }
        val session = SessionManager(this)
        lifecycleScope.launch {
            val needsPremium = !m.downloadAccess.equals("free", true)
            if (needsPremium && !isPremium(session)) {
                Toast.makeText(this@MovieDetailActivity, "Downloads of this movie are for premium members.", Toast.LENGTH_LONG).show()
                return@launch
            }
            if (!m.downloadUrl.startsWith("https://", true)) {
                Toast.makeText(this@MovieDetailActivity, "Only HTTPS MP4 download links are allowed.", Toast.LENGTH_SHORT).show()
                return@launch
            }
            startDownload(m)
        }
    }

    private suspend fun isPremium(session: SessionManager): Boolean {
        if (!session.isLoggedIn()) return false
        val res = ApiClient.get("me", mapOf("token" to session.token))
        val user = res.optJSONObject("data") ?: return false
        val plan = user.optString("planName", user.optString("plan")).lowercase()
        return res.optBoolean("success") && !user.optBoolean("isBlocked", false) &&
            user.optBoolean("canWatch", false) && user.optBoolean("planActive", false) &&
            plan in setOf("premium", "premium_pro", "pro")
    }

    private fun startDownload(m: ApiMovie) {
        val title = "${m.title} (Movie)"
        val filename = "${m.title}_movie.mp4".replace(" ", "_").replace("/", "-")
        val hash = title.hashCode()
        val notifId = (if (hash < 0) hash + Int.MAX_VALUE else hash).coerceIn(1001, Int.MAX_VALUE)
        if (SeljukDownloadManager.get(notifId)?.status == SeljukDownloadManager.Status.DOWNLOADING) {
            Toast.makeText(this, "Already downloading", Toast.LENGTH_SHORT).show()
            return
        }
        SeljukDownloadManager.addOrUpdateDownload(
            SeljukDownloadManager.DownloadItem(notifId, title, "", SeljukDownloadManager.Status.DOWNLOADING, 0, 0f, 0f)
        )
        val intent = Intent(this, DownloadService::class.java).apply {
            action = DownloadService.ACTION_START_DOWNLOAD
            putExtra(DownloadService.EXTRA_URL, m.downloadUrl)
            putExtra(DownloadService.EXTRA_TITLE, title)
            putExtra(DownloadService.EXTRA_FILENAME, filename)
            putExtra(DownloadService.EXTRA_NOTIF_ID, notifId)
            putExtra(DownloadService.EXTRA_ALLOW_GALLERY, m.allowGalleryDownload)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent) else startService(intent)
        Toast.makeText(this, "Download started", Toast.LENGTH_SHORT).show()
    }
}
