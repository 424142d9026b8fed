/*
 * Searches dramas on the device. All dramas are fetched once when the screen opens, and every text
 * change filters that in-memory list by title. filterDramas chooses between showing a hint message
 * and showing the result list, and setupResults puts a fresh adapter over the matches. Each result
 * row shows a poster, title and subtitle, and tapping it opens the drama's detail screen.
 */
package com.evlatra.ui.search

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.evlatra.app.databinding.ActivitySearchBinding
import com.evlatra.app.network.ApiContent
import com.evlatra.app.network.ApiDrama
import com.evlatra.ui.drama.DramaDetailActivity

import kotlinx.coroutines.launch

class SearchActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySearchBinding
    /**
     * Stays empty until the load finishes and is reset to empty on failure, so filtering before
     * then finds nothing.
     */
    private var allDramas: List<ApiDrama> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySearchBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnBack.setOnClickListener { finish() }

        binding.etSearch.requestFocus()

        binding.rvResults.layoutManager = LinearLayoutManager(this)

        // Load all dramas for local search
        loadAllDramas()

        // Each edit filters with the trimmed text, so input of only spaces counts as empty and
        // shows the start-typing hint.
        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                filterDramas(s?.toString()?.trim() ?: "")
            }
        })
    }

    private fun loadAllDramas() {
        // Typing before this load finishes filters an empty list and shows "No results found";
        // the query typed so far is filtered again once the list has loaded.
        lifecycleScope.launch {
            runCatching {
                // Drops movies (type "movie" in any case) and untitled entries, and orders the
                // rest by position, which sets the order of search results.
                allDramas = ApiContent.dramas()
                    .filter { !it.type.equals("movie", true) && it.title.isNotBlank() }
                    .sortedBy { it.position }
            }
                .onSuccess { binding.etSearch.text?.toString()?.trim()?.takeIf { it.isNotBlank() }?.let(::filterDramas) }
                .onFailure {
                    // On failure the result list is hidden and an unavailable message replaces the
                    // hint.
                    allDramas = emptyList()
                    binding.rvResults.visibility = View.GONE
                    binding.tvHint.text = "Search unavailable right now"
                    binding.tvHint.visibility = View.VISIBLE
                }
        }
    }

    /**
     * Chooses between three states: an empty query shows the typing hint, no matches shows a
     * not-found message that quotes the query, and otherwise the list shows the matches.
     */
    private fun filterDramas(query: String) {
        if (query.isBlank()) {
            binding.rvResults.visibility = View.GONE
            binding.tvHint.text = "Start typing to search..."
            binding.tvHint.visibility = View.VISIBLE
            return
        }

        // Case-insensitive substring match on the title only: "sea" matches both "The Sea Wind"
        // and "Seasons".
        val filtered = allDramas.filter { d ->
            d.title.contains(query, ignoreCase = true)
        }

        if (filtered.isEmpty()) {
            binding.rvResults.visibility = View.GONE
            binding.tvHint.text = "No results found for \"$query\""
            binding.tvHint.visibility = View.VISIBLE
        } else {
            binding.tvHint.visibility = View.GONE
            binding.rvResults.visibility = View.VISIBLE
            // Each search with matches installs a new adapter over that result list.
            setupResults(filtered)
        }
    }

    private fun setupResults(dramas: List<ApiDrama>) {
        // The adapter reads only from the dramas list it captured, so the item count and the
        // binding always refer to the same result set.
        binding.rvResults.adapter = object : RecyclerView.Adapter<ResultVH>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResultVH {
                val view = LayoutInflater.from(parent.context)
                    .inflate(com.evlatra.app.R.layout.item_search_result, parent, false)
                return ResultVH(view)
            }

            override fun onBindViewHolder(holder: ResultVH, position: Int) {
                holder.bind(dramas[position])
            }

            override fun getItemCount(): Int = dramas.size
        }
    }

    inner class ResultVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvTitle: TextView = itemView.findViewById(com.evlatra.app.R.id.tvResultTitle)
        private val tvSub: TextView = itemView.findViewById(com.evlatra.app.R.id.tvResultSub)
        private val ivThumb: ImageView = itemView.findViewById(com.evlatra.app.R.id.ivResultThumb)

        fun bind(drama: ApiDrama) {
            tvTitle.text = drama.title
            // The subtitle uses dubbing, else genre, else year; when all three are blank the line
            // is empty.
            tvSub.text = drama.dubbing.ifBlank { drama.genre.ifBlank { drama.year } }
            tvTitle.setTextColor(Color.WHITE)
            // 0xFF888888 is an opaque mid grey, and toInt keeps its ARGB bits.
            tvSub.setTextColor(0xFF888888.toInt())

            if (drama.poster.isNotBlank()) {
                // Black is shown while the poster loads.
                Glide.with(itemView.context).load(drama.poster)
                    .placeholder(android.R.color.black)
                    .into(ivThumb)
            } else {
                // Holders are reused, so setting black here keeps a previous row's poster from
                // showing for a drama that has none.
                ivThumb.setImageResource(android.R.color.black)
            }

            // Only the drama id is passed, under the "dramaId" extra key.
            itemView.setOnClickListener {
                itemView.context.startActivity(
                    Intent(itemView.context, DramaDetailActivity::class.java)
                        .putExtra("dramaId", drama.id)
                )
            }
        }
    }
}
