/*
 * Shows the signed-in user's saved dramas in a three-column grid, and opens a drama's detail
 * screen when one is tapped. onCreate wires the views and calls loadFavorites. For guests,
 * loadFavorites shows the empty state at once. For everyone else, it reads the stored list through
 * loadFavoriteArray, merges it with the catalogue from ApiContent.dramas(), and writes the merged
 * list back under "items_json" in the "api_favorites" preferences before building the adapter.
 * favoritesList is the shared state handed to FavoritesAdapter, which binds each title and poster
 * and reports the tapped drama id through its click callback.
 */
package com.evlatra.ui.profile

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.evlatra.app.R
import com.evlatra.app.network.ApiContent
import com.evlatra.app.network.ApiDrama
import com.evlatra.app.network.SessionManager
import com.evlatra.ui.drama.DramaDetailActivity
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class FavoritesActivity : AppCompatActivity() {

    private lateinit var rvFavorites: RecyclerView
    private lateinit var progressBar: View
    private lateinit var emptyState: View
    /**
     * Cleared and refilled on each load; the adapter receives this same list object.
     */
    private val favoritesList = mutableListOf<FavoriteModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorites)

        rvFavorites = findViewById(R.id.rvFavorites)
        progressBar = findViewById(R.id.progressBar)
        emptyState = findViewById(R.id.emptyState)
        rvFavorites.layoutManager = GridLayoutManager(this, 3)

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        loadFavorites()
    }

    private fun loadFavorites() {
        // Guests skip both storage and the catalogue call, so their stored favorites are neither
        // shown nor rewritten.
        if (SessionManager(this).isGuest()) {
            progressBar.visibility = View.GONE
            emptyState.visibility = View.VISIBLE
            rvFavorites.visibility = View.GONE
            return
        }
        progressBar.visibility = View.VISIBLE
        emptyState.visibility = View.GONE
        rvFavorites.visibility = View.GONE

        lifecycleScope.launch {
            val saved = loadFavoriteArray()
            // If the catalogue call fails, the map is empty and every entry falls back to its
            // stored title and poster.
            val dramaMap = runCatching { ApiContent.dramas().associateBy { it.id } }.getOrDefault(emptyMap())
            favoritesList.clear()
            val repaired = JSONArray()
            for (i in 0 until saved.length()) {
                val item = saved.optJSONObject(i) ?: continue
                val dramaId = item.optString("dramaId").trim()
                if (dramaId.isBlank()) continue
                val drama = dramaMap[dramaId]
                // Prefer live catalogue data, fall back to what was stored locally
                val title = drama?.title?.takeIf { it.isNotBlank() } ?: item.optString("title").ifBlank { "Drama" }
                val poster = drama?.poster?.takeIf { it.isNotBlank() } ?: item.optString("poster")
                favoritesList += FavoriteModel(dramaId, title, poster)
                repaired.put(JSONObject().apply {
                    put("dramaId", dramaId)
                    put("title", title)
                    put("poster", poster)
                    // Entries without savedAt get the current time here, and that value is then
                    // kept on later loads because it is written back.
                    put("savedAt", item.optLong("savedAt", System.currentTimeMillis()))
                })
            }
            // Persist the cleaned-up list so legacy entries are migrated
            getSharedPreferences("api_favorites", MODE_PRIVATE).edit().putString("items_json", repaired.toString()).apply()
            // The visibility switch runs only after the preferences write has been queued, so the
            // spinner covers the whole merge.
            progressBar.visibility = View.GONE
            if (favoritesList.isEmpty()) {
                emptyState.visibility = View.VISIBLE
                rvFavorites.visibility = View.GONE
            } else {
                emptyState.visibility = View.GONE
                rvFavorites.visibility = View.VISIBLE
                // The adapter is only attached when there is at least one favorite; an empty
                // result leaves any earlier adapter in place behind the hidden list.
                rvFavorites.adapter = FavoritesAdapter(favoritesList) { id ->
                    startActivity(Intent(this@FavoritesActivity, DramaDetailActivity::class.java).putExtra("dramaId", id))
                }
            }
        }
    }

    private fun loadFavoriteArray(): JSONArray {
        val sp = getSharedPreferences("api_favorites", MODE_PRIVATE)
        val raw = sp.getString("items_json", "[]").orEmpty()
        // Unparseable stored JSON becomes an empty array instead of an exception, and the rewrite
        // in loadFavorites then replaces it.
        val array = runCatching { JSONArray(raw) }.getOrDefault(JSONArray())
        val seen = LinkedHashSet<String>()
        val result = JSONArray()
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            val id = item.optString("dramaId").trim()
            // seen.add returns false for an id already kept, so only the first entry per id
            // survives; ids "a", "a", " " yield a single "a".
            if (id.isBlank() || !seen.add(id)) continue
            result.put(item)
        }
        // Older favorites were stored as boolean flags keyed by drama id
        sp.all.keys.filter { it != "items_json" && sp.getBoolean(it, false) && seen.add(it) }.forEach { id ->
            result.put(JSONObject().apply {
                put("dramaId", id)
                put("title", "Drama")
            })
        }
        return result
    }

    data class FavoriteModel(val dramaId: String, val title: String, val poster: String)

    inner class FavoritesAdapter(
        private val list: List<FavoriteModel>,
        private val onClick: (String) -> Unit
    ) : RecyclerView.Adapter<FavoritesAdapter.FavViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FavViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_favorite, parent, false)
            return FavViewHolder(view)
        }

        override fun onBindViewHolder(holder: FavViewHolder, position: Int) = holder.bind(list[position])
        override fun getItemCount() = list.size

        inner class FavViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val ivPoster: ImageView = view.findViewById(R.id.ivPoster)
            private val tvTitle: TextView = view.findViewById(R.id.tvTitle)

            fun bind(item: FavoriteModel) {
                tvTitle.text = item.title
                // The gray color is shown while the image loads and when loading fails.
                Glide.with(itemView.context).load(item.poster).placeholder(android.R.color.darker_gray).error(android.R.color.darker_gray).into(ivPoster)
                // The listener is reset on every bind, so a recycled view reports the id of the
                // item it currently shows.
                itemView.setOnClickListener { onClick(item.dramaId) }
            }
        }
    }
}
