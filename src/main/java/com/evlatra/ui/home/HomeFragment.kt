package com.evlatra.ui.home

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.evlatra.app.R
import com.evlatra.app.databinding.FragmentHomeBinding
import com.evlatra.app.network.ApiDrama
import com.evlatra.app.network.ApiHero
import com.evlatra.app.network.ApiHomeCategory
import com.evlatra.ui.drama.DramaDetailActivity
import com.evlatra.ui.folder.FolderDramasActivity
import com.evlatra.ui.movies.MovieDetailActivity
import com.evlatra.ui.search.SearchActivity
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The first tab: the hero carousel, one row per home category, the latest episodes and
 * "Continue watching"; a section with nothing to show stays hidden.
 */
class HomeFragment : Fragment() {

    private var _binding: FragmentHomeBinding? = null
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentHomeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.tvAppName.text = getString(R.string.app_name)
        binding.ivSearch.setOnClickListener { startActivity(Intent(requireContext(), SearchActivity::class.java)) }
        binding.heroRoot.visibility = View.GONE
        binding.latestEpisodesSection.visibility = View.GONE
        binding.heroArrowLeft.setOnClickListener { scrollHero(-1) }
        binding.heroArrowRight.setOnClickListener { scrollHero(1) }
        binding.btnClearRecent.setOnClickListener {
            requireContext().getSharedPreferences(RECENT_PREFS, Context.MODE_PRIVATE).edit().remove(RECENT_KEY).apply()
            showRecent()
        }

        viewLifecycleOwner.lifecycleScope.launch {
            val heroes = async { fetchHeroItems() }
            val categories = async { fetchHomeCategories() }
            val dramas = async { fetchDramas() }
            val latest = async { fetchLatestEpisodes() }
            if (_binding == null) return@launch
            showHeroes(heroes.await())
            showCategories(categories.await(), dramas.await())
            showLatest(latest.await())
        }
    }

    override fun onResume() {
        super.onResume()
        showRecent()
    }

    private fun showHeroes(items: List<ApiHero>) {
        if (_binding == null) return
        binding.heroTrack.removeAllViews()
        binding.heroRoot.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
        val width = resources.displayMetrics.widthPixels
        items.forEach { hero ->
            val card = card(hero.imageUrl.ifBlank { hero.posterUrl }, hero.title, hero.subtitle, width, dp(200)) { openHero(hero) }
            binding.heroTrack.addView(card)
        }
    }

    private fun scrollHero(direction: Int) {
        val width = resources.displayMetrics.widthPixels
        binding.heroScroll.smoothScrollBy(direction * width, 0)
    }

    /** A drama opens its page, a movie its page, a folder its list and a link the browser. */
    private fun openHero(hero: ApiHero) {
        val ctx = requireContext()
        val intent = when (hero.actionType.lowercase()) {
            "movie" -> Intent(ctx, MovieDetailActivity::class.java).putExtra("movieId", hero.movieId)
            "folder" -> Intent(ctx, FolderDramasActivity::class.java).putExtra("folderName", hero.folderName)
            "link", "url", "external" -> Intent(Intent.ACTION_VIEW, Uri.parse(hero.externalUrl))
            else -> Intent(ctx, DramaDetailActivity::class.java).putExtra("dramaId", hero.dramaId)
        }
        runCatching { startActivity(intent) }
    }

    private fun showCategories(categories: List<ApiHomeCategory>, dramas: List<ApiDrama>) {
        if (_binding == null) return
        binding.categoriesContainer.removeAllViews()
        binding.categoryTabsLayout.removeAllViews()
        categories.forEach { category ->
            val members = categoryDramas(category, dramas)
            if (members.isEmpty()) return@forEach
            val section = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
            val header = LinearLayout(requireContext()).apply { gravity = Gravity.CENTER_VERTICAL }
            header.addView(text(category.name, 18f, R.color.text_primary), LinearLayout.LayoutParams(0, -2, 1f))
            header.addView(text("See all", 14f, R.color.colorPrimary).apply {
                setOnClickListener {
                    startActivity(Intent(requireContext(), FolderDramasActivity::class.java)
                        .putExtra("folderId", category.id).putExtra("folderName", category.name))
                }
            })
            section.addView(header)
            val row = LinearLayout(requireContext())
            members.forEach { drama ->
                row.addView(card(drama.poster, drama.title, "", dp(120), dp(170)) {
                    startActivity(Intent(requireContext(), DramaDetailActivity::class.java).putExtra("dramaId", drama.id))
                })
            }
            section.addView(android.widget.HorizontalScrollView(requireContext()).apply { addView(row) })
            binding.categoriesContainer.addView(section)
            binding.categoryTabsLayout.addView(text(category.name, 14f, R.color.text_primary).apply {
                setPadding(dp(12), dp(6), dp(12), dp(6))
                setOnClickListener { binding.homeScroll.smoothScrollTo(0, binding.categoriesContainer.top + section.top) }
            })
        }
    }

    private fun showLatest(episodes: List<com.evlatra.app.network.ApiEpisode>) {
        if (_binding == null) return
        binding.latestEpisodesContainer.removeAllViews()
        binding.latestEpisodesSection.visibility = if (episodes.isEmpty()) View.GONE else View.VISIBLE
        episodes.forEach { ep ->
            binding.latestEpisodesContainer.addView(card(ep.thumbnail, ep.dramaTitle.ifBlank { ep.title }, "S${ep.season} · E${ep.number}", dp(150), dp(100)) {
                startActivity(Intent(requireContext(), DramaDetailActivity::class.java)
                    .putExtra("dramaId", ep.dramaId)
                    .putExtra("targetSeason", ep.season)
                    .putExtra("targetEpisode", ep.number)
                    .putExtra("targetEpisodeId", ep.id)
                    .putExtra("fromLatestEpisode", true))
            })
        }
    }

    /** The player's recent-watch entries, newest first; the section hides when there are none. */
    private fun showRecent() {
        if (_binding == null) return
        val entries = recentEntries(requireContext())
        binding.recentWatchContainer.removeAllViews()
        binding.recentWatchSection.visibility = if (entries.isEmpty()) View.GONE else View.VISIBLE
        entries.forEach { e ->
            binding.recentWatchContainer.addView(card(e.optString("poster"), e.optString("dramaTitle"),
                "S${e.optInt("season", 1)} · E${e.optInt("episodeNumber", 1)}", dp(150), dp(100)) {
                startActivity(Intent(requireContext(), DramaDetailActivity::class.java)
                    .putExtra("dramaId", e.optString("dramaId"))
                    .putExtra("targetSeason", e.optInt("season", 1))
                    .putExtra("targetEpisode", e.optInt("episodeNumber", 1))
                    .putExtra("targetEpisodeId", e.optString("episodeId")))
            })
        }
    }

    private fun card(image: String, title: String, subtitle: String, width: Int, imageHeight: Int, onClick: () -> Unit): View {
        val ctx = requireContext()
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(4), dp(4), dp(4), dp(4))
            val poster = ImageView(ctx).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                setBackgroundColor(ContextCompat.getColor(ctx, R.color.bg_card))
            }
            addView(poster, LinearLayout.LayoutParams(width - dp(8), imageHeight))
            if (image.isNotBlank()) Glide.with(this@HomeFragment).load(image).into(poster)
            addView(text(title, 14f, R.color.text_primary))
            if (subtitle.isNotBlank()) addView(text(subtitle, 12f, R.color.text_secondary))
            setOnClickListener { onClick() }
            layoutParams = LinearLayout.LayoutParams(width, -2)
        }
    }

    private fun text(value: String, sizeSp: Float, color: Int) = TextView(requireContext()).apply {
        text = value
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
        setTextColor(ContextCompat.getColor(requireContext(), color))
    }

    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    companion object {
        const val RECENT_PREFS = "recent_watch_prefs"
        const val RECENT_KEY = "recent_watch_list"

        /** The dramas of a category (by id, name or slug), in the category's order. */
        fun categoryDramas(category: ApiHomeCategory, dramas: List<ApiDrama>): List<ApiDrama> {
            val keys = setOf(category.id, category.name, category.slug).filter { it.isNotBlank() }
            return dramas.filter { d -> d.homeCategoryIds.any { it in keys } || d.homeCategories.any { it in keys } }
                .sortedWith(CategoryOrderComparator(category.id, category.name, category.slug))
        }

        fun recentEntries(context: Context): List<JSONObject> {
            val raw = context.getSharedPreferences(RECENT_PREFS, Context.MODE_PRIVATE).getString(RECENT_KEY, "[]")
            val arr = runCatching { JSONArray(raw) }.getOrDefault(JSONArray())
            return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.sortedByDescending { it.optLong("time") }
        }
    }
}
