/*
 * Wraps a base comparator and breaks its ties by label. Only when base returns 0 are the two
 * servers ordered by label.
 */
package com.evlatra.ui.drama

internal class ServerLabelThenComparator(
    private val base: Comparator<DramaDetailActivity.EpisodeServerUi>
) : Comparator<DramaDetailActivity.EpisodeServerUi> {
    override fun compare(a: DramaDetailActivity.EpisodeServerUi, b: DramaDetailActivity.EpisodeServerUi): Int {
        val previous = base.compare(a, b)
        return if (previous != 0) previous else compareValues(a.label, b.label)
    }
}
