/*
 * Loads a list of movies from a JSON endpoint on a background thread and shows them as a
 * three-column poster grid, with a progress indicator and an empty state. onViewCreated starts
 * observeMovies, whose worker thread calls fetchMoviesFromApi, drops entries needing a newer app
 * version, orders the rest by position and reduces each to a string map. The result goes back to
 * the main thread, where bindMovies builds the grid and MovieVH draws each cell and opens the
 * detail screen on tap. Every main-thread callback checks _binding first, because onDestroyView
 * clears it while a request may still be running.
 */
package com.evlatra.ui.movies

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.evlatra.app.BuildConfig
import com.evlatra.app.R
import com.evlatra.app.databinding.FragmentMoviesBinding
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MoviesFragment : Fragment() {

    /**
     * Parsed form of one list entry; a null position means no explicit order, and minVersionCode
     * is compared with the app's version code to decide whether the entry is shown.
     */
    data class MovieApiItem(
        val id: String,
        val title: String,
        val poster: String,
        val badge: String,
        val position: Long?,
        val minVersionCode: Long
    )

    /**
     * Non-null only between onCreateView and onDestroyView, which is why posted callbacks test it
     * before touching views.
     */
    private var _binding: FragmentMoviesBinding? = null
    /**
     * The worker for the current request; it is interrupted when a new request starts or when the
     * view is destroyed.
     */
    private var moviesRequestThread: Thread? = null

    private val apiBaseUrl = com.evlatra.app.network.ApiClient.BASE_URL + "auth_api.php"
    private val apiKey = "YOUR_API_KEY"

    /**
     * Throws if read while _binding is null, so it is only used after a null check or inside the
     * view's lifetime.
     */
    private val binding get() = _binding!!

    /**
     * Gives edge columns and the first row the outer padding and splits the gap between
     * neighbouring cells in half.
     */
    private inner class GridSpacingDecoration(
        private val spanCount: Int,
        private val spacingPx: Int,
        private val outerPaddingPx: Int
    ) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            val position = parent.getChildAdapterPosition(view)
            // Assumes every item spans one cell, so the column is just the adapter position modulo
            // the span count.
            val column = position % spanCount

            val horizontalHalf = spacingPx / 2
            // With spanCount 3, spacing 20px and outer padding 28px, position 4 is column 1 and
            // gets 10px left and 10px right, while position 0 gets 28px left and 10px right.
            outRect.left = if (column == 0) outerPaddingPx else horizontalHalf
            outRect.right = if (column == spanCount - 1) outerPaddingPx else horizontalHalf
            // Only positions 0 to spanCount-1 form the first row and get the outer padding on top;
            // later rows get the full spacing.
            outRect.top = if (position < spanCount) outerPaddingPx else spacingPx
            outRect.bottom = spacingPx
        }
    }

    inner class MovieVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivPoster: ImageView = itemView.findViewById(R.id.ivPoster)
        private val tvBadge: TextView? = itemView.findViewById(R.id.tvBadge)

        init {
            // Lets the card's outline shape clip the poster and badge.
            itemView.clipToOutline = true
        }

        fun bind(movie: Map<String, String>) {
            // Missing keys become empty strings, so a map without a poster gets the black fill and
            // one without a badge hides the badge.
            val poster = movie["poster"].orEmpty()
            val badge = movie["badge"].orEmpty()

            if (poster.isNotBlank()) {
                // The corner radius is 8dp converted to pixels, for example 20px at a density of
                // 2.5.
                Glide.with(itemView.context)
                    .load(poster)
                    .apply(
                        RequestOptions()
                            .placeholder(android.R.color.black)
                            .error(android.R.color.black)
                            .transform(RoundedCorners((8 * itemView.context.resources.displayMetrics.density).toInt()))
                    )
                    .into(ivPoster)
            } else {
                ivPoster.setImageResource(android.R.color.black)
            }

            // findViewById returns null when the layout has no tvBadge, and then this step is
            // skipped.
            tvBadge?.let {
                if (badge.isNotBlank()) {
                    it.text = badge
                    it.visibility = View.VISIBLE
                } else {
                    it.visibility = View.GONE
                }
            }

            // The listener is set again on every bind, so a recycled holder opens the movie it now
            // shows; a missing id is passed as a null extra.
            itemView.setOnClickListener {
                val intent = Intent(itemView.context, MovieDetailActivity::class.java)
                intent.putExtra("movieId", movie["id"])
                itemView.context.startActivity(intent)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentMoviesBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observeMovies()
    }

    private fun observeMovies() {
        // Stops any earlier worker before a new one is created, so only the latest request's
        // thread is kept in the field.
        moviesRequestThread?.interrupt()
        binding.moviesProgress.visibility = View.VISIBLE
        binding.emptyMovies.visibility = View.GONE
        binding.rvMovies.visibility = View.GONE

        // Network I/O cannot run on the main thread on Android, so the fetch and all list
        // processing happen here.
        moviesRequestThread = Thread {
            try {
                // sortedBy is stable, so entries without a position keep their API order after all
                // entries that have one.
                val movies = fetchMoviesFromApi()
                    .filter { it.isAllowedForThisApp() }
                    .sortedBy { it.position ?: Long.MAX_VALUE }
                    .map { item ->
                        mapOf(
                            "id" to item.id,
                            "title" to item.title,
                            "poster" to item.poster,
                            "badge" to item.badge
                        )
                    }

                // If the fragment is no longer attached to an activity, activity is null and the
                // result is dropped.
                activity?.runOnUiThread {
                    if (_binding == null || !isAdded) return@runOnUiThread
                    bindMovies(movies)
                }
            } catch (_: Exception) {
                // Any failure, whether network, HTTP or JSON, ends here. The empty state is shown
                // only if this view has never had an adapter set.
                activity?.runOnUiThread {
                    if (_binding == null || !isAdded) return@runOnUiThread
                    binding.moviesProgress.visibility = View.GONE
                    if (binding.rvMovies.adapter == null) {
                        binding.emptyMovies.visibility = View.VISIBLE
                    }
                }
            }
        }
        moviesRequestThread?.start()
    }

    private fun bindMovies(movies: List<Map<String, String>>) {
        // Repeats the lifecycle check for callers that are not already guarded.
        if (_binding == null || !isAdded) return
        binding.moviesProgress.visibility = View.GONE

        if (movies.isEmpty()) {
            binding.emptyMovies.visibility = View.VISIBLE
            binding.rvMovies.visibility = View.GONE
            return
        }

        binding.emptyMovies.visibility = View.GONE
        binding.rvMovies.visibility = View.VISIBLE

        val spanCount = 3
        val horizontalSpacingDp = 10
        val outerPaddingDp = 14
        val density = resources.displayMetrics.density
        // Rounds to the nearest pixel; at a density of 2.625, 10dp gives (26.25 + 0.5).toInt() =
        // 26px.
        val spacingPx = (horizontalSpacingDp * density + 0.5f).toInt()
        val outerPaddingPx = (outerPaddingDp * density + 0.5f).toInt()

        binding.rvMovies.layoutManager = GridLayoutManager(requireContext(), spanCount)
        // Removes earlier decorations so repeated loads do not stack their offsets.
        while (binding.rvMovies.itemDecorationCount > 0) {
            binding.rvMovies.removeItemDecorationAt(0)
        }
        binding.rvMovies.addItemDecoration(GridSpacingDecoration(spanCount, spacingPx, outerPaddingPx))

        // A new adapter is created on each bind and holds this exact list, so newer data needs
        // another call to bindMovies.
        binding.rvMovies.adapter = object : RecyclerView.Adapter<MovieVH>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MovieVH {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.item_drama_card, parent, false)
                return MovieVH(v)
            }

            override fun getItemCount(): Int = movies.size

            override fun onBindViewHolder(holder: MovieVH, position: Int) {
                holder.bind(movies[position])
            }
        }
    }

    @Throws(IOException::class, JSONException::class)
    private fun fetchMoviesFromApi(): List<MovieApiItem> {
        // The key is URL-encoded for the query string and also sent as an X-Api-Key header.
        val encodedApiKey = URLEncoder.encode(apiKey, "UTF-8")
        val requestUrl = "$apiBaseUrl?action=list_movies&api_key=$encodedApiKey"
        val connection = (URL(requestUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15000
            readTimeout = 20000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-Api-Key", apiKey)
        }

        return try {
            // A non-2xx response still has its body read, so a JSON error reply with success false
            // yields an empty list instead of a parse error.
            val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
            val body = stream.bufferedReader().use { it.readText() }
            val root = JSONObject(body)
            // A missing success flag counts as success.
            if (!root.optBoolean("success", true)) {
                emptyList()
            } else {
                // The array may be data itself, or a movies or items array inside data, or the
                // same keys at the root; if none is found, the list is empty.
                val data = when (val raw = root.opt("data")) {
                    is JSONArray -> raw
                    is JSONObject -> raw.optJSONArray("movies") ?: raw.optJSONArray("items") ?: JSONArray()
                    else -> root.optJSONArray("movies") ?: root.optJSONArray("items") ?: JSONArray()
                }
                (0 until data.length()).mapNotNull { index ->
                    val item = data.optJSONObject(index) ?: return@mapNotNull null
                    val type = item.optStringAny("type")
                    val status = item.optBooleanAny("status", true)
                    val visibility = item.optStringAny("visibility").lowercase()
                    // Keeps entries whose type is blank or "movie" and whose status is not false,
                    // so a status of "draft" or 0 drops the entry.
                    if (!(type.isBlank() || type.equals("movie", ignoreCase = true)) || !status) return@mapNotNull null
                    if (visibility == "hidden" || visibility == "inactive" || visibility == "draft") return@mapNotNull null
                    MovieApiItem(
                        id = item.optStringAny("id"),
                        title = item.optStringAny("title"),
                        poster = item.optStringAny("poster").ifBlank { item.optStringAny("thumbnail") }.ifBlank { item.optStringAny("imageUrl") },
                        badge = item.optStringAny("badge"),
                        position = item.optLongAny("position"),
                        minVersionCode = item.optLongAny("minVersionCode") ?: item.optLongAny("minimumVersionCode") ?: 1L
                    )
                }
            }
        } finally {
            // Runs whether parsing succeeds or throws.
            connection.disconnect()
        }
    }

    override fun onDestroyView() {
        moviesRequestThread?.interrupt()
        moviesRequestThread = null
        // The worker may still finish afterwards; its callbacks see the null binding and return.
        _binding = null
        super.onDestroyView()
    }

    // Items that need a newer app version than this build are skipped.
    private fun MovieApiItem.isAllowedForThisApp(): Boolean = minVersionCode <= BuildConfig.VERSION_CODE

    /**
     * Values that are not strings, numbers or booleans, including JSON null (which opt returns as
     * JSONObject.NULL), become "".
     */
    private fun org.json.JSONObject.optStringAny(key: String): String {
        return when (val v = opt(key)) {
            null -> ""
            is String -> v.trim()
            is Number -> v.toString()
            is Boolean -> v.toString()
            else -> ""
        }
    }

    /**
     * Numbers are truncated, so 3.9 gives 3; the string "12" gives 12, and "abc" gives null.
     */
    private fun org.json.JSONObject.optLongAny(key: String): Long? {
        return when (val v = opt(key)) {
            null -> null
            is Number -> v.toLong()
            is String -> v.trim().toLongOrNull()
            is Boolean -> if (v) 1L else 0L
            else -> null
        }
    }

    /**
     * For example, a status of "Published" gives true, 0 gives false, and "maybe" falls back to
     * the default.
     */
    private fun org.json.JSONObject.optBooleanAny(key: String, default: Boolean): Boolean {
        return when (val v = opt(key)) {
            null -> default
            is Boolean -> v
            is Number -> v.toInt() != 0
            is String -> when (v.trim().lowercase()) {
                "1", "true", "yes", "on", "active", "enabled", "published" -> true
                "0", "false", "no", "off", "inactive", "hidden", "disabled", "draft" -> false
                else -> default
            }
            else -> default
        }
    }
}
