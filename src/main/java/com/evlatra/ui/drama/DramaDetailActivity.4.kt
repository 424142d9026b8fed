package com.evlatra.ui.drama

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.evlatra.app.databinding.ActivityDramaDetailBinding
import kotlinx.coroutines.launch
import org.json.JSONObject

// This file shows part 4 of 9 of the DramaDetailActivity class. This part covers binding the
// drama details, premium checks, episode loading and the episode list and lookup helpers.
// Members declared in other parts that this part uses:
//   private fun updateSeasonLabel()
//   private fun scrollToTargetEpisodeIfNeeded(episodes: List<EpisodeUi>)
//   private fun isGuestUser(): Boolean
//   private fun getSessionToken(): String
//   private fun getSessionPlan(): String
//   private fun showGuestNoticeBoard()
//   private fun showPremiumRequiredDialog()
//   private fun showServerSheet(ep: EpisodeUi, epIndex: Int)
//   class EpisodeUi
//   inner class EpisodeVH : RecyclerView.ViewHolder
class DramaDetailActivity : AppCompatActivity() {

    private lateinit var binding: ActivityDramaDetailBinding

    // ─── Data ─────────────────────────────────────────────────────────────────
    private var currentSeason = 1
    private var totalSeasons = 1
    private var allEpisodes: List<EpisodeUi> = emptyList()
    private var dramaPosterUrl = ""
    private var dramaTitleStr = ""

    /** Free (unlocked) episode count — first N episodes are free, rest need premium */
    private var freeEpisodeCount = 1

    /** Target season/episode to open and highlight (-1 = none) */
    private var targetSeason   = -1
    private var targetEpisode  = -1
    private var targetEpisodeId = ""

    /** Cached premium status and the time it was last checked */
    private var currentUserPremiumCached = false
    private var premiumCheckedAtMs = 0L

    /** In-memory episode-link cache for the current Activity instance */
    private val episodeLinkMemoryCache = mutableMapOf<String, EpisodeUi>()

    /* =========================
       LOAD DRAMA DETAIL — Instant from pre-parsed doc, then episodes
       ========================= */
    private fun bindDramaDetailDoc(doc: JSONObject) {
        // Either key is accepted; when both are absent the value defaults to 1, which never
        // exceeds this build's version code of 4, so the drama opens.
        val minVersion = doc.optLongAny(1L, "minVersionCode", "minimumVersionCode")
        // Drama requires a newer app version than this build (version code 4)
        if (minVersion > 4L) {
            Toast.makeText(this, "Please update the app to watch this drama.", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        val title = doc.optString("title", "")
        val desc = doc.optString("description", "")
        val poster = doc.optStringAny("poster", "posterUrl", "imageUrl")
        // Extract Default Quality (falls back to "720p" if blank or missing)
        val defaultQuality = doc.optStringAny("defaultQuality", "quality").ifBlank { "720p" }
        val genreList = doc.optStringList("genres")
        val dates = doc.optString("year", "") // Extract Year

        // Both counts are clamped to at least 1, so a zero or negative value still yields one
        // season and one free episode.
        totalSeasons = doc.optIntAny(1, "seasons", "totalSeasons").coerceAtLeast(1)
        freeEpisodeCount = doc.optIntAny(1, "free_episode_count", "freeEpisodeCount").coerceAtLeast(1)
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

        // A target season outside 1..totalSeasons (including the -1 "none" value) falls back to
        // season 1.
        currentSeason = if (targetSeason in 1..totalSeasons) targetSeason else 1
        updateSeasonLabel()
        loadEpisodesInstant(currentSeason)
    }

    private fun openFirstAvailableEpisode() {
        if (allEpisodes.isEmpty()) {
            Toast.makeText(this, "Episodes load ho rahi hain...", Toast.LENGTH_SHORT).show()
            return
        }
        // Falls back to the first episode when no target matches, so the play button always opens
        // something once episodes are loaded.
        val startIndex = findEpisodeIndex(allEpisodes, targetEpisode, targetEpisodeId).takeIf { it >= 0 } ?: 0
        showServerSheet(allEpisodes[startIndex], startIndex)
    }

    private fun checkUserPremiumFast(onResult: (Boolean) -> Unit) {
        if (isGuestUser()) {
            currentUserPremiumCached = false
            onResult(false)
            return
        }

        // The plan name only hints at premium status; the token check still decides. Matching is
        // case-insensitive, e.g. "PRO" counts.
        val mightBePremium = getSessionPlan().lowercase().let {
            it == "premium" || it == "premium_pro" || it == "pro"
        }

        // Reuse the last check for two minutes
        val now = System.currentTimeMillis()
        // A positive timestamp marks a completed check; within 120,000 ms (two minutes) the cached
        // result is returned even if the session plan has since changed. A zero timestamp always
        // forces a fresh check.
        if (premiumCheckedAtMs > 0L && now - premiumCheckedAtMs < 120_000L) {
            onResult(currentUserPremiumCached)
            return
        }

        val token = getSessionToken()
        // Without a token no remote check is possible, so the user is treated as non-premium and
        // the timestamp is set to avoid retrying for two minutes.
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

    private fun isPremiumUserJson(user: JSONObject): Boolean {
        // A blocked account is never premium, whatever its plan fields say.
        val isBlocked = user.optBoolAny(false, "isBlocked", "blocked")
        if (isBlocked) return false
        val canWatch = user.optBoolAny(false, "canWatch", "can_watch")
        val active = user.optBoolAny(false, "planActive", "plan_active")
        val plan = user.optStringAny("planName", "plan").lowercase()
        // All three conditions must hold; a premium plan name with canWatch or planActive false is
        // rejected.
        return canWatch && active && (plan == "premium" || plan == "premium_pro" || plan == "pro")
    }

    // Shows the progress indicator and loads the episodes of the given season
    private fun loadEpisodesInstant(season: Int) {
        currentSeason = season

        // The list and empty state are hidden first so a stale season's episodes never show while
        // the new season loads.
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
        // Episode numbers are 1-based; with freeEpisodeCount = 3, episodes 1, 2 and 3 are free and
        // 0 or negatives never are.
        return ep.number in 1..freeEpisodeCount
    }

    /**
     * Returns full server-level episode data when needed.
     */
    private fun ensureEpisodeLinks(ep: EpisodeUi, epIndex: Int, onReady: (EpisodeUi) -> Unit) {
        // Guests are stopped before any premium or cache lookup, even for free episodes.
        if (isGuestUser()) {
            showGuestNoticeBoard()
            return
        }

        // The premium flag is read from the cache, not re-checked here, so it reflects the last
        // checkPremiumFast result; free episodes stay playable regardless.
        val unlocked = currentUserPremiumCached || isFreeUnlockedEpisode(ep)
        if (!unlocked) {
            showPremiumRequiredDialog()
            return
        }

        // Cached by episode id for this Activity instance only; a hit skips both the link check
        // and any network fetch.
        episodeLinkMemoryCache[ep.id]?.let { cached ->
            onReady(cached)
            return
        }

        val hasLinks = ep.playServers.isNotEmpty() || ep.downloadLinks.isNotEmpty()

        // If links are already loaded in list response, use them directly without extra episode fetch.
        if (hasLinks) {
            // Episodes that already carry play servers or download links are cached as-is, so
            // later taps reuse them without a fetch.
            episodeLinkMemoryCache[ep.id] = ep
            onReady(ep)
            return
        }

        lifecycleScope.launch {
            resolveEpisodeLinks(ep, this@DramaDetailActivity, epIndex, onReady)
        }
    }

    /** Shows the episodes list, or the empty state when there are none */
    private fun showEpisodesResult(episodes: List<EpisodeUi>) {
        binding.episodesProgress.visibility = View.GONE
        if (episodes.isEmpty()) {
            // The adapter is cleared on an empty result so no previous season's rows can be bound
            // again.
            binding.rvEpisodes.adapter  = null
            episodesAdapter      = null
            binding.rvEpisodes.visibility        = View.GONE
            binding.tvNoEpisodes.visibility = View.VISIBLE
        } else {
            binding.tvNoEpisodes.visibility = View.GONE
            setupEpisodesRecycler(episodes)
            binding.rvEpisodes.visibility        = View.VISIBLE
            scrollToTargetEpisodeIfNeeded(episodes)
        }
    }

    private var episodesAdapter: RecyclerView.Adapter<EpisodeVH>? = null

    private fun setupEpisodesRecycler(episodes: List<com.evlatra.ui.drama.DramaDetailActivity.EpisodeUi>) {
        // Highlighting applies only when the shown season is the target season; -1 matches no
        // episode number.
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
            // An id match wins over a number match; ids compare case-insensitively.
            val byIdIndex = episodes.indexOfFirst { it.id.equals(episodeId, ignoreCase = true) }
            if (byIdIndex >= 0) return byIdIndex
        }
        // Non-positive numbers mean "no target", so -1 is returned instead of matching an episode
        // numbered 0.
        if (episodeNumber <= 0) return -1
        return episodes.indexOfFirst { it.number == episodeNumber }
    }

    private fun isTargetEpisode(
        ep: com.evlatra.ui.drama.DramaDetailActivity.EpisodeUi,
        fallbackEpisodeNumber: Int
    ): Boolean {
        // Episodes in other seasons can share a number, so matching is limited to the target
        // season.
        if (currentSeason != targetSeason) return false

        if (targetEpisodeId.isNotBlank() && ep.id.equals(targetEpisodeId, ignoreCase = true)) {
            return true
        }

        return fallbackEpisodeNumber > 0 && ep.number == fallbackEpisodeNumber
    }

}
