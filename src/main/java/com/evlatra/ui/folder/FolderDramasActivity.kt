/*
 * Shows a three-column grid of the dramas in one folder, picked by an id or a name passed in the
 * launching intent. onCreate reads those extras, sets up the grid, then starts one coroutine that
 * fetches all content, drops movies, keeps this folder's entries and sorts them before giving them
 * to an adapter. Once loading ends, only one of the empty state and the grid is visible, and the
 * progress bar is hidden. Tapping a poster opens the detail screen with that drama's id.
 */
package com.evlatra.ui.folder

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.evlatra.app.R
import com.evlatra.app.databinding.ActivityFolderDramasBinding
import com.evlatra.app.network.ApiContent
import com.evlatra.app.network.ApiDrama
import com.evlatra.ui.drama.DramaDetailActivity
import kotlinx.coroutines.launch

class FolderDramasActivity : AppCompatActivity() {

    private lateinit var binding: ActivityFolderDramasBinding
    /**
     * When blank, folder membership and order are matched by folderName instead of by id.
     */
    private var folderId: String = ""
    private var folderName: String = "Dramas"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFolderDramasBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Trimming makes an id of only spaces count as blank, so matching falls back to the name.
        folderId = intent.getStringExtra("folderId").orEmpty().trim()
        // A missing or blank name becomes "Dramas", which, with no id, selects the case that shows
        // every drama.
        folderName = intent.getStringExtra("folderName").orEmpty().ifBlank { "Dramas" }
        binding.tvFolderTitle.text = folderName

        binding.btnBack.setOnClickListener { finish() }
        setupRecyclerView()
        loadFolderDramas()
    }

    private fun setupRecyclerView() {
        binding.rvFolderDramas.layoutManager = GridLayoutManager(this, 3)
        binding.rvFolderDramas.setHasFixedSize(true)
        binding.rvFolderDramas.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8))
        binding.rvFolderDramas.clipToPadding = false
        // The guard keeps the spacing from being added twice if this setup runs again on the same
        // view.
        if (binding.rvFolderDramas.itemDecorationCount == 0) {
            binding.rvFolderDramas.addItemDecoration(
                GridSpacingItemDecoration(
                    spanCount = 3,
                    spacing = dpToPx(8),
                    includeEdge = true
                )
            )
        }
    }

    private fun loadFolderDramas() {
        // Both result views stay hidden until the coroutine below settles on one of them.
        binding.progressBar.visibility = View.VISIBLE
        binding.emptyState.visibility = View.GONE
        binding.rvFolderDramas.visibility = View.GONE

        lifecycleScope.launch {
            try {
                // Any item whose type is "movie", in any letter case, is left out before folder
                // filtering.
                val all = ApiContent.dramas()
                    .filter { !it.type.equals("movie", ignoreCase = true) }
                    .sortedBy { it.position }
                val normalizedName = folderName.trim().lowercase()
                // No folder id and a generic name means every drama is shown
                val allFolder = folderId.isBlank() && (normalizedName.isBlank() || normalizedName == "all" || normalizedName == "dramas")
                // Sort key by mode: with folderId "f1", a drama whose homeCategoryOrders has "f1"
                // to 2 comes before one whose only entry is folderOrders "f1" to 5, and a drama
                // with neither uses its global position. Equal keys are then ordered by title.
                val filtered = all.filter { dramasInFolder(it, allFolder, normalizedName) }
                    .sortedWith(compareBy<ApiDrama> {
                        if (allFolder) {
                            it.position
                        } else if (folderId.isNotBlank()) {
                            it.homeCategoryOrders[folderId] ?: it.folderOrders[folderId] ?: it.position
                        } else {
                            // In name mode, the exact name is tried before the lowercased one, and
                            // home category orders are tried before folder orders.
                            it.homeCategoryOrders[folderName]
                                ?: it.homeCategoryOrders[normalizedName]
                                ?: it.folderOrders[folderName]
                                ?: it.folderOrders[normalizedName]
                                ?: it.position
                        }
                    }.thenBy { it.title })

                binding.progressBar.visibility = View.GONE
                if (filtered.isEmpty()) {
                    binding.emptyState.visibility = View.VISIBLE
                    binding.rvFolderDramas.visibility = View.GONE
                } else {
                    binding.emptyState.visibility = View.GONE
                    binding.rvFolderDramas.visibility = View.VISIBLE
                    binding.rvFolderDramas.adapter = DramaAdapter(filtered)
                }
            } catch (e: Exception) {
                binding.progressBar.visibility = View.GONE
                binding.emptyState.visibility = View.VISIBLE
                binding.rvFolderDramas.visibility = View.GONE
            }
        }
    }

    private fun dramasInFolder(drama: ApiDrama, allFolder: Boolean, normalizedName: String): Boolean {
        if (allFolder) return true
        if (folderId.isNotBlank()) {
            // Id matching ignores case and accepts either a folder id or a home category id.
            return drama.folderIds.any { it.equals(folderId, ignoreCase = true) } ||
                drama.homeCategoryIds.any { it.equals(folderId, ignoreCase = true) }
        }
        return dramaInFolder(drama, normalizedName)
    }

    /**
     * A case-insensitive match on the raw name, or a lowercase match on the trimmed name, so a
     * name passed with surrounding spaces still matches.
     */
    private fun dramaInFolder(drama: ApiDrama, normalizedName: String): Boolean {
        return drama.folders.any { it.equals(folderName, ignoreCase = true) } ||
            drama.homeCategories.any { it.equals(folderName, ignoreCase = true) } ||
            drama.folders.any { it.lowercase() == normalizedName } ||
            drama.homeCategories.any { it.lowercase() == normalizedName }
    }

    private inner class DramaAdapter(
        private val dramas: List<ApiDrama>
    ) : RecyclerView.Adapter<DramaVH>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DramaVH {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_drama_card, parent, false)
            return DramaVH(view)
        }

        override fun onBindViewHolder(holder: DramaVH, position: Int) {
            holder.bind(dramas[position])
        }

        override fun getItemCount(): Int = dramas.size
    }

    /**
     * Declared inner so the click listener can call the activity's startActivity.
     */
    inner class DramaVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(drama: ApiDrama) {
            val ivPoster = itemView.findViewById<ImageView>(R.id.ivPoster)
            // A blank poster skips Glide and shows plain black.
            if (drama.poster.isNotBlank()) {
                Glide.with(itemView.context).load(drama.poster).placeholder(android.R.color.black).into(ivPoster)
            } else {
                ivPoster.setImageResource(android.R.color.black)
            }

            itemView.setOnClickListener {
                startActivity(
                    Intent(itemView.context, DramaDetailActivity::class.java)
                        .putExtra("dramaId", drama.id)
                )
            }
        }
    }

    private fun dpToPx(dp: Int): Int {
        // The result is truncated, so 8 dp at density 2.75 gives 22 px, not 22.5.
        return (dp * resources.displayMetrics.density).toInt()
    }

    class GridSpacingItemDecoration(
        private val spanCount: Int,
        private val spacing: Int,
        private val includeEdge: Boolean
    ) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            val position = parent.getChildAdapterPosition(view)
            val column = position % spanCount

            if (includeEdge) {
                // Example with spanCount 3 and spacing 24: columns get left/right of 24/8, 16/16
                // and 8/24. This makes each gap between cards 8+16=24, the same as the outer
                // edges.
                outRect.left = spacing - column * spacing / spanCount
                outRect.right = (column + 1) * spacing / spanCount
                // Only the first row gets top spacing, and every row gets bottom spacing, so
                // vertical gaps also equal spacing.
                if (position < spanCount) {
                    outRect.top = spacing
                }
                outRect.bottom = spacing
            } else {
                // Same example without edges: left/right of 0/16, 8/8 and 16/0, so the gaps
                // between cards are still 24 but the outer edges are 0. Top spacing starts from
                // the second row.
                outRect.left = column * spacing / spanCount
                outRect.right = spacing - (column + 1) * spacing / spanCount
                if (position >= spanCount) {
                    outRect.top = spacing
                }
            }
        }
    }
}
