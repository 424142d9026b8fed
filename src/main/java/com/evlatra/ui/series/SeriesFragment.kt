/*
 * Shows a three-column grid of drama cards loaded from a JSON HTTP endpoint. onViewCreated sets up
 * the RecyclerView and starts a background thread that fetches, filters and sorts the list, then
 * posts the result to the UI thread, where renderDramas fills the adapter and switches between the
 * grid and an empty-state view. The nullable binding is the shared state: it is set in
 * onCreateView, cleared in onDestroyView, and checked by every UI-thread callback before views are
 * touched. Parsing relies on lenient JSONObject extensions that accept strings, numbers or
 * booleans for the same field, and tapping a card opens the detail screen with that item's id.
 */
package com.evlatra.ui.series

import android.content.Intent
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
import com.evlatra.app.BuildConfig
import com.evlatra.app.R
import com.evlatra.app.databinding.FragmentSeriesBinding
import com.evlatra.ui.drama.DramaDetailActivity
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class SeriesFragment : Fragment() {

    private var _binding: FragmentSeriesBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, so the background callbacks check
     * _binding directly instead.
     */
    private val binding get() = _binding!!

    private val apiBaseUrl = com.evlatra.app.network.ApiClient.BASE_URL + "auth_api.php"
    private val apiKey = "YOUR_API_KEY"
    /**
     * Holds the current fetch thread so a new request or onDestroyView can interrupt it.
     */
    private var dramasRequestThread: Thread? = null

    private val seriesAdapter = SeriesDramaAdapter()

    /**
     * One parsed entry: missing text fields are empty strings, positions are null when absent or
     * unparseable, and minVersionCode defaults to 1.
     */
    data class DramaApiItem(
        val id: String,
        val title: String,
        val poster: String,
        val badge: String,
        val type: String,
        val status: Boolean,
        val position: Long?,
        val seriesPosition: Long?,
        val minVersionCode: Long
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentSeriesBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.rvSeriesDramas.apply {
            layoutManager = GridLayoutManager(requireContext(), 3)
            adapter = seriesAdapter
            clipToPadding = false
            overScrollMode = View.OVER_SCROLL_NEVER
        }

        observeAllSeriesDramas()
    }

    private fun observeAllSeriesDramas() {
        // Interrupts any earlier fetch before the field is replaced with the new thread.
        dramasRequestThread?.interrupt()
        dramasRequestThread = Thread {
            try {
                // distinctBy keeps the first item per id. The sort key is seriesPosition, then
                // position, then Long.MAX_VALUE, so unpositioned items go last; for example,
                // position 1 sorts before seriesPosition 2, which sorts before an item with
                // neither. Ties are ordered by lowercase title.
                val dramas = fetchDramasFromApi()
                    .asSequence()
                    .filter { it.status }
                    // Skip items typed as movie.
                    .filterNot { it.type.trim().equals("movie", ignoreCase = true) }
                    .filter { isAllowedForThisApp(it) }
                    .distinctBy { it.id }
                    .sortedWith(
                        compareBy<DramaApiItem> { it.seriesPosition ?: it.position ?: Long.MAX_VALUE }
                            .thenBy { it.title.lowercase(Locale.ROOT) }
                    )
                    .toList()

                // activity is null once the fragment is detached, and the view may have been
                // destroyed while the thread ran, so both are checked before rendering.
                activity?.runOnUiThread {
                    if (_binding == null || !isAdded) return@runOnUiThread
                    renderDramas(dramas)
                }
            } catch (e: Exception) {
                activity?.runOnUiThread {
                    if (_binding == null || !isAdded) return@runOnUiThread
                    renderDramas(emptyList())
                }
            }
        }
        dramasRequestThread?.start()
    }

    private fun fetchDramasFromApi(): List<DramaApiItem> {
        // The key is sent twice: URL-encoded in the query string and as a header.
        val url = URL(apiBaseUrl + "?action=list_dramas&api_key=" + URLEncoder.encode(apiKey, "UTF-8"))
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            // Timeouts are in milliseconds: 15 s to connect and 20 s to read.
            connectTimeout = 15000
            readTimeout = 20000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-Api-Key", apiKey)
        }

        return try {
            val status = connection.responseCode
            // Non-2xx responses are read from the error stream, so an error body is still parsed
            // as JSON.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val body = BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
            val root = JSONObject(body)
            // A missing success field counts as success, and only an explicit false returns
            // nothing.
            if (!root.optBoolean("success", true)) return emptyList()

            // Accepts three shapes: data as an array, data as an object holding dramas or items,
            // or dramas or items at the top level. Any other shape gives an empty array.
            val array = when (val data = root.opt("data")) {
                is JSONArray -> data
                is JSONObject -> data.optJSONArray("dramas") ?: data.optJSONArray("items") ?: JSONArray()
                else -> root.optJSONArray("dramas") ?: root.optJSONArray("items") ?: JSONArray()
            }

            buildList {
                for (i in 0 until array.length()) {
                    // Entries that are not objects are skipped.
                    val obj = array.optJSONObject(i) ?: continue
                    val visibility = obj.optStringAny("visibility").lowercase(Locale.ROOT)
                    // Status defaults to true when absent. An item is also dropped when its
                    // visibility is hidden, inactive or draft, compared case-insensitively.
                    val active = obj.optBooleanAny("status", true)
                    if (!active || visibility == "hidden" || visibility == "inactive" || visibility == "draft") continue

                    // minVersionCode falls back to minimumVersionCode, then to 1.
                    add(
                        DramaApiItem(
                            id = obj.optStringAny("id"),
                            title = obj.optStringAny("title"),
                            poster = obj.optStringAny("poster").ifBlank {
                                // The poster source is poster if non-blank, else posterUrl, else
                                // imageUrl.
                                obj.optStringAny("posterUrl").ifBlank { obj.optStringAny("imageUrl") }
                            },
                            badge = obj.optStringAny("badge"),
                            type = obj.optStringAny("type"),
                            status = active,
                            position = obj.optLongAny("position"),
                            seriesPosition = obj.optLongAny("seriesPosition"),
                            minVersionCode = obj.optLongAny("minVersionCode") ?: obj.optLongAny("minimumVersionCode") ?: 1L
                        )
                    )
                }
            }
        } finally {
            // Runs on the early return for success false and on exceptions as well.
            connection.disconnect()
        }
    }

    private fun renderDramas(dramas: List<DramaApiItem>) {
        if (_binding == null) return
        seriesAdapter.submitList(dramas)

        // Shows exactly one of the empty-state text and the grid.
        if (dramas.isEmpty()) {
            binding.tvEmpty.visibility = View.VISIBLE
            binding.rvSeriesDramas.visibility = View.GONE
        } else {
            binding.tvEmpty.visibility = View.GONE
            binding.rvSeriesDramas.visibility = View.VISIBLE
        }
    }

    override fun onDestroyView() {
        // Clears the thread and binding before super, so a callback that arrives later sees a null
        // binding and returns.
        dramasRequestThread?.interrupt()
        dramasRequestThread = null
        _binding = null
        super.onDestroyView()
    }

    /**
     * submitList replaces the whole list and rebinds every row with notifyDataSetChanged.
     */
    inner class SeriesDramaAdapter : RecyclerView.Adapter<SeriesDramaVH>() {
        private val items = mutableListOf<DramaApiItem>()

        fun submitList(newItems: List<DramaApiItem>) {
            items.clear()
            items.addAll(newItems)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SeriesDramaVH {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_drama_card, parent, false)
            // Converts 4 dp to pixels, truncating; at density 2.0 that is 8 px on each side.
            val margin = (4 * parent.resources.displayMetrics.density).toInt()
            view.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(margin, margin, margin, margin) }
            return SeriesDramaVH(view)
        }

        override fun onBindViewHolder(holder: SeriesDramaVH, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount() = items.size
    }

    inner class SeriesDramaVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivPoster: ImageView = itemView.findViewById(R.id.ivPoster)
        private val tvBadge: TextView = itemView.findViewById(R.id.tvBadge)

        fun bind(doc: DramaApiItem) {
            // A black placeholder shows while the poster loads.
            if (doc.poster.isNotBlank()) {
                Glide.with(itemView.context)
                    .load(doc.poster)
                    .placeholder(android.R.color.black)
                    .centerCrop()
                    .into(ivPoster)
            } else {
                // Clearing cancels any Glide load still pending from a previous bind of this
                // recycled holder, so an old poster cannot appear later.
                Glide.with(itemView.context).clear(ivPoster)
                ivPoster.setImageResource(android.R.color.black)
            }
            // The badge is hidden when it is blank after trimming.
            val badge = doc.badge.trim()
            if (badge.isNotBlank()) {
                tvBadge.text = badge
                tvBadge.visibility = View.VISIBLE
            } else {
                tvBadge.visibility = View.GONE
            }
            // The listener is replaced on every bind, so it always captures the currently bound
            // item's id under the extra key dramaId.
            itemView.setOnClickListener {
                itemView.context.startActivity(
                    Intent(itemView.context, DramaDetailActivity::class.java)
                        .putExtra("dramaId", doc.id)
                )
            }
        }
    }

    /**
     * Items whose minimum version code is above this build's version code are excluded.
     */
    private fun isAllowedForThisApp(item: DramaApiItem): Boolean =
        item.minVersionCode <= BuildConfig.VERSION_CODE

    /**
     * Strings are trimmed and numbers or booleans are converted to text. A missing key,
     * JSONObject.NULL, an object or an array gives "".
     */
    private fun JSONObject.optStringAny(name: String): String {
        val value = opt(name) ?: return ""
        return when (value) {
            is String -> value.trim()
            is Number -> value.toString()
            is Boolean -> value.toString()
            else -> ""
        }
    }

    /**
     * Numbers are truncated, so 3.9 becomes 3. Strings are parsed, so " 12 " becomes 12 and "abc"
     * becomes null. Booleans map to 1 or 0.
     */
    private fun JSONObject.optLongAny(name: String): Long? {
        val value = opt(name) ?: return null
        return when (value) {
            is Number -> value.toLong()
            is String -> value.trim().toLongOrNull()
            is Boolean -> if (value) 1L else 0L
            else -> null
        }
    }

    /**
     * Any nonzero number is true, so 2 gives true. Recognized words are matched
     * case-insensitively, so "Published" gives true. An unrecognized string such as "2", or any
     * other type, returns the fallback.
     */
    private fun JSONObject.optBooleanAny(name: String, fallback: Boolean): Boolean {
        val value = opt(name) ?: return fallback
        return when (value) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> when (value.trim().lowercase(Locale.ROOT)) {
                "true", "1", "yes", "on", "active", "enabled", "published" -> true
                "false", "0", "no", "off", "hidden", "inactive", "draft", "disabled" -> false
                else -> fallback
            }
            else -> fallback
        }
    }
}
